package ru.cyvezo.transport.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.settings.SecureSettings
import app.ui.BaseFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardIssueResult
import ru.cyvezo.transport.api.models.card.CardProfileItem
import ru.cyvezo.transport.fragment.OperationFragmentViewModel

/**
 * Issue of a virtual card: the holder's name and a card profile are chosen, the issue is started,
 * its payment page opens inside the screen, and the screen waits until the backend reports the
 * new card. operationId resumes an issue already started.
 */
class VirtualCardIssueFragment(val operationId: String? = null) : BaseFragment() {

    // The issue is an operation: operation holds the CardIssueOperation, operationDetails the
    // CardIssueResult.
    val viewModel: OperationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var formPage: View
    lateinit var firstNameEdit: EditText
    lateinit var lastNameEdit: EditText
    lateinit var profileList: ListView
    lateinit var issueButton: Button
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar
    lateinit var webView: WebView
    var profiles: List<CardProfileItem> = emptyList()
    private var waitJob: Job? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_virtual_card_issue, container, false)
        formPage = view.requireViewById(R.id.vcard_issue_form)
        firstNameEdit = view.requireViewById(R.id.vcard_issue_first_name)
        lastNameEdit = view.requireViewById(R.id.vcard_issue_last_name)
        profileList = view.requireViewById(R.id.vcard_issue_profiles)
        issueButton = view.requireViewById(R.id.vcard_issue_button)
        statusView = view.requireViewById(R.id.vcard_issue_status)
        progress = view.requireViewById(R.id.vcard_issue_progress)
        webView = view.requireViewById(R.id.vcard_issue_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        profileList.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        firstNameEdit.setText(SecureSettings.getFirstName())
        lastNameEdit.setText(SecureSettings.getLastName())
        issueButton.setOnClickListener { startIssue() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.loading.observe(viewLifecycleOwner) { if (it == true) showProgress() else hideProgress() }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loading.value = true
            try {
                profiles = viewModel.cityExport.virtualCards.service().getProfiles()
                profileList.adapter = ArrayAdapter(
                    requireContext(), android.R.layout.simple_list_item_single_choice,
                    profiles.map { getString(R.string.vcard_issue_profile_format, it.name, it.issuePrice / 100, it.issuePrice % 100) }
                )
                if (profiles.isNotEmpty()) profileList.setItemChecked(0, true)
            } catch (e: Exception) {
                showError(e)
            }
            viewModel.loading.value = false
        }
        val resumed = operationId
        if (!resumed.isNullOrEmpty() && viewModel.operation.value == null) {
            viewModel.operation.value = CardIssueOperation(resumed)
            waitForCard(resumed)
        }
    }

    private fun startIssue() {
        val profile = profiles.getOrNull(profileList.checkedItemPosition) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loading.value = true
            try {
                val operation = viewModel.cityExport.virtualCards.service().issueCard(
                    profile.id, null,
                    firstNameEdit.text.toString().trim(), lastNameEdit.text.toString().trim()
                )
                viewModel.operation.value = operation
                // A free profile has no payment page and is issued at once.
                if (!operation.url.isNullOrEmpty()) {
                    formPage.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    webView.loadUrl(operation.url)
                }
                waitForCard(operation.id)
            } catch (e: Exception) {
                showError(e)
            }
            viewModel.loading.value = false
        }
    }

    /** Asks the backend every 3 seconds until the issue is done. */
    private fun waitForCard(id: String) {
        waitJob?.cancel()
        waitJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                val result = try {
                    viewModel.cityExport.virtualCards.service().getIssue(id)
                } catch (e: Exception) {
                    null
                }
                if (result != null && result.status != 1) {
                    showResult(result)
                    return@launch
                }
                delay(3000L)
            }
        }
    }

    private fun showResult(result: CardIssueResult) {
        viewModel.operationDetails.value = result
        webView.visibility = View.GONE
        formPage.visibility = View.VISIBLE
        issueButton.isEnabled = true
        statusView.text = if (result.status == 200) {
            getString(R.string.vcard_issue_done_format, result.number ?: "", result.expdate ?: "")
        } else {
            getString(R.string.vcard_issue_failed)
        }
    }

    /** An issue was started and its card is not there yet. */
    fun isIssueInProgress(): Boolean = viewModel.operation.value != null && viewModel.operationDetails.value == null

    fun showError(e: Exception) {
        hideProgress()
        statusView.text = getString(R.string.vcard_issue_error)
    }

    fun showProgress() {
        progress.visibility = View.VISIBLE
        issueButton.isEnabled = false
    }

    fun hideProgress() {
        progress.visibility = View.GONE
        issueButton.isEnabled = true
    }

    /** Back: the payment page gives the issue up and returns to the form; the form leaves the screen. */
    fun handleBack() {
        if (webView.visibility == View.VISIBLE) {
            waitJob?.cancel()
            webView.stopLoading()
            webView.visibility = View.GONE
            formPage.visibility = View.VISIBLE
            viewModel.operation.value = null
            return
        }
        (activity as? NewMainActivity)?.openDefaultTab()
    }
}
