package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.CardListAdapter2
import ru.cyvezo.transport.R

/**
 * The card widget's set-up page of the chosen card's sectors (CardSectorItem): a tap on one
 * selects it in the set-up activity (the callback dispatcher's kind 18).
 */
class SectorListFragment(val sectors: ArrayList<Any?>) : Fragment() {

    /** The system's constructor when it re-creates the page (rotation, process restore). */
    constructor() : this(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created page has no sectors or card from the activity, which starts again at its card
        // list: it goes.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.card_list_fragment, container, false)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = CardListAdapter2(4, requireContext(), sectors).apply { callback = CallbackDispatcher(this@SectorListFragment, 18) }
        }
        return view
    }
}
