/*
 * Turns a per-sound content-type function into an index-based one by looking up the sound in
 * items.
 */
package com.pelvator.zentimer

class SoundPickerContentType(
    private val contentType: (Sound) -> Any?,
    private val items: List<Sound>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
