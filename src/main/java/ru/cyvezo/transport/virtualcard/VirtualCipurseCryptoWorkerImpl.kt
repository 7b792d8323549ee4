/*
 * Computes card cryptograms by interleaving a 10-byte UID with a 22-byte random value into a
 * 32-byte block, then AES-CBC encrypting that block with a key held in the Android Keystore.
 * calcCP builds the block with pMix and calcCT with tMix, and both pass it to dataEnc, which finds
 * the key by hashing the vid.
 */
package ru.cyvezo.transport.virtualcard

import android.annotation.SuppressLint
import app.settings.HexCodec
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class VirtualCipurseCryptoWorkerImpl: VirtualCipurseCryptoWorker {

    @SuppressLint("GetInstance")
    private fun dataEnc(vid: String, data: ByteArray): ByteArray {
        // The key alias is the hex SHA-256 digest of these bytes plus "-PROCESSING", so a key
        // under that alias must already exist in the Keystore; if it is missing, getKey returns
        // null and the SecretKey cast throws.
        val raw = HexCodec.toUtf8Bytes(vid)

        val securehash = MessageDigest.getInstance("SHA-256", "SC")
        securehash.update(raw)

        val digestValue = securehash.digest()

        val keyname = HexCodec.toHex(digestValue) + "-PROCESSING"

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
/* Get the AES/CBC cipher without padding */
        val mCipher = Cipher.getInstance("AES/CBC/NoPadding")

/* Initialize the cipher for Encryption*/
        mCipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(keyname, null) as SecretKey, IvParameterSpec(HexCodec.hexToBytes("00000000000000000000000000000000")))

        return mCipher.doFinal(data)
    }

    private fun pMix(uid: ByteArray, rnd: ByteArray): ByteArray {
        // Takes rnd in pairs from the front and uid from the back: i = 9 gives rnd[0], rnd[1],
        // uid[9], and i = 0 gives rnd[18], rnd[19], uid[0]. Ten triples fill 30 bytes and rnd[20],
        // rnd[21] close the block.
        if (uid.size != 10 || rnd.size != 22) {
            throw Exception()
        }
        val ret = ByteArray(32)
        var step = 0;


        for (i in 9 downTo 0) {
            ret[step++] = rnd[(9 - i) * 2]
            ret[step++] = rnd[(9 - i) * 2 + 1]
            ret[step++] = uid[i]
        }

        ret[step++] = rnd[20]
        ret[step++] = rnd[21]

        return ret
    }

    private fun tMix(uid: ByteArray, rnd: ByteArray): ByteArray {
        // Reads rnd backwards from the end and uid from the front: i = 0 gives rnd[21], rnd[20],
        // uid[0], and i = 9 gives rnd[3], rnd[2], uid[9]. rnd[1], rnd[0] close the 32-byte block.
        if (uid.size != 10 || rnd.size != 22) {
            throw Exception()
        }
        val ret = ByteArray(32)
        var step = 0;

        for (i in 0 until 10) {
            ret[step++] = rnd[21-i*2]
            ret[step++] = rnd[20-i*2]
            ret[step++] = uid[i]
        }

        ret[step++] = rnd[1]
        ret[step++] = rnd[0]

        return ret
    }

    override fun calcCP(vid: String, vUID: ByteArray, tR: ByteArray): ByteArray {
        return dataEnc(vid, pMix(vUID, tR))
    }
    override fun calcCT(vid: String, vUID: ByteArray, pR: ByteArray): ByteArray {
        return dataEnc(vid, tMix(vUID, pR))
    }
}
