/*
 * Runs a bottom sheet where the user enters or edits a favourite card's number, name and one of
 * eight colours, checked against the cards passed in. The host supplies the cards, allowed number
 * lengths and initial values through the constructor. onAttach sets up the Hilt context wrapper
 * and injection, then onCreateView inflates the layout, fills the fields and picks a colour. It
 * also hands the fragment itself, with an integer code, to each watcher and click listener.
 * showNumberError and highlightColor update the views those listeners act on. From onCreate until
 * onDismiss the shared DeviceUtils.ignoreImeInsets flag stays true.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ComponentDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import app.settings.CardNumberFormatter
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.ui.listeners.ShieldClickListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.Preconditions
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import java.util.regex.Pattern
import kotlin.math.ceil

/**
 * Every constructor argument is held in memory only and never written to the saved state, so a
 * sheet the system rebuilds gets the empty defaults below.
 */
class FavoriteBottomSheetDialogFragment(
    val cards: List<FavoriteCardItem>,
    val numberLengths: List<Int>?,
    val initialNumber: String?,
    val initialName: String?,
    val initialColor: Int?,
    val isNewCard: Boolean,
    themeRes: Int
) : BottomSheetFragment(themeRes, true) {

    companion object {
        /**
         * The fragment tag the sheet is shown under.
         */
        const val TAG = "FavoriteBottomSheetDialogFragment"
    }

    /** The system's constructor when it re-creates the sheet (rotation, process restore). */
    constructor() : this(emptyList(), null, null, null, null, false, 0)

    /**
     * Hilt context wrapper around the base context, built once by initComponentManager and
     * returned by getContext.
     */
    var componentManager: ContextWrapper? = null
    /**
     * Makes injectDependencies run its body at most once, although both onAttach overloads call
     * it.
     */
    var injected = false
    var cardController: FavoriteCardActionHandler? = null
    var dispatcher: ((Any?) -> Any?)? = null

    /** Removes the card with the number it is given (the remove button). */
    val callback get() = dispatcher
    /**
     * Set in initComponentManager from the Hilt get-context flag; while false, getContext returns
     * null once the base context is gone.
     */
    var isInitialized = false

    lateinit var cardNumberInputLayout: TextInputLayout
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardNameEditText: TextInputEditText
    lateinit var focus: LinearLayout
    lateinit var buttonSave: Button
    lateinit var buttonRemove: Button
    lateinit var color001: ImageView
    lateinit var color002: ImageView
    lateinit var color003: ImageView
    lateinit var color004: ImageView
    lateinit var color005: ImageView
    lateinit var color006: ImageView
    lateinit var color007: ImageView
    lateinit var color008: ImageView
    lateinit var selectColor001: ImageView
    lateinit var selectColor002: ImageView
    lateinit var selectColor003: ImageView
    lateinit var selectColor004: ImageView
    lateinit var selectColor005: ImageView
    lateinit var selectColor006: ImageView
    lateinit var selectColor007: ImageView
    lateinit var selectColor008: ImageView
    lateinit var numberShield: View
    /**
     * Colour index from 1 to 8, as shown by highlightColor; onCreateView overwrites it with the
     * initial or a random colour.
     */
    var selectedColor= 1
    lateinit var holderView: View

    /**
     * Returns null only before attach or after detach, and only when the flag is unset; otherwise
     * it returns the lazily built wrapper rather than the base context.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !this.isInitialized) { return null }

        initComponentManager()
        return this.componentManager
    }

    override fun injectDependencies() {
        if (!this.injected) {
            this.injected = true
            this.generatedComponent() as FavoriteBottomSheetDialogFragmentInjector
        }
    }

    /**
     * Exact string match, so the caller must strip the spaces the mask adds; a null number matches
     * only a card whose number is null.
     */
    fun containsNumber(number: String?): Boolean { return cards.any { it.number == number } }

    /**
     * Idempotent: the wrapper is created only on the first call after attach, and later calls keep
     * the first context.
     */
    fun initComponentManager() {
        if (this.componentManager == null) {
            this.componentManager = FragmentComponentManager.createContextWrapper(super.getContext(), this)
            this.isInitialized = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * Clears all eight selection marks before showing one, so exactly one mark is visible; any
     * value outside 1..8 falls back to the first swatch.
     */
    fun highlightColor(number: Int) {
        selectColor001.visibility= View.INVISIBLE
        selectColor002.visibility= View.INVISIBLE
        selectColor003.visibility= View.INVISIBLE
        selectColor004.visibility= View.INVISIBLE
        selectColor005.visibility= View.INVISIBLE
        selectColor006.visibility= View.INVISIBLE
        selectColor007.visibility= View.INVISIBLE
        selectColor008.visibility= View.INVISIBLE

        when (number) {
            1 -> selectColor001.visibility= View.VISIBLE
            2 -> selectColor002.visibility= View.VISIBLE
            3 -> selectColor003.visibility= View.VISIBLE
            4 -> selectColor004.visibility= View.VISIBLE
            5 -> selectColor005.visibility= View.VISIBLE
            6 -> selectColor006.visibility= View.VISIBLE
            7 -> selectColor007.visibility= View.VISIBLE
            8 -> selectColor008.visibility= View.VISIBLE
            else -> selectColor001.visibility= View.VISIBLE
        }
    }
    /**
     * The number field's error: the card is a favourite already, or its number has the wrong
     * length; without [visible] the error goes.
     */
    fun showNumberError(visible: Boolean) {
        // The message is built even when the error is being hidden; setError then receives null.
        val frg = this
        val hasError = visible

        val errorMessage: String = run {
            // The duplicate check runs only when isNewCard is false and the field is not empty.
            // For example, "1234 5678" becomes "12345678" before the lookup.
            if (!frg.isNewCard) {
                if (frg.cardNumberEditText.text.toString().isNotEmpty()) {
                    val card = frg.cardNumberEditText.text.toString()
                    val normalized = Pattern.compile("\\s+").matcher(card).replaceAll("")
                    if (frg.containsNumber(normalized)) {
                        return@run frg.getString(R.string.card_exists)
                    }
                }
            }
            // For lengths [16, 19], joinToString gives "16, 19". Each comma is then replaced by a
            // space and the trimmed conjunction string, so the result is "16" + " " + conjunction
            // + " 19". That text fills the must_be_of format.
            val lengths = frg.numberLengths
            if (lengths != null && lengths.isNotEmpty()) {
                val fmt = frg.getString(R.string.must_be_of)
                val lenStr = lengths.joinToString(", ").trim()
                val andWord = frg.getString(R.string.card_number_lengths_conjunction)
                // запятые в списке длин заменяются на союз
                String.format(fmt, lenStr.replace(",", " " + andWord.trim()).trim())
            } else {
                // The generic message is used when no allowed lengths were passed.
                frg.getString(R.string.try_right_number)
            }
        }

        frg.cardNumberInputLayout.setError(if (!hasError) null else errorMessage)
        // Turning errors off also removes the error area, so the layout shrinks back when the
        // error is hidden.
        frg.cardNumberInputLayout.setErrorEnabled(hasError)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.initComponentManager()
        this.injectDependencies()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created sheet has no cards or callbacks from its host, which no longer holds it: it
        // closes, before it sets the flag below.
        if (savedInstanceState != null) return dismiss()
        // Global flag reset in onDismiss; other code reading DeviceUtils sees it as true while
        // this sheet is open.
        DeviceUtils.ignoreImeInsets = true
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The base view is discarded; only the inflated favourite layout is returned.
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.favorite_bottom_sheet, container, false)

        focus = root.findViewById<LinearLayout>(R.id.focus_container)
        numberShield = root.findViewById<View>(R.id.number_shield)
        holderView = root.findViewById<View>(R.id.holder_view)
        setupSheetContainer(root.findViewById<View>(R.id.container))

        // Card number field
        cardNumberInputLayout = root.findViewById<TextInputLayout>(R.id.card_number_layout)

        cardNumberEditText = root.findViewById<TextInputEditText>(R.id.card_number_edit_text)

        val nameLayout = root.findViewById<TextInputLayout>(R.id.card_name_layout)
        cardNameEditText = root.findViewById<TextInputEditText>(R.id.card_name_edit_text)

        // Limit the card number length
        if (!numberLengths.isNullOrEmpty()) {
            // The cap applies only when allowed lengths exist. A masked maximum above 12 is used
            // as the cap directly. Otherwise, with a masked maximum of 12 and maxNum 16, integer
            // division gives 16/3 = 5 before ceil, so the cap is 12 + 5 - 1 = 16.
            val maxNum = numberLengths.maxOrNull()
            val maxMasked= FeatureFlags.getCardNumberLengths().maxOrNull()
            val maxLen = if (maxMasked != null && maxMasked > 12)
            InputFilter.LengthFilter((maxMasked)) else
                InputFilter.LengthFilter((maxMasked!!)+(ceil( (maxNum!! /3).toDouble()).toInt())-1)
            val mFilterArray = cardNumberEditText.filters

            // Appends to the existing filters instead of replacing them, so any filters already on
            // the field keep working.
            val newFilterArray = mFilterArray.copyOf(mFilterArray.size+1)
            newFilterArray[newFilterArray.size-1] = maxLen
            cardNumberEditText.filters = newFilterArray
    }

        if (!initialNumber.isNullOrEmpty()) {
            // The prefilled text is set before the watchers are attached, so writing it does not
            // trigger them.
            val maskedString = CardNumberFormatter.formatMasked(initialNumber, false)
            cardNumberEditText.setText(maskedString)
        }

        val mNumberLengthPoints = cardNumberEditText.textSize
        // TextView calls its watchers in the order they were added, so the size watcher runs
        // before the two text watchers.
        cardNumberEditText.addTextChangedListener(CardNumberWatcher(this, mNumberLengthPoints, 1))
        cardNumberEditText.addTextChangedListener(CardNumberTextWatcher(this, 1))
        cardNumberEditText.addTextChangedListener(CardNumberTextWatcher(this, 0))

        // Save
        buttonSave = root.findViewById(R.id.save_button)
        buttonSave.setOnClickListener(CardDialogClickListener(this, 0))

        // Remove
        buttonRemove = root.findViewById(R.id.remove_button)
        buttonRemove.setOnClickListener(CardDialogClickListener(this, 4))

        // Button labels
        if (isNewCard) {
            // Remove is shown only for isNewCard, and the save label is chosen by the same flag.
            buttonRemove.visibility = View.VISIBLE
            buttonSave.text = getString(R.string.add)
        } else {
            buttonRemove.visibility = View.GONE
            buttonSave.text = getString(R.string.save)
        }

        // If the card was passed, make it read only
        if (!initialNumber.isNullOrEmpty()) {
            // Turns off focus, clicks and selection on both the field and its layout. The shield
            // view laid over them then receives the taps.
            cardNumberEditText.isFocusable = false
            cardNumberEditText.isSelected = false
            cardNumberEditText.isClickable = false
            cardNumberInputLayout.isClickable = false
            cardNumberInputLayout.isSelected = false
            cardNumberInputLayout.isFocusable = false
            numberShield.visibility= View.VISIBLE
            numberShield.setOnClickListener(ShieldClickListener(2))
        }

        // Prefill name if present
        if (!initialName.isNullOrEmpty()) {
            cardNameEditText.setText(initialName)
        }

        // Editor action on the name field
        cardNameEditText.setOnEditorActionListener(EditorActionHandler(this, 3))

        color001 = root.findViewById<ImageView>(R.id.color_swatch1)
        color002 = root.findViewById<ImageView>(R.id.color_swatch2)
        color003 = root.findViewById<ImageView>(R.id.color_swatch3)
        color004 = root.findViewById<ImageView>(R.id.color_swatch4)
        color005 = root.findViewById<ImageView>(R.id.color_swatch5)
        color006 = root.findViewById<ImageView>(R.id.color_swatch6)
        color007 = root.findViewById<ImageView>(R.id.color_swatch7)
        color008 = root.findViewById<ImageView>(R.id.color_swatch8)

        color001.setImageDrawable(DeviceUtils.createColorDot(1))
        color002.setImageDrawable(DeviceUtils.createColorDot(2))
        color003.setImageDrawable(DeviceUtils.createColorDot(3))
        color004.setImageDrawable(DeviceUtils.createColorDot(4))
        color005.setImageDrawable(DeviceUtils.createColorDot(5))
        color006.setImageDrawable(DeviceUtils.createColorDot(6))
        color007.setImageDrawable(DeviceUtils.createColorDot(7))
        color008.setImageDrawable(DeviceUtils.createColorDot(8))

        selectColor001 = root.findViewById<ImageView>(R.id.color_selection1)
        selectColor002 = root.findViewById<ImageView>(R.id.color_selection2)
        selectColor003 = root.findViewById<ImageView>(R.id.color_selection3)
        selectColor004 = root.findViewById<ImageView>(R.id.color_selection4)
        selectColor005 = root.findViewById<ImageView>(R.id.color_selection5)
        selectColor006 = root.findViewById<ImageView>(R.id.color_selection6)
        selectColor007 = root.findViewById<ImageView>(R.id.color_selection7)
        selectColor008 = root.findViewById<ImageView>(R.id.color_selection8)

        // Color selection
        color001.setOnClickListener(CardDialogClickListener(this, 5))
        color002.setOnClickListener(CardDialogClickListener(this, 6))
        color003.setOnClickListener(CardDialogClickListener(this, 7))
        color004.setOnClickListener(CardDialogClickListener(this, 8))
        color005.setOnClickListener(CardDialogClickListener(this, 9))
        color006.setOnClickListener(CardDialogClickListener(this, 1))
        color007.setOnClickListener(CardDialogClickListener(this, 2))
        color008.setOnClickListener(CardDialogClickListener(this, 3))

        //Marks occupied colors
        val unselectableColors= ArrayList<Int>()
        // Collects each distinct colour of the existing cards; a card with no colour adds 0, which
        // still counts toward the eight.
        for (card in cards) {
            if (!unselectableColors.contains(card.color?:0)) {
                unselectableColors.add(card.color?:0)
            }
        }
        //Assign a color; when all eight colors are taken, any of them may be picked
        selectedColor=if (initialColor== null)
            (1..8).filter{ (unselectableColors.size>=8 || !(unselectableColors.contains(it))) }.random()
        else
            initialColor
        // Runs after the selection views are bound above; calling it earlier would touch
        // uninitialised lateinit fields.
        highlightColor(selectedColor)

        // Moves initial focus to the container, so no text field takes it when the sheet opens.
        focus.requestFocus()

	// Back closes the sheet. The callback is tied to the view lifecycle, so it is removed with the
	// view, and it is never registered when the dialog is not a ComponentDialog.
	val onBackPressedCallback = object : androidx.activity.OnBackPressedCallback(true) { override fun handleOnBackPressed() = dismiss() }
        (dialog as? ComponentDialog)?.onBackPressedDispatcher?.addCallback(this.viewLifecycleOwner, onBackPressedCallback)

        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Ends the global flag set in onCreate, whatever way the sheet was closed.
        DeviceUtils.ignoreImeInsets = false
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val layoutInflater = super.onGetLayoutInflater(savedInstanceState)
        // Inflated views get the Hilt context wrapper as their context instead of the plain one.
        return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On Android 15+ (sdk 35) extend the holder by the bottom system bar inset and handle insets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // On API 35+ the holder grows by the bottom system-bar inset of the current
                // activity; for example, a 24 px holder with a 48 px bar becomes 72 px.
                val layoutParams = holderView.layoutParams
                val height = layoutParams.height

                // bottom system bar inset of the current activity
                val bottomInset = try {
                    val decorView = App.currentActivity!!.window.decorView
                    ViewCompat.getRootWindowInsets(decorView)?.getInsets(
                        WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch(_: Exception)  { 0 }

                layoutParams.height = height + bottomInset
                holderView.requestLayout()
            } catch(_: Exception)  { }

            val window = dialog?.window
            if (window != null) {
                // The dialog window then draws behind the system bars, so insets reach the
                // listener below instead of being applied as padding.
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }

            val onApply = InsetsApplyListener(this, 0)
            // The same listener instance is set on both the content view and the window's decor
            // view.
            ViewCompat.setOnApplyWindowInsetsListener(view, onApply)
            window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, onApply) }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val componentManager = this.componentManager

        // Throws IllegalStateException when the existing wrapper belongs to a different activity
        // than the one now attaching.
        Preconditions.checkState(componentManager == null || FragmentComponentManager.findActivity(componentManager) === activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")

        this.initComponentManager()
        this.injectDependencies()
    }
}
