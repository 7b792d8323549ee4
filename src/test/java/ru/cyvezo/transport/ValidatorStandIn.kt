package ru.cyvezo.transport

import com.google.gson.JsonParser
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A stand-in for a transport validator, the terminal side of the CIPURSE card session, for the steps
 * driver's `apdu` verb (the phone held to a validator over NFC). It is no real terminal: it keeps what
 * the card answered (the VUID from the MF, the card's random from GET CHALLENGE), fetches the card's
 * key container from the backend stand-in's key service for validators (`vcards/keys/{uid}`), checks the
 * card's cryptogram and computes the terminal's (`{CT}` in a command) as a validator does.
 */
class ValidatorStandIn(private val backend: String) {
    private var vuid: ByteArray? = null
    private var key: ByteArray? = null
    private var terminalRandom: ByteArray? = null
    private var cardRandom: ByteArray? = null

    /** The command to send: HEX with `{CT}` replaced by the terminal cryptogram over the card's last random. */
    fun command(hex: String): ByteArray {
        val text = if ("{CT}" in hex) hex.replace("{CT}", hex(encrypt(tMix(vuid!!, cardRandom!!)))) else hex
        val command = bytes(text)
        if (command.size == 27 && text.startsWith("0084000016")) terminalRandom = command.copyOfRange(5, 27)
        return command
    }

    /** Reads the card's answer to [command]; says what the validator found, if anything. */
    fun answer(command: ByteArray, answer: ByteArray): String? {
        if (!hex(answer).endsWith("9000")) return null
        val data = answer.copyOfRange(0, answer.size - 2)
        return when {
            hex(command) == "00A40000023F00" -> {
                val uid = tlv(tlv(data, 0x88), 0x4A)
                vuid = uid
                val keys = JsonParser.parseString(URL(backend + "vcards/keys/" + hex(uid.copyOfRange(0, 7))).readText()).asJsonObject
                val card = if (keys.has("data")) keys.getAsJsonObject("data") else keys
                val container = java.util.Base64.getUrlDecoder().decode(card.get("container").asString)
                key = container.filterIndexed { i, _ -> i % 2 == 1 }.zip(container.filterIndexed { i, _ -> i % 2 == 0 })
                    .flatMap { listOf(it.first, it.second) }.toByteArray()
                "card ${card.get("number").asString}, VUID ${hex(uid)}"
            }
            hex(command).startsWith("0084000016") && data.size == 54 -> {
                cardRandom = data.copyOfRange(32, 54)
                val expected = encrypt(pMix(vuid!!, terminalRandom!!))
                if (expected.contentEquals(data.copyOfRange(0, 32))) "card cryptogram valid" else "card cryptogram WRONG"
            }
            else -> null
        }
    }

    private fun encrypt(block: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key!!, "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(block)
        }

    /** The block the card's cryptogram covers: random pairs and VUID bytes from its end, then the last two random bytes. */
    private fun pMix(uid: ByteArray, random: ByteArray) =
        ((9 downTo 0).flatMap { listOf(random[(9 - it) * 2], random[(9 - it) * 2 + 1], uid[it]) } + listOf(random[20], random[21])).toByteArray()

    /** The block the terminal's cryptogram covers: the random backwards by pairs with the VUID from its start. */
    private fun tMix(uid: ByteArray, random: ByteArray) =
        ((0 until 10).flatMap { listOf(random[21 - it * 2], random[20 - it * 2], uid[it]) } + listOf(random[1], random[0])).toByteArray()

    /** The value of the first TLV with [tag] (one-byte tags and lengths) in [data]. */
    private fun tlv(data: ByteArray, tag: Int): ByteArray {
        var i = 0
        while (i + 1 < data.size) {
            val length = data[i + 1].toInt() and 0xFF
            if (data[i].toInt() and 0xFF == tag) return data.copyOfRange(i + 2, i + 2 + length)
            i += 2 + length
        }
        throw IllegalStateException("no tag ${tag.toString(16)} in ${hex(data)}")
    }

    companion object {
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
        fun bytes(hex: String) = hex.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
