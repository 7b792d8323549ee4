/*
 * Lets the user enter a new email address and then confirm it with a code. onCreateView binds the
 * views, wires the Next button, the editor actions and two text watchers to the fragment, and
 * subscribes six EmailObserver instances to the view model's LiveData fields, so the view state
 * follows the view model. Once showCodeStep reveals the code field, pressing Done there runs
 * confirmCode, which submits the code through the email repository, stores the returned address
 * and navigates back via the parent fragment. The Hilt wiring uses a lazy component manager, a
 * context wrapper and one-time injection on attach.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.background.InsetsListener
import app.settings.DeviceUtils
import app.settings.SecureSettings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.Preconditions
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.EmailEditFragmentViewModel

/** Фрагмент для добавления или изменения почты */

class EmailEditFragment : Fragment(), GeneratedComponentManager<Any> {

    /**
     * With no factory given, viewModels uses getDefaultViewModelProviderFactory, so this view
     * model is created through DefaultViewModelFactories.getFragmentFactory.
     */
    val viewModel by viewModels<EmailEditFragmentViewModel>()
    
    lateinit var contentRoot: View
    
    var componentContext: ContextWrapper? = null
    var contextReady = false
    @Volatile
    var componentManager: FragmentComponentManager? = null
    lateinit var editEmail: TextInputEditText
    lateinit var emailLayout: TextInputLayout
    lateinit var emailConfirmText: TextView
    lateinit var buttonNext: Button
    lateinit var editCode: EditText
    val componentManagerLock = Any()
    var injected = false

    fun initComponentContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * Double-checked locking on the volatile field ensures only one FragmentComponentManager is created,
     * even under concurrent first calls.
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

    override fun getContext(): Context? {
        if (super.getContext() == null && !contextReady) {
            return null
        }
        initComponentContext()
        return componentContext
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    /**
     * Hides the Next button whenever the keyboard is up, otherwise shows it only when
     * isSaveEnabled holds true, so a null value counts as false. The bottom padding equals the
     * navigation bar height only when bottomInset is larger than it: with a bar height of 48, an
     * inset of 300 gives padding 48 and an inset of 48 gives 0. Any exception, including an
     * uninitialized lateinit view before onCreateView, is swallowed.
     */
    fun updateButtonState(bottomInset: Int, isImeVisible: Boolean) {
        try {
            buttonNext.visibility = if (isImeVisible) View.GONE else if (viewModel.isSaveEnabled.value == true) View.VISIBLE else View.GONE
            if (bottomInset > DeviceUtils.getNavigationBarHeight()) {
                contentRoot.setPadding(0, DeviceUtils.dpToPx(15), 0, DeviceUtils.getNavigationBarHeight())
            } else {
                contentRoot.setPadding(0, DeviceUtils.dpToPx(15), 0, 0)
            }
            contentRoot.requestLayout()
        } catch (e: Exception) {}
    }

    /**
     * The injected flag keeps the component lookup to the first attach, and the cast throws
     * ClassCastException if the component is not an EmailEditFragmentInjector.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initComponentContext()
        if (!injected) {
            injected = true
            // resolve the component on first attach
            (generatedComponent() as EmailEditFragmentInjector).javaClass
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_edit_email, container, false)
        contentRoot = view.findViewById(R.id.content)
        editEmail = view.findViewById(R.id.edit_email)
        emailLayout = view.findViewById(R.id.email_layout)
        emailConfirmText = view.findViewById(R.id.email_confirm_text)

        buttonNext = view.findViewById(R.id.button_next)

        editCode = view.findViewById(R.id.edit_code)

        buttonNext.setOnClickListener(ViewClickListener(this, 4))

        editEmail.setOnEditorActionListener(EditorActionHandler(this, 2))
        // Returning false for every action leaves the event unconsumed, so the platform's default
        // handling for the action still runs after confirmCode has launched.
        editCode.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) confirmCode() ; false }

        // Two watchers of different kinds are attached to the email field, and both receive every
        // edit.
        editEmail.addTextChangedListener(EmailTextWatcher(this, 1))
        editEmail.addTextChangedListener(EmailTextWatcher(this, 0))

        // All observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and a new view does not pile up duplicates.
        viewModel.isSaveVisible.observe(viewLifecycleOwner, EmailObserver(this, 0))
        viewModel.isChanged.observe(viewLifecycleOwner, EmailObserver(this, 1))
        viewModel.email.observe(viewLifecycleOwner, EmailObserver(this, 2))

        viewModel.isSending.observe(viewLifecycleOwner, EmailObserver(this, 3))
        viewModel.isEmailInvalid.observe(viewLifecycleOwner, EmailObserver(this, 4))
        viewModel.isSaveEnabled.observe(viewLifecycleOwner, EmailObserver(this, 5))

        setHasOptionsMenu(true)

        emailConfirmText.requestFocus()

        return view
    }
    /** The code mailed to the new address was sent to: once the backend takes it, the address is the user's. */
    fun showCodeStep(email: String) {
        emailConfirmText.text = getString(R.string.edit_email_code_sent, email)
        editCode.visibility = View.VISIBLE
        editCode.requestFocus()
    }

    /**
     * The code is trimmed before sending. On success the repository's cached email is cleared, and
     * the profile's email, when non-null, is written to SecureSettings before navigating back. Any
     * exception, including one from the parent fragment cast, goes to the host's handleServerError
     * and is dropped if the host is not a NewMainActivity. The coroutine is cancelled if the view
     * is destroyed first.
     */
    private fun confirmCode() {
        val repository = viewModel.cityExport.emailRepository
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val profile = repository.confirmEmail(editCode.text.toString().trim())
                repository.email = null
                profile.email?.let { SecureSettings.setEmail(it) }
                (requireParentFragment() as InsetsListener).navigateBack()
            } catch (e: Exception) {
                (activity as? NewMainActivity)?.handleServerError(e)
            }
        }
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState)
        return baseLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this))
    }

    /**
     * The super result is returned unchanged in both branches. Home hides the keyboard, ignoring
     * failures such as having no focused view, and navigates back through the parent fragment; any
     * other item fires the Done action on the email field, which reaches the editor action
     * listener set in onCreateView.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)

        if (item.itemId == android.R.id.home){
            try {
                (requireActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
            } catch (e: Exception) {}
            val interactionListener = requireParentFragment() as InsetsListener
            interactionListener.navigateBack()
        } else {
            editEmail.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }

        return result
    }

    /**
     * An existing wrapper bound to a different activity makes checkState throw
     * IllegalStateException; otherwise the wrapper is created if missing and the component is
     * resolved once.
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
            (generatedComponent() as EmailEditFragmentInjector).javaClass
        }
    }
}
