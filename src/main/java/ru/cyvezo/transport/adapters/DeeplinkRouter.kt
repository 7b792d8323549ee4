/*
 * Classifies link strings and routes an in-app link to a screen of the main activity.
 * isInnerDeeplink and isServiceDeeplink only test the URL text against fixed or build-configured
 * prefixes. process parses the link with java.net.URI, switches on its host, checks feature flags
 * or whether a user id is stored, and then calls the activity. It returns false for a missing or
 * unknown host or a failed check, and true once the branch has run.
 */
package ru.cyvezo.transport.adapters

import android.view.View
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import app.background.OpenFaqCoroutine
import java.net.URI
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.utils.SettingsKeys
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.util.AndroidUtils
import kotlinx.coroutines.launch

@Keep
object DeeplinkRouter {

    fun isInnerDeeplink(url: String): Boolean {
        // Only the raw text is tested, with no scheme parsing, so any string that begins with
        // either prefix counts as inner.
        return url.startsWith("siticard") || url.startsWith("transpay-")
    }

    fun isServiceDeeplink(url: String): Boolean {
        var isServiceLink = false
        val serviceLinks = BuildConfig.serviceHosts

        // Only logs the punycode form of each host; the result is decided below
        for (link in serviceLinks) {
            val mURL = url
            val mPunycode = DeviceUtils.normalizeUrl(link)
            AppLogger.log(DeviceUtils.logger, "punycode", "mURL = $mURL")
            AppLogger.log(DeviceUtils.logger, "punycode", "mPunycode = $mPunycode")
            AppLogger.log(DeviceUtils.logger, "punycode", "mRes = ${mURL.startsWith(mPunycode)}")
            if (mURL.startsWith(mPunycode)) {
                break
            }
        }

        // While services are disabled, both loops below are skipped and the result stays false for
        // every URL.
        if (FeatureFlags.isServicesEnabled()) {
            for (link in serviceLinks) {
                if (url.startsWith(link)) {
                    isServiceLink = true
                    break
                }
            }

            // This second pass tests each host in the form DeviceUtils.normalizeUrl gives it, so a
            // URL that matches only that form still counts as a service link.
            for (link in serviceLinks) {
                if (url.startsWith(DeviceUtils.normalizeUrl(link))) {
                    isServiceLink = true
                    break
                }
            }
        }
        return isServiceLink
    }

    fun process(deeplink: String, activity: NewMainActivity): Boolean {
        // URI.create throws IllegalArgumentException on a malformed string, and nothing here
        // catches it, so the exception reaches the caller.
        val deeplinkURI = URI.create(deeplink)
        AppLogger.log(DeviceUtils.logger, "DEEPLINK","$deeplink | ${deeplinkURI.host} | ${deeplinkURI.path}")

        when (deeplinkURI.host ?: return false) {
            "main" -> {
                if (!FeatureFlags.isMainEnabled()) return false
                activity.selectSettingsTab()
            }

            "services" -> {
                if (!FeatureFlags.isServicesEnabled()) return false
                activity.blueBg.visibility = View.GONE
                activity.dismissBottomSheets()
                activity.navigation.selectedItemId = activity.navServicesId
            }

            "maps" -> {
                if (!FeatureFlags.isMapsEnabled()) return false
                activity.selectSupportTab()
            }

            "history" -> {
                // All three conditions are checked in order, and any one of them failing refuses
                // the link.
                if (!SecureSettings.checkUserIdStored()) return false
                if (!FeatureFlags.isHistoryEnabled()) return false
                if (!FeatureFlags.isHistoryDetailsEnabled()) return false
                activity.openCardSetup()
            }

            "feedback" -> {
                // The feedback link and the support link both call navigateByCode(17); only
                // feedback also shows the feedback fragment.
                activity.navigateByCode(17)
                activity.showFeedbackFragment(false)
            }

            "profile" -> {
                activity.selectDefaultTab()
            }

            "about" -> {
                activity.navigateByCode(16)
            }

            "news" -> {
                if (!FeatureFlags.isNewsEnabled()) return false
                // Every slash is removed before parsing: "/12" gives 12 and "/1/2" also gives 12.
                // An empty path, "/abc" or a value out of Int range gives 0, and "/-5" gives -5.
                // Any id that is not positive opens navigateByCode(14) instead of a notification.
                val id = try {
                    deeplinkURI.path.replace("/", "").toInt(10)
                } catch (_:Exception) {
                    0
                }
                if (id > 0) {
                    activity.openNotificationById(id)
                } else activity.navigateByCode(14)
            }

            "faq" -> {
                if (!FeatureFlags.isFaqEnabled()) return false
                val id = try {
                    deeplinkURI.path.replace("/", "").toInt(10)
                } catch (_:Exception) {
                    0
                }
                if (id > 0) {
                    // The progress indicator is shown before OpenFaqCoroutine starts in the
                    // activity's lifecycleScope, so the coroutine is cancelled with that scope.
                    activity.showProgress()
                    activity.lifecycleScope.launch(block = OpenFaqCoroutine(activity, id, null))
                } else activity.navigateByCode(15)
            }

            "balance" -> {
                if (!FeatureFlags.isBalanceEnabled()) return false
                activity.selectTransportTab()
            }

            "virtual" -> {
                if (!FeatureFlags.isVirtualCardEnabled()) return false
                // Only the exact path "/issue" takes the issue branch; "/issue/", an empty path or
                // any other path opens the virtual card with false as the last argument.
                if (deeplinkURI.path == "/issue") {
                    if (!FeatureFlags.isVirtualCardIssueEnabled()) return false
                    val groupName = SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId)
                    val userCardSet = AndroidUtils.getStringPref(groupName, 0, "virtual-card-user-set", null)
                    val virtualCards = if (userCardSet != null) {
                        // The stored value holds the user's cards separated by "|"; when it is
                        // absent, the empty list sends the user to setup instead.
                        userCardSet.split("|")
                    } else {
                        emptyList()
                    }
                    if (virtualCards.isEmpty()) NewMainActivity.openVirtualCardSetup(
                        6,
                        null,
                        null,
                        activity,
                        true
                    ) else NewMainActivity.openVirtualCard(
                        11,
                        null,
                        null,
                        activity,
                        true
                    )
                } else NewMainActivity.openVirtualCard(
                    15,
                    null,
                    null,
                    activity,
                    false
                )
            }

            "signup" -> {
                // The check here is the reverse of the history link's: sign-up is refused once a
                // user id is stored.
                if(SecureSettings.checkUserIdStored()) return false
                activity.openSignUp(false)
            }

            "support" -> {
                activity.navigateByCode(17)
            }
            else -> return false
        }
        // Reaching this line means the host was known and its checks passed; whatever the activity
        // does afterwards is not reflected in the result.
        return true
    }
}
