/*
 * Shows a bottom sheet listing regions with one preselected: picking a row passes the item to the
 * host's listener and closes the sheet, and Back closes it too.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.addCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SelectableListAdapter
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.info.RegionItem

class RegionBottomSheetFragment(
    val regions: List<*>,
    val selectedId: Int,
    minHeight: Int,
) : BottomSheetFragment(minHeight, false) {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: SelectableListAdapter
    /**
     * Stored untyped; the typed setter wraps its listener here.
     */
    @JvmField
    var regionSelectListener: ((Any?) -> Unit)? = null

    fun setRegionSelectListener(listener: (RegionItem) -> Unit) {
        // The cast throws ClassCastException if the adapter reports an item that is not a
        // RegionItem.
        regionSelectListener = { listener(it as RegionItem) }
    }

    companion object {
        const val TAG = "RegionBottomSheetDialogFragment"
    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(emptyList<Any?>(), -1, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no regions or listener from its host, which no longer holds it: it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.bottom_sheet_region, container, false)
        this.setRoot(view.findViewById<View>(R.id.root))
        // regions and selectedId come from the constructor, so a sheet built with the no-argument
        // constructor shows an empty list with -1 selected.
        this.adapter = SelectableListAdapter(this.regions, this.selectedId, 2)
        this.recyclerView = view.findViewById(R.id.recyclerView)
        this.recyclerView.layoutManager = LinearLayoutManager(this.activity)
        this.recyclerView.adapter = this.adapter
        // With no listener set, a selection only dismisses the sheet.
        this.adapter.selectionListener = { item ->
            regionSelectListener?.invoke(item)
            dismiss()
        }
        // Only a ComponentDialog has a dispatcher; for other dialogs no Back callback is added.
        val onBackPressedDispatcher: OnBackPressedDispatcher? =
            (this.getDialog() as? ComponentDialog)?.onBackPressedDispatcher
        if (onBackPressedDispatcher != null) {
            val viewLifecycleOwner = this.getViewLifecycleOwner()
            // Because it is tied to the view lifecycle, the callback is removed when the view is
            // destroyed.
            onBackPressedDispatcher.addCallback(viewLifecycleOwner) { dismiss() }
        }
        return view
    }
}
