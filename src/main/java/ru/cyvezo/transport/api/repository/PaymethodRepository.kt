package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.requireOk
import ru.cyvezo.transport.api.type

/** The signed-in user's saved bank cards. */
class PaymethodRepository(private val api: ApiClient) {
    suspend fun loadPaymethods(): List<PaymethodItem> =
        api.get<List<PaymethodItem>>("paymethods", type<List<PaymethodItem>>()).require()

    /** Forgets a saved bank card and answers the ones left. */
    suspend fun removePaymethod(id: Int): List<PaymethodItem> =
        api.delete<List<PaymethodItem>>("paymethods/$id", type<List<PaymethodItem>>()).requireOk() ?: emptyList()
}
