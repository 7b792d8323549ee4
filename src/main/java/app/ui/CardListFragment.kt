/*
 * Shows the host activity's card list in a RecyclerView and connects to Hilt by hand. The Hilt
 * component is built lazily by generatedComponent, and the context wrapper by
 * initComponentContext. Both onAttach overloads create the wrapper and resolve the component once,
 * guarded by injected. onCreateView then takes the cards from whichever widget configure activity
 * hosts it, builds a CardListAdapter2 over them and sends adapter callbacks to a
 * CallbackDispatcher.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CardListAdapter2
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import kotlin.jvm.Volatile

class CardListFragment : Fragment(), GeneratedComponentManager<Any> {

    var componentContext: ContextWrapper? = null
    var contextReady = false
    @Volatile
    var componentManager: FragmentComponentManager? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: CardListAdapter2
    val componentManagerLock = Any()
    var injected = false

    fun initComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside it stops two threads that both saw null from each creating a manager.
     */
    override fun generatedComponent(): Any {
        if (componentManager == null) {
            synchronized(componentManagerLock) {
                if (componentManager == null) {
                    componentManager = FragmentComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    /**
     * Returns null only before attachment while contextReady is false; otherwise it returns the
     * Hilt wrapper, creating it on first use, so once attached callers get the wrapper instead of
     * the raw context.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !contextReady) {
            return null
        }
        initComponentContext()
        return componentContext
    }

    /**
     * Wraps the default factory in Hilt's fragment factory, so view models requested through this
     * fragment without an explicit factory are created by Hilt.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = DefaultViewModelFactories.getFragmentFactory(this,  super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        if (!injected) {
            injected = true
            // resolve the component on first attach
            (generatedComponent() as CardListFragmentInjector).javaClass
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.card_list_fragment, container, false)
        // Any host other than the shortcut configure activity is cast to
        // CardWidgetConfigureActivity, so a third host type throws ClassCastException here.
        adapter = if (activity is CardWidgetShortcutConfigureActivity) {
            CardListAdapter2(3, requireContext(), (activity as CardWidgetShortcutConfigureActivity).cards)
        } else {
            CardListAdapter2(3, requireContext(), (activity as CardWidgetConfigureActivity).cards)
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        adapter.callback = CallbackDispatcher(this, 17)

        setHasOptionsMenu(true)
        return view
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState)
        return baseLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this))
    }

    /**
     * Throws IllegalStateException if an existing wrapper belongs to a different activity than the
     * one now attaching, so a retained instance cannot be reused under a new activity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = componentContext
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not"
                        + " be retained."
        )
        initComponentContext()
        if (!injected) {
            injected = true
            // resolve the component on first attach
            (generatedComponent() as CardListFragmentInjector).javaClass
        }
    }
}
