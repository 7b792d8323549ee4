/*
 * Base for Hilt-style bottom sheet fragments that wraps the fragment's context and layout inflater
 * in a FragmentComponentManager context wrapper and runs a one-time inject step on attach. Both
 * onAttach overloads call the superclass first, then create the wrapper lazily through the ensure
 * method for the variant, then call inject. getContext hands out that cached wrapper instead of
 * the raw context. The variant, fixed at construction, decides which component and fragment type
 * inject expects; every other path behaves the same for all variants.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions

// The variant selects which generated component and fragment type this base serves
abstract class InjectableFragment : BottomSheetFragment {

    val variant: Int
    /**
     * Set before the casts in inject, so a later attach, or a call after a cast has thrown, skips
     * the checks.
     */
    var injected = false
    /**
     * Null until the first ensure call; once set it is never replaced, so getContext returns the
     * same wrapper object from then on.
     */
    var componentManager: ContextWrapper? = null
    /**
     * Holds whether Hilt's getContext fix is disabled for the context seen at creation; when true,
     * getContext skips its null early return and hands out the wrapper even after the superclass
     * context has gone null.
     */
    var contextInjectable = false

    /**
     * minHeight and expandOnShow pass straight to BottomSheetFragment; variant stays fixed for the
     * fragment's life and steers every when block below.
     */
    constructor(minHeight: Int, variant: Int, expandOnShow: Boolean) : super(minHeight, expandOnShow) {
        this.variant = variant
    }

    // Common methods that only access componentManager/contextInjectable
    open fun ensureComponentManager0() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjectable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    open fun ensureComponentManager1() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjectable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    open fun ensureComponentManager2() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjectable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    open fun ensureComponentManager3() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjectable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    open fun ensureComponentManager4() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextInjectable = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * Every variant clones the superclass inflater into a context wrapped for this fragment, so
     * views it inflates see the wrapped context; the variant makes no difference here.
     */
    final override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        return when (variant) {
            0 -> { val inflater = super.onGetLayoutInflater(savedInstanceState); inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this)) }
            1 -> { val inflater = super.onGetLayoutInflater(savedInstanceState); inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this)) }
            2 -> { val inflater = super.onGetLayoutInflater(savedInstanceState); inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this)) }
            3 -> { val inflater = super.onGetLayoutInflater(savedInstanceState); inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this)) }
            else -> { val inflater = super.onGetLayoutInflater(savedInstanceState); inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this)) }
        }
    }

    /**
     * Example: before attach super.getContext() is null and contextInjectable starts false, so the
     * result is null; after onAttach the wrapper already exists and the same object comes back on
     * every call.
     */
    final override fun getContext(): Context? {
        return when (variant) {
            0 -> {
                if (super.getContext() == null && !contextInjectable) return null
                ensureComponentManager0()
                componentManager
            }
            1 -> {
                if (super.getContext() == null && !contextInjectable) return null
                ensureComponentManager1()
                componentManager
            }
            2 -> {
                if (super.getContext() == null && !contextInjectable) return null
                ensureComponentManager2()
                componentManager
            }
            3 -> {
                if (super.getContext() == null && !contextInjectable) return null
                ensureComponentManager3()
                componentManager
            }
            else -> {
                if (super.getContext() == null && !contextInjectable) return null
                ensureComponentManager4()
                componentManager
            }
        }
    }

    final override fun onAttach(activity: Activity) {
        when (variant) {
            0 -> {
                super.onAttach(activity)
                // Read before the ensure call so that on the first attach it is still null and the
                // check passes; on a later attach it holds the wrapper built for the earlier
                // activity.
                val cm = componentManager
                // Passes only when no manager exists yet or FragmentComponentManager.findActivity(cm) is this same activity
                // object, by identity. Otherwise it fails with the retention message.
                Preconditions.checkState(cm == null || FragmentComponentManager.findActivity(cm) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
                ensureComponentManager0()
                inject()
            }
            1 -> {
                super.onAttach(activity)
                val cm = componentManager
                Preconditions.checkState(cm == null || FragmentComponentManager.findActivity(cm) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
                ensureComponentManager1()
                inject()
            }
            2 -> {
                super.onAttach(activity)
                val cm = componentManager
                Preconditions.checkState(cm == null || FragmentComponentManager.findActivity(cm) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
                ensureComponentManager2()
                inject()
            }
            3 -> {
                super.onAttach(activity)
                val cm = componentManager
                Preconditions.checkState(cm == null || FragmentComponentManager.findActivity(cm) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
                ensureComponentManager3()
                inject()
            }
            else -> {
                super.onAttach(activity)
                val cm = componentManager
                Preconditions.checkState(cm == null || FragmentComponentManager.findActivity(cm) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
                ensureComponentManager4()
                inject()
            }
        }
    }

    /**
     * Same order as the Activity overload but without the retention check; since the wrapper is
     * never replaced and injected is already true, a repeat attach changes nothing.
     */
    final override fun onAttach(context: Context) {
        when (variant) {
            0 -> { super.onAttach(context); ensureComponentManager0(); inject() }
            1 -> { super.onAttach(context); ensureComponentManager1(); inject() }
            2 -> { super.onAttach(context); ensureComponentManager2(); inject() }
            3 -> { super.onAttach(context); ensureComponentManager3(); inject() }
            else -> { super.onAttach(context); ensureComponentManager4(); inject() }
        }
    }

    // Only checks the generated component and the fragment type for the variant
    final override fun inject() {
        when (variant) {
            0 -> {
                if (!injected) {
                    injected = true
                    // A component of the wrong type, or a subclass that is not
                    // PCardDetailsBottomSheet, throws ClassCastException here; reading
                    // injector.javaClass has no other effect.
                    val injector = generatedComponent() as PCardDetailsBottomSheetInjector
                    this as PCardDetailsBottomSheet
                    injector.javaClass
                }
            }
            1 -> {
                if (!injected) {
                    injected = true
                    val injector = generatedComponent() as ProfileListener
                    this as VirtualCardContinueSheet
                    injector.javaClass
                }
            }
            2 -> {
                if (!injected) {
                    injected = true
                    val injector = generatedComponent() as VirtualCardFirstBannerBottomSheetInjector
                    this as VirtualCardFirstBannerBottomSheet
                    injector.javaClass
                }
            }
            3 -> {
                if (!injected) {
                    injected = true
                    val injector = generatedComponent() as VirtualCardRestoreSheetInjector
                    this as VirtualCardRestoreSheet
                    injector.javaClass
                }
            }
            else -> {
                if (!injected) {
                    injected = true
                    val injector = generatedComponent() as ConfirmDialogInjector
                    this as ConfirmDialog
                    injector.javaClass
                }
            }
        }
    }
}
