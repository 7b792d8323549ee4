package ru.cyvezo.transport.api.models.info

/** A region: id, display name and the settings group it belongs to. */
data class RegionItem(
    val id: Int,
    val name: String,
    val group: Int
)
