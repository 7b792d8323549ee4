package ru.cyvezo.transport.activity

import androidx.appcompat.app.AppCompatActivity
import app.cards.CardEntry
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker

/*
 * The widgets' set-up screens as the card list (CardListFragment) and the callback dispatcher
 * call them. Nothing in this version starts them (no widget names a configure activity), so they
 * hold only those members.
 */
abstract class CardWidgetConfigureActivity : AppCompatActivity() {
    var selectedCardNumber: String? = null
    val cards = ArrayList<CardEntry>()
    abstract suspend fun loadSectorList(sectors: List<Any?>)
    abstract fun selectSector(sector: Int)
}

abstract class CardWidgetShortcutConfigureActivity : AppCompatActivity() {
    var selectedCardNumber: String? = null
    var appWidgetId = 0
    val cards = ArrayList<CardEntry>()
    abstract fun cardWorker(): VirtualCipurseCardWorker
}
