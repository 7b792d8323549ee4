/*
 * Shows a transport card's balance screen: a pager of per-sector check results, a row of sector
 * icons when there are two or more sectors, and a card header whose color, name, masked number and
 * favorite star depend on the card state held in the shared card-info view model. onCreateView
 * wires the view models, observers, pager adapter and header. It then picks the start page and
 * calls updateCardAppearance, which favorites observers re-run later. sectorResults is the one
 * list shared by the pager adapter, the icon row and the start-page search, so page, icon and list
 * indexes match. Navigation goes to FastPayActivity when App.isFastPay is set, otherwise to the
 * parent TransportCardFragment.
 */
package app.ui

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import app.adapters.BalancePagerAdapter
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardOperationItem
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus

/**
 * When initialSector is non-null it picks the start page by sector number; when null, onCreateView
 * picks the first sector with cached operations not yet shown.
 */
class BalanceCardFragment(val initialSector: Int? = null) : BaseFragment2(0) {

    /**
     * Scoped to this fragment; the other three view models are activity-scoped and shared with
     * other screens of the same activity.
     */
    val balanceViewModel: CardBalanceFragmentViewModel by viewModels()

    val cardInfoViewModel: SharedCardInfoViewModel by activityViewModels()

    val favoriteViewModel: FavoriteCardsViewModel by activityViewModels()

    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    /**
     * These lateinit views are assigned in onCreateView; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var balancePager: ViewPager2
    lateinit var sectorScroller: FrameLayout
    lateinit var sectorScrollerBackground: FrameLayout
    lateinit var sectorIconsStack: LinearLayout
    lateinit var favoriteFlag: ImageView
    lateinit var separator: View
    var selectedSector: Int = 0
    lateinit var cardBody: CardView
    lateinit var cardName: TextView
    lateinit var cardNumber: TextView
    /**
     * Null until onCreateOptionsMenu runs, so the LiveData observers use safe calls and do nothing
     * before the menu exists.
     */
    var sectorMenuItem: MenuItem? = null
    var favoriteMenuItem: MenuItem? = null
    var completeDialog: CompleteOperationBottomSheet? = null
    lateinit var mFragmentManager: FragmentManager
    lateinit var sectorPagerAdapter: CardBalancePagerAdapter

    /**
     * Kept on the fragment, not the view, so a recreated view does not pick the same sector again
     * for loading.
     */
    val shownSectors = ArrayList<Int>()
    val pendingOperations = HashMap<Int, Any>()
    /**
     * Filled in FeatureFlags.getCardSectors() order, skipping sectors with no card info; this same
     * instance is handed to BalancePagerAdapter.
     */
    val sectorResults = ArrayList<CardCheckResult>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_cardstate, container, false)
        mFragmentManager = childFragmentManager
        val cardType = (activity as BaseActivity).cardType
        // The host activity is cast to BaseActivity for cardType; any other host throws
        // ClassCastException.
        sectorPagerAdapter = CardBalancePagerAdapter(childFragmentManager, cardType, favoriteViewModel, this.requireContext())

        cardInfoViewModel.loadSharedCardInfo()
        cardInfoViewModel.checkSelectedCards()
        // Both observers set both menu items from the two values together, so a change in either
        // updates both: the favorite item follows the loading flag, and the sector item shows only
        // for a non-empty favorites list.
        cardInfoViewModel.favoritesLiveData.observe(this.viewLifecycleOwner) { cards ->
            favoriteMenuItem?.setVisible(cardInfoViewModel.isLoadingLiveData.value == true)
            sectorMenuItem?.setVisible(!cards.isNullOrEmpty())
        }
        cardInfoViewModel.isLoadingLiveData.observe(this.viewLifecycleOwner) { loading ->
            favoriteMenuItem?.setVisible(loading == true)
            sectorMenuItem?.setVisible(cardInfoViewModel.favoritesLiveData.value?.isNotEmpty() == true)
        }
        balancePager = v.findViewById(R.id.balancePager)
        sectorScroller = v.findViewById(R.id.sectorScroller)
        sectorScrollerBackground = v.findViewById(R.id.sectorScrollerBackground)
        sectorIconsStack = v.findViewById(R.id.sectorIconsStack)
        separator = v.findViewById(R.id.separator)
        // cardInfo is keyed by the sector number as a string, e.g. sector 2 is looked up under
        // "2".
        val sectorItems = FeatureFlags.getCardSectors()
        sectorResults.clear()
        for (sectorItem in sectorItems) {
            val cardInfo = cardInfoViewModel.cardInfo[sectorItem.sector.toString()]
            if (cardInfo != null) sectorResults.add(cardInfo)
        }

        balanceViewModel.balance.observe(this.viewLifecycleOwner, CardStateObserver(this, 4))
        // The expiry status and card code are only looked up when selectedIndex equals
        // stateActive; otherwise NO_LIMIT and an empty string are passed.
        balancePager.adapter = BalancePagerAdapter(
            this.requireContext(),
            sectorResults,
            cardInfoViewModel.cache,
            cardInfoViewModel.isChecked,
            cardInfoViewModel.extras,
            cardInfoViewModel.selectedIndex,
            if (cardInfoViewModel.selectedIndex == cardInfoViewModel.stateActive) virtualCardViewModel.getExpDateStatus(cardInfoViewModel.title) else VirtualCardExpDateStatus.NO_LIMIT,
            if (cardInfoViewModel.selectedIndex == cardInfoViewModel.stateActive) virtualCardViewModel.getCardCode(cardInfoViewModel.title) else ""
        ).apply {
            // The same listener class serves click and long click, told apart by its second
            // argument.
            balanceClickListener = BalanceItemClickListener(this@BalanceCardFragment, 0)
            balanceLongClickListener = BalanceItemClickListener(this@BalanceCardFragment, 1)
            // The item is cast to CardOperationItem, so any other item type throws here.
            operationCallback = { openOperation((it as CardOperationItem).id) }
        }
        cardInfoViewModel.resultLiveData.observe(this.viewLifecycleOwner, CardStateObserver(this, 5))
        // The icon row shows only for two or more sectors; with one or none all three containers
        // are GONE.
        if (sectorResults.size > 1) {
            sectorIconsStack.visibility = View.VISIBLE
            sectorScroller.visibility = View.VISIBLE
            sectorScrollerBackground.visibility = View.VISIBLE
            for (i in sectorResults.indices) {
                val item = sectorResults[i]
                val sectorIcon = ImageView(this.requireContext())
                try {
                    // Looks up a drawable named "ic_sector_" plus the sector number, e.g. sector 3
                    // gives "ic_sector_3".
                    val iconId = this.resources.getIdentifier(
                        "ic_sector_" + item.state.sector,
                        "drawable",
                        requireContext().packageName
                    )
                    // getIdentifier returns 0 for a missing name; throwing turns that into the
                    // same fallback as a failed lookup, so any such sector shows
                    // ic_sector_unknown.
                    if (iconId != 0) sectorIcon.setImageResource(iconId) else throw Exception()
                } catch (e: java.lang.Exception) {
                    sectorIcon.setImageResource(R.drawable.ic_sector_unknown)
                }
                // Null when no configured sector matches the result's sector.
                sectorIcon.contentDescription = sectorItems.find { it.sector == item.state.sector }?.name
                sectorIcon.adjustViewBounds = true
                // Adding the view first gives it LinearLayout.LayoutParams from the stack, which
                // the cast on the next line needs.
                sectorIconsStack.addView(sectorIcon, i)
                val params = sectorIcon.layoutParams as LinearLayout.LayoutParams
                // Equal weights split the row evenly; with adjustViewBounds the 40dp max height
                // keeps each icon's aspect ratio.
                params.weight = 1f
                sectorIcon.maxHeight = DeviceUtils.dpToPx(40)
                sectorIcon.layoutParams = params
                sectorIcon.setOnClickListener(ClickDispatcher(i, 0, this))
            }
            try {
                // Posted so the runnables run after the views have been laid out.
                sectorScroller.post(SectorScrollRunnable(this, 0))
            } catch (_: java.lang.Exception) {
            }
            balancePager.post(SectorScrollRunnable(this, 1))
            // Registered only in the multi-sector case; a single sector loads its operations
            // directly below.
            balancePager.registerOnPageChangeCallback(SectorPageChangeCallback(this))
        } else {
            sectorIconsStack.visibility = View.GONE
            sectorScroller.visibility = View.GONE
            sectorScrollerBackground.visibility = View.GONE
        }
        cardBody = v.findViewById(R.id.cardBody)
        cardName = v.findViewById(R.id.cardName)
        cardNumber = v.findViewById(R.id.cardNumber)
        favoriteFlag = v.findViewById(R.id.favoriteFlag)
        val cardNumberLayout: ViewGroup = v.findViewById(R.id.cardNumberLayout)

        try {
            // Shown only when the card is neither active nor closed, favorites are enabled, and
            // the user has favorite access or the card is already a favorite. If this throws, the
            // layout's own visibility stays.
            favoriteFlag.visibility = if (cardInfoViewModel.selectedIndex != cardInfoViewModel.stateActive && cardInfoViewModel.selectedIndex != cardInfoViewModel.stateClosed &&
                FeatureFlags.isFavoritesEnabled() &&
                (FeatureFlags.hasFavoriteAccess(
                    favoriteViewModel.cardsLoading.value ?: emptyList()
                ) || cardInfoViewModel.isFavorite)
            )
                View.VISIBLE else View.GONE
        } catch (_: java.lang.Exception) {
        }

        cardNumber.text = SecureSettings.formatMaskedByType(cardInfoViewModel.cardStateNumber, cardInfoViewModel.selectedIndex, false)
        // Set only when non-empty; updateCardAppearance assigns it again anyway.
        if (cardInfoViewModel.displayName.isNotEmpty()) cardName.text = cardInfoViewModel.displayName

        // Needs cardBody, cardName and favoriteFlag assigned above; it also ends by calling
        // finishParentFlow.
        updateCardAppearance()

        setHasOptionsMenu(true)

        if (initialSector != null) {
            // Open the requested sector page; -1 when the card has no such sector
            balancePager.setCurrentItem(sectorResults.indexOfFirst { it.state.sector == initialSector }, true)
        } else {
            // Open the first sector with cached operations that has not been shown yet
            for ((i, result) in sectorResults.withIndex()) {
                // With several sectors, the loop only moves the pager to the first cached, unshown
                // sector and stops, without loading or marking it. With one sector it marks it
                // shown and loads its operations directly. Example: sectors [1, 2] with a cache
                // only for 2 select page 1; a single cached sector 5 calls
                // loadSectorOperations(cache[5], number, 5).
                val sector = result.state.sector
                // The cache entry is checked non-null here, and the !! below relies on it not
                // changing in between.
                if (cardInfoViewModel.cache[sector] != null && !shownSectors.contains(sector)) {
                    if (sectorResults.size > 1) {
                        balancePager.setCurrentItem(i, true)
                        break
                    }
                    shownSectors.add(sector)
                    balanceViewModel.loadSectorOperations(
                        cardInfoViewModel.cache[sector]!!,
                        cardInfoViewModel.cardStateNumber,
                        sector
                    )
                    break
                }
            }
        }

        // Same state test as in updateCardAppearance: only non-active, non-closed cards get
        // favorite-driven header refreshes.
        if (cardInfoViewModel.selectedIndex != cardInfoViewModel.stateActive && cardInfoViewModel.selectedIndex != cardInfoViewModel.stateClosed) {
            favoriteViewModel.favoriteCards.observe(viewLifecycleOwner) {
                updateCardAppearance()
            }
            favoriteViewModel.isFavoritesVisible.observe(viewLifecycleOwner) {
                updateCardAppearance()
            }
            favoriteViewModel.cardsLoading.observe(viewLifecycleOwner) {
                updateCardAppearance()
            }
        }

        try {
            // Clears any selection left by an earlier screen once setup is done.
            cardInfoViewModel.selectedId = null
            cardInfoViewModel.selectedOperation = null
            cardInfoViewModel.selectedItemId = null
        } catch (_: Exception) {}

        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass result is returned unchanged; handling the trips and home items here does
        // not change it.
        val handled = super.onOptionsItemSelected(item)
        // requireParentFragment throws when there is no parent fragment, and the cast requires it
        // to be a TransportCardFragment.
        if (item.itemId == R.id.tripsButton) (requireParentFragment() as TransportCardFragment).showTrips()
        if (item.itemId == android.R.id.home) {
            // In fast-pay mode the activity handles back. Otherwise the parent is chosen by state:
            // active opens the card, new shows the NFC operation, any other state shows the simple
            // card.
            if (App.isFastPay) (activity as FastPayActivity).navigateBack()
            else {
                val selectedIndex = cardInfoViewModel.selectedIndex
                if (selectedIndex == cardInfoViewModel.stateActive) (requireParentFragment() as TransportCardFragment).openCard()
                else if (selectedIndex == cardInfoViewModel.stateNew) (requireParentFragment() as TransportCardFragment).showNfcOperation(
                    false,
                    null
                )
                else (requireParentFragment() as TransportCardFragment).showSimpleCard(false)
            }
        }
        return handled
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only in fast-pay mode on API level 35 and above, the root gets a fixed 15dp top padding
        // and a bottom padding equal to the system bars' bottom inset.
        if (App.isFastPay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val root = view.findViewById<View>(R.id.rootView)
                val sb = DeviceUtils.dpToPx(15)
                var insetBottom: Int
                try {
                    val window = App.currentActivity!!.window
                    val insets = ViewCompat.getRootWindowInsets(window.decorView)
                    val bottomInsets = insets?.getInsets(WindowInsetsCompat.Type.systemBars())
                    // Falls back to 0 when insets are not available yet; any failure in the window
                    // lookup also gives 0.
                    insetBottom = bottomInsets?.bottom ?: 0
                } catch (e: Exception) {
                    insetBottom = 0
                }
                root.setPadding(0, sb, 0, insetBottom)

            } catch (e: Exception) {
            }
        }
    }

    /**
     * The current view-model values are applied again here because the observers may have fired
     * before the menu items existed.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            inflater.inflate(R.menu.menu_cardstate, menu)

            val favoriteItem = menu.findItem(R.id.favoriteButton)
            favoriteMenuItem = favoriteItem
            favoriteItem?.actionView?.setOnClickListener(CardStateClickListener(this, 0))
            // Trips are hidden in fast-pay mode or when history is disabled.
            menu.findItem(R.id.tripsButton)?.setVisible(!App.isFastPay && FeatureFlags.isHistoryEnabled())
            val sectorItem = menu.findItem(R.id.sectorButton)
            sectorMenuItem = sectorItem
            sectorItem?.actionView?.setOnClickListener(CardStateClickListener(this, 1))
            favoriteMenuItem?.setVisible(cardInfoViewModel.isLoadingLiveData.value == true)
            sectorMenuItem?.setVisible(cardInfoViewModel.favoritesLiveData.value?.isNotEmpty() == true)
        } catch (ignored: Exception) {
        }
    }

    fun isOperationPending(): Boolean {
        // Reads the running flag from whichever host owns the flow, matching the fast-pay split
        // used elsewhere.
        return if (App.isFastPay) (activity as FastPayActivity).isOperationRunning
        else (requireParentFragment() as TransportCardFragment).isOperationRunning
    }

    /**
     * The property getter already compiles to getCardInfoViewModel(), so this function is renamed
     * for the JVM to avoid a signature clash; Java callers see cardInfoModel().
     */
    @JvmName("cardInfoModel")
    fun getCardInfoViewModel() = cardInfoViewModel

    /** The page's bottom backing; the pager is tied to the separator when it ends above it. */
    val bottomGround: View
        get() = requireView().findViewById(R.id.bottomGround)

    fun finishParentFlow() {
        if (App.isFastPay) (activity as FastPayActivity).finishFlow()
        else (requireParentFragment() as TransportCardFragment).stopLoading()
    }

    fun showCompleteOperationDialog(to: Int, from: Int, fromTo: Int?, fromFrom: Int?, registryId: Int?, barcode: Int?) {
        AppLogger.log(DeviceUtils.logger, "BALANCE_DIALOG", "SHOW")
        // A still-visible previous dialog is dismissed before a new one replaces the reference.
        if (completeDialog != null && completeDialog!!.isVisible()) completeDialog?.dismiss()
        try {
            // Note the argument order differs from this method's: from is passed after barcode. If
            // show throws, completeDialog still holds the unshown instance.
            completeDialog =
                CompleteOperationBottomSheet(
                    to,
                    fromTo,
                    fromFrom,
                    registryId,
                    barcode,
                    from,
                    this
                )
            completeDialog!!.show(
                mFragmentManager,
                "CompleteOperationBottomSheetDialogFragment"
            )
        } catch (_: java.lang.Exception) {
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment becomes visible again on API level 35 and above, insets are requested
        // to be dispatched again.
        if (!hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.requestApplyInsets(requireActivity().window.decorView)
        }
    }

    /**
     * Active cards take their color from the virtual-card view models, falling back to a palette;
     * all other states use the favorites palette and also refresh the star icon, its click mode
     * and its visibility.
     */
    fun updateCardAppearance() {
        var colorHex: String? = null

        if (cardInfoViewModel.selectedIndex == cardInfoViewModel.stateActive) {

            try {
                // Follows title to color id, then to profile, then to color id, then to the colors
                // map's default hex; any null link yields null and the palette fallback.
                colorHex = virtualCardViewModel.colorsLiveData.value?.get(virtualCardViewModel.colorIdsLiveData.value?.get(cardInfoViewModel.title)?.let { virtualCardViewModel.profilesLiveData.value?.get(it)?.color?.id })?.default
            } catch (_: Exception) {}

            if (colorHex == null) {
                val headerColor = cardInfoViewModel.cardColor
                val colors = SecureSettings.getIntArrayByName("virtual_card_colors")
                // Index guard example: cardColor 3 with five colors picks colors[3]; 0, a negative
                // value or 5 and above all pick colors[0].
                cardBody.setCardBackgroundColor(
                    if (headerColor > 0 && headerColor < colors.size)
                        colors[headerColor] else
                        colors[0]
                )
            } else cardBody.setCardBackgroundColor(Color.parseColor("#"+colorHex))
            cardName.text = cardInfoViewModel.displayName
            if (cardName.text.isNullOrEmpty()) cardName.visibility = View.GONE
            else cardName.visibility = View.VISIBLE
        } else {
            // Re-set on each call so the click mode (2 or 3) follows the current favorite flag.
            if (!cardInfoViewModel.isFavorite) favoriteFlag.setOnClickListener(CardStateClickListener(this, 2))
            else favoriteFlag.setOnClickListener(CardStateClickListener(this, 3))

            val headerColor = cardInfoViewModel.cardColor
            val colors = SecureSettings.getIntArrayByName("favorite_colors")
            cardBody.setCardBackgroundColor(
                if (headerColor > 0 && headerColor < colors.size)
                    colors[headerColor] else
                    colors[0]
            )
            cardName.text = cardInfoViewModel.displayName
            favoriteFlag.setImageDrawable(
                ContextCompat.getDrawable(requireActivity(),
                if (cardInfoViewModel.isFavorite)
                    R.drawable.ic_star_full
                else
                    R.drawable.ic_star_empty)
            )
            if (cardName.text.isNullOrEmpty()) cardName.visibility = View.GONE
            else cardName.visibility = View.VISIBLE
            try {
                // The negation of the onCreateView test, but it hides with INVISIBLE, so the star
                // keeps its space.
                favoriteFlag.visibility = if (cardInfoViewModel.selectedIndex == cardInfoViewModel.stateActive || cardInfoViewModel.selectedIndex == cardInfoViewModel.stateClosed ||
                    (!FeatureFlags.isFavoritesEnabled() ||
                            (!FeatureFlags.hasFavoriteAccess(
                                favoriteViewModel.cardsLoading.value ?: emptyList()
                            ) && !cardInfoViewModel.isFavorite))
                )
                    View.INVISIBLE else View.VISIBLE
            } catch (_: java.lang.Exception) {
            }
        }

        // Every refresh ends here, so each favorites observer update also calls finishFlow or
        // stopLoading on the host.
        finishParentFlow()
    }

    /**
     * A non-null operation id opens that operation; null opens the payment screen with false, in
     * either host.
     */
    fun openOperation(integer: Int?) {
        if (App.isFastPay) {
            if (integer != null) {
                (activity as FastPayActivity).showCardOperation(integer, null)
                return
            }
            (activity as FastPayActivity).showPayment(false)
        } else {
            if (integer != null) {
                (requireParentFragment() as TransportCardFragment).showCardOperation(
                    integer
                )
                return
            }
            (requireParentFragment() as TransportCardFragment).showPayment(
                false
            )
        }
    }
}
