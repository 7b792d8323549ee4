/*
 * Builds sign-up's security page from fragment_signup_secure and wires its Next button. The view
 * model's isHideBiometric decides whether the biometric box shows. On Next, the passcode box
 * chooses between the activity's PIN pad and the parent's continuation.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.viewModels
import main.SignUpFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.SignupSecureFragmentViewModel

/**
 * Sign-up's security page (SignUpFragment's child), driven by SignupSecureFragmentViewModel: with
 * passcode checked the PIN pad sets a PIN (8903, biometrics as chosen), else sign-up ends here.
 */
class PasscodeFragment : BaseFragment() {

    val viewModel: SignupSecureFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    lateinit var passcode: CheckBox
    lateinit var biometric: CheckBox

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signup_secure, container, false)
        passcode = view.requireViewById(R.id.signup_passcode)
        biometric = view.requireViewById(R.id.signup_biometric)
        // The observer runs for each isHideBiometric value while the view lives: true removes the
        // box from the layout (GONE), false shows it.
        viewModel.isHideBiometric.observe(viewLifecycleOwner) { biometric.visibility = if (it) View.GONE else View.VISIBLE }
        view.requireViewById<Button>(R.id.signup_next).setOnClickListener {
            // The casts require a NewMainActivity host and a SignUpFragment parent.
            // biometric.isChecked is read even while the box is hidden.
            if (passcode.isChecked) {
                (requireActivity() as NewMainActivity).showPinPad(8903, biometric.isChecked)
            } else {
                (parentFragment as SignUpFragment).onSignupContinue()
            }
        }
        return view
    }
}
