/*
 * Key function that returns null for every item, so no item gets an explicit key.
 */
package com.pelvator.zentimer

object SoundPickerDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
