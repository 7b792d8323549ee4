package ru.cyvezo.transport.virtualcard

import android.content.Context
import android.content.SharedPreferences
import app.settings.AppConfig
import app.settings.HexCodec
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.security.MessageDigest

/**
 * Stores the personal data of the virtual cards the way the card worker stores its data: in the
 * regional virtual-card preference group, per card under the SHA-256 hex of the vid
 * ("personal-card-info-<hash>", a Gson PCardInfo whose data stays encrypted with the card's
 * COMMUNICATE key), and the captions of the personal-data fields by label
 * ("personal-card-fields", a Gson map label -> caption).
 */
object PCardInfoHelper {
    private const val FIELDS_KEY = "personal-card-fields"

    private fun prefs(): SharedPreferences = App.appContext.getSharedPreferences(
        SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
        Context.MODE_PRIVATE
    )

    private fun infoKey(vid: String): String {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
        return "personal-card-info-" + HexCodec.toHex(digest.digest())
    }

    private fun loadPCardInfo(vid: String): PCardInfo? = try {
        val json = prefs().getString(infoKey(vid), "")
        if (json.isNullOrEmpty()) null else Gson().fromJson(json, PCardInfo::class.java)
    } catch (e: Exception) {
        null
    }

    @Synchronized
    fun savePCardInfo(vid: String, info: PCardInfo) {
        prefs().edit().putString(infoKey(vid), Gson().toJson(info)).commit()
    }

    @Synchronized
    fun removePCardInfo(vid: String) {
        try {
            prefs().edit().remove(infoKey(vid)).commit()
        } catch (e: Exception) {
        }
    }

    /** The stored, still encrypted personal data of the card (Base64), or null. */
    fun getPCardInfoData(vid: String): String? = loadPCardInfo(vid)?.data

    /** The server's last-update stamp of the stored personal data, or null when none is stored. */
    fun getPCardInfoUpdated(vid: String): String? = loadPCardInfo(vid)?.updated

    /** Field captions by label; empty when none are stored. */
    @Synchronized
    fun getFieldsNames(): Map<String, String> = try {
        Gson().fromJson<HashMap<String, String>>(
            prefs().getString(FIELDS_KEY, ""),
            object : TypeToken<HashMap<String, String>>() {}.type
        ) ?: HashMap()
    } catch (e: Exception) {
        HashMap()
    }

    private fun saveFieldsNames(names: Map<String, String>) {
        prefs().edit().putString(FIELDS_KEY, Gson().toJson(names)).commit()
    }

    /** Stores the captions of the given fields; fields without a caption are skipped, the others keep theirs. */
    @Synchronized
    fun updateFields(fields: List<PCardInfoField?>?) {
        val names = HashMap(getFieldsNames())
        fields?.forEach { field ->
            val name = field?.name
            if (field != null && !name.isNullOrEmpty()) names[field.label] = name
        }
        saveFieldsNames(names)
    }

    /** The labels among fieldsLabels whose caption is not stored yet (to be fetched from the server). */
    @Synchronized
    fun checkMissingFields(fieldsLabels: List<String>): List<String> {
        val names = getFieldsNames()
        return fieldsLabels.filter { !names.containsKey(it) }.distinct()
    }

    /** Drops the stored captions of labels that are no longer in fieldsLabels. */
    @Synchronized
    fun checkUnusedFields(fieldsLabels: List<String>) {
        val names = getFieldsNames()
        val kept = names.filterKeys { fieldsLabels.contains(it) }
        if (kept.size != names.size) saveFieldsNames(kept)
    }
}
