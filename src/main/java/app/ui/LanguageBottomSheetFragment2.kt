package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ChoiceListAdapter
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.R

class LanguageBottomSheetFragment2(titleResId: Int,
                                   private val title: String?,
                                   private val items: ArrayList<Any?>
) :
    BottomSheetFragment(titleResId, false) {

    private var componentManager: ContextWrapper? = null

    /**
     * callback must be set before an item is tapped, or the callback throws.
     */
    lateinit var callback: CallbackType

    /** The language chosen (CallbackDispatcher kind 7). */
    var onItemSelected: ((String) -> Unit)? = null

    private var hasContext = false
    private var injected = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ChoiceListAdapter

    override fun getContext(): Context? {
        // Returns null only before any context has ever been seen. After that, the wrapper is
        // returned even when detached.
        return if (super.getContext() == null && !hasContext) {
            null
        } else {
            initComponentManager()
            componentManager
        }
    }

    override fun inject() {
        // Both onAttach overloads can run on one attach, so this flag keeps injection to a single
        // call.
        if (!injected) {
            injected = true
            (generatedComponent() as LanguageBottomSheetInjector).injectLanguageBottomSheetFragment(this)
        }
    }

    private fun initComponentManager() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            // Records whether the wrapper was built around a real context.
            hasContext = super.getContext() != null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentManager()
        inject()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.language_bottom_sheet, container, false)
        setRoot(root.findViewById(R.id.first_root_language))

        adapter = ChoiceListAdapter(title = title, items = items)

        recyclerView = root.findViewById(R.id.language_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        adapter.callback = { item_id ->
            callback.handleCallback(item_id, title)
        }

        val backCallback = BackPressCallback(this, 9)
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backCallback)

        return root
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        // The returned inflater is bound to the component context wrapper.
        val baseInflater = super.onGetLayoutInflater(savedInstanceState)
        return baseInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseInflater, this))
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A second attach must come from the same activity that the wrapper was built on;
        // otherwise this check fails.
        Preconditions.checkState(
            componentManager == null || FragmentComponentManager.findActivity(componentManager) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be"
                    + " retained."
        )
        initComponentManager()
        inject()
    }

    companion object {
        const val TAG = "LanguageBottomSheetDialogFragment"
    }
}
