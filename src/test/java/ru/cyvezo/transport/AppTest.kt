/*
 * Checks, with App running under Robolectric, that provider "SC" serves AES/CBC/PKCS7Padding and
 * that it round-trips a short byte string.
 */
package ru.cyvezo.transport

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppTest {
    // SecureSettings wraps the stored keys with AES/CBC/PKCS7Padding from provider "SC".
    @Test
    fun scProviderIsRegisteredOnceTheAppHasStarted() {
        val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        val iv = IvParameterSpec(ByteArray(16))
        val plain = "secret key".toByteArray()

        // Asking for the cipher by provider name throws NoSuchProviderException when "SC" is not
        // registered, so the test fails here first.
        val sealed = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
            .apply { init(Cipher.ENCRYPT_MODE, key, iv) }.doFinal(plain)
        val opened = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
            .apply { init(Cipher.DECRYPT_MODE, key, iv) }.doFinal(sealed)

        // Decrypting with the same key and IV must return the exact plaintext, with the padding
        // stripped.
        assertArrayEquals(plain, opened)
    }
}
