/*
 * Shows a bottom sheet for a first virtual card issue: a ViewPager2 of card profiles with tab
 * dots, a price line built for the first profile, and a button that requests the issue. While the
 * first banner is shown, scrolling cross-fades the issue description and button against the price
 * text. Landing on page 1 switches once to the pay-method block and relabels the button. Issuing
 * runs onDismissCallback, refreshes the activity navigation, calls cardIssueForStub with the
 * shared model's selected ids and dismisses. An issueResult or a back press also dismisses.
 */
package app.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardProfile
import app.adapters.CardProfileAdapter
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.MoneyFormatter

class VirtualCardFirstBannerBottomSheet(titleResId: Int) :
    InjectableFragment(titleResId, 2, true) {
    lateinit var tabLayout: TabLayout
    lateinit var cardSelectTitle: TextView
    lateinit var cardScroller: ViewPager2
    lateinit var virtualCardAdapter: CardProfileAdapter

    lateinit var cardIssuePriceText: TextView
    lateinit var issueCardDescription: TextView
    lateinit var paymethodDescriptionContainer: View
    lateinit var firstIssueDescriptionContainer: View
    lateinit var bankCardPaymethod: CardView
    lateinit var sbpPaymethod: CardView
    lateinit var button: Button
    lateinit var navBarHolder: View

    val sharedModel by activityViewModels<SharedVirtualCardIssueViewModel>()
    val viewModel by activityViewModels<VirtualCardViewModel>()

    lateinit var selectProfile: CardProfile

    /**
     * Cleared the first time page 1 is selected and never set back to true in this class, so the
     * scroll cross-fade stops after that.
     */
    var isFirstBannerShown: Boolean = true
    lateinit var compositePageTransformer: CompositePageTransformer
    val priceFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    /**
     * Invoked only by issueCard. Dismissing through back press or issueResult does not call it.
     */
    var onDismissCallback: (() -> Unit)? = null

    init {
        expandOnShow = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base result is discarded; the layout inflated below, without attaching to the
        // container, is what gets returned.
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.first_issue_card_layout, container, false)

        button = v.findViewById(R.id.button)

        firstIssueDescriptionContainer = v.findViewById(R.id.first_issue_description)
        paymethodDescriptionContainer = v.findViewById(R.id.pay_method_description)

        // first() throws on an empty profileList, so profiles must be loaded before the view is
        // created. This profile alone drives the price text.
        selectProfile = viewModel.profileList.first()

        cardIssuePriceText = v.findViewById(R.id.card_issue_price)
        issueCardDescription = v.findViewById(R.id.first_issue_description_text)

        bankCardPaymethod = v.findViewById(R.id.bank_card_paymethod)
        sbpPaymethod = v.findViewById(R.id.sbp_paymethod)
        bankCardPaymethod.visibility =
            if (FeatureFlags.isBankCardPaymentEnabled()) View.VISIBLE else View.GONE
        sbpPaymethod.visibility = if (FeatureFlags.isSbpPaymentEnabled()) View.VISIBLE else View.GONE

        navBarHolder = v.findViewById(R.id.nav_bar_holder)

        sharedModel.reset()

        virtualCardAdapter = CardProfileAdapter(requireContext(), viewModel.profileList)
        viewModel.loadAndUpdateVCardColors()
        // Any issueResult emitted while the view is alive closes the sheet. If it is a LiveData
        // that already holds a value, that value is delivered on observe and dismisses at once.
        viewModel.issueResult.observe(viewLifecycleOwner, {
            dismiss()
        })

        tabLayout = v.findViewById(R.id.tabDots)
        cardSelectTitle = v.findViewById(R.id.card_select_label)

        cardScroller = v.findViewById(R.id.virtualCardScroller)
        cardScroller.run {
            clipToPadding = false
            clipChildren = false
            offscreenPageLimit = 3
            compositePageTransformer = CompositePageTransformer().apply {
                addTransformer(CardPageTransformer(2))
            }
            setPageTransformer(compositePageTransformer)
            adapter = virtualCardAdapter
            isUserInputEnabled = true
        }

        // The empty configure lambda leaves the tabs without text, so the tab layout shows only
        // one dot per page, kept in sync with swipes.
        TabLayoutMediator(tabLayout, cardScroller) { _, _ -> }.attach()

        try {
            // ViewPager2 keeps its pages in an inner RecyclerView at child 0. The as? cast and the
            // catch leave overscroll as it is if that child differs.
            val recyclerView = cardScroller.getChildAt(0) as? RecyclerView
            recyclerView?.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        } catch (ignored: Exception) {
        }

        // cards must already hold a value or the !! throws. More than one card gives 10 dp of top
        // padding; otherwise it is 35 dp.
        if (viewModel.cards.value!!.size > 1) {
            issueCardDescription.setPadding(0, DeviceUtils.dpToPx(10), 0, 0)
        } else {
            issueCardDescription.setPadding(0, DeviceUtils.dpToPx(35), 0, 0)
        }

        virtualCardAdapter.onCardClick = { position ->
            cardScroller.currentItem = position
        }

        cardScroller.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    if (!isFirstBannerShown) return
                    val cardsSize = viewModel.cards.value!!.size

                    // There is no fade from the last card slot or outside the adapter items; for
                    // example, with 3 cards, a scroll from position 2 returns here.
                    if (position >= cardsSize - 1 || position !in virtualCardAdapter.items.indices) {
                        return
                    }

                    // positionOffset goes from 0 to 1 toward the next page. At 0.4 the price text
                    // is 0.4 opaque, while the description and button are 0.6.
                    val progress = positionOffset

                    paymethodDescriptionContainer.alpha = 0f
                    cardIssuePriceText.alpha = progress
                    issueCardDescription.alpha = 1 - progress
                    button.alpha = 1 - progress
                }

                override fun onPageSelected(position: Int) {
                    // Only page 1 switches to pay-method mode, using 300 ms fades. The button gets
                    // the add-pay-method label but still calls issueCard.
                    if (position != 1) return
                    isFirstBannerShown = false
                    paymethodDescriptionContainer.apply {
                        alpha = 0f
                        visibility = View.VISIBLE
                        animate()
                            .alpha(1f)
                            .setDuration(300)
                            .start()
                    }

                    firstIssueDescriptionContainer.apply {
                        alpha = 1f
                        visibility = View.VISIBLE
                        animate()
                            .alpha(0f)
                            .setDuration(300)
                            .start()
                    }

                    // These replace the partial alphas left by onPageScrolled, so the end state
                    // does not depend on where the drag stopped.
                    cardIssuePriceText.alpha = 1f
                    issueCardDescription.alpha = 0f
                    button.alpha = 1f
                    button.text = getString(R.string.add_pay_method)
                }
            }
        )

        tabLayout.visibility = if (virtualCardAdapter.items.size > 1) View.VISIBLE else View.GONE
        cardSelectTitle.visibility =
            if (virtualCardAdapter.items.size > 1) View.VISIBLE else View.GONE

        // INVISIBLE rather than GONE keeps the pay-method block's space reserved before page 1
        // fades it in.
        paymethodDescriptionContainer.visibility = View.INVISIBLE
        firstIssueDescriptionContainer.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
        button.text = getString(R.string.virtual_card_issue)
        // The text has two parts joined by a space. The first is the promo description with the
        // formatted promo amount if that amount is above 0, or else the plain description. The
        // second is the free label if the issue price is 0, or else the formatted price with
        // currency.
        cardIssuePriceText.text =
            "${if (viewModel.getPromoAmount(selectProfile.id) > 0) String.format(
                getString(R.string.virtual_card_issue_description_promo),
                MoneyFormatter.formatAmount(
                    requireActivity(),
                    viewModel.getPromoAmount(selectProfile.id)
                )
            ) else {
                getString(R.string.virtual_card_issue_description)
            }} ${
                if (viewModel.getIssuePrice(selectProfile.id) == 0) {
                    getString(R.string.virtual_card_issue_price_free)
                } else {
                    String.format(
                        getString(R.string.virtual_card_issue_price_with_currency),
                        MoneyFormatter.formatPrice(
                            requireActivity(),
                            viewModel.getIssuePrice(selectProfile.id)
                        )
                    )
                }
            }"

        button.setOnClickListener { issueCard() }

        // Added for the view lifecycle, and only when the dialog is a ComponentDialog. A back
        // press then just dismisses, without onDismissCallback.
        val backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismiss()
            }
        }
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Edge-to-edge is enforced from API 35, so reserve room for the system bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // This is the bottom system-bar inset of the current activity's decor view. A null
            // activity, missing insets or any exception leaves it at 0.
            var navBarHeight = 0
            try {
                val rootInsets =
                    ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)
                navBarHeight =
                    rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            } catch (ignored: Exception) {
            }
            try {
                // Clamped to at least 1 px, so with no inset the holder is 1 px tall. A failure
                // leaves the height unchanged.
                if (navBarHeight < 1) navBarHeight = 1
                navBarHolder.layoutParams.height = navBarHeight
                navBarHolder.requestLayout()
            } catch (ignored: Exception) {
            }
        }
    }

    fun issueCard() {
        // The steps run in order: callback, navigation refresh, issue request, dismiss. Both
        // selected ids in sharedModel must be set by now, or the !! throws before dismiss runs.
        onDismissCallback?.invoke()
        (requireActivity() as NewMainActivity).updateNavigation()
        viewModel.cardIssueForStub(
            sharedModel.selectedIssueTypeId!!,
            sharedModel.selectedPayMethodId!!,
            selectProfile.id
        )
        dismiss()
    }

    companion object {
        const val TAG = "VirtualCardFirstBannerBottomSheetDialogFragment"
    }

}
