package util

import app.settings.FeatureFlags

/**
 * The feature switches the main activity asks for, under the names it uses. Each answers from
 * FeatureFlags (the server's AppFeatures for the region); switches AppFeatures has no field for
 * answer on, like the other sections and actions there.
 */
object Features {
    /** The home tab: the "main" section. */
    @JvmStatic
    fun isHomeEnabled(): Boolean = FeatureFlags.isMainEnabled()

    /** The transport card tab: the card (balance) section. */
    @JvmStatic
    fun isTransportCardEnabled(): Boolean = FeatureFlags.isBalanceEnabled()

    @JvmStatic
    fun isServicesEnabled(): Boolean = FeatureFlags.isServicesEnabled()

    @JvmStatic
    fun isMapEnabled(): Boolean = FeatureFlags.isMapsEnabled()

    /** Reading a physical card over NFC. */
    @JvmStatic
    fun isNfcReadEnabled(): Boolean = FeatureFlags.isNfcEnabled()

    /** Paying for a card in the app (card purchases). */
    @JvmStatic
    fun isOnlinePaymentEnabled(): Boolean = FeatureFlags.isPaymentEnabled()

    /** The note about an operation that waits for the card; AppFeatures has no field for it. */
    @JvmStatic
    fun isWaitingNotificationEnabled(): Boolean = true

    /** Links that open an operation by number or id; AppFeatures has no field for them. */
    @JvmStatic
    fun isOperationLinksEnabled(): Boolean = true

    @JvmStatic
    fun isVirtualCardEnabled(): Boolean = FeatureFlags.isVirtualCardEnabled()

    @JvmStatic
    fun isBlePayEnabled(): Boolean = FeatureFlags.isBlePayEnabled()

    /** The advertising banner is one of the server's banners. */
    @JvmStatic
    fun isAdBannerEnabled(): Boolean = FeatureFlags.isBannersFeatureOn()
}
