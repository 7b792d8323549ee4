package ru.cyvezo.transport;

/**
 * Build constants, in the shape of the class the Android build generates.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.cyvezo.transport";
    public static final String BUILD_TYPE = "debug";
    /** The store flavour: "google", "rustore" or "fdroid" (App.isRuStore, App.isFdroid). */
    public static final String FLAVOR = "google";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /** The MF version byte a new virtual card gets when the issue data gives none. */
    public static final String cardVersion = "5";

    /** URL prefixes of the operator's web services that open in the services tab. */
    public static final String[] serviceHosts = {"https://northport.example/", "https://cards.example/"};

    /** Regions this build serves; the splash shows a notice instead of the logo elsewhere. */
    public static final int[] REGIONS = {12, 33, 43, 52, 99};

    /** Regions listed first in the region picker, above a thicker divider. */
    public static final int[] FEATURED_REGION_IDS = {12, 33, 43, 52, 99};
}
