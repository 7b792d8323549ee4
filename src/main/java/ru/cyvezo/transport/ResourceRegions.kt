package ru.cyvezo.transport

/**
 * Regions whose resources carry no region suffix. SecureSettings.getResourceIdentifier looks up
 * "name_<region>" for every other region and falls back to "name".
 */
object ResourceRegions {
    /** Only "no region yet" (0) is known here; the app's default region ids belong in this set. */
    @JvmField
    val defaultRegions: Set<Int> = setOf(0)
}
