/*
 * Turns a per-sound key function into an index-based one; an index outside items throws.
 */
package com.pelvator.zentimer

class SoundPickerItemKey(
    private val key: (Sound) -> Any,
    private val items: List<Sound>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
