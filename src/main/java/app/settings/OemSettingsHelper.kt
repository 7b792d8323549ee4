/*
 * Finds, and optionally opens, a phone maker's autostart or battery settings screen chosen by the
 * device brand. openAutoStartSettings maps Build.BRAND to that maker's settings packages and
 * candidate activities. launchIfInstalled then checks that one of those packages is installed, and
 * either starts the first candidate that resolves or only reports whether any would.
 * hasAutoStartSetting runs the same path without launching, after checking that some known
 * settings package is installed. Two brands add a fallback when the vendor path gives false.
 */
package app.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object OemSettingsHelper {
    // Asus
    private const val PACKAGE_ASUS_MAIN = "com.asus.mobilemanager"
    private const val PACKAGE_ASUS_COMPONENT =
        "com.asus.mobilemanager.powersaver.PowerSaverSettings"
    private const val PACKAGE_ASUS_COMPONENT_FALLBACK =
        "com.asus.mobilemanager.autostart.AutoStartActivity"

    // Xiaomi
    private const val PACKAGE_XIAOMI_MAIN = "com.miui.securitycenter"
    private const val PACKAGE_XIAOMI_COMPONENT =
        "com.miui.permcenter.autostart.AutoStartManagementActivity"

    // LeTV
    private const val PACKAGE_LETV_MAIN = "com.letv.android.letvsafe"
    private const val PACKAGE_LETV_COMPONENT =
        "com.letv.android.letvsafe.AutobootManageActivity"

    // Honor
    private const val PACKAGE_HONOR_MAIN = "com.huawei.systemmanager"
    private const val PACKAGE_HONOR_COMPONENT =
        "com.huawei.systemmanager.optimize.process.ProtectActivity"

    // Huawei
    private const val PACKAGE_HUAWEI_MAIN = "com.huawei.systemmanager"
    private const val PACKAGE_HUAWEI_COMPONENT =
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
    private const val PACKAGE_HUAWEI_COMPONENT_FALLBACK =
        "com.huawei.systemmanager.optimize.process.ProtectActivity"

    // Oppo
    private const val PACKAGE_OPPO_MAIN = "com.coloros.safecenter"
    private const val PACKAGE_OPPO_FALLBACK = "com.oppo.safe"
    private const val PACKAGE_OPPO_COMPONENT =
        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
    private const val PACKAGE_OPPO_COMPONENT_FALLBACK =
        "com.oppo.safe.permission.startup.StartupAppListActivity"
    private const val PACKAGE_OPPO_COMPONENT_FALLBACK_A =
        "com.coloros.safecenter.startupapp.StartupAppListActivity"

    // Vivo
    private const val PACKAGE_VIVO_MAIN = "com.iqoo.secure"
    private const val PACKAGE_VIVO_FALLBACK = "com.vivo.permissionmanager"
    private const val PACKAGE_VIVO_COMPONENT =
        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
    private const val PACKAGE_VIVO_COMPONENT_FALLBACK =
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
    private const val PACKAGE_VIVO_COMPONENT_FALLBACK_A =
        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"

    // Nokia
    private const val PACKAGE_NOKIA_MAIN = "com.evenwell.powersaving.g3"
    private const val PACKAGE_NOKIA_COMPONENT =
        "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"

    // Samsung
    private const val PACKAGE_SAMSUNG_MAIN = "com.samsung.android.lool"
    private const val PACKAGE_SAMSUNG_COMPONENT =
        "com.samsung.android.sm.ui.battery.BatteryActivity"
    private const val PACKAGE_SAMSUNG_COMPONENT_2 =
        "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity"
    private const val PACKAGE_SAMSUNG_COMPONENT_3 =
        "com.samsung.android.sm.battery.ui.BatteryActivity"

    // One Plus
    private const val PACKAGE_ONE_PLUS_MAIN = "com.oneplus.security"
    private const val PACKAGE_ONE_PLUS_COMPONENT =
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
    private const val PACKAGE_ONE_PLUS_ACTION =
        "com.android.settings.action.BACKGROUND_OPTIMIZE"

    // Brand
    private const val BRAND_ASUS = "asus"
    private const val BRAND_HONOR = "honor"
    private const val BRAND_HUAWEI = "huawei"
    private const val BRAND_LETV = "letv"
    private const val BRAND_XIAOMI = "xiaomi"
    private const val BRAND_XIAOMI_POCO = "poco"
    private const val BRAND_XIAOMI_REDMI = "redmi"
    private const val BRAND_OPPO = "oppo"
    private const val BRAND_VIVO = "vivo"
    private const val BRAND_NOKIA = "nokia"
    private const val BRAND_SAMSUNG = "samsung"
    private const val BRAND_ONE_PLUS = "oneplus"

    /**
     * Duplicates do no harm: the Honor and Huawei main packages are the same string, and this
     * object uses the list only through contains.
     */
    val MAIN_PACKAGES = listOf(
        PACKAGE_ASUS_MAIN,
        PACKAGE_XIAOMI_MAIN,
        PACKAGE_LETV_MAIN,
        PACKAGE_HUAWEI_MAIN,
        PACKAGE_OPPO_MAIN,
        PACKAGE_OPPO_FALLBACK,
        PACKAGE_VIVO_MAIN,
        PACKAGE_VIVO_FALLBACK,
        PACKAGE_NOKIA_MAIN,
        PACKAGE_HONOR_MAIN,
        PACKAGE_SAMSUNG_MAIN,
        PACKAGE_ONE_PLUS_MAIN,
    )

    /**
     * Calls the brand check once for each installed app found in MAIN_PACKAGES, and returns true
     * at the first call that reports a resolvable screen. The check ignores which app matched. The
     * result is false when no listed package is installed.
     */
    fun hasAutoStartSetting(context: Context): Boolean {
        for (applicationInfo in context.packageManager.getInstalledApplications(0)) {
            if (MAIN_PACKAGES.contains(applicationInfo.packageName)
                && openAutoStartSettings(context, false)
            ) {
                return true
            }
        }
        return false
    }
    /**
     * With openSettings false this only reports whether a screen could be opened; with true it
     * starts one and reports whether it did. The brand is lower-cased and compared exactly, so
     * "Redmi" and "POCO" reach the Xiaomi branch, and any brand not listed returns false.
     */
    fun openAutoStartSettings(context: Context, openSettings: Boolean): Boolean {
        val lowerCase = Build.BRAND.lowercase()
        val startActivity: Boolean
        when (lowerCase) {
            BRAND_ASUS -> {
                // Candidates are tried in list order, so the power-saver screen is used ahead of
                // the autostart screen when both resolve.
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_ASUS_MAIN),
                    listOf(
                        componentIntent(PACKAGE_ASUS_MAIN, PACKAGE_ASUS_COMPONENT, false),
                        componentIntent(
                            PACKAGE_ASUS_MAIN,
                            PACKAGE_ASUS_COMPONENT_FALLBACK,
                            false,
                        ),
                    ),
                    openSettings,
                )
            }
            // All three brand names share one security-center activity.
            BRAND_XIAOMI, BRAND_XIAOMI_POCO, BRAND_XIAOMI_REDMI -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_XIAOMI_MAIN),
                    listOf(componentIntent(PACKAGE_XIAOMI_MAIN, PACKAGE_XIAOMI_COMPONENT, false)),
                    openSettings,
                )
            }
            BRAND_LETV -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_LETV_MAIN),
                    listOf(componentIntent(PACKAGE_LETV_MAIN, PACKAGE_LETV_COMPONENT, false)),
                    openSettings,
                )
            }
            // Honor uses the same package as Huawei but only the activity that the Huawei branch
            // tries second.
            BRAND_HONOR -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_HONOR_MAIN),
                    listOf(componentIntent(PACKAGE_HONOR_MAIN, PACKAGE_HONOR_COMPONENT, false)),
                    openSettings,
                )
            }
            BRAND_HUAWEI -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_HUAWEI_MAIN),
                    listOf(
                        componentIntent(PACKAGE_HUAWEI_MAIN, PACKAGE_HUAWEI_COMPONENT, false),
                        componentIntent(
                            PACKAGE_HUAWEI_MAIN,
                            PACKAGE_HUAWEI_COMPONENT_FALLBACK,
                            false,
                        ),
                    ),
                    openSettings,
                )
            }
            // There are three candidates across two packages, and having either package installed
            // is enough to try them.
            BRAND_OPPO -> {
                if (launchIfInstalled(
                        context,
                        listOf(PACKAGE_OPPO_MAIN, PACKAGE_OPPO_FALLBACK),
                        listOf(
                            componentIntent(PACKAGE_OPPO_MAIN, PACKAGE_OPPO_COMPONENT, false),
                            componentIntent(
                                PACKAGE_OPPO_FALLBACK,
                                PACKAGE_OPPO_COMPONENT_FALLBACK,
                                false,
                            ),
                            componentIntent(
                                PACKAGE_OPPO_MAIN,
                                PACKAGE_OPPO_COMPONENT_FALLBACK_A,
                                false,
                            ),
                        ),
                        openSettings,
                    )
                ) {
                    return true
                }
                // Falls back to this app's own details screen, addressed by a package: URI built
                // from the app's package name. Only this fallback is inside the try, so a failure
                // here gives false, while an exception from the vendor attempt above still reaches
                // the caller.
                startActivity = try {
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    intent.addCategory("android.intent.category.DEFAULT")
                    intent.data = Uri.parse("package:${context.packageName}")
                    if (openSettings) {
                        context.startActivity(intent)
                        true
                    } else {
                        canResolve(context, intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            BRAND_VIVO -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_VIVO_MAIN, PACKAGE_VIVO_FALLBACK),
                    listOf(
                        componentIntent(PACKAGE_VIVO_MAIN, PACKAGE_VIVO_COMPONENT, false),
                        componentIntent(
                            PACKAGE_VIVO_FALLBACK,
                            PACKAGE_VIVO_COMPONENT_FALLBACK,
                            false,
                        ),
                        componentIntent(
                            PACKAGE_VIVO_MAIN,
                            PACKAGE_VIVO_COMPONENT_FALLBACK_A,
                            false,
                        ),
                    ),
                    openSettings,
                )
            }
            BRAND_NOKIA -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_NOKIA_MAIN),
                    listOf(componentIntent(PACKAGE_NOKIA_MAIN, PACKAGE_NOKIA_COMPONENT, false)),
                    openSettings,
                )
            }
            BRAND_SAMSUNG -> {
                startActivity = launchIfInstalled(
                    context,
                    listOf(PACKAGE_SAMSUNG_MAIN),
                    listOf(
                        componentIntent(PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT, false),
                        componentIntent(PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT_2, false),
                        componentIntent(PACKAGE_SAMSUNG_MAIN, PACKAGE_SAMSUNG_COMPONENT_3, false),
                    ),
                    openSettings,
                )
            }
            BRAND_ONE_PLUS -> {
                if (launchIfInstalled(
                        context,
                        listOf(PACKAGE_ONE_PLUS_MAIN),
                        listOf(componentIntent(PACKAGE_ONE_PLUS_MAIN, PACKAGE_ONE_PLUS_COMPONENT, false)),
                        openSettings,
                    )
                ) {
                    return true
                }
                // The fallback is an implicit intent matched by action and is not tied to an
                // installed package, so it is checked directly without launchIfInstalled.
                val listOf = listOf(Intent().apply { action = PACKAGE_ONE_PLUS_ACTION })
                startActivity = if (!openSettings) {
                    canResolveAny(context, listOf)
                } else {
                    startFirstResolvable(context, listOf)
                }
            }
            else -> {
                startActivity = false
            }
        }
        return startActivity
    }
    /**
     * Scans installed apps for any name in packages. The first hit returns the intent result,
     * which does not depend on which package matched. With no hit it returns false without looking
     * at the intents.
     */
    fun launchIfInstalled(
        context: Context,
        packages: List<String>,
        intents: List<Intent>,
        launch: Boolean,
    ): Boolean {
        for (applicationInfo in context.packageManager.getInstalledApplications(0)) {
            if (packages.contains(applicationInfo.packageName)) {
                return if (launch) {
                    startFirstResolvable(context, intents)
                } else {
                    canResolveAny(context, intents)
                }
            }
        }
        return false
    }
    /**
     * Tries the intents in order and starts the first one that resolves. A failure to start is
     * printed and rethrown, so callers get the exception rather than false. False means none
     * resolved, which includes an empty list.
     */
    fun startFirstResolvable(context: Context, intents: List<Intent>): Boolean {
        for (intent in intents) {
            if (canResolve(context, intent)) {
                return try {
                    context.startActivity(intent)
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        }
        return false
    }
    /**
     * Uses the same order and resolution test as startFirstResolvable but starts nothing. An empty
     * list gives false.
     */
    fun canResolveAny(context: Context, intents: List<Intent>): Boolean {
        for (intent in intents) {
            if (canResolve(context, intent)) {
                return true
            }
        }
        return false
    }
    /**
     * An intent counts as resolvable when the query returns at least one activity.
     * MATCH_DEFAULT_ONLY limits the match to activities that accept the default category.
     */
    fun canResolve(context: Context, intent: Intent): Boolean {
        return context.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .isNotEmpty()
    }
    /**
     * Builds an explicit intent for one activity. Every call in this object passes newTask as
     * false, so the new-task flag is never added here.
     */
    fun componentIntent(
        packageName: String,
        className: String,
        newTask: Boolean,
    ): Intent {
        val intent = Intent()
        intent.setComponent(ComponentName(packageName, className))
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }
}
