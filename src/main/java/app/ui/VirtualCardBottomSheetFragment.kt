/*
 * Bottom sheet for editing a virtual card's name and color (one of eight swatches) and for saving
 * it under a number. The text watchers, swatch clicks and editor actions all call
 * controlSaveButton, which enables Save only when something differs from the values passed in.
 * Save sends the edit to presenter, and on success stores the visual info twice and closes.
 * onCreate and onDismiss set and clear DeviceUtils.ignoreImeInsets as a pair. The attach,
 * getContext and inflater overrides share one wrapped context, and inject runs at most once.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.appcompat.app.AlertDialog
import androidx.core.text.isDigitsOnly
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.addTextChangedListener

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.settings.ShapeDrawables
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/**
 * When hideExtras is set, only a number change enables Save and the color picker is hidden.
 */
class VirtualCardBottomSheetFragment(
    val vid: String, val number: String, val info: VirtualCardVisualInfo, val hideExtras: Boolean,
    minHeight: Int,
) : BottomSheetFragment(minHeight, true) {

    companion object {
        const val TAG = "VirtualCardBottomSheetDialogFragment"
    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this("", "", VirtualCardVisualInfo("", 0), false, 0)

    /**
     * Set from info.color in onCreateView, then compared against it in controlSaveButton and sent
     * to presenter on Save.
     */
    private var selectedColor = 1 //from 1 to 8

    /**
     * Swatches; a click on one stores its index, 1 to 8, in selectedColor.
     */
    private lateinit var color001: ImageView
    private lateinit var color002: ImageView
    private lateinit var color003: ImageView
    private lateinit var color004: ImageView
    private lateinit var color005: ImageView
    private lateinit var color006: ImageView
    private lateinit var color007: ImageView
    private lateinit var color008: ImageView

    /**
     * Selection markers, of which setSelectedColor shows exactly one.
     */
    private lateinit var selectColor001: ImageView
    private lateinit var selectColor002: ImageView
    private lateinit var selectColor003: ImageView
    private lateinit var selectColor004: ImageView
    private lateinit var selectColor005: ImageView
    private lateinit var selectColor006: ImageView
    private lateinit var selectColor007: ImageView
    private lateinit var selectColor008: ImageView

    private lateinit var focus: LinearLayout
    private lateinit var cardNumberInputLayout: TextInputLayout
    private lateinit var cardNumberEditText: TextInputEditText
    private lateinit var cardNameEditText: TextInputEditText
    private lateinit var buttonSave: Button
    private lateinit var buttonDelete: Button

    /**
     * Made visible with an empty click listener, so it takes taps that would otherwise reach the
     * read-only number field.
     */
    private lateinit var numberShield: View

    /**
     * On API 35 and above, its height grows by the bottom system-bar inset in onViewCreated.
     */
    lateinit var holderView: View

    /**
     * Must be assigned by the host before Save or Delete is tapped; otherwise the lateinit access
     * throws.
     */
    lateinit var presenter: BleResponseHandler

    lateinit var stateHolder: CallbackDispatcher


    /**
     * The shown marker follows the argument while selectedColor keeps the raw value. With color 0,
     * for example, marker 1 shows but selectedColor stays 0.
     */
    private fun setSelectedColor(color: Int) { //from 1 to 8
        selectColor001.visibility = View.INVISIBLE
        selectColor002.visibility = View.INVISIBLE
        selectColor003.visibility = View.INVISIBLE
        selectColor004.visibility = View.INVISIBLE
        selectColor005.visibility = View.INVISIBLE
        selectColor006.visibility = View.INVISIBLE
        selectColor007.visibility = View.INVISIBLE
        selectColor008.visibility = View.INVISIBLE

        when (color) {
            1 -> selectColor001.visibility = View.VISIBLE
            2 -> selectColor002.visibility = View.VISIBLE
            3 -> selectColor003.visibility = View.VISIBLE
            4 -> selectColor004.visibility = View.VISIBLE
            5 -> selectColor005.visibility = View.VISIBLE
            6 -> selectColor006.visibility = View.VISIBLE
            7 -> selectColor007.visibility = View.VISIBLE
            8 -> selectColor008.visibility = View.VISIBLE
            else -> selectColor001.visibility = View.VISIBLE
        }

    }

    /**
     * Shrinks the number text in proportion to its width so it fits the input layout. For example,
     * with 400 px of text, 300 px of room and an original size of 48 px, the new size is 300 / 400
     * × 48 = 36 px.
     */
    private inner class CardNumberWatcher(
        private val originalTextSize: Float, private val paddingPx: Int,
    ) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            editable?.let {
                // Only all-digit text is fitted; text containing any other character goes back to
                // the original size, and empty text is left as it is.
                if (it.isNotEmpty()) {
                    val cardNumber = cardNumberEditText.text.toString()
                    if (cardNumber.isNotEmpty() and cardNumber.isDigitsOnly()) {
                        cardNumberEditText.apply {
                            val textViewSize = this.paint.measureText(it.toString())
                            val editTextWidth =
                                cardNumberInputLayout.measuredWidth - cardNumberInputLayout.paddingLeft - cardNumberInputLayout.paddingRight - paddingPx

                            if (textViewSize > editTextWidth) {
                                val textSize = ((editTextWidth / textViewSize) * originalTextSize)
                                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                            } else {
                                this.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX, originalTextSize
                                )
                            }
                        }
                    } else {
                        cardNumberEditText.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, originalTextSize
                        )
                    }
                }
            }
        }

        override fun beforeTextChanged(
            charSequence: CharSequence?, start: Int, count: Int, after: Int,
        ) {

        }

        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Both fields must be non-empty. Without hideExtras, a change to the number, the name or the
     * color enables Save. The non-short-circuit and/or operators evaluate every operand, with the
     * same result as && and ||.
     */
    private fun controlSaveButton() {
        if ((cardNumberEditText.text.toString().isNotEmpty()) and
            (cardNameEditText.text.toString().isNotEmpty())
        ) {

            if (hideExtras) {
                buttonSave.isEnabled = (cardNumberEditText.text.toString() != number)
            } else {
                buttonSave.isEnabled =
                    (cardNumberEditText.text.toString() != number) or (cardNameEditText.text.toString() != info.name) or (selectedColor != info.color)
            }

        } else buttonSave.isEnabled = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated with attachToRoot false; the view is returned as the sheet's content.
        val view = inflater.inflate(R.layout.virtual_card_settings_bottom_sheet_dialog, container, false)

        view.also {
            focus = it.findViewById(R.id.focusHolder)
            numberShield = it.findViewById(R.id.numberShield)
            holderView = it.findViewById(R.id.holderView)

            // Hands cardInfoRoot to the base class.
            setRoot(it.findViewById(R.id.cardInfoRoot))

            cardNumberInputLayout = it.findViewById(R.id.cardNumberInputLayout)
            cardNumberEditText = it.findViewById(R.id.cardNumberEditText)
            val cardNameInputLayout: TextInputLayout = it.findViewById(R.id.cardNameInputLayout)
            cardNameEditText = it.findViewById(R.id.cardNameEditText)
            buttonSave = it.findViewById(R.id.buttonSave)
            buttonDelete = it.findViewById(R.id.buttonDelete)

            // The number is prefilled in masked form only when present. This happens before the
            // watchers are added, so it runs neither of them.
            if (number.isNotEmpty()) {
                cardNumberEditText.setText(SecureSettings.formatMasked(number, false))
            }
        }

        // Read in pixels before any watcher changes it, so the watcher always scales from the
        // original size.
        val originalTextSize = cardNumberEditText.textSize

        // Added first, so the text is resized before controlSaveButton runs on the same change.
        cardNumberEditText.addTextChangedListener(
            CardNumberWatcher(
                originalTextSize, 2
            )
        )
        cardNumberEditText.addTextChangedListener { _ ->
            controlSaveButton()
        }

        buttonSave.setOnClickListener {

            // Non-digits are stripped before sending. The setText fires both watchers again, which
            // re-fits the text and re-checks Save.
            cardNumberEditText.setText(cardNumberEditText.text.toString().filter { it.isDigit() })

            // The first callback receives a success flag. On false the sheet stays open, and the
            // second callback ignores both of its ints.
            presenter.vCardUpdateEditCard(
                requireContext(),
                number,
                vid,
                cardNumberEditText.text.toString(),
                cardNameEditText.text.toString(),
                selectedColor,
                {
                    if (it) {
                        // Keeps the original create value from info and takes the name and color
                        // from the form.
                        val visualInfo = VirtualCardVisualInfo(
                            vid,
                            cardNameEditText.text.toString(),
                            info.create, selectedColor, true
                        )

                        // Stored under the old number and again under vid, both times with the new
                        // digits-only number.
                        presenter.persistVirtualCardVisualInfo(
                            number,
                            cardNumberEditText.text.toString(),
                            visualInfo,
                            vid
                        )

                        presenter.persistVirtualCardVisualInfo(
                            vid,
                            cardNumberEditText.text.toString(),
                            visualInfo,
                            vid
                        )

                        dismiss()
                    }
                },
                { _: Int, _: Int ->
                }
            )

        }
        buttonDelete.setOnClickListener {


            // Deletion asks for confirmation first. The neutral button deletes through presenter
            // and closes the sheet, while the negative button only closes the dialog.
            if (number.isNotEmpty()) {
                val dialog: AlertDialog = AlertDialog.Builder(
                    ContextThemeWrapper(
                        requireContext(),
                        R.style.DialogThemeSettingsSectionAccent
                    )
                ).create()
                dialog.setTitle(getString(R.string.Fleet_FragmentText1))
                dialog.setMessage(getString(R.string.Fleet_FragmentText2))
                dialog.setButton(
                    AlertDialog.BUTTON_NEUTRAL,
                    getString(R.string.strCardDelete),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            presenter.deleteCardFromUserFleetDrawer(number)
                            dismiss()
                        }
                    })
                dialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.strStayHere),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {

                        }
                    })
                dialog.show()
            }

        }

        buttonDelete.visibility = View.GONE
        buttonSave.text = getString(R.string.strSave)

        // The number cannot be edited or focused by the user; only the Save handler's setText
        // changes it.
        cardNumberEditText.apply {
            isFocusable = false
            isSelected = false
            isClickable = false
            cardNumberInputLayout.isClickable = false
            cardNumberInputLayout.isSelected = false
            cardNumberInputLayout.isFocusable = false


            numberShield.visibility = View.VISIBLE
            numberShield.setOnClickListener {
            }
        }

        // The name is prefilled only when non-null and non-empty. It has no text watcher, so
        // filling it does not re-check Save.
        if (info.name != null && info.name.isNotEmpty()) {
            cardNameEditText.setText(info.name)
        }

        // actionId values up to IME_ACTION_GO cover unspecified, none and go; done is handled too.
        // Each of them hides the keyboard, drops focus and re-checks Save.
        cardNameEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId <= EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodModel.closeInput(textView)
                textView.clearFocus()
                controlSaveButton()
                true
            } else {
                false
            }
        }

        color001 = view.findViewById(R.id.color001)
        color002 = view.findViewById(R.id.color002)
        color003 = view.findViewById(R.id.color003)
        color004 = view.findViewById(R.id.color004)
        color005 = view.findViewById(R.id.color005)
        color006 = view.findViewById(R.id.color006)
        color007 = view.findViewById(R.id.color007)
        color008 = view.findViewById(R.id.color008)

        // Each swatch's drawable index matches the value its click handler stores below.
        color001.setImageDrawable(ShapeDrawables.createOvalDrawable(1))
        color002.setImageDrawable(ShapeDrawables.createOvalDrawable(2))
        color003.setImageDrawable(ShapeDrawables.createOvalDrawable(3))
        color004.setImageDrawable(ShapeDrawables.createOvalDrawable(4))
        color005.setImageDrawable(ShapeDrawables.createOvalDrawable(5))
        color006.setImageDrawable(ShapeDrawables.createOvalDrawable(6))
        color007.setImageDrawable(ShapeDrawables.createOvalDrawable(7))
        color008.setImageDrawable(ShapeDrawables.createOvalDrawable(8))

        selectColor001 = view.findViewById(R.id.selectColor001)
        selectColor002 = view.findViewById(R.id.selectColor002)
        selectColor003 = view.findViewById(R.id.selectColor003)
        selectColor004 = view.findViewById(R.id.selectColor004)
        selectColor005 = view.findViewById(R.id.selectColor005)
        selectColor006 = view.findViewById(R.id.selectColor006)
        selectColor007 = view.findViewById(R.id.selectColor007)
        selectColor008 = view.findViewById(R.id.selectColor008)

        // The same three steps repeat for swatches 1 to 8: store the index, move the marker, then
        // re-check Save.
        color001.setOnClickListener {
            selectedColor = 1
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color002.setOnClickListener {
            selectedColor = 2
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color003.setOnClickListener {
            selectedColor = 3
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color004.setOnClickListener {
            selectedColor = 4
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color005.setOnClickListener {
            selectedColor = 5
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color006.setOnClickListener {
            selectedColor = 6
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color007.setOnClickListener {
            selectedColor = 7
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        color008.setOnClickListener {
            selectedColor = 8
            setSelectedColor(selectedColor)
            controlSaveButton()
        }

        // The initial color is applied after the listeners are wired, but Save is not re-checked
        // here. Its enabled state changes first on a text change, swatch click or editor action.
        selectedColor = info.color
        setSelectedColor(info.color)

        // Hides the picker, which matches controlSaveButton ignoring name and color under
        // hideExtras.
        if (hideExtras) {
            view.findViewById<TextView>(R.id.textPickColor).visibility = View.GONE
            view.findViewById<View>(R.id.scrollView).visibility = View.GONE
        }


        // Gives focus to the holder so neither input field starts focused.
        focus.requestFocus()

        // Registered only if the dialog is a ComponentDialog. Tied to viewLifecycleOwner, it is
        // removed when the view is destroyed.
        val callback = BackPressDismissCallback(this)
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, callback)

        return view
    }

    /**
     * Clears the flag set in onCreate.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        DeviceUtils.ignoreImeInsets = false
    }

    /**
     * Fragment.onAttach(Context) calls onAttach(Activity) when the host has an activity. That
     * override then creates the wrapper and injects, so the two calls here are no-ops in that
     * case.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        ensureComponentManager()
        inject()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Edge-to-edge handling: extend the holder by the system bars and apply insets manually
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            try {

                holderView.layoutParams.let {

                    var statusBarMax = 0

                    try {
                        // A null current activity or missing insets gives 0, leaving the height
                        // unchanged. For example, a 600 px height with a 48 px inset becomes 648
                        // px.
                        val decorView = App.currentActivity!!.window.decorView
                        statusBarMax =
                            ViewCompat.getRootWindowInsets(decorView)
                                ?.getInsets(
                                    WindowInsetsCompat.Type.systemBars()
                                )?.bottom
                                ?: 0
                    } catch (ex: Exception) {
                        statusBarMax = 0
                    }

                    it.height = it.height + statusBarMax

                    holderView.requestLayout()
                }
            } catch (ex: Exception) {

            }


            val d = dialog
            val w = d?.window

            if (w != null) {
                // The window now draws behind the system bars, so insets reach the listener below
                // instead of padding the window.
                WindowCompat.setDecorFitsSystemWindows(w, false)
            }

            val insetsListener = object : OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(
                    v: View,
                    insets: WindowInsetsCompat
                ): WindowInsetsCompat {

                    // Top margin equals the status-bar top. Bottom margin is the status-bar bottom
                    // plus the navigation-bar bottom minus the _36sdp size. For example, 0 + 63 −
                    // 54 gives 9 px, and a result below zero is applied as is.
                    val statusBarsT  = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top

                    val statusBarsB  = insets.getInsets(WindowInsetsCompat.Type.statusBars()).bottom
                    val navigationBarsB = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

                    bottomSheetContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                        topMargin = statusBarsT
                        bottomMargin = statusBarsB + navigationBarsB - resources.getDimensionPixelSize(R.dimen._36sdp)
                    }


                    // Consumed here, so the sheet's children get no further insets.
                    return WindowInsetsCompat.CONSUMED
                }
            }

            // Set on both the root view and the window decor, so margins update whichever view
            // receives the insets.
            ViewCompat.setOnApplyWindowInsetsListener(view, insetsListener)
            w?.decorView?.let {
                ViewCompat.setOnApplyWindowInsetsListener(it, insetsListener)
            }

        }

    }

    /**
     * Guards inject, which both onAttach overrides call.
     */
    private var injected = false
    /**
     * The body only casts generatedComponent() and discards the result; a component that is not a
     * ViewStateListener throws ClassCastException.
     */
    override fun inject() {
        if (!injected) {
            injected = true

            (generatedComponent() as ViewStateListener)
        }

    }

    /**
     * Returns null only when there is no host context and contextReady is false. Otherwise it
     * returns the wrapper, creating it first if needed.
     */
    override fun getContext(): Context? {
        return if (super.getContext() == null && !contextReady) null else {
            ensureComponentManager()
            return componentManager
        }

    }

    /**
     * Created once from the host context; getContext returns it and onAttach(Activity) checks it.
     */
    private var componentManager: ContextWrapper? = null

    /**
     * Holds the result of FragmentGetContextFix.isFragmentGetContextFixDisabled. While true,
     * getContext keeps returning the wrapper after the host context is gone.
     */
    private var contextReady = false

    /**
     * Only the first call creates the wrapper and reads the flag; later calls reuse both.
     */
    private fun ensureComponentManager() {
        if (componentManager == null) {
            componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val contextWrapper: Context? = componentManager


        // An existing wrapper bound to a different activity fails the check and throws
        // IllegalStateException.
        Preconditions.checkState(
            contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )

        ensureComponentManager()
        inject()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no card or presenter from its host, which no longer holds it: it
        // closes, before it sets the flag below.
        if (savedInstanceState != null) return dismiss()
        // Cleared again in onDismiss.
        DeviceUtils.ignoreImeInsets = true
        // Set in onCreate so the theme applies when the dialog is built.
        setStyle(STYLE_NORMAL, R.style.BaseDialogThemeSession)
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val superInflater = super.onGetLayoutInflater(savedInstanceState)
        // Views inflated through this inflater get the wrapper context instead of the plain host
        // context.
        return superInflater.cloneInContext(
            FragmentComponentManager.createContextWrapper(
                superInflater, this
            )
        )
    }

}
