/*
 * Shows a bottom-sheet navigation menu built on BottomSheetFragment. onCreateView inflates
 * menu_layout, binds each row's text, icon and selector frame, highlights the row named by
 * selectedItem, and gives every clickable view a DrawerItemClickListener with its own numeric
 * code. Feature flags, demo mode and whether a user id is stored then grey out rows
 * (NoOpClickListener) or hide them, and later checks replace listeners set earlier. The onAttach
 * overloads, getContext, ensureComponent and onGetLayoutInflater wrap the host context for Hilt
 * before any view is inflated, while the activity-scoped InfoViewModel feeds lastTitle and lastUrl
 * for as long as the view lives.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.background.NoOpClickListener
import app.iter.PermissionUtils
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.text.StringUtils
import app.util.AndroidUtils
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.App
import ru.cyvezo.transport.ContextHolder
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.InfoViewModel
import app.settings.SecureSettings

/**
 * selectedItem should be one of the SELECT_* values; the no-arg constructor passes -1, which
 * matches none, so no row is highlighted. An empty city leaves the city label blank and padded
 * instead of filled with text.
 */
class DrawerBottomSheetDialogFragment(minHeight: Int, val selectedItem: Int, val city: String) : BottomSheetFragment(minHeight, true) {
    /**
     * Built once by ensureComponent from the first host context and returned by getContext from
     * then on.
     */
    private var componentContext: ContextWrapper? = null
    /**
     * Lets inject run its body once, although both onAttach overloads call it.
     */
    private var injected = false
    /**
     * Set from FragmentGetContextFix; when true, getContext keeps returning the stored wrapper
     * even after the host context is gone.
     */
    private var isHiltContext = false
    private lateinit var logo: ImageView

    lateinit var profileSelector: FrameLayout
    lateinit var balanceSelector: FrameLayout
    lateinit var historySelector: FrameLayout
    lateinit var locationSelector: FrameLayout
    lateinit var newsSelector: FrameLayout
    lateinit var homeSelector: FrameLayout
    lateinit var questionSelector: FrameLayout
    lateinit var aboutSelector: FrameLayout
    lateinit var supportSelector: FrameLayout

    private lateinit var contentRoot: View
    private lateinit var cityText: TextView
    private lateinit var offer: TextView
    private lateinit var offerIcon: ImageView
    private lateinit var offerLink: ImageView
    private lateinit var documents: TextView
    private lateinit var documentsIcon: ImageView
    private lateinit var documentsLink: ImageView


    /**
     * Both start empty and are only overwritten by the view-model observers with non-empty values,
     * so each keeps the last non-empty value seen while the view was alive.
     */
    public var lastUrl = ""
    public var lastTitle = ""

    private lateinit var balanceIcon: ImageView
    private lateinit var historyIcon: ImageView
    private lateinit var homeIcon: ImageView
    private lateinit var newsIcon: ImageView
    private lateinit var questionIcon: ImageView
    private lateinit var aboutIcon: ImageView
    private lateinit var supportIcon: ImageView
    private lateinit var profileIcon: ImageView
    private lateinit var locationIcon: ImageView
    private lateinit var balance: TextView
    private lateinit var history: TextView
    private lateinit var home: TextView
    private lateinit var news: TextView
    private lateinit var question: TextView
    private lateinit var profile: TextView
    private lateinit var about: TextView
    private lateinit var support: TextView
    private lateinit var footerView: View
    private lateinit var location: TextView

    /**
     * Scoped to the hosting activity, so the sheet reads the same title and body values the
     * activity holds, and they outlive this fragment.
     */
    private val viewModel: InfoViewModel by activityViewModels()

    /**
     * SELECT_* values are accepted by selectedItem and showSelector. They are not the click codes
     * given to DrawerItemClickListener.
     */
    companion object {
        const val TAG = "DrawerBottomSheetDialogFragment"
        const val SELECT_PROFILE = 10
        const val SELECT_CARD = 11
        const val SELECT_HISTORY = 12
        const val SELECT_LOCATION = 13
        const val SELECT_NEWS = 14
        const val SELECT_FAQ = 15
        const val SELECT_ABOUT = 16
        const val SELECT_SUPPORT = 17
        const val SELECT_HOME = 18
    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(0, -1, "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no row or city from the activity, which no longer holds it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * In AndroidX, super.onAttach(Context) also calls the deprecated onAttach(Activity) overload
     * below, so the wrapper is usually built there first; ensureComponent and inject do nothing on
     * the second call.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.ensureComponent()
        this.inject()
    }

    /**
     * Returns null only when there is no host context and the fix flag is off. Otherwise it
     * returns the component wrapper, creating it on first use.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !this.isHiltContext) {
            return null
        }
        this.ensureComponent()
        return this.componentContext
    }

    /**
     * Only the first call requests generatedComponent; the flag makes every later call a no-op.
     */
    override fun inject() {
        if (!this.injected) {
            this.injected = true
            (this.generatedComponent() as GeneratedComponent)
        }
    }

    private fun ensureComponent() {
        if (this.componentContext == null) {
            // The wrapper is never rebuilt, even if the host changes, which is why
            // onAttach(Activity) checks that the wrapper's activity matches the new one.
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            this.isHiltContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * Views inflated in onCreateView get an inflater bound to the component wrapper, not the plain
     * host context.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    fun openLink(entered: String) {

        try {
            if (entered.length > 0) {

                var url = entered

                if (!StringUtils.startsWith(url, "http://") && !StringUtils.startsWith(
                        url,
                        "https://"
                    )
                ) {
                    url = "http://" + url
                }
                val openUrlIntent = Intent()
                openUrlIntent.action = Intent.ACTION_VIEW
                openUrlIntent.data = Uri.parse(url)
                requireContext().startActivity(openUrlIntent)
            }
        } catch (ignored: Exception) {
        }
    }

    // Hides all menu selectors and shows only the one for the given item
    fun showSelector(item: Int) {
        profileSelector.setVisibility(View.GONE)
        locationSelector.setVisibility(View.GONE)
        historySelector.setVisibility(View.GONE)
        newsSelector.setVisibility(View.GONE)
        questionSelector.setVisibility(View.GONE)
        aboutSelector.setVisibility(View.GONE)
        supportSelector.setVisibility(View.GONE)
        balanceSelector.setVisibility(View.GONE)
        homeSelector.setVisibility(View.GONE)
        // Any value not listed here, such as -1, leaves every selector hidden. Because all
        // selectors are lateinit, calling this before onCreateView has bound them throws.
        when (item) {
            SELECT_PROFILE -> profileSelector.setVisibility(View.VISIBLE)
            SELECT_CARD -> balanceSelector.setVisibility(View.VISIBLE)
            SELECT_HISTORY -> historySelector.setVisibility(View.VISIBLE)
            SELECT_LOCATION -> locationSelector.setVisibility(View.VISIBLE)
            SELECT_NEWS -> newsSelector.setVisibility(View.VISIBLE)
            SELECT_FAQ -> questionSelector.setVisibility(View.VISIBLE)
            SELECT_ABOUT -> aboutSelector.setVisibility(View.VISIBLE)
            SELECT_SUPPORT -> supportSelector.setVisibility(View.VISIBLE)
            SELECT_HOME -> homeSelector.setVisibility(View.VISIBLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base result is ignored; root and closeButton are inherited fields that are assigned
        // here from this layout instead.
        super.onCreateView(inflater, container, savedInstanceState)
        val contentView = inflater.inflate(R.layout.menu_layout, container, false)
        root = contentView.findViewById(R.id.menuContainer) as View
        closeButton = contentView.findViewById(R.id.closeButton) as View

        logo = contentView.findViewById(R.id.logoImageView) as ImageView
        cityText = contentView.findViewById(R.id.cityTextView) as TextView

        home = contentView.findViewById(R.id.homeText) as TextView
        homeIcon = contentView.findViewById(R.id.homeIcon) as ImageView
        homeSelector = contentView.findViewById(R.id.homeSelector) as FrameLayout

        balance = contentView.findViewById(R.id.balanceText) as TextView
        balanceIcon = contentView.findViewById(R.id.balanceIcon) as ImageView
        balanceSelector = contentView.findViewById(R.id.balanceSelector) as FrameLayout
       // The balance label's text is a string resource looked up by name through SecureSettings at
       // runtime, not taken from the layout.
       balance.setText(getString(SecureSettings.getStringResId(requireContext(),"mainMenuBalance")))

        profile = contentView.findViewById(R.id.profileText) as TextView
        profileIcon = contentView.findViewById(R.id.profileIcon) as ImageView
        profileSelector = contentView.findViewById(R.id.profileSelector) as FrameLayout

        history = contentView.findViewById(R.id.historyText) as TextView
        historyIcon = contentView.findViewById(R.id.historyIcon) as ImageView
        historySelector = contentView.findViewById(R.id.historySelector) as FrameLayout

        location = contentView.findViewById(R.id.locationText) as TextView
        locationIcon = contentView.findViewById(R.id.locationIcon) as ImageView
        locationSelector = contentView.findViewById(R.id.locationSelector) as FrameLayout

        news = contentView.findViewById(R.id.newsText) as TextView
        newsIcon = contentView.findViewById(R.id.newsIcon) as ImageView
        newsSelector = contentView.findViewById(R.id.newsSelector) as FrameLayout

        question = contentView.findViewById(R.id.questionText) as TextView
        questionIcon = contentView.findViewById(R.id.questionIcon) as ImageView
        questionSelector = contentView.findViewById(R.id.questionSelector) as FrameLayout

        about = contentView.findViewById(R.id.aboutText) as TextView
        aboutIcon = contentView.findViewById(R.id.aboutIcon) as ImageView
        aboutSelector = contentView.findViewById(R.id.aboutSelector) as FrameLayout

        support = contentView.findViewById(R.id.supportText) as TextView
        supportIcon = contentView.findViewById(R.id.supportIcon) as ImageView
        supportSelector = contentView.findViewById(R.id.supportSelector) as FrameLayout

        offer = contentView.findViewById(R.id.offerText) as TextView
        offerIcon = contentView.findViewById(R.id.offerIcon) as ImageView
        offerLink = contentView.findViewById(R.id.offerLink) as ImageView

        documents = contentView.findViewById(R.id.documentsText) as TextView
        documentsIcon = contentView.findViewById(R.id.documentsIcon) as ImageView
        documentsLink = contentView.findViewById(R.id.documentsLink) as ImageView

        footerView = contentView.findViewById(R.id.footerView)as View

        contentRoot = contentView.findViewById(R.id.contentRoot)

        // With no city, the label gets 5 dp of padding on every side in place of text.
        if (city.length==0) {
            val dp5 = DeviceUtils.dpToPx(5).toInt()

            cityText!!.setPadding(dp5,dp5,dp5,dp5)
        }
        else {
            cityText!!.setText(city)
        }

        // When regionGroup is non-zero and the location permission is missing, this overrides the
        // city set just above: the label is emptied and made INVISIBLE, so it still takes its
        // space, and the logo is removed from the layout.
        if (AppConfig.regionGroup!=0&& !PermissionUtils.hasPermission(ContextHolder.appContext,
                AppConfig.locationPermission)) {
            cityText!!.setText("")
            cityText!!.setVisibility(View.INVISIBLE)

            val dp5 = DeviceUtils.dpToPx(5).toInt()

            cityText!!.setPadding(dp5,dp5,dp5,dp5)

            logo!!.setVisibility(View.GONE)
        }


        // Click codes are not the SELECT_* values. Each text and icon has its own code: close 0,
        // profile text 2 and icon 8, location text 16 and icon 9, offer 1/3/4, documents 5/6/7,
        // and 10–24 for the rest.
        getCloseButton().setOnClickListener(DrawerItemClickListener(this, 0))

        profile.setOnClickListener(DrawerItemClickListener(this, 2))
        profileIcon.setOnClickListener(DrawerItemClickListener(this, 8))
        balance.setOnClickListener(DrawerItemClickListener(this, 10))
        balanceIcon.setOnClickListener(DrawerItemClickListener(this, 11))

        home.setOnClickListener(DrawerItemClickListener(this, 12))
        homeIcon.setOnClickListener(DrawerItemClickListener(this, 13))
        about.setOnClickListener(DrawerItemClickListener(this, 14))
        aboutIcon.setOnClickListener(DrawerItemClickListener(this, 15))

        location.setOnClickListener(DrawerItemClickListener(this, 16))
        locationIcon.setOnClickListener(DrawerItemClickListener(this, 9))

        support.setOnClickListener(DrawerItemClickListener(this, 17))
        supportIcon.setOnClickListener(DrawerItemClickListener(this, 18))

        question.setOnClickListener(DrawerItemClickListener(this, 19))
        questionIcon.setOnClickListener(DrawerItemClickListener(this, 20))

        news.setOnClickListener(DrawerItemClickListener(this, 21))
        newsIcon.setOnClickListener(DrawerItemClickListener(this, 22))
        history.setOnClickListener(DrawerItemClickListener(this, 23))
        historyIcon.setOnClickListener(DrawerItemClickListener(this, 24))
        offer.setOnClickListener(DrawerItemClickListener(this, 1))
        offerLink.setOnClickListener(DrawerItemClickListener(this, 3))
        offerIcon.setOnClickListener(DrawerItemClickListener(this, 4))
        documents.setOnClickListener(DrawerItemClickListener(this, 5))
        documentsLink.setOnClickListener(DrawerItemClickListener(this, 6))
        documentsIcon.setOnClickListener(DrawerItemClickListener(this, 7))
        // Must come after all selectors are bound above.
        showSelector(selectedItem)

        // Outside demo mode, rows whose flag is off are hidden outright. If a flag read throws,
        // the checks after it in this block are skipped, although the blocks below query the same
        // flags again.
        if (!App.isDemo) {
            try {
                if (!FeatureFlags.isBalanceEnabled()) {
                    balanceIcon.setVisibility(View.GONE)
                    balance.setVisibility(View.GONE)
                }
                if (!FeatureFlags.isFaqEnabled()) {
                    questionIcon.setVisibility(View.GONE)
                    question.setVisibility(View.GONE)
                }
                if (!FeatureFlags.isNewsEnabled()) {
                    newsIcon.setVisibility(View.GONE)
                    news.setVisibility(View.GONE)
                }
                if (!FeatureFlags.isLocationEnabled()) {
                    locationIcon.setVisibility(View.GONE)
                    location.setVisibility(View.GONE)
                }
            } catch (e: Exception) {
            }
        }

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed.
        // Null or empty values are ignored.
        viewModel.title.observe(getViewLifecycleOwner(), Observer { value: String? ->
            try {
                if (!TextUtils.isEmpty(value)) {

                    lastTitle = value!!
                }
            } catch (ignored: Exception) {
            }
        })
        viewModel.body.observe(getViewLifecycleOwner()
        ) { url: String? ->
            try {
                if (!TextUtils.isEmpty(url)) {



                    lastUrl = url!!


                }
            } catch (ignored: Exception) {
            }
        }
        // History and balance are greyed and made inert unless the app is in demo mode and a user
        // id is stored. This replaces the DrawerItemClickListeners set above.
        if (!(App.isDemo && SecureSettings.checkUserIdStored())) {
            historyIcon.setOnClickListener(NoOpClickListener(2))
            history.setOnClickListener(NoOpClickListener(2))
            AndroidUtils.setTextColorRes(history, R.color.newLightGrey)
            balanceIcon.setOnClickListener(NoOpClickListener(2))
            balance.setOnClickListener(NoOpClickListener(2))
            AndroidUtils.setTextColorRes(balance, R.color.newLightGrey)
        }
        // History is removed from the layout if either the balance flag or the history flag is
        // off.
        if (!FeatureFlags.isBalanceEnabled() || !FeatureFlags.isHistoryEnabled()) {
            history.setVisibility(View.GONE)
            historyIcon.setVisibility(View.GONE)
        }
        // With the location flag off, the row is always greyed and inert. It is hidden only in
        // demo mode here; outside demo mode the earlier block has already hidden it.
        if (!FeatureFlags.isLocationEnabled()) {
            locationIcon.setOnClickListener(NoOpClickListener(2))
            location.setOnClickListener(NoOpClickListener(2))
            AndroidUtils.setTextColorRes(location, R.color.newLightGrey)
            if (App.isDemo) {
                locationIcon.setVisibility(View.GONE)
                location.setVisibility(View.GONE)
            }
        }
        if (!FeatureFlags.isNewsEnabled()) {
            newsIcon.setOnClickListener(NoOpClickListener(2))
            news.setOnClickListener(NoOpClickListener(2))
            AndroidUtils.setTextColorRes(news, R.color.newLightGrey)
            if (App.isDemo) {
                newsIcon.setVisibility(View.GONE)
                news.setVisibility(View.GONE)
            }
        }
        // Balance is greyed when its flag is off or no user id is stored, but hidden only when the
        // flag is off. For example, flag on with no user id leaves a visible grey row, while flag
        // off removes the row.
        if (!(FeatureFlags.isBalanceEnabled() && SecureSettings.checkUserIdStored())) {
            balance.setOnClickListener(NoOpClickListener(2))
            balanceIcon.setOnClickListener(NoOpClickListener(2))
            // Sets the same grey as AndroidUtils.setTextColorRes, but resolves it through the
            // application context.
            balance.setTextColor(
                ContextCompat.getColor(
                    App.appContext,
                    R.color.newLightGrey
                )
            )
            if (!FeatureFlags.isBalanceEnabled()) {
                balanceIcon.setVisibility(View.GONE)
                balance.setVisibility(View.GONE)
            }
        }
        // Same pattern as news and location: greyed and inert whenever the FAQ flag is off, and
        // hidden as well in demo mode.
        if (!FeatureFlags.isFaqEnabled()) {
            questionIcon.setOnClickListener(NoOpClickListener(2))
            question.setOnClickListener(NoOpClickListener(2))
            AndroidUtils.setTextColorRes(question, R.color.newLightGrey)
            if (App.isDemo) {
                questionIcon.setVisibility(View.GONE)
                question.setVisibility(View.GONE)
            }
        }
        // Home is only hidden; its click listener from above stays attached.
        if (!FeatureFlags.isMainEnabled()) {
            homeIcon.setVisibility(View.GONE)
            home.setVisibility(View.GONE)
        }
        // The back callback is registered only when the dialog exists and is an
        // OnBackPressedDispatcherOwner. Because it is bound to the view lifecycle owner, it is
        // removed when the view is destroyed. Without an owner dialog, back presses fall through
        // to the default dialog handling.
        val callback: OnBackPressedCallback = BackPressCallback(this, 4)
        val dialog: Dialog? = getDialog()
        if (dialog is OnBackPressedDispatcherOwner) {
            val dispatcher: OnBackPressedDispatcher = (dialog as OnBackPressedDispatcherOwner).onBackPressedDispatcher
            if (dispatcher != null) {
                dispatcher.addCallback(getViewLifecycleOwner(), callback)
            }
        }
        AppLogger.log(DeviceUtils.logger, "Drawer", "update end")
        return contentView
    }

    /**
     * If a wrapper already exists for a different activity, checkState throws
     * IllegalStateException, so a retained instance cannot be reattached to a new activity with a
     * stale wrapper.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val contextWrapper: ContextWrapper? = this.componentContext
        Preconditions.checkState(
            contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        this.ensureComponent()
        this.inject()
    }


    /**
     * Runs only on API 35 and above. The bottom padding is set to the bottom system-bar inset of
     * the current activity's window, so the menu content sits above the navigation bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val contentRoot=contentRoot
                // Stays 0 if there is no current activity or its insets are not yet available, so
                // the padding then falls back to 0. Note that setPadding also resets the left, top
                // and right padding to 0.
                var navBarHeight = 0
                try {
                    val decorView = App.currentActivity!!.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)?.getInsets(WindowInsetsCompat.Type.systemBars())?.let {
                        navBarHeight = it.bottom
                    }
                } catch (ignored: Exception) {
                }
                contentRoot!!.setPadding(0, 0, 0, navBarHeight)
            } catch (ignored: Exception) {
            }
        }
    }


}
