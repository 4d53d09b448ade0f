/*
 * Turns a per-sound span function into the index-based form that lazy grid span lambdas take.
 */
package com.pelvator.zentimer

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SoundPickerItemSpan(
    private val span: (LazyGridItemSpanScope, Sound) -> GridItemSpan,
    private val items: List<Sound>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, so the span function can still read grid values such
     * as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
