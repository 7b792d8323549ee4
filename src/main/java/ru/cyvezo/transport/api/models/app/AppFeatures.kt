/*
 * Holds a configuration payload that Gson decodes from JSON. Each property reads the JSON key
 * named in its SerializedName annotation, or its own name when it has none, so card_mode fills
 * cardMode while main fills main. Every property is nullable and defaults to null, so a key
 * missing from the JSON leaves that property null, and readers must handle null.
 */
package ru.cyvezo.transport.api.models.app

import com.google.gson.annotations.SerializedName
import ru.cyvezo.transport.api.models.card.CardSectorItem

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that Gson can use before it sets the keys present in the JSON. Entries under card_sector are
 * decoded as CardSectorItem objects.
 */
data class AppFeatures(
    val main: Int? = null,
    val profile: Int? = null,
    @SerializedName("card_mode") val cardMode: List<Int>? = null,
    @SerializedName("card_number") val cardNumber: List<Int>? = null,
    @SerializedName("card_mask") val cardMask: List<String>? = null,
    @SerializedName("card_type") val cardType: List<Int>? = null,
    @SerializedName("card_sector") val cardSector: List<CardSectorItem>? = null,
    @SerializedName("card_purchase") val cardPurchase: List<Int>? = null,
    @SerializedName("card_convert") val cardConvert: Int? = null,
    @SerializedName("card_sync") val cardSync: Int? = null,
    val trips: Int? = null,
    @SerializedName("trips_limit") val tripsLimit: Int? = null,
    @SerializedName("favorite_list") val favoriteList: Int? = null,
    @SerializedName("favorite_limit") val favoriteLimit: Int? = null,
    @SerializedName("ticket_mode") val ticketMode: List<Int>? = null,
    @SerializedName("ticket_url") val ticketUrl: String? = null,
    @SerializedName("ticket_url_mask") val ticketUrlMask: List<String>? = null,
    @SerializedName("ticket_ble_type") val ticketBleType: List<Int>? = null,
    @SerializedName("ticket_ble_uuid") val ticketBleUuid: List<String>? = null,
    @SerializedName("ticket_time") val ticketTime: Int? = null,
    val maps: Int? = null,
    val news: Int? = null,
    val faq: Int? = null,
    val banners: Int? = null,
    val feedback: Int? = null,
    val services: Int? = null,
    @SerializedName("card_issue_period") val cardIssuePeriod: Int? = null,
    @SerializedName("card_issue_purchase") val cardIssuePurchase: List<Int>? = null,
    @SerializedName("card_issue_price") val cardIssuePrice: List<Int>? = null,
    @SerializedName("card_issue_restore") val cardIssueRestore: Int? = null,
    @SerializedName("card_ble_uuid") val cardBleUuid: String? = null
)
