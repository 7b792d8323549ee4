/*
 * Bottom sheet that lists month names in a RecyclerView through MonthAdapter, with selectedMonth
 * marked. It reports the tapped month to listener and then closes. It also does its own Hilt
 * fragment wiring: both onAttach overloads create the component context wrapper once and run
 * inject once, and getContext and onGetLayoutInflater hand out wrapped contexts. A sheet restored
 * from saved state dismisses itself in onCreate.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedDispatcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MonthAdapter
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.R

/** Нижний лист выбора месяца: показывает список месяцев с отмеченным выбранным и передаёт нажатый месяц слушателю. */
class MonthPickerFragment(
    private val months: ArrayList<String>,
    private val selectedMonth: Int,
    minHeight: Int,
) : BottomSheetFragment(minHeight, false) {

    /**
     * Created lazily by initComponentManager from the host context and reused for every later
     * getContext call.
     */
    private var componentContextWrapper: ContextWrapper? = null
    /**
     * Set from FragmentGetContextFix; when true, getContext still returns the wrapper after the
     * base context is gone.
     */
    private var injected = false
    /**
     * Makes inject run its lookup only once, although both onAttach overloads call it.
     */
    private var injectionDone = false

    /**
     * Set by the host before showing; while it is null, a tapped month only closes the sheet.
     */
    var listener: MonthPickerListener? = null

    private lateinit var adapter: MonthAdapter
    private lateinit var recyclerView: RecyclerView

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(ArrayList(), -1, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no months or listener from its host, which no longer holds it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun getContext(): Context? {
        // Returns null while detached, unless the fix flag keeps the wrapper available.
        if (super.getContext() == null && !injected) {
            return null
        }
        initComponentManager()
        return componentContextWrapper
    }

    override fun inject() {
        if (!injectionDone) {
            injectionDone = true
            // The cast result is discarded; a generated component of another type throws
            // ClassCastException here.
            generatedComponent() as MonthPickerComponent
        }
    }

    fun initComponentManager() {
        if (componentContextWrapper == null) {
            componentContextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            injected = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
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
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The base class's view is discarded in favour of this layout. Its dialog_body becomes
        // root, which SheetStateListener restyles.
        val view = inflater.inflate(R.layout.months_picker_fragment, container, false)
        this.setRoot(view.findViewById(R.id.dialog_body))
        val context = this.requireContext()
        val months = this.months
        val selectedMonth = this.selectedMonth
        this.adapter = MonthAdapter(selectedMonth, context, months)
        val recList: RecyclerView = view.findViewById(R.id.months_recycler_view)
        this.recyclerView = recList
        recList.setLayoutManager(LinearLayoutManager(this.requireContext()))
        this.recyclerView.setAdapter(this.adapter)
        val adapter = this.adapter
        // Reports the month before dismissing, so the listener runs while the sheet is still
        // attached.
        adapter.onItemClick = { month ->
            listener?.onMonthSelected(month)
            dismiss()
        }
        val onBackPressedCallback =
            BackPressDismissCallback(this, 17)
        // The back callback is registered only when the dialog is a ComponentDialog. It is bound
        // to the view lifecycle, so it goes away with the view.
        val componentDialog: ComponentDialog? =
            if (this.getDialog() is ComponentDialog) this.getDialog() as ComponentDialog else null
        val dispatcher: OnBackPressedDispatcher?
        if (componentDialog != null) {
            dispatcher = componentDialog.onBackPressedDispatcher
        } else {
            dispatcher = null
        }
        if (dispatcher != null) {
            dispatcher.addCallback(this.getViewLifecycleOwner(), onBackPressedCallback)
        }
        return view
    }

    public override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        // Views inflated by this fragment get a context wrapped for its component.
        val wrapper = FragmentComponentManager.createContextWrapper(inflater, this)
        return inflater.cloneInContext(wrapper)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = this.componentContextWrapper
        // Attaching to a different activity fails here, because the wrapper kept from the first
        // attach belongs to the old one.
        Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        this.initComponentManager()
        this.inject()
    }
}
