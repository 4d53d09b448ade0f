/*
 * Holds one selectable sound; name picks hant under HANT, en under EN, and hans for any other Lang
 * mode.
 */
package com.pelvator.zentimer

data class Sound(
    val id: String,
    val res: Int,                 // raw resource id; 0 = "no sound"/"none"
    val icon: Int,
    val hans: String, val hant: String, val en: String
) {
    val name: String
        get() = when (Lang.current) {
            Lang.Mode.HANT -> hant
            Lang.Mode.EN -> en
            else -> hans
        }
}
