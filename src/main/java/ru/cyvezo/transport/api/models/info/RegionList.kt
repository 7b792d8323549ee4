package ru.cyvezo.transport.api.models.info

/** The data of the regions answer. */
data class RegionList(
    val regions: List<RegionItem>? = null
)
