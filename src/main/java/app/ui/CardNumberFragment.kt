/*
 * Builds the card number entry screen: it inflates the layout, sizes and places the card logos
 * from SecureSettings, caps the input length from FeatureFlags, and attaches the text, editor and
 * click handlers plus one observer per view model stream. CardNumberFragmentViewModel is scoped to
 * this fragment, while the favourites, shared card info and virtual card models are scoped to the
 * host activity and so are shared with other screens. onAttach hides the favourites before
 * onCreateView runs. Every LiveData observer uses the view lifecycle owner, so it is dropped with
 * the view and registered afresh when the view is recreated. startLoading hands the fetching to
 * CardFetcher on the fragment's lifecycleScope.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.settings.FeatureFlags
import app.settings.SecureSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

/**
 * The host must be a NewMainActivity, because onCreateView casts the activity to it to get the
 * region id.
 */
class CardNumberFragment : BaseFragment() {
    /**
     * Created anew in each onCreateView, so it is only set after the first view creation;
     * mFavoriteCardBottomSheetDialogViewer returns this same instance.
     */
    lateinit var adapter: CardBalancePagerAdapter

    lateinit var cardBody: CardView
    lateinit var cardLogo: ImageView
    lateinit var cardLogoAdditional: ImageView
    lateinit var cardNumberDescription: TextView
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var buttonBalance: Button
    lateinit var imageAction: ImageView
    lateinit var imageBalance: ImageView
    lateinit var root: View

    /**
     * These nullable views stay null until onCreateView finds them, and nothing here clears them
     * when the view is destroyed.
     */
    var infoView: View? = null
    lateinit var scrollView: ScrollView
    var cardNumberLayout: TextInputLayout? = null
    var actionsLayout: LinearLayout? = null
    var bottomLayout: LinearLayout? = null
    var isNumberValid: Boolean = false

    var items: List<FavoriteCardItem> = emptyList()

    /**
     * Scoped to this fragment, so its state ends with the fragment, unlike the three
     * activity-scoped models below, whose state outlives it and is shared with other fragments of
     * the same activity.
     */
    val cardNumberViewModel by viewModels<CardNumberFragmentViewModel>()
    val sharedCardInfoViewModel by activityViewModels<SharedCardInfoViewModel>()
    val favoriteCardsViewModel by activityViewModels<FavoriteCardsViewModel>()
    val virtualCardViewModel by activityViewModels<VirtualCardViewModel>()

    /**
     * Plain aliases of the delegated properties; reading any of them creates the model on first
     * access, which needs the fragment to be attached.
     */
    val favoriteCardsVM: FavoriteCardsViewModel get() = favoriteCardsViewModel
    val sharedCardInfoVM: SharedCardInfoViewModel get() = sharedCardInfoViewModel
    val cardNumberVM: CardNumberFragmentViewModel get() = cardNumberViewModel
    val virtualCardVM: VirtualCardViewModel get() = virtualCardViewModel

    /** The favourite cards' rows, the balance button's frame and the favourites' loading indicator. */
    lateinit var favoriteList: LinearLayout
    lateinit var buttonBalanceFrame: View
    lateinit var loadIndicator: View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs on every attach, so returning to this screen starts with favourites hidden even
        // though the activity-scoped model keeps its last value.
        favoriteCardsVM.setFavoritesVisible(false)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        super.onCreateView(inflater, viewGroup, bundle)
        // Reset on each view creation because the activity-scoped model keeps this flag across
        // screens.
        virtualCardVM.isVirtualCardShown = false
        // Built before any view lookup; the cast throws if the host is not a NewMainActivity.
        adapter = CardBalancePagerAdapter(childFragmentManager, (activity as NewMainActivity).getRegionId(), favoriteCardsVM, requireContext())

        val fragmentView = inflater.inflate(R.layout.fragment_card_number, viewGroup, false)
        cardBody = fragmentView.findViewById(R.id.cv_card_body)
        cardLogo = fragmentView.findViewById(R.id.card_logo)
        cardLogo.setImageResource(SecureSettings.getDrawableId("logo_card"))

        // The logo's width percent and its start and top margins come from named SecureSettings
        // entries; requestLayout applies the changed params.
        val logoLayoutParams = cardLogo.layoutParams as ConstraintLayout.LayoutParams
        logoLayoutParams.matchConstraintPercentWidth = SecureSettings.getDimen("cardNumberLogoWidthPercent", null)
        logoLayoutParams.setMarginStart(SecureSettings.getDimensionPixelByName("cardLogoMarginStart"))
        logoLayoutParams.topMargin = SecureSettings.getDimensionPixelByName("cardLogoMarginTop")
        cardLogo.requestLayout()

        cardLogoAdditional = fragmentView.findViewById(R.id.card_logo_additional)
        // Any exception while fetching or placing the second logo hides it, so the screen still
        // builds with only the main logo.
        try {
            cardLogoAdditional.setImageResource(SecureSettings.getDrawableId("logo_card_2", null, true))
            cardLogoAdditional.setVisibility(View.VISIBLE)

            val additionalLayoutParams = cardLogoAdditional.layoutParams as ConstraintLayout.LayoutParams
            additionalLayoutParams.matchConstraintPercentWidth = SecureSettings.getDimen("cardNumberLogoWidthPercent", null)
            additionalLayoutParams.setMarginStart(SecureSettings.getDimensionPixelByName("cardLogoMarginStart"))
            additionalLayoutParams.topMargin = SecureSettings.getDimensionPixelByName("cardLogoMarginTop")
            cardLogoAdditional.requestLayout()
        } catch (e: Exception) {
            cardLogoAdditional.setVisibility(View.GONE)
        }

        scrollView = fragmentView.findViewById(R.id.myscrollerView)
        infoView = fragmentView.findViewById(R.id.middle_info)
        cardNumberLayout = fragmentView.findViewById(R.id.cardNumberTextInputLayout)
        cardNumberEditText = fragmentView.findViewById(R.id.cardNumberEditText)
        cardNumberDescription = fragmentView.findViewById(R.id.cardNumberDescription)

        // In long number mode the description is shown; otherwise it keeps the visibility set in
        // the layout.
        if (FeatureFlags.isLongNumberMode()) {
            cardNumberDescription.setText(getString(R.string.toDescribeCardNumber))
            cardNumberDescription.setVisibility(View.VISIBLE)
        }

        // Read right after inflation, before the watcher is attached, and passed to
        // CardNumberWatcher as the starting size.
        val initialTextSize = cardNumberEditText.textSize
        imageAction = fragmentView.findViewById(R.id.imageAction)
        imageBalance = fragmentView.findViewById(R.id.imageBalance)
        actionsLayout = fragmentView.findViewById(R.id.actionsLayout)
        bottomLayout = fragmentView.findViewById(R.id.llBottomCard)
        buttonBalance = fragmentView.findViewById(R.id.buttonBalance)
        root = fragmentView.findViewById(R.id.gBalanceGroup)
        favoriteList = fragmentView.findViewById(R.id.favoriteList)
        buttonBalanceFrame = fragmentView.findViewById(R.id.buttonBalanceFrame)
        loadIndicator = fragmentView.findViewById(R.id.favoriteLoadIndicator)

        // The listener runs on every global layout pass of the balance group, not just the first
        // one.
        root.getViewTreeObserver().addOnGlobalLayoutListener(CardLayoutListener(this, 0))

        // Reading the property forces the lazily created fragment-scoped model to be built here,
        // before its streams are observed below.
        cardNumberVM
        // Limit the input length to the allowed card number lengths
        val maxLengthHint = FeatureFlags.getCardNumberLengths()
        // An empty length list adds no filter; the check also keeps max() from throwing on an
        // empty list.
        val numberLengthMax = if (maxLengthHint.isNotEmpty()) {
            var targetLength = maxLengthHint.max()
            if (FeatureFlags.isLongNumberMode() && targetLength < 19) targetLength = 19
            // Lengths [16, 19] give a target of 19 and a plain 19-character cap. In long number
            // mode the target is at least 19, so the branch below is reached only outside that
            // mode; there, lengths [8, 10] give 10 + ceil(8/3) - 1 = 12.
            if (targetLength > 12) {
                InputFilter.LengthFilter(targetLength)
            } else {
                // The list is not empty here. For example, a target of 12 and a minimum length of
                // 12 give 12 + ceil(12/3) - 1 = 15 characters.
                val minHint = maxLengthHint.minOrNull()!!
                val extraSpaces = Math.ceil(minHint.toDouble() / 3).toInt()
                InputFilter.LengthFilter((targetLength + extraSpaces) - 1)
            }
        } else {
            null
        }

        if (numberLengthMax != null) {
            // The cap is appended to the field's existing filters instead of replacing them.
            cardNumberEditText.setFilters(cardNumberEditText.getFilters() + numberLengthMax)
        }

        // The trailing numbers select each handler's behaviour and are passed on unchanged.
        cardNumberEditText.addTextChangedListener(CardNumberWatcher(this, initialTextSize, 0))
        cardNumberEditText.setOnEditorActionListener(EditorActionHandler(this, 1))
        imageAction.setOnClickListener(RegionObserver(this, 0))
        imageBalance.setOnClickListener(RegionObserver(this, 1))
        buttonBalance.setOnClickListener(RegionObserver(this, 2))

        // Using the view lifecycle owner stops these observers with the view and avoids doubling
        // them when onCreateView runs again; each one receives its stream's current value once the
        // view starts.
        virtualCardVM.virtualCardState.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 2))
        cardNumberVM.lengthHints.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 3))
        cardNumberVM.isValid.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 4))
        cardNumberVM.hasError.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 5))
        favoriteCardsVM.isFavoritesVisible.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 7))
        favoriteCardsVM.cardsLoading.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 6))
        virtualCardVM.virtualCardInfo.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 8))
        cardNumberVM.cardMask.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 9))
        cardNumberVM.submitResult.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 10))
        virtualCardVM.virtualCardEvent.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 11))
        cardNumberVM.isButtonEnabled.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 12))
        virtualCardVM.virtualCardStatus.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 13))
        cardNumberVM.isLoading.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 14))
        virtualCardVM.virtualCardResult.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 15))
        cardNumberVM.cardNumber.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 0))
        virtualCardVM.virtualCardList.observe(getViewLifecycleOwner(), CardFragmentObserver(this, 1))

        cardBody.requestFocus()
        // Without this, the fragment is not offered menu items and onOptionsItemSelected is never
        // called.
        setHasOptionsMenu(true)
        return fragmentView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged, so hiding the keyboard never consumes the
        // event.
        val superResult = super.onOptionsItemSelected(item)
        // Only the item with this id hides the soft keyboard.
        if (item.getItemId() == 16908332) {
            // If nothing has focus, the !! throws and the empty catch leaves the keyboard as it
            // is.
            try {
                (requireActivity().getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(requireActivity().getCurrentFocus()!!.getWindowToken(), 0)
            } catch (e: Exception) {
            }
        }
        return superResult
    }
    /** The models the card screen's back asks whether the number is being edited or a favourite picked. */
    fun getInputViewModel() = cardNumberViewModel

    /**
     * Returns the same activity-scoped instance as favoriteCardsVM.
     */
    fun getCardsViewModel() = favoriteCardsViewModel

    /** The sheet that adds or edits a favourite card (FavoriteCardLongClickListener's name for adapter). */
    val mFavoriteCardBottomSheetDialogViewer get() = adapter

    /**
     * Launched on the fragment's lifecycleScope, so the work is cancelled when the fragment is
     * destroyed, not merely its view; i and z reach CardFetcher as given.
     */
    fun startLoading(i: Int, z: Boolean) {
        lifecycleScope.launch(block = CardFetcher(this, i, z))
    }
}

// The page's view models under the getter names CardActionClickListener's favourite branch (2) calls.
fun CardNumberFragment.getSharedCardInfoViewModel() = sharedCardInfoViewModel
/**
 * Each of these returns the same instance as the matching property, creating it on first use.
 */
fun CardNumberFragment.getVirtualCardViewModel() = virtualCardViewModel
fun CardNumberFragment.getCardNumberViewModel() = cardNumberViewModel
