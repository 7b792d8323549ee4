package app.map.tags

import android.nfc.Tag
import app.settings.HexCodec
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.repository.CardRepository

/** A card held to the phone: the backend's check of the card with the tag's chip identifier. */
suspend fun readCardCoroutine(tag: Tag, repository: CardRepository): HashMap<String, CardCheckResult> =
    repository.checkCardByTag(HexCodec.toHex(tag.id))

/** The reference of the virtual card the card screens show (SharedCardInfoViewModel.cardRef). */
class CardInfoData

/** What the card screens keep of a card read (SharedCardInfoViewModel.cardInfoHolder). */
class CardInfoHolder
