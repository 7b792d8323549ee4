/*
 * Shows the current city's support contacts as tappable rows, with a feedback button and a
 * progress indicator while loading. onCreateView builds the page and the button, then
 * onViewCreated observes isLoading and starts a coroutine in the view's lifecycle scope that reads
 * the city. Only non-empty phone, e-mail and site fields and each social entry become rows, and
 * tapping a row calls the matching view-model action.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.NewsMenuFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.SupportFragmentViewModel

/**
 * Menu section 17: the city's support contacts (phone, e-mail, site, social pages), each row opening
 * it through the view model, and a button to the feedback form.
 */
class SupportFragment : NewsMenuFragment() {

    /**
     * Scoped to this fragment but built with the activity's default factory.
     */
    val viewModel: SupportFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var page: PlainPage

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        page = PlainPage(inflater, container)
        page.title.text = getString(R.string.support_title)
        page.showStatus(null)
        page.showAction(getString(R.string.support_feedback)) { (activity as? NewMainActivity)?.showFeedback(false) }
        return page.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null value counts as not loading.
        viewModel.isLoading.observe(viewLifecycleOwner) { page.showProgress(it == true) }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isLoading.value = true
            // The contacts are those of the current city; the view model reads them from the city
            // list, which is loaded here when it is not yet.
            val city = try {
                // A null city leads to one loadCities call and a second read; if that is still
                // null, the load-failed status is shown.
                viewModel.cityExport.cityRepository.getCityInfo() ?: run {
                    viewModel.cityExport.cityRepository.loadCities()
                    viewModel.cityExport.cityRepository.getCityInfo()
                }
            } catch (e: Exception) {
                // Any exception from either read or the load ends the same way as a missing city.
                null
            }
            // Cleared before the branch, so the indicator stops whether or not a city was found.
            viewModel.isLoading.value = false
            if (city == null) {
                page.showStatus(getString(R.string.plain_load_failed))
                return@launch
            }
            val rows = ArrayList<Pair<String, () -> Unit>>()
            if (!city.phone.isNullOrEmpty()) rows.add(city.phone!! to { viewModel.dialPhone(requireContext()) })
            if (!city.email.isNullOrEmpty()) rows.add(city.email!! to { viewModel.sendEmail(requireContext()) })
            if (!city.site.isNullOrEmpty()) rows.add(city.site!! to { viewModel.openWebsite(requireContext()) })
            city.social?.forEach { social ->
                rows.add(social.type to { viewModel.openSocialLink(requireContext(), social.type) })
            }
            page.showStatus(city.name)
            // The tapped position indexes rows, which were listed in the same order as the labels.
            page.showRows(rows.map { it.first }) { position -> rows[position].second() }
        }
    }
}
