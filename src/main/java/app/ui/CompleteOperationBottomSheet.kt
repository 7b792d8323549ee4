/*
 * Shows a bottom sheet with the result of a card operation. The title, title color and message
 * come from operationKind, the optional count and the two mode values, and a tap area closes the
 * sheet when the count is positive and both click flags are on. Context and injection go through
 * Hilt's fragment component manager: getContext, both onAttach overloads and onGetLayoutInflater
 * share one lazily built ContextWrapper. On close, onDismiss clears the slot's entry in the host's
 * pendingOperations map and, when the card view model shows server work still waiting for that
 * slot, posts two CardOperationRunnable tasks on the main looper.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.util.AndroidUtils
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

/**
 * All arguments arrive through the primary constructor and are not written to the arguments
 * Bundle, so they exist only in this instance; host is held directly and is read again in
 * onDismiss.
 */
class CompleteOperationBottomSheet(
    private val operationSlot: Int,
    private val operationCount: Int?,
    private val resultCode: Int?,
    private val modeFirst: Int?,
    private val modeSecond: Int?,
    private val operationKind: Int,
    private val host: BalanceCardFragment
) : BottomSheetFragment() {

    /**
     * Set from FragmentGetContextFix when the wrapper is built; while it is false, getContext
     * returns null as long as the fragment's own context is null.
     */
    private var contextReady = false
    /**
     * Guards injectDependencies so the injector cast runs once, although both onAttach overloads
     * call it.
     */
    private var injected = false
    /**
     * Built once by initContextWrapper and then kept; the Activity onAttach overload compares a
     * later attach against the activity this wrapper resolves to.
     */
    private var contextWrapper: ContextWrapper? = null

    /** The product the completed operation bought, while the card screen keeps it selected. */
    val operation: Int?
        get() = host.getCardInfoViewModel().selectedOperation?.id

    /**
     * Bound in onCreateView before the when block writes to them; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var completeMessage: TextView
    private lateinit var operationTitle: TextView
    private lateinit var clickArea: FrameLayout

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(0, null, null, null, null, 0, BalanceCardFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no operation or card page from its host, which no longer holds
        // it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Once past the null check, the wrapper is returned in place of the plain context, so
     * resources and strings read through this fragment see the Hilt-wrapped context.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !contextReady) return null
        initContextWrapper()
        return contextWrapper
    }

    /**
     * The cast result is not kept; the call only fetches this fragment's component and checks its
     * type, throwing ClassCastException if it is not a CompleteOperationBottomSheetInjector.
     */
    override fun injectDependencies() {
        if (!injected) {
            injected = true
            generatedComponent() as CompleteOperationBottomSheetInjector
        }
    }

    /**
     * The body runs only while contextWrapper is null, so later calls from getContext and either
     * onAttach overload keep the first wrapper and the first contextReady value.
     */
    private fun initContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * The wrapper is built before injectDependencies runs, the same order the Activity overload
     * uses.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initContextWrapper()
        injectDependencies()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout must contain views with the ids completeMessage, operationTitle, clickArea
        // and content, since the lateinit fields below are non-null types.
        val view = inflater.inflate(R.layout.view_validation, container, false)

        completeMessage = view.findViewById(R.id.completeMessage)
        operationTitle = view.findViewById(R.id.operationTitle)
        clickArea = view.findViewById(R.id.clickArea)
        // setRoot hands the content view to BottomSheetFragment; onViewCreated reads it back
        // through getRoot to pad it.
        setRoot(view.findViewById<View>(R.id.content))

        // Every branch sets the message, title and title color, then applies the same tap-to-close
        // rule. Kinds not listed fall to else, which shows the kind 1 texts and color but does not
        // touch the review counter.
        when (operationKind) {
            1 -> {
                // The ?: 0 treats a null count like zero. Example: count 3 formats
                // operation_message_kind1_count with 3, while null, 0 or -1 shows the plain
                // operation_message_kind1 text.
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind1_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind1)
                }
                operationTitle.text = getString(R.string.operation_title_kind1)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_success)

                // The tap area gets its closing listener only with a count of 1 or more and both
                // click flags enabled; otherwise this code sets no listener on it.
                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }

                // Counts successful writes once per process for the review prompt
                try {
                    // DeviceUtils.reviewDismissed is set after the first increment, so later kind
                    // 1 sheets skip the counter while the flag stays true. Example: a stored count
                    // of 4 becomes 5 on the first such sheet and stays 5 on the next.
                    if (!DeviceUtils.reviewDismissed) {
                        val current = App.appContext.getSharedPreferences("review_status", Context.MODE_PRIVATE)
                            .getInt("success-writing-count", 0) + 1
                        val editor = App.appContext.getSharedPreferences("review_status", Context.MODE_PRIVATE).edit()
                        editor.putInt("success-writing-count", current)
                        // commit writes synchronously on the calling thread. Any exception thrown
                        // while reading or writing the preferences ends in the empty catch, and if
                        // it comes before the next line the flag stays false.
                        editor.commit()
                        DeviceUtils.reviewDismissed = true
                    }
                } catch (e: Exception) {
                }
            }
            2 -> {
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind2_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind2)
                }
                operationTitle.text = getString(R.string.operation_title_kind2_3)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_info)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            3 -> {
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind3_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind3)
                }
                operationTitle.text = getString(R.string.operation_title_kind2_3)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_info)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            9 -> {
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind9_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind9)
                }
                operationTitle.text = getString(R.string.operation_title_kind9)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_info)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            10 -> {
                // Kind 10 uses the count-based texts only when modeFirst is 1 or 2 or modeSecond
                // is 1; any other pair, nulls included, shows the fixed text whatever the count.
                // Example: modeFirst 0, modeSecond 1 and count 2 give
                // operation_message_kind10_count with 2, while modeFirst 0 and modeSecond 0 give
                // operation_message_kind10_fixed.
                completeMessage.text = if (modeFirst == 1 || modeFirst == 2 || modeSecond == 1) {
                    if ((operationCount ?: 0) > 0) {
                        String.format(getString(R.string.operation_message_kind10_count), operationCount)
                    } else {
                        getString(R.string.operation_message_kind10)
                    }
                } else {
                    getString(R.string.operation_message_kind10_fixed)
                }
                operationTitle.text = getString(R.string.operation_title_kind10)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_info)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            17 -> {
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind17_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind17)
                }
                operationTitle.text = getString(R.string.operation_title_kind17)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_success)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            18 -> {
                // resultCode 1 with both modes 0 is checked first and ignores the count. Otherwise
                // the count picks the _count or plain set, NFC enabled and available picks the
                // _nfc variants, and resultCode 0 with modeFirst 0, or with modeFirst 1 and
                // modeSecond 1, picks the main text. Within that, regionId 52 or 99 picks the
                // region variant; any other result or mode falls to the _other text.
                completeMessage.text = if (resultCode == 1 && modeFirst == 0 && modeSecond == 0) {
                    getString(R.string.operation_message_kind18)
                } else if ((operationCount ?: 0) > 0) {
                    // Example: count 2, NFC on and available, resultCode 0, modeFirst 1,
                    // modeSecond 1 and regionId 52 give operation_message_kind18_nfc_region_count
                    // formatted with 2; the same values with resultCode null give
                    // operation_message_kind18_nfc_other_count.
                    val template = if (FeatureFlags.isNfcEnabled() && DeviceUtils.isNfcAvailable()) {
                        if (resultCode == 0 && (modeFirst == 0 || (modeFirst == 1 && modeSecond == 1))) {
                            if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                                R.string.operation_message_kind18_nfc_region_count
                            } else {
                                R.string.operation_message_kind18_nfc_count
                            }
                        } else {
                            R.string.operation_message_kind18_nfc_other_count
                        }
                    } else if (resultCode == 0 && (modeFirst == 0 || (modeFirst == 1 && modeSecond == 1))) {
                        if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                            R.string.operation_message_kind18_region_count
                        } else {
                            R.string.operation_message_kind18_count
                        }
                    } else {
                        R.string.operation_message_kind18_other_count
                    }
                    String.format(getString(template), operationCount)
                } else {
                    val template = if (FeatureFlags.isNfcEnabled() && DeviceUtils.isNfcAvailable()) {
                        if (resultCode == 0 && (modeFirst == 0 || (modeFirst == 1 && modeSecond == 1))) {
                            if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                                R.string.operation_message_kind18_nfc_region
                            } else {
                                R.string.operation_message_kind18_nfc
                            }
                        } else {
                            R.string.operation_message_kind18_nfc_other
                        }
                    } else if (resultCode == 0 && (modeFirst == 0 || (modeFirst == 1 && modeSecond == 1))) {
                        if (AppConfig.regionId == 52 || AppConfig.regionId == 99) {
                            R.string.operation_message_kind18_region
                        } else {
                            R.string.operation_message_kind18
                        }
                    } else {
                        R.string.operation_message_kind18_other
                    }
                    // On this path operationCount is null, zero or negative, and it is still
                    // passed to String.format along with the template.
                    String.format(getString(template), operationCount)
                }
                operationTitle.text = getString(R.string.operation_title_kind18)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_success)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
            else -> {
                completeMessage.text = if ((operationCount ?: 0) > 0) {
                    String.format(getString(R.string.operation_message_kind1_count), operationCount)
                } else {
                    getString(R.string.operation_message_kind1)
                }
                operationTitle.text = getString(R.string.operation_title_kind1)
                AndroidUtils.setTextColorRes(operationTitle, R.color.operation_title_success)

                if ((operationCount ?: 0) > 0 && FeatureFlags.isClickEnabled() && FeatureFlags.isSecondClickEnabled()) {
                    clickArea.setOnClickListener { dismiss() }
                }
            }
        }

        // The callback is registered only when the dialog is a ComponentDialog with a dispatcher. It is
        // bound to viewLifecycleOwner, so it lives as long as this view.
        val backPressCallback = DialogBackPressedCallback(this, 3)

        // dialog is null when the fragment shows no dialog, and any other Dialog type fails the is
        // check; in both cases no back callback is added.
        val owner = dialog
        if (owner is ComponentDialog) {
            val dispatcher = owner.onBackPressedDispatcher
            if (dispatcher != null) {
                val lifecycle = viewLifecycleOwner
                dispatcher.addCallback(lifecycle, backPressCallback)
            }
        }

        return view
    }

    /**
     * Acts at most once per slot: the first dismiss sets pendingOperations[slot] to false, so a
     * later dismiss for that slot goes straight to super.onDismiss. A missing entry counts as
     * pending, because null is not equal to false.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val slot = operationSlot
        if (host.pendingOperations[slot] != false) {
            host.pendingOperations[slot] = false

            // True only when all of these hold: the slot's sector info has operationStatus 1, the
            // slot's card check options have sync 1 and a non-null activeOperation, and that
            // activeOperation's id differs from the info's operationId or the operationId is null.
            // cardCheckResults[slot] is dereferenced with !!, so it must exist once the first
            // check passes. Example: status 1, sync 1, active id 7 and operationId 7 give false;
            // operationId 8 or null gives true.
            val hasPendingServer = host.getCardInfoViewModel().sectorOperationInfos[slot]?.let { info ->
                val status = info.operationStatus
                status != null && status == 1
            } == true &&
                host.getCardInfoViewModel().cardCheckResults[slot]!!.options?.sync == 1 &&
                host.getCardInfoViewModel().cardCheckResults[slot]!!.options?.activeOperation != null &&
                host.getCardInfoViewModel().sectorOperationInfos[slot]?.let { info ->
                    val serverId = host.getCardInfoViewModel().cardCheckResults[slot]!!.options!!.activeOperation!!.id
                    val operationId = info.operationId
                    operationId != null && serverId == operationId
                } != true

            if (hasPendingServer) {
                // The two posts pass host and slot in opposite argument order, which selects two
                // different CardOperationRunnable constructors; the first runs after 200 ms and
                // the second after 15 s.
                Handler(Looper.getMainLooper()).postDelayed(
                    CardOperationRunnable(host, slot), 200
                )
                Handler(Looper.getMainLooper()).postDelayed(
                    CardOperationRunnable(slot, host), 15000
                )
                super.onDismiss(dialog)
                return
            }
        }

        // Both paths reach super.onDismiss, so the base dismissal runs whether or not the posts
        // were scheduled.
        super.onDismiss(dialog)
    }

    /**
     * The inflater's context is wrapped with the Hilt component context, so views inflated in
     * onCreateView through this inflater see that wrapper.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only on API 35 and above, the content root gets bottom padding equal to the system bars'
        // bottom inset, read from the current activity's decor view, while left, top and right
        // padding are set to 0. Example: an inset of 48 px gives padding (0, 0, 0, 48).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val root = getRoot()
                var navigationBarPadding = 0
                try {
                    // The !! on App.currentActivity throws when there is no current activity. The
                    // inner catch turns that, or any other failure here, into zero padding, while
                    // the outer catch covers getRoot and setPadding.
                    val rootInsets = ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)
                    navigationBarPadding = rootInsets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (ex: Exception) {
                    navigationBarPadding = 0
                }
                root.setPadding(0, 0, 0, navigationBarPadding)
            } catch (ex: Exception) {
                // ignore
            }
        }
    }

    /**
     * In androidx Fragment, the Context overload's super call reaches this overload when the host
     * has an activity, so either body may run first. The null-wrapper and injected guards keep the
     * second pass from redoing work. checkState throws IllegalStateException when an existing
     * wrapper resolves to a different activity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = contextWrapper
        Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        initContextWrapper()
        injectDependencies()
    }

    companion object {
        const val TAG = "CompleteOperationBottomSheetDialogFragment"
    }
}
