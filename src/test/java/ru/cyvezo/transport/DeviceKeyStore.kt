/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore engine and AES KeyGenerator
 * share one static map of alias to key. A generator initialised with a KeyGenParameterSpec fills a
 * key of the spec's size with random bytes and files it under the spec's alias, so a later
 * KeyStore lookup by that alias finds it. install must run before the app first asks for the
 * provider: it empties the map and adds the provider only if none of that name is registered yet.
 */
package ru.cyvezo.transport

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The device's key store, which Robolectric lacks: the "AndroidKeyStore" provider the card worker
 * keeps its card keys in (a key store of secret keys in memory, and an AES key generator that
 * stores the key under its KeyGenParameterSpec alias). The device's part only: keys are kept and
 * handed out as plain AES keys.
 */
class DeviceKeyStore : Provider("AndroidKeyStore", 1.0, "device key store stand-in") {
    /**
     * The JCA framework creates an engine from the class name mapped to "type.algorithm", so Store
     * and Generator need public no-argument constructors, which these nested, non-inner classes
     * have.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Every Store instance reads and writes the companion's map, so entries outlive any one
     * KeyStore object; certificates are never kept.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date is that of the query, not of when the key was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        /**
         * Raw key bytes are always wrapped as an AES key.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            keys[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            // Only a SecretKeyEntry is accepted; any other entry type throws ClassCastException.
            keys[alias] = (entry as KeyStore.SecretKeyEntry).secretKey
        }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (keys[alias] as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {}
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * toList takes a snapshot, so deleting entries while enumerating does not disturb the
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store and load do nothing; keys live only in the static map until install clears it.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) {}
        /**
         * Any other spec type, or null, fails the cast and throws.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // Generating before an init with a spec throws; the random-only and keysize-only inits
            // leave spec untouched.
            val spec = spec!!
            // keySize is in bits: a spec of 256 gives 32 random bytes.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            // An existing key under the same alias is replaced.
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        /**
         * Not synchronized: only one thread should use it at a time.
         */
        val keys = HashMap<String, Key>()

        /** The device has its key store from the start; each run starts with no keys. */
        fun install() {
            keys.clear()
            // The check keeps a second install from adding a duplicate provider.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        }
    }
}
