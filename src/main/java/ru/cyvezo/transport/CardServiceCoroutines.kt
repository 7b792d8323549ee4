package ru.cyvezo.transport

import app.settings.SecureSettings
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import main.SignUpFragment

/*
 * The bodies of CardServiceStub's calls, run in the region the call names. [completion] is the
 * continuation slot of the call, always null.
 */

/** The stored account logs in to the backend unless it holds a session (the key unlocked if no PIN locks it). */
private suspend fun signIn(service: CardService) {
    if (!SecureSettings.isAuthenticationPresent()) SecureSettings.restoreAuthentication()
    if (service.cityExport.api.accessToken == null) service.cityExport.auth.login()
}

/** The user's virtual card with this number, its status checked with the backend now; null if the user has none. */
private suspend fun checkedCard(service: CardService, cardNumber: String): Pair<String, Int>? {
    val vid = service.cardWorker.findUserCardVidByNumber(cardNumber) ?: return null
    signIn(service)
    val status = service.cityExport.virtualCards.service().checkCards(listOf(vid)).firstOrNull { it.vid == vid } ?: return null
    return vid to status.status
}

/** checkAuth: [allow] is whether the signed-in account logs in. */
class SetRegionStatusCoroutine(
    private val service: CardService,
    private val allow: Ref.BooleanRef,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        allow.element = try {
            service.cityExport.auth.logout()
            signIn(service)
            true
        } catch (e: Exception) {
            false
        }
    }
}

/** cardStatus: [result] is the card's status now, -1 when the user has no such card or the check fails. */
class SetRegionCoroutine(
    private val service: CardService,
    private val cardNumber: String,
    private val result: Ref.IntRef,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            checkedCard(service, cardNumber)?.let { result.element = it.second }
        } catch (e: Exception) {
        }
    }
}

/** cardActivate: a card in force (status 200) becomes the selected card; [result] is whether it did. */
class SetRegionCoroutineWithCount(
    private val service: CardService,
    private val cardNumber: String,
    private val result: Ref.BooleanRef,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val (vid, status) = checkedCard(service, cardNumber) ?: return
            if (status == 200) {
                service.cardWorker.selectCard(vid)
                result.element = true
            }
        } catch (e: Exception) {
        }
    }
}

/** signup: the backend mails a code to [email] for a sign-up in [region]; [result] is whether it took it. */
class SignupCoroutine(
    private val service: CardService,
    private val region: Int,
    private val email: String,
    private val result: Ref.BooleanRef,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            service.cityExport.auth.signup(email, region)
            service.signupEmail = email
            result.element = true
        } catch (e: Exception) {
        }
    }
}

/** signupConfirm: the mailed [code] confirms the sign-up and the account is stored as the sign-up screen does. */
class SignupConfirmCoroutine(
    private val service: CardService,
    private val code: String,
    private val result: Ref.BooleanRef,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val confirmed = service.cityExport.auth.confirm(code)
            SignUpFragment.storeAccount(confirmed.userId, confirmed.key ?: "", service.signupEmail)
            result.element = true
        } catch (e: Exception) {
        }
    }
}

/** offer: [text] is the region's information page (its fares and rules), "" when it can't be read. */
class OfferCoroutine(
    private val service: CardService,
    private val text: Ref.ObjectRef<Any?>,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            text.element = service.cityExport.tagHelper.load()
        } catch (e: Exception) {
        }
    }
}
