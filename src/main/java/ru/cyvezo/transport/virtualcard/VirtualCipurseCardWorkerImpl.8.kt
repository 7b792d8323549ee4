package ru.cyvezo.transport.virtualcard

import app.session.BleVCardTicket
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import java.util.concurrent.TimeUnit
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {

    lateinit var cardProfileDao: CardProfileDao
    lateinit var cardTicketDao: BleVCardTicketDao

    // Ticket

    override suspend fun updateCardTicket(bleTicket: BleVCardTicket) {
        // The purge has its own try, so a failure there still lets the ticket update run; both
        // failures are dropped silently.
        try {
            // delete old tickets
            var oldTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90)
            cardTicketDao.deleteTicketsOlderThan(oldTime)
        } catch(e: Exception) {
        }
        try {
            cardTicketDao.updateTicket(
                bleTicket.number,
                bleTicket.card,
                bleTicket.device,
                bleTicket.route,
                AppConfig.regionId,
                bleTicket.vehicleNumber,
                bleTicket.vehicleType,
                bleTicket.ticket ?: "",
                bleTicket.time
            )
        } catch (e: Exception) {
        }
    }

    // PCardInfo

    override fun updateCardVisualInfo(vid: String, visualInfo: VirtualCardVisualInfo) {
        val cardOpenData = getCardOpenData(vid)
        // Without stored open data nothing is saved; otherwise only visualInfo changes, and
        // number, expDate and type are kept.
        if (cardOpenData != null) {
            val cardOpenDataU = VirtualCardOpenData(
                number = cardOpenData.number,
                visualInfo = visualInfo,
                expDate = cardOpenData.expDate,
                type = cardOpenData.type
            )
            saveCardOpenData(vid, cardOpenDataU)
        }

    }

    override fun updateFields(fields: List<PCardInfoField>) {
        PCardInfoHelper.updateFields(fields)
    }

    // Card Profiles / Colors

    @Synchronized
    override fun getCardColor(vid: String): CardColor? {
        return try {
            // An unknown vid makes !! throw, and the catch turns that, like any lookup failure,
            // into null.
            val cardOpenData = getCardOpenData(vid)!!
            val colorId = getColorId(cardOpenData.type)
            if (colorId != null) {
                getCardColor(colorId)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun cardFullDataPresent(card: VirtualCard): Boolean {
        return try {
            // A missing file throws on !! and yields false; 5F01 needs at least three records.
            !card.expDate.isNullOrEmpty() &&
                card.file5F01!!.records.size >= 3 &&
                card.file5F02!!.data.isNotEmpty() &&
                card.file5F03!!.data.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    override fun findCardVidByNumber(number: String): String? {
        return try {
            findCardVidByNumber(number, true)
        } catch (_: Exception) {
            null
        }
    }

    // stored profiles plus present profiles that are not stored yet
    override suspend fun getCardProfiles(): List<CardProfile> {
        val presentProfiles = getPresentCardProfiles()
        val profiles = getCardProfiles(getCardProfilesIds(false))
        val result = ArrayList<CardProfile>(profiles)
        // Stored profiles come first and win on a matching id; a present profile is appended only
        // when its id is not stored.
        for (profile in presentProfiles) {
            val stored = profiles.firstOrNull {
                it.id == profile.id
            }
            if (stored == null) {
                result.add(profile)
            }
        }
        return result
    }

    override suspend fun updateCardProfilesInfo(cardProfiles: List<CardProfile>) {
        val logger = DeviceUtils.logger
        AppLogger.log(logger, "CARDPROFILES", "updateCardProfilesInfo")
        AppLogger.log(logger, "CARDPROFILES", "profile for update $cardProfiles")

        // update depending on present profile state (do not overwrite name, if new is empty)
        val ids = cardProfiles.map { it.id }
        // Only rows for the saved language and current vehicle serial are read here, and only
        // those are later removed and reinserted.
        val presentProfiles = cardProfileDao.getProfiles(ids, DeviceUtils.savedLanguage, AppConfig.regionId)
        AppLogger.log(logger, "CARDPROFILES", "present profile for update $presentProfiles")

        val newProfiles = mutableListOf<CardProfile>()
        for (profile in cardProfiles) {
            val presentProfile = presentProfiles.firstOrNull {
                it.id == profile.id
            }
            val id = profile.id
            // An empty incoming name keeps the stored name instead of blanking it.
            val name = if (!profile.name.isNullOrEmpty()) {
                profile.name
            } else {
                presentProfile?.name ?: ""
            }
            val period = profile.period
            // A null price falls back to the stored one, then to -1; period and color always come
            // from the incoming profile.
            val issuePrice = profile.issuePrice ?: presentProfile?.issuePrice ?: -1
            val extendPrice = profile.extendPrice ?: presentProfile?.extendPrice ?:-1
            val color = profile.color
            newProfiles.add(
                CardProfile(id, name, period, issuePrice, extendPrice, color)
            )
        }
        AppLogger.log(logger, "CARDPROFILES", "new profile for update $newProfiles")

        // remove all present profiles
        val removeIds = presentProfiles.map { it.id }
        for (id in removeIds) {
            // Repeats until the lookup is empty, so every duplicate row for this id, language and
            // vehicle serial is removed, not only the first.
            while (cardProfileDao.getProfile(id, DeviceUtils.savedLanguage, AppConfig.regionId).isNotEmpty()) {
                cardProfileDao.removeProfile(id, DeviceUtils.savedLanguage, AppConfig.regionId)
            }
        }
        AppLogger.log(logger, "CARDPROFILES", "present profile for update after remove ${getCardProfiles()}")

        // update with all new profiles
        val set = mutableSetOf<Int>()
        // set.add returns false for an id already seen, so only the first profile for each id is
        // inserted.
        val newProfiles2 = newProfiles.filter { set.add(it.id) }
        val newProfilesDb = newProfiles2.map {
            CardProfileItemDB(
                it.id,
                it.name ?: "",
                it.period,
                it.issuePrice ?: -1,
                it.extendPrice ?: -1,
                it.color?.id ?: -1,
                DeviceUtils.savedLanguage,
                AppConfig.regionId
            )
        }
        cardProfileDao.insertProfiles(newProfilesDb)
        val profiles_2 = newProfiles.filter {
            it.color != null
        }.map {
            CardProfileColorChain(it.id, it.color!!.id)
        }
        updateProfileColorsIdsList(profiles_2)
        AppLogger.log(logger, "CARDPROFILES", "present profile for update after insert ${getCardProfiles()}")
    }

    override fun refreshUserCardList() {
    }

}
