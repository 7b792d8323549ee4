package ru.cyvezo.transport.api.models.service

/** An online service of the operator: name, index into the service_icons array, and its page. */
data class ServiceItem(
    val name: String,
    val icon: Int,
    val url: String?
)
