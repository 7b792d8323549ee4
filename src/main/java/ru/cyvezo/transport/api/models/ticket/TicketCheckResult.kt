package ru.cyvezo.transport.api.models.ticket

import com.google.gson.annotations.SerializedName

/** Result of a ticket check: whether the ticket is valid now, what it is and until when it is valid. */
data class TicketCheckResult(
    val valid: Boolean,
    val code: String? = null,
    val description: String? = null,
    @SerializedName("valid_until") val validUntil: String? = null
)
