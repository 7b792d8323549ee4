package ru.cyvezo.transport.api.models.info

/** A city of a region with the operator's support contacts. */
data class CityInfo(
    val id: Int,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val site: String? = null,
    val social: List<SocialItem>? = null
)
