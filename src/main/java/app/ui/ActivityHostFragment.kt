package app.ui

import android.nfc.Tag
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.background.CardNavigationFragment
import app.settings.SettingsHelper
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

/**
 * The card screen's NFC page (CardNavigationFragment.nfcCardFragment, also called CallFragment):
 * a phone and a card play while it waits for a card; a card held to the phone ([cardTag] when the
 * page was opened with one, else onTagDetected) is read (NfcTagReadCoroutine), and the card's balance
 * page opens with what the backend answers for it. The animation steps run through
 * PhoneAnimationCallback, CallStateUpdater and DelayedAnimationStep by [state]: 0 waiting, [stateX]
 * reading, [stateY] NFC off, [stateZ] a failed read. A card's number can be typed instead on the
 * number page. The note about an operation that waits for the
 * card is filled in by the activity through [viewModel] (a WaitingOperationModel).
 */
class ActivityHostFragment(val cardTag: Tag? = null) : NewsMenuFragment() {

    val viewModel: CardNfcFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val sharedCardInfoViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()

    lateinit var waitingOperationNotificationContainer: View
    lateinit var waitingOperationText: TextView
    lateinit var title: TextView
    lateinit var description: TextView

    lateinit var waveSlowImageView: ImageView
    lateinit var waveFastImageView: ImageView
    lateinit var phoneInImageView: ImageView
    lateinit var phoneInX2ImageView: ImageView
    lateinit var phoneOutImageView: ImageView
    lateinit var phoneReadImageView: ImageView
    lateinit var phoneErrorImageView: ImageView
    lateinit var phoneDisableImageView: ImageView

    lateinit var animWaveSlow: AnimatedVectorDrawableCompat
    lateinit var animWaveFast: AnimatedVectorDrawableCompat
    lateinit var animCardIn: AnimatedVectorDrawableCompat
    lateinit var animCardInX2: AnimatedVectorDrawableCompat
    lateinit var animCardOut: AnimatedVectorDrawableCompat
    lateinit var animCardRead: AnimatedVectorDrawableCompat
    lateinit var animCardError: AnimatedVectorDrawableCompat
    lateinit var animCardDisable: AnimatedVectorDrawableCompat

    val stateX = 1
    val stateY = 2
    val stateZ = 3
    var state = 0

    /** 0: one card is read at a time; x2Mode shows a second card over the first. */
    var mode = 0
    var x2Mode = false

    /** The code of the last failed read (-22: the card is blocked). */
    var errorCode = 0
    var isAnimating = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_card_nfc, container, false)
        waitingOperationNotificationContainer = view.requireViewById(R.id.card_nfc_waiting_operation)
        waitingOperationText = view.requireViewById(R.id.card_nfc_waiting_operation_text)
        title = view.requireViewById(R.id.card_nfc_message)
        view.requireViewById<View>(R.id.card_nfc_enter_number).setOnClickListener {
            (requireParentFragment() as CardNavigationFragment).showSimpleCard(false)
        }
        description = view.requireViewById(R.id.card_nfc_description)
        waveSlowImageView = view.requireViewById(R.id.phone_wave_slow)
        waveFastImageView = view.requireViewById(R.id.phone_wave_fast)
        phoneInImageView = view.requireViewById(R.id.phone_in)
        phoneInX2ImageView = view.requireViewById(R.id.phone_in_x2)
        phoneOutImageView = view.requireViewById(R.id.phone_out)
        phoneReadImageView = view.requireViewById(R.id.phone_read)
        phoneErrorImageView = view.requireViewById(R.id.phone_error)
        phoneDisableImageView = view.requireViewById(R.id.phone_disable)
        animWaveSlow = animation(waveSlowImageView, R.drawable.nfc_anim_search, 0)
        animWaveFast = animation(waveFastImageView, R.drawable.nfc_anim_search, 1)
        animCardDisable = animation(phoneDisableImageView, R.drawable.nfc_anim_fail, 2)
        animCardIn = animation(phoneInImageView, R.drawable.nfc_anim_transition, 3)
        animCardOut = animation(phoneOutImageView, R.drawable.nfc_anim_transition, 4)
        animCardInX2 = animation(phoneInX2ImageView, R.drawable.nfc_anim_transition, 5)
        animCardRead = animation(phoneReadImageView, R.drawable.nfc_anim_read, 6)
        animCardError = animation(phoneErrorImageView, R.drawable.nfc_anim_fail, 7)
        return view
    }

    private fun animation(view: ImageView, drawable: Int, kind: Int): AnimatedVectorDrawableCompat {
        val animation = AnimatedVectorDrawableCompat.create(requireActivity(), drawable)!!
        view.setImageDrawable(animation)
        animation.registerAnimationCallback(PhoneAnimationCallback(this, kind))
        return animation
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The note is shown while the model has a text for it.
        viewModel.waitingOperationText.observe(viewLifecycleOwner) { text ->
            waitingOperationText.text = text ?: ""
            waitingOperationNotificationContainer.visibility = if (text == null) View.GONE else View.VISIBLE
        }
        viewModel.cardData.observe(viewLifecycleOwner) { result -> if (result != null) showCard(result) }
        viewModel.isError.observe(viewLifecycleOwner) { failed ->
            if (failed == true && state == stateX) {
                state = stateZ
                phoneErrorImageView.post(CallStateUpdater(this, 6))
                phoneErrorImageView.post(CallStateUpdater(this, 21))
            }
        }
        phoneInImageView.post(CallStateUpdater(this, 23))
        if (cardTag != null) onTagDetected(cardTag)
    }

    /** While the page waits for a card, the activity's reader mode takes the cards held to the phone. */
    override fun onResume() {
        super.onResume()
        SettingsHelper.setup(requireActivity())
    }

    /** A card held to the phone: it is read unless a read is running. */
    fun onTagDetected(tag: Tag?) {
        if (tag == null || state == stateX) return
        state = stateX
        errorCode = 0
        viewModel.isError.value = false
        phoneReadImageView.post(CallStateUpdater(this, 3))
        viewModel.viewModelScope.launch { NfcTagReadCoroutine(viewModel, tag).read() }
    }

    /** The read card's check result: it becomes the card shown, and its balance page opens. */
    private fun showCard(result: Map<String, CardCheckResult>) {
        viewModel.cardData.value = null
        state = 0
        @Suppress("UNCHECKED_CAST")
        val favorites = favoriteCardsViewModel.favoriteCards.value as List<FavoriteCardItem>? ?: emptyList()
        sharedCardInfoViewModel.reset()
        sharedCardInfoViewModel.setCardInfo(HashMap(result), favorites)
        sharedCardInfoViewModel.cardSource = sharedCardInfoViewModel.sourceNfc
        (requireParentFragment() as CardNavigationFragment).showBalance(false)
    }
}

/** The NFC page under the name its animation steps (CallStateUpdater) use. */
typealias CallFragment = ActivityHostFragment
