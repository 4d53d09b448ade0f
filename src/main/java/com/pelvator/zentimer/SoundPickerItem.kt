/*
 * Draws one cell of the sound picker grid and wires its click to a selection action. The cell
 * reads the sound at the given index and compares its id with two shared string states, `selected`
 * and `playing`. Reading those states during composition means the cell recomposes whenever
 * another part of the picker changes them. The result drives the border, the name colour, a status
 * line and a corner check badge. Clicks go to a `SoundPickerSelectAction`, which receives the same
 * `MutableState` objects and so can update them.
 */
package com.pelvator.zentimer

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A single cell in the sound picker grid. */
class SoundPickerItem(
    private val items: List<Sound>,
    private val playing: MutableState<String>,
    private val selected: MutableState<String>,
    private val isAmbience: Boolean,
    private val ctx: Context,
) {
    /** A single cell in the sound picker grid. */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
            // `i` must be a valid index into `items`, or the lookup throws before anything is
            // drawn.
            val s = items[i]
            // Selection is decided by id equality with the shared state, so two sounds with the
            // same id would both show as selected.
            val isSel = s.id == selected.value
            // A selected cell gets a 1.5 dp accent border, and any other cell a 1 dp stroke
            // border.
            val border = if (isSel) 1.5f.dp else 1.dp
            Box(
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(C.card)
                    .border(border, if (isSel) C.accent else C.stroke, RoundedCornerShape(16.dp))
                    .clickable(
                        onClick =
                            remember(playing, s, selected, isAmbience, ctx) {
                                // The `remember` keys mean this action object is reused across
                                // recompositions and rebuilt only when the sound, either state
                                // holder, the ambience flag or the context changes. It is passed
                                // as `onClick`, so it must be callable with no arguments.
                                SoundPickerSelectAction(
                                    sound = s,
                                    isAmbience = isAmbience,
                                    context = ctx,
                                    playing = playing,
                                    selected = selected,
                                )
                            },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // `aspectRatio(1f)` makes the icon area a square as wide as the padded cell,
                    // so icons of any size fit the same box.
                    Box(
                        Modifier.fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(C.bg)
                            .padding(8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(s.icon),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }

                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = s.name,
                        color = if (isSel) C.accent else C.text,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(3.dp))
                    // The playing check comes first, so a sound that is both playing and selected
                    // shows the playing label. For example, with playing "rain" and selected
                    // "rain", the "rain" cell shows `picker_playing`.
                    val st = when {
                        playing.value == s.id -> Lang.t("picker_playing")
                        isSel -> Lang.t("picker_selected")
                        else -> " "
                    }
                    // This text is always composed, with a blank space when there is no status, so
                    // the cell's height does not change with its state.
                    Text(
                        text = st,
                        color = if (isSel) C.accentDim else C.divider,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }

                // Children of a `Box` are drawn in order, so this badge sits on top of the column
                // in the top-end corner.
                if (isSel) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(C.accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check mark uses the background colour so it stands out against the
                        // accent-filled circle.
                        Text("✓", color = C.bg, fontSize = 11.sp)
                    }
                }
            }
        }
}
