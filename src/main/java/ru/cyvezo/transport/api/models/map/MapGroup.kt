package ru.cyvezo.transport.api.models.map

/** A group of map features; features of one group combine as OR, groups as AND. */
data class MapGroup(
    val id: Int,
    val name: String
)
