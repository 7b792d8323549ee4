/*
 * A language bottom sheet that takes part in Hilt injection. The first attach builds a component
 * context wrapper around the host context, and getContext returns that wrapper. inject runs once
 * even though both onAttach overloads call it. onCreateView inflates the sheet, wires the close
 * button and a back callback. On API 35 and newer, onViewCreated pads the root by the bottom
 * system-bar inset of the current activity.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

class LanguageBottomSheetFragment : BottomSheetFragment {

    var callback: CallbackType? = null
    /**
     * Created at most once from the first non-null host context and returned by getContext from
     * then on.
     */
    var componentContext: ContextWrapper? = null

    /**
     * Guards inject so that the second onAttach overload does not repeat it.
     */
    var injected = false
    /**
     * Taken from the Hilt get-context-fix flag. When true, getContext keeps returning the wrapper
     * even after the host context is gone.
     */
    var contextReady = false

    constructor(contentLayoutId: Int, enabled: Boolean) : super(contentLayoutId, enabled)

    override fun getContext(): Context? {
        // Once detached, super.getContext() is null. Unless contextReady is set, null is returned
        // instead of the old wrapper.
        if (super.getContext() == null && !contextReady) {
            return null
        }
        initComponentContext()
        return componentContext
    }

    override fun inject() {
        if (injected) return
        injected = true
        (generatedComponent() as LanguageBottomSheetInjector)
    }

    fun initComponentContext() {
        // Later calls do nothing, so the wrapper stays bound to the first context it was created
        // from.
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        inject()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = componentContext
        // A repeated attach must reach the same activity the existing wrapper belongs to;
        // otherwise checkState throws IllegalStateException.
        Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        initComponentContext()
        inject()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val onCreateView = inflater.inflate(R.layout.language_bottom_sheet, container, false)
        // This root is the view that onViewCreated later pads.
        setRoot(onCreateView.findViewById(R.id.language_bottom_sheet_root))
        (onCreateView.findViewById<View>(R.id.language_bottom_sheet_close) as TextView)
            .setOnClickListener(ViewClickListener(this, 6))
        val backCallback = BackPressCallback(this, 10)
        // A back callback is added only when the dialog is a ComponentDialog. Otherwise none is registered.
        val activity = getDialog() as? ComponentDialog
        // Registered with the view lifecycle owner, so the callback is removed when the sheet's
        // view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            getViewLifecycleOwner(),
            backCallback
        )
        return onCreateView
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val layoutInflater = super.onGetLayoutInflater(savedInstanceState)
        // Views inflated through this inflater see the Hilt wrapper instead of the plain
        // context.
        return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only on API 35 (VANILLA_ICE_CREAM) or newer; older versions get no extra padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // Bottom inset of the system bars (type mask 7) of the current activity window.
                val bottomInset = try {
                    // The inset is read from App.currentActivity's decor view, not from the dialog
                    // window. A null activity throws and the inset falls back to 0.
                    val onCreateView = App.currentActivity!!.window.decorView
                    val snapshot = ViewCompat.getRootWindowInsets(onCreateView)
                    if (snapshot != null) {
                        val feature = snapshot.getInsets(WindowInsetsCompat.Type.systemBars())
                        feature?.bottom ?: 0
                    } else {
                        0
                    }
                } catch (_: Exception) {
                    0
                }
                // Only the bottom is padded; left, top and right are reset to 0. A 48 px bar inset
                // gives 48 px of bottom padding.
                getRoot().setPadding(0, 0, 0, bottomInset)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        /**
         * Tag string used to identify this fragment.
         */
        const val TAG = "LanguageBottomSheetDialogFragment"
    }
}
