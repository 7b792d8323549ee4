/*
 * Serves a Binder interface for card checks to other processes. onTransact checks the interface
 * token, reads each call's arguments from the parcel in a fixed order, runs the work through this
 * object as CardServiceImpl and writes back an int or a string. The auth check, card status, card
 * activation and offer calls all hold one shared lock while they do three things: switch the
 * stored region and region group to the requested ones (in the "settings" preferences and in
 * AppConfig/SecureSettings), run a blocking coroutine, and put the saved values back. The two
 * sign-up calls skip both the lock and the region switch. Each of the six service calls writes
 * writeNoException before its value.
 */
package ru.cyvezo.transport

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.runBlocking

import app.settings.AppConfig
import app.settings.SecureSettings

import app.util.AndroidUtils
import android.content.Context

abstract class CardServiceStub() : Binder(), IInterface {

    final override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Codes 1..0x00ffffff are the user-defined range. For those codes the incoming parcel must
        // begin with this descriptor token, or enforceInterface throws before any argument is
        // read. INTERFACE_TRANSACTION lies above that range and skips the check.
        if (code >= 1 && code <= 0x00ffffff) {
            data.enforceInterface("ru.cyvezo.transport.ICardService")
        }
        return when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                // Descriptor queries get the same string that is enforced above, so the two
                // literals must stay identical.
                reply!!.writeString("ru.cyvezo.transport.ICardService")
                true
            }

            TRANSACTION_checkAuth -> {
                // Arguments are read as an int and then a string, so the client must write them in
                // that order.
                val region = data.readInt()
                val email = data.readString()!!
                // Each service call casts this to CardServiceImpl, so a different subclass would
                // throw ClassCastException here.
                val impl = this as CardServiceImpl

                // allow starts false, so every early exit and every swallowed exception answers 0.
                val allow = Ref.BooleanRef()
                // Settings are loaded lazily while loadState is still 0. This check runs before
                // the lock is taken.
                if (AppConfig.loadState == 0) {
                    SecureSettings.load()
                }
                // regionLock is shared by the four region-bound calls, so one call cannot switch
                // the global region while another is still using or restoring it.
                synchronized(regionLock) {
                    // The values captured here, inside the lock, are the ones the finally block
                    // writes back.
                    val savedRegion = AppConfig.regionId
                    val savedGroup = SecureSettings.regionGroup
                    run checkAuth@{
                        try {
                            if (!SecureSettings.isLoggedIn()) {
                                allow.element = false
                                return@checkAuth
                            }
                            val savedEmail = SecureSettings.getEmail().lowercase(Locale.ROOT)
                            val requestEmail = email.lowercase(Locale.ROOT)
                            if (savedEmail != requestEmail) {
                                allow.element = false
                                return@checkAuth
                            }
                        } catch (e: Exception) {
                            // An exception while reading the login state or the email leaves allow
                            // false.
                            return@checkAuth
                        }
                        val service = impl.service
                        try {
                            // Временно переключаемся на запрошенный регион, затем восстанавливаем сохранённый
                            if (savedRegion != region) {
                                // The lookup happens before any write. For an unknown region the
                                // exception reaches the outer catch with nothing changed yet, so
                                // nothing needs restoring and the reply is 0.
                                val regionItem = CardService.findRegionItem(service, region) ?: throw Exception()
                                val regionId = regionItem.id
                                val group = regionItem.group
                                val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                editor.putInt("region-group", group)
                                // commit writes synchronously, so the new group is stored before
                                // the coroutine starts.
                                editor.commit()
                                SecureSettings.regionGroup = group
                                val editor2 = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                editor2.putInt("region", regionId)
                                editor2.commit()
                                AppConfig.regionId = regionId
                            }
                            try {
                                // SetRegionStatusCoroutine receives allow and sets the answer.
                                // runBlocking keeps the binder thread and regionLock held until it
                                // finishes.
                                runBlocking(block = SetRegionStatusCoroutine(service, allow, null))
                            } finally {
                                // Example: saved region 5, request for 7. Both keys and both
                                // fields move to region 7 and its group, then return to 5 and the
                                // saved group, even if the coroutine throws.
                                val restoreEditor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                restoreEditor.putInt("region-group", savedGroup)
                                restoreEditor.commit()
                                SecureSettings.regionGroup = savedGroup
                                val restoreEditor2 = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                restoreEditor2.putInt("region", savedRegion)
                                restoreEditor2.commit()
                                AppConfig.regionId = savedRegion
                            }
                        } catch (e: Exception) {
                            /* no operation */
                        }
                    }
                }

                reply!!.writeNoException()
                // The boolean goes over the wire as int 1 or 0.
                reply.writeInt(if (allow.element) (1) else (0))
                true
            }

            TRANSACTION_cardStatus -> {
                val region = data.readInt()
                val cardNumber = data.readString()!!
                val impl = this as CardServiceImpl

                val result = Ref.IntRef()
                // -1 remains the reply when the region is unknown or the coroutine sets no value.
                result.element = -1
                if (AppConfig.loadState == 0) {
                    SecureSettings.load()
                }
                val service = impl.service
                synchronized(regionLock) {
                    val savedRegion = AppConfig.regionId
                    val savedGroup = SecureSettings.regionGroup
                    run cardStatus@{
                        if (savedRegion != region) {
                            // For an unknown region the block is left before any write, so the
                            // stored settings are untouched.
                            val regionItem = CardService.findRegionItem(service, region) ?: return@cardStatus
                            val regionId = regionItem.id
                            val group = regionItem.group
                            // These are the same two keys the auth check edits directly, here
                            // written through AndroidUtils.putPref.
                            AndroidUtils.putPref(0, group, "settings", "region-group")
                            SecureSettings.regionGroup = group
                            AndroidUtils.putPref(0, regionId, "settings", "region")
                            AppConfig.regionId = regionId
                        }
                        // SetRegionCoroutine receives the card number and fills result.
                        runBlocking(block = SetRegionCoroutine(service, cardNumber, result, null))
                        AndroidUtils.putPref(0, savedGroup, "settings", "region-group")
                        SecureSettings.regionGroup = savedGroup
                        AndroidUtils.putPref(0, savedRegion, "settings", "region")
                        AppConfig.regionId = savedRegion
                    }
                }

                reply!!.writeNoException()
                reply.writeInt(result.element)
                true
            }

            TRANSACTION_cardActivate -> {
                val region = data.readInt()
                val cardNumber = data.readString()!!
                val impl = this as CardServiceImpl

                // result starts false, so an unknown region answers 0.
                val result = Ref.BooleanRef()
                if (AppConfig.loadState == 0) {
                    SecureSettings.load()
                }
                val service = impl.service
                synchronized(regionLock) {
                    val savedRegion = AppConfig.regionId
                    val savedGroup = SecureSettings.regionGroup
                    run cardActivate@{
                        if (savedRegion != region) {
                            val regionItem = CardService.findRegionItem(service, region) ?: return@cardActivate
                            val regionId = regionItem.id
                            val group = regionItem.group
                            AndroidUtils.putPref(0, group, "settings", "region-group")
                            SecureSettings.regionGroup = group
                            AndroidUtils.putPref(0, regionId, "settings", "region")
                            AppConfig.regionId = regionId
                        }
                        // SetRegionCoroutineWithCount receives the card number and fills result.
                        runBlocking(block = SetRegionCoroutineWithCount(service, cardNumber, result, null))
                        AndroidUtils.putPref(0, savedGroup, "settings", "region-group")
                        SecureSettings.regionGroup = savedGroup
                        AndroidUtils.putPref(0, savedRegion, "settings", "region")
                        AppConfig.regionId = savedRegion
                    }
                }

                reply!!.writeNoException()
                reply.writeInt(if (result.element) (1) else (0))
                true
            }

            TRANSACTION_signup -> {
                // Sign-up does not touch the stored region and does not take regionLock. The
                // region is passed straight into the coroutine.
                val region = data.readInt()
                val email = data.readString()!!
                val impl = this as CardServiceImpl

                val result = Ref.BooleanRef()
                runBlocking(block = SignupCoroutine(impl.service, region, email, result, null))

                reply!!.writeNoException()
                reply.writeInt(if (result.element) (1) else (0))
                true
            }

            TRANSACTION_signupConfirm -> {
                // The leading int is read only to move past it, so the two strings are read from
                // the right positions.
                data.readInt()
                val email = data.readString()!!
                val code = data.readString()!!
                val impl = this as CardServiceImpl

                val result = Ref.BooleanRef()
                // SignupConfirmCoroutine receives the code string and sets result.
                runBlocking(block = SignupConfirmCoroutine(impl.service, code, result, null))

                reply!!.writeNoException()
                reply.writeInt(if (result.element) (1) else (0))
                true
            }

            TRANSACTION_offer -> {
                val region = data.readInt()
                val impl = this as CardServiceImpl

                val text = Ref.ObjectRef<Any?>()
                // text keeps this initial value if the region is unknown. The cast in the reply
                // needs the coroutine to leave a String in it.
                text.element = ""
                if (AppConfig.loadState == 0) {
                    SecureSettings.load()
                }
                val service = impl.service
                synchronized(regionLock) {
                    val savedRegion = AppConfig.regionId
                    val savedGroup = SecureSettings.regionGroup
                    run offer@{
                        if (savedRegion != region) {
                            val regionItem = CardService.findRegionItem(service, region) ?: return@offer
                            val regionId = regionItem.id
                            val group = regionItem.group
                            AndroidUtils.putPref(0, group, "settings", "region-group")
                            SecureSettings.regionGroup = group
                            AndroidUtils.putPref(0, regionId, "settings", "region")
                            AppConfig.regionId = regionId
                        }
                        // OfferCoroutine fills text while the requested region is active.
                        runBlocking(block = OfferCoroutine(service, text, null))
                        AndroidUtils.putPref(0, savedGroup, "settings", "region-group")
                        SecureSettings.regionGroup = savedGroup
                        AndroidUtils.putPref(0, savedRegion, "settings", "region")
                        AppConfig.regionId = savedRegion
                    }
                }

                reply!!.writeNoException()
                reply.writeString(text.element as String)
                true
            }

            else -> {
                // Any other code, such as a system transaction, goes to Binder's default handling.
                super.onTransact(code, data, reply, flags)
            }
        }
    }

    final override fun asBinder(): IBinder {
        // The stub is its own binder, so handing out this object exposes the transaction handler
        // above.
        return this
    }

    companion object {
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order. A client must send the
         * same number for each call.
         */
        const val TRANSACTION_checkAuth = (IBinder.FIRST_CALL_TRANSACTION + 0)
        const val TRANSACTION_cardStatus = (IBinder.FIRST_CALL_TRANSACTION + 1)
        const val TRANSACTION_cardActivate = (IBinder.FIRST_CALL_TRANSACTION + 2)
        const val TRANSACTION_signup = (IBinder.FIRST_CALL_TRANSACTION + 3)
        const val TRANSACTION_signupConfirm = (IBinder.FIRST_CALL_TRANSACTION + 4)
        const val TRANSACTION_offer = (IBinder.FIRST_CALL_TRANSACTION + 5)

        /**
         * The lock is a single object in the companion, so every stub instance in the process
         * shares it.
         */
        private val regionLock = Any()
    }
}
