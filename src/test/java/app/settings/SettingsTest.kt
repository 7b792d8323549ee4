/*
 * Exercises the settings holders against Robolectric's real SharedPreferences. FeatureFlags
 * answers tab flags and card lengths from stored AppFeatures, SecureSettings.load restores region,
 * email, unregistered mode and the PIN-wrapped key, and decryptStoredKey must return the same
 * bytes through every storage layer. The holders are process-wide objects, so setUp resets the
 * SettingsState fields by hand and clears FeatureFlags' read marker. Each test imitates a new
 * process the same way: it clears the in-memory fields and sets loaded to false before it calls
 * load() again.
 */
package app.settings

import android.content.Context
import java.security.Security
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.jce.provider.BouncyCastleProvider
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.app.AppFeatures
import ru.cyvezo.transport.utils.SettingsKeys

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        // The Robolectric application stands in as App.appContext, which the settings code reads
        // its preference files through.
        context = RuntimeEnvironment.getApplication()
        App.appContext = context
        // The SpongyCastle provider is registered under "SC" only once, because a second
        // addProperty of the same name would not replace it. The settings encryption is then able
        // to use it in every test of the run.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
        // The holders are process-wide objects: start every test from a fresh process state.
        SettingsState.regionGroup = 0
        // Zero and empty are the not-yet-loaded values, so anything a test finds afterwards must
        // have come from storage or from the test itself.
        SettingsState.regionId = 0
        SettingsState.regionGroups = emptyList()
        SettingsState.userId = 0
        SettingsState.email = null
        SettingsState.encryptedKey = null
        SettingsState.ctrlMagic = null
        SettingsState.pinSecure = false
        SettingsState.loaded = false
        // Without this, FeatureFlags could keep answering from a copy an earlier test left in
        // memory.
        forgetFeaturesInMemory()
    }

    /** What a restart does to FeatureFlags: the stored copy has to be read again. */
    private fun forgetFeaturesInMemory() {
        // This goes by reflection because featuresRead is private. setBoolean takes null as the
        // receiver, so the field is static on the FeatureFlags class. Setting it to false makes
        // the next flag query read the stored AppFeatures again.
        FeatureFlags::class.java.getDeclaredField("featuresRead").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun tabFlagsAnswerFromTheStoredAppFeaturesAndShowTheTabWhenNoneIsStored() {
        // With nothing stored, every tab is shown and no card-number lengths are known.
        assertTrue(FeatureFlags.isNewsEnabled())
        assertTrue(FeatureFlags.isMapsEnabled())
        assertEquals(emptyList<Int>(), FeatureFlags.getCardNumberLengths())

        // A value of 0 turns news off and 1 keeps maps on. The card lengths 10 and 19 come back
        // unchanged as the allowed list.
        FeatureFlags.appFeatures = AppFeatures(news = 0, maps = 1, cardNumber = listOf(10, 19))
        forgetFeaturesInMemory()

        assertFalse(FeatureFlags.isNewsEnabled())
        assertTrue(FeatureFlags.isMapsEnabled())
        assertEquals(listOf(10, 19), FeatureFlags.getCardNumberLengths())
        // A field the server left out answers the default.
        assertTrue(FeatureFlags.isFaqEnabled())

        // Storing null drops the saved copy, so the flags go back to their defaults after the next
        // read.
        FeatureFlags.appFeatures = null
        forgetFeaturesInMemory()
        assertTrue(FeatureFlags.isNewsEnabled())
    }

    @Test
    fun regionSurvivesAReloadFromSharedPreferences() {
        // The region is written straight into the base "settings" file, which is where load()
        // looks for the region group and the region.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("region-group", 3)
            .putInt("region", 52)
            .commit()
        SecureSettings.load()
        // The email goes into the regional file of group 3, which the assertion on its preference
        // file below confirms.
        SecureSettings.setEmail("user@example.org")

        // A new process: nothing in memory, everything read back from the preference files.
        SettingsState.regionGroup = 0
        SettingsState.regionId = 0
        SettingsState.email = null
        SettingsState.loaded = false
        // loadState stays 0 until a load has run; after load() it reads 1.
        assertEquals(0, AppConfig.loadState)

        SecureSettings.load()

        assertEquals(3, SecureSettings.regionGroup)
        // AppConfig mirrors the region that SecureSettings loaded, so both holders must agree
        // after the reload.
        assertEquals(3, AppConfig.regionGroup)
        assertEquals(52, SecureSettings.regionId)
        assertEquals(52, AppConfig.regionId)
        assertEquals(1, AppConfig.loadState)
        assertEquals("user@example.org", SecureSettings.getEmail())
        assertEquals(
            "user@example.org",
            context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(3), Context.MODE_PRIVATE).getString("email", null),
        )
    }

    @Test
    fun unregisteredModeSurvivesARestart() {
        // Unregistered mode is stored per region group, so a group has to be chosen and loaded
        // before the flag is written.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("region-group", 3).commit()
        SecureSettings.load()
        SecureSettings.setUnregisteredMode(true)

        // A new process: the flag is read back from the preference files.
        SettingsState.unregisteredMode = false
        SettingsState.loaded = false
        SecureSettings.load()

        // Only load() could have set the flag back to true, because it was cleared in memory just
        // above.
        assertTrue(SettingsState.unregisteredMode)
    }

    @Test
    fun storedKeyDecryptsToTheKeyThatWasStoredWithAndWithoutThePin() {
        // The key bytes are 1, 8, 15 … 218 (it * 7 + 1 for it = 0..31). A key read back wrongly
        // would show up as different bytes.
        val key = ByteArray(32) { (it * 7 + 1).toByte() }

        SecureSettings.storeSecretKey(key)
        // With the in-memory ciphertext cleared, the assertion holds only if decryptStoredKey
        // finds the key without SettingsState.encryptedKey.
        SettingsState.encryptedKey = null
        assertArrayEquals(key, SecureSettings.decryptStoredKey())

        // The PIN layer: the key is wrapped by the ctrl-magic key under the device layer.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("region-group", 3).commit()
        context.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(3), Context.MODE_PRIVATE).edit().putInt("id", 7).commit()
        SettingsState.regionGroups = listOf(3)
        // The ctrl-magic bytes run from 100 to 115. The ciphertext kept in SettingsState is
        // captured so it can be compared with what load() restores later.
        SecureSettings.storeCtrlMagic(ByteArray(16) { (it + 100).toByte() })
        val ctrlMagic = SettingsState.ctrlMagic

        // Turning on the PIN wraps the stored key again, but decryption must still give back the
        // same 32 bytes.
        SecureSettings.setPinSecure(true)

        assertTrue(SettingsState.pinSecure)
        assertArrayEquals(key, SecureSettings.decryptStoredKey())

        // load() reads the ctrl-magic ciphertext back without the App.getMagic() suffix.
        SettingsState.ctrlMagic = null
        SettingsState.pinSecure = false
        SecureSettings.load()
        assertNotNull(SettingsState.ctrlMagic)
        assertEquals(ctrlMagic, SettingsState.ctrlMagic)
        assertTrue(SettingsState.pinSecure)
        assertArrayEquals(key, SecureSettings.decryptStoredKey())

        // Turning off the PIN must unwrap the key to the device layer alone, without changing the
        // key itself.
        SecureSettings.setPinSecure(false)
        assertFalse(SettingsState.pinSecure)
        assertArrayEquals(key, SecureSettings.decryptStoredKey())
    }
}
