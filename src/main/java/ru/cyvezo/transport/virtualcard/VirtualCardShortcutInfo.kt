package ru.cyvezo.transport.virtualcard

/**
 * What a home-screen shortcut of a virtual card shows: the card's name (or its number) on a circle of
 * the card colour. color is the card's colour id; defaultColor the hex (without "#") of that
 * colour's default shade, used for the icon.
 */
data class VirtualCardShortcutInfo(
    val vid: String,
    val number: String?,
    val color: Int,
    val name: String?,
    val defaultColor: String?
)
