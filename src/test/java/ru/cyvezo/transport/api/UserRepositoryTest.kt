/*
 * Exercises account flows against the backend: refusals while signed out, signup and e-mail
 * confirmation codes, and the favourites, payment methods and devices of a signed-in user.
 * Failures arrive as ApiException, and the tests compare its code: 4 when not authorized and 6 for
 * a wrong confirmation code. A real code is read from StepsDriver.mailedCode for the address it
 * went to, so each confirm follows the signup or saveEmail for that same address.
 */
package ru.cyvezo.transport.api

import app.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvezo.transport.StepsDriver

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest : BackendTestBase() {

    @Test
    fun signedOutCallsGetTheNotAuthorizedStatus() = runBlocking {
        try {
            cityExport.favorites.getFavoriteCards()
            // fail throws an AssertionError, not an ApiException, so a call that wrongly succeeds
            // is not swallowed by the catch below.
            fail("favourites need a login")
        } catch (e: ApiException) {
            assertEquals(4, e.code)
        }
    }

    @Test
    fun signUpConfirmLoginAndEditTheProfile() = runBlocking {
        val auth = cityExport.auth
        auth.signup("new.rider@example.com")
        try {
            auth.confirm("0000")
            fail("a wrong code must be refused")
        } catch (e: ApiException) {
            assertEquals(6, e.code)
        }
        // The code mailed to the signup address is used; if nothing was sent, mailedCode gives
        // null and !! fails the test.
        auth.confirm(StepsDriver.mailedCode("new.rider@example.com")!!)
        auth.login()
        assertEquals("new.rider@example.com", cityExport.userRepository.getProfile().email)
        assertEquals("Ivan", cityExport.userRepository.saveProfile("Ivan", "Petrov").firstName)

        // The new address is set on the repository before saveEmail, and the code mailed to it
        // then confirms the change.
        cityExport.emailRepository.email = "ivan@example.com"
        cityExport.emailRepository.saveEmail()
        assertEquals("ivan@example.com", cityExport.emailRepository.confirmEmail(StepsDriver.mailedCode("ivan@example.com")!!).email)
    }

    @Test
    fun favouritesPaymethodsAndDevices() = runBlocking {
        // Signs in through the helper inherited from BackendTestBase before any call that needs a
        // login.
        signIn()
        val favorites = cityExport.favorites
        assertEquals(listOf("9643000000000001"), favorites.getFavoriteCards().map { it.number })
        // The number goes in with spaces but is later listed and addressed without them; the
        // returned list ends with the new card named Work.
        val added = favorites.addFavoriteCard("9643 0000 0000 0002", 3, "Work")
        assertEquals("Work", added.last().name)
        // Listing only the new card moves it to the front, and the unlisted card follows it: 0002,
        // then 0001.
        assertEquals(listOf("9643000000000002", "9643000000000001"),
            favorites.orderFavoriteCards(listOf("9643000000000002")).map { it.number })
        // deleteFavoriteCard returns the cards that remain, so one is left after 0002 goes.
        assertEquals(1, favorites.deleteFavoriteCard("9643000000000002").size)

        assertEquals("4276********1234", cityExport.paymethodRepository.loadPaymethods().first().name)

        assertEquals(2, cityExport.deviceRepository.loadDevices().size)
        // removeDevice also returns the remaining devices, here only id 2.
        assertEquals(listOf(2), cityExport.deviceRepository.removeDevice(1).map { it.id })

        // After clearDevice("app"), the same profile call that worked above is refused with code
        // 4.
        cityExport.userRepository.clearDevice("app")
        try {
            cityExport.userRepository.getProfile()
            fail("the token is dropped at logout")
        } catch (e: ApiException) {
            assertEquals(4, e.code)
        }
    }
}
