package ru.cyvezo.transport.cache.map

/**
 * batch has a default but comes before required fields, so leaving it out needs named arguments.
 */
data class RegionItemDB(
    val id: Int,
    val name: String,
    val batch: Int = 0,
    val language: String,
    val weight: Int,
    val rid: Long = 0
)
