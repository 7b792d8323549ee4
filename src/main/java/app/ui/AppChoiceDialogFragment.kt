package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AppListAdapter
import app.drag.ItemDragHelper
import app.errors.ErrorState
import app.settings.SecureSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.fragment.DeviceListFragmentViewModel
import screens.DialogDismissAction

/**
 * The user's devices (the profile menu's devices page): the list the view model loads after this
 * device is synced (DeviceListLoadCoroutine); a tapped device is unlinked once confirmed.
 */
class AppChoiceDialogFragment : BaseFragment() {

    val viewModelLazy: Lazy<ViewModel> = viewModels<DeviceListFragmentViewModel>(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var adapter: AppListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_devices, container, false)
        val model = viewModelLazy.value as DeviceListFragmentViewModel
        val progress = view.requireViewById<ProgressBar>(R.id.devices_progress)
        val list = view.requireViewById<RecyclerView>(R.id.devices_list)
        adapter = AppListAdapter(requireContext())
        adapter.itemClickListener = { item -> confirmRemoval(item as AppItem) }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        ItemDragHelper(adapter).attach(list)
        model.isScanning.observe(viewLifecycleOwner) { progress.visibility = if (it == true) View.VISIBLE else View.GONE }
        model.devices.observe(viewLifecycleOwner) { devices ->
            if (devices is ErrorState) {
                (activity as? NewMainActivity)?.handleServerError(devices.reason)
            } else if (devices is List<*>) {
                adapter.items = devices.filterIsInstance<AppItem>().toMutableList()
                adapter.notifyDataSetChanged()
            }
        }
        model.viewModelScope.launch(block = DeviceListLoadCoroutine(model, SecureSettings.regionGroup))
        return view
    }

    /** Asks before the tapped device is unlinked. */
    private fun confirmRemoval(item: AppItem) {
        val builder = PromoDialog(requireContext())
        builder.setCancelable(true)
        builder.setTitle(String.format(getString(R.string.confirm_app_change_title), item.vendor + " " + item.model))
        // The confirming action is attached to the negative button and the cancel action
        // to the positive one, matching the string labels passed to each.
        builder.setNegativeButton(
            getString(R.string.confirm_app_change_yes),
            {
                val model = viewModelLazy.value as DeviceListFragmentViewModel
                model.viewModelScope.launch(block = DeviceAttachAction(model, item.id, null))
                builder.dismiss()
            },
            null,
        )
        builder.setPositiveButton(getString(R.string.confirm_app_change_cancel), DialogDismissAction(builder, 1), null)
        builder.show()
    }
}
