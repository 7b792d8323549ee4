/*
 * Builds an issue form and drives it from LiveData in two activity-scoped view models.
 * onCreateView makes one colour button per name and wires the profile group, so that checking a
 * profile calls showProfile. onViewCreated observes the view model: profiles arriving rebuild the
 * profile buttons, an issueResult with a url opens the payment page, and cardUpdated and
 * errorState are one-shot events that are reset as soon as they are handled. issue checks the
 * fields, copies them into sharedViewModel and launches IssueCardJob. handleBack then steps back
 * through the payment page before leaving the tab.
 */
package ru.cyvezo.transport.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import app.settings.DateFormatSettings
import app.settings.MoneyFormatter
import app.settings.SecureSettings
import app.ui.BaseFragment
import app.ui.IssueCardJob
import app.ui.PayIssueFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.PCardInfoField

/**
 * Issue of a virtual card: the card profile, its colour and the personal data the profile asks for
 * are chosen, with the issue price shown; the issue then runs (IssueCardJob). A paid issue opens its
 * payment page (PayIssueFragment) inside this screen; operationId resumes the payment of an issue
 * already started (SharedVirtualCardIssueViewModel holds it).
 */
class VirtualCardIssueFragment(val operationId: String? = null) : BaseFragment() {

    /**
     * Both models come from the activity, so the chosen profile, form data and operation outlive
     * this fragment's view.
     */
    val viewModel: VirtualCardViewModel by activityViewModels()
    val sharedViewModel: SharedVirtualCardIssueViewModel by activityViewModels()

    lateinit var profileGroup: RadioGroup
    lateinit var colorGroup: RadioGroup
    lateinit var fieldsTitle: View
    lateinit var fieldsBox: LinearLayout
    lateinit var priceView: TextView
    lateinit var issueButton: Button
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar
    lateinit var payFrame: View

    /** The personal-data inputs of the chosen profile, by field. */
    private val fieldInputs = LinkedHashMap<PCardInfoField, EditText>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_virtual_card_issue, container, false)
        profileGroup = view.requireViewById(R.id.vcard_issue_profiles)
        colorGroup = view.requireViewById(R.id.vcard_issue_colors)
        fieldsTitle = view.requireViewById(R.id.vcard_issue_fields_title)
        fieldsBox = view.requireViewById(R.id.vcard_issue_fields)
        priceView = view.requireViewById(R.id.vcard_issue_price)
        issueButton = view.requireViewById(R.id.vcard_issue_button)
        statusView = view.requireViewById(R.id.vcard_issue_status)
        progress = view.requireViewById(R.id.vcard_issue_progress)
        payFrame = view.requireViewById(R.id.vcard_issue_pay)
        // Palette colours 1..8 of the cards, each with its name.
        val palette = SecureSettings.getIntArrayByName("virtual_card_colors")
        // Names are indexed from 0 but tags start at 1, so with 8 names the tags are 1..8 and the
        // tints are read from palette[1]..palette[8]; the palette needs one more entry than there
        // are names.
        resources.getStringArray(R.array.vcard_issue_color_names).forEachIndexed { index, name ->
            colorGroup.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                tag = index + 1
                text = name
                buttonTintList = ColorStateList.valueOf(palette[index + 1])
            })
        }
        // The first colour starts checked; this needs at least one colour name.
        colorGroup.check(colorGroup.getChildAt(0).id)
        // Every check, including the programmatic one in showProfiles, goes through here; the tag
        // holds the profile id.
        profileGroup.setOnCheckedChangeListener { group, checkedId ->
            group.findViewById<View>(checkedId)?.let { showProfile(it.tag as Int) }
        }
        issueButton.setOnClickListener { issue() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh issue clears any earlier result so an old url cannot reopen payment; a resumed
        // one reopens the stored operation's payment page at once.
        if (operationId == null) viewModel.issueResult.value = null
        else if (!sharedViewModel.issueOperationLiveData.value?.url.isNullOrEmpty()) showPayment()
        // Fields may arrive after the profiles, so the selected profile is redrawn when they do.
        viewModel.profiles.observe(viewLifecycleOwner) { showProfiles() }
        viewModel.profileFields.observe(viewLifecycleOwner) { sharedViewModel.selectedProfileId?.let { showProfile(it) } }
        // Keys are loaded only while no profiles are held, so returning to the screen reuses them.
        if (viewModel.profiles.value.isNullOrEmpty()) viewModel.loadKeys()
        viewModel.issueResult.observe(viewLifecycleOwner) { operation ->
            if (operation != null && !operation.url.isNullOrEmpty()) {
                sharedViewModel.setOperation(operation)
                showPayment()
            }
        }
        viewModel.cardUpdated.observe(viewLifecycleOwner) { updated ->
            if (updated != true) return@observe
            // LiveData hands its latest value to every new observer, so the flag is reset to stop
            // the message from showing again when the view is recreated.
            viewModel.cardUpdated.value = false
            hideProgress()
            val vid = viewModel.pendingCardId
            statusView.text = getString(
                R.string.vcard_issue_done_format, viewModel.getCardNumber(vid) ?: "",
                try {
                    // The expiry is converted from the source date format to the display one; if
                    // that fails, the stored string is shown as it is.
                    SecureSettings.reformatDate(viewModel.getExpDate(vid) ?: "", DateFormatSettings.sourceFormat(), DateFormatSettings.displayFormat())
                } catch (e: Exception) {
                    viewModel.getExpDate(vid) ?: ""
                }
            )
        }
        viewModel.errorState.observe(viewLifecycleOwner) { error ->
            if (error == null) return@observe
            // Cleared for the same reason as cardUpdated: each error is shown once.
            viewModel.errorState.value = null
            showError(error.reason)
        }
    }

    private fun showProfiles() {
        // Sorting by id keeps the button order stable; with null or no profiles the group ends up
        // empty.
        val profiles = viewModel.profiles.value?.values?.sortedBy { it.id }.orEmpty()
        profileGroup.removeAllViews()
        for (profile in profiles) {
            profileGroup.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                tag = profile.id
                text = profile.name
            })
        }
        // The earlier choice wins, then the first profile. If the wanted id matches no button,
        // nothing is checked and the fields stay as they were.
        val wanted = sharedViewModel.selectedProfileId ?: profiles.firstOrNull()?.id ?: return
        (0 until profileGroup.childCount).map { profileGroup.getChildAt(it) }.firstOrNull { it.tag == wanted }
            ?.let { profileGroup.check(it.id) }
    }

    /** The chosen profile: its personal-data fields and its issue price. */
    private fun showProfile(profileId: Int) {
        sharedViewModel.selectedProfileId = profileId
        sharedViewModel.cardProfile = viewModel.profiles.value?.get(profileId)
        // The map and the box are cleared together so that each input in the map is a view on
        // screen.
        fieldInputs.clear()
        fieldsBox.removeAllViews()
        for (field in viewModel.profileFields.value?.get(profileId).orEmpty()) {
            // The hint is the field's name, or its label when it has no name.
            val input = EditText(requireContext()).apply { hint = field.name ?: field.label }
            fieldInputs[field] = input
            fieldsBox.addView(input)
        }
        fieldsTitle.visibility = if (fieldInputs.isEmpty()) View.GONE else View.VISIBLE
        // A price of 0 shows the free text; any other value is formatted with its currency.
        val price = viewModel.getIssuePrice(profileId)
        priceView.text = if (price == 0) getString(R.string.virtual_card_issue_price_free)
        else getString(R.string.virtual_card_issue_price_with_currency, MoneyFormatter.formatPrice(requireActivity(), price))
        statusView.text = ""
    }

    private fun issue() {
        // Nothing happens until a profile has been chosen.
        val profileId = sharedViewModel.selectedProfileId ?: return
        // Each field the profile asks for must be filled in.
        val empty = fieldInputs.entries.firstOrNull { it.value.text.toString().isBlank() }
        if (empty != null) {
            statusView.text = getString(R.string.vcard_issue_field_required, empty.key.name ?: empty.key.label)
            return
        }
        // Values are keyed by label and trimmed; if two fields share a label, the later one wins.
        val fields = fieldInputs.entries.associate { it.key.label to it.value.text.toString().trim() }
        sharedViewModel.formData.clear()
        sharedViewModel.formData.putAll(fields)
        // The checked colour's tag is used, falling back to colour 1.
        val color = colorGroup.findViewById<View>(colorGroup.checkedRadioButtonId)?.tag as Int? ?: 1
        sharedViewModel.setCardType(color)
        // The button stays disabled until a card, an error or the payment page calls hideProgress.
        showProgress()
        statusView.text = ""
        // The job runs in the view model's scope, so it continues if this view is destroyed.
        viewModel.viewModelScope.launch(block = IssueCardJob(viewModel, "", color, profileId, fields))
    }

    /** The payment page of the issue over the form. */
    private fun showPayment() {
        hideProgress()
        statusView.text = getString(R.string.vcard_issue_pay_waiting)
        payFrame.visibility = View.VISIBLE
        // showPayment can run both from onViewCreated and from the issueResult observer; the tag
        // lookup stops a second page being added.
        if (childFragmentManager.findFragmentByTag("pay_issue_fragment") == null) {
            childFragmentManager.beginTransaction().replace(R.id.vcard_issue_pay, PayIssueFragment(), "pay_issue_fragment").commit()
        }
    }

    /** An issue was started and its card is not there yet. */
    fun isIssueInProgress(): Boolean = isAdded && (payFrame.visibility == View.VISIBLE || viewModel.inProgress.value == true)

    fun showError(e: Exception) {
        hideProgress()
        // Every failure shows the same message, and the button is enabled again.
        statusView.text = getString(R.string.vcard_issue_error)
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        // Disabling the button stops a second issue from starting while one runs.
        issueButton.isEnabled = false
    }

    fun hideProgress() {
        progress.visibility = View.GONE
        issueButton.isEnabled = true
    }

    /** Back: the payment page gives the issue up and returns to the form; the form leaves the screen. */
    fun handleBack() {
        val page = childFragmentManager.findFragmentByTag("pay_issue_fragment")
        if (page != null) {
            // Removing the page, hiding its frame and clearing the result all go together; a
            // result left in place would reopen the page on the next observe.
            childFragmentManager.beginTransaction().remove(page).commit()
            payFrame.visibility = View.GONE
            viewModel.issueResult.value = null
            return
        }
        (activity as? NewMainActivity)?.openDefaultTab()
    }
}
