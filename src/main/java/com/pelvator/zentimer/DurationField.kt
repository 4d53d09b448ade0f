/*
 * Renders a duration setting in Compose that collapses to a label with a summary, and expands into
 * either a row of preset choices plus a Custom entry or a set of NumberPicker wheels. The
 * DurationMode chooses the presets, wheel columns, valid range and preference key, and the helpers
 * at the top convert between one total and per-column wheel values. A draft state holds the value
 * while editing. Preset taps and Apply pass it to onCommit, while Cancel, Back or tapping the
 * header restore it. Shared preferences keep a one-time hint flag and, per mode, the last custom
 * value, which seeds the wheels on a later opening.
 */
package com.pelvator.zentimer

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Preference flag set to true on the first tap that opens the editor; the hint is only considered
 * in HOUR_MINUTE mode.
 */
private const val KEY_DURATION_HINT = "duration_hint_seen"

/**
 * Preset values use the same unit as the mode's total: minutes for HOUR_MINUTE and seconds for
 * MINUTE_SECOND. So MINUTE_SECOND's 3 is stored as 180 while its label reads 3 with the minute
 * unit. MINUTES_ONLY has no presets, which sends its editor straight to the wheels.
 */
private fun presetsOf(mode: DurationMode): List<PresetChoice> = when (mode) {
    DurationMode.HOUR_MINUTE -> listOf(15, 30, 45, 60).map { PresetChoice(it, "$it " + Lang.t("unit_min_short")) }
    DurationMode.MINUTE_SECOND -> listOf(1, 3, 5, 10).map { PresetChoice(it * 60, "$it " + Lang.t("unit_min_short")) }
    DurationMode.MINUTES_ONLY -> emptyList()
}

/**
 * Preference key under which commit stores the last non-preset value and from which startCustom
 * reads it back; null for MINUTES_ONLY turns both off.
 */
private fun customKeyOf(mode: DurationMode): String? = when (mode) {
    DurationMode.HOUR_MINUTE -> "v224_custom_duration_min"
    DurationMode.MINUTE_SECOND -> "v224_custom_prep_sec"
    DurationMode.MINUTES_ONLY -> null
}

/**
 * Splits a total into per-column starting values and ranges: in HOUR_MINUTE 135 becomes 2 h and 15
 * min, and in MINUTE_SECOND 75 becomes 1 min and 15 s. The wheel ranges can reach totals above the
 * valid limits, such as 23 h 59 min, and only valid catches that.
 */
private fun colsOf(mode: DurationMode, total: Int): List<WheelCol> = when (mode) {
    DurationMode.HOUR_MINUTE -> listOf(
        WheelCol(Lang.t("unit_hour_short"), total / 60, 0..23),
        WheelCol(Lang.t("unit_min_short"), total % 60, 0..59),
    )
    DurationMode.MINUTE_SECOND -> listOf(
        WheelCol(Lang.t("unit_min_short"), total / 60, 0..10),
        WheelCol(Lang.t("unit_sec_short"), total % 60, 0..59),
    )
    DurationMode.MINUTES_ONLY -> listOf(WheelCol(Lang.t("unit_min_short"), total, 0..120))
}

/**
 * Inverse of colsOf: values must be in column order, so HOUR_MINUTE [2, 15] gives 135;
 * MINUTES_ONLY reads only the first entry.
 */
private fun encode(mode: DurationMode, values: List<Int>): Int = when (mode) {
    DurationMode.HOUR_MINUTE -> values[0] * 60 + values[1]
    DurationMode.MINUTE_SECOND -> values[0] * 60 + values[1]
    DurationMode.MINUTES_ONLY -> values[0]
}

/**
 * Gates the Apply button and the reuse of a saved custom value. HOUR_MINUTE starts at 1, so 0 h 0
 * min can't be applied, while the other modes accept 0.
 */
private fun valid(mode: DurationMode, total: Int): Boolean = when (mode) {
    DurationMode.HOUR_MINUTE -> total in 1..TimerEngine.Defaults.DURATION_MAX_MIN
    DurationMode.MINUTE_SECOND -> total in 0..TimerEngine.Defaults.PREP_MAX_SEC
    DurationMode.MINUTES_ONLY -> total in 0..120
}

// Pads single digits to two places for the wheel labels.
private fun format(total: Int): String = if (total < 10) "0$total" else "$total"

/**
 * value is the committed total in the mode's unit, and editing is owned by the caller, which must
 * change it in response to onEditingChange. onStageChange reports whether the wheels are open.
 * With chrome false, the header row, hint, dividers and scroll-into-view are dropped and the
 * editor body is shown even while editing is false.
 */
@Composable
fun DurationSetting(
    label: String,
    value: Int,
    mode: DurationMode,
    enabled: Boolean,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onCommit: (Int) -> Unit,
    onStageChange: (Boolean) -> Unit = {},
    chrome: Boolean = true,
) {
    val c   = LocalContext.current
    // draft holds the uncommitted total; the effect below resyncs it when value changes outside
    // editing or when editing ends, so an abandoned edit does not carry into the next opening.
    val draft = remember { mutableIntStateOf(value) }
    LaunchedEffect(value, editing) { if (!editing) draft.intValue = value }

    // Read from preferences once when first composed; true only in HOUR_MINUTE mode before the
    // flag has been stored.
    val hintUnseen = remember { mutableStateOf(mode == DurationMode.HOUR_MINUTE && !prefs(c).getBoolean(KEY_DURATION_HINT, false)) }
    // Local copy that the first tap can switch off at once without rereading preferences.
    val hintShown = remember(hintUnseen.value) { mutableStateOf(hintUnseen.value) }
    val shown by hintShown
    val bir = remember { BringIntoViewRequester() }
    // Measured editor height in pixels; it stays 0 until onSizeChanged reports, which holds back
    // the scroll effect.
    val editorHeight = remember { mutableIntStateOf(0) }
    val preset = presetsOf(mode)
    // Set by tapping Custom to swap the preset row for the wheels; reset when editing ends so the
    // next opening starts at the presets.
    val customPicked = remember { mutableStateOf(false) }
    LaunchedEffect(editing) { if (!editing) customPicked.value = false }
    // MINUTES_ONLY has no presets, so opening goes straight to the wheels; the other modes need a
    // tap on Custom first.
    val wheel = editing && (preset.isEmpty() || customPicked.value)
    // True when the committed value matches no preset, for example 50 in HOUR_MINUTE, which
    // highlights Custom and shows the value under it.
    val custom = preset.isNotEmpty() && value !in preset.map(PresetChoice::value)
    // Reports true only while the wheels are shown, and fires again on each change of either key.
    LaunchedEffect(editing, wheel) { onStageChange(editing && wheel) }
    LaunchedEffect(editing, wheel, editorHeight.intValue) {
        // Scroll the open editor into view after a short delay.
        if (editing && editorHeight.intValue > 0 && chrome) {
            delay(80L)
            // The target rectangle covers the editor's measured height plus 88 more pixels below
            // it; runCatching drops any exception from the request.
            runCatching { bir.bringIntoView(Rect(0f, 0f, 1f, editorHeight.intValue.toFloat() + 88f)) }
        }
    }

    // Discards the draft and closes; shared by Back, a tap on the editor header and the Cancel
    // button.
    fun cancel() {
        draft.intValue = value
        onEditingChange(false)
    }
    // onCommit runs before the editor closes, and the custom value is saved in between.
    fun commit(next: Int) {
        onCommit(next)
        val key = customKeyOf(mode)
        // Only values outside the presets are remembered as the custom value.
        if (key != null && next !in preset.map(PresetChoice::value)) prefs(c).edit().putInt(key, next).apply()
        onEditingChange(false)
    }
    // Intercepts Back only while editing, so Back is left to other handlers when the field is
    // collapsed.
    BackHandler(enabled = editing) { cancel() }

    Column(Modifier.fillMaxWidth()) {
        // The collapsed summary appears only when not editing and chrome is on; every other case
        // renders the editor block.
        if (!editing && chrome) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = enabled,
                    ) {
                        // Opening snapshots the committed value as the draft, then hides the hint
                        // and stores the flag so it stays hidden afterwards.
                        draft.intValue = value
                        onEditingChange(true)
                        hintShown.value = false
                        prefs(c).edit().putBoolean(KEY_DURATION_HINT, true).apply()
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, modifier = Modifier.weight(1f), color = C.text, fontSize = 15.sp, maxLines = 1)
                // Shows the committed value, unlike the editor header, which shows the draft.
                Text(Lang.durationSettingLabel(value, mode), color = C.accent, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            HorizontalDivider(thickness = 1.dp, color = C.divider)
            if (shown) { // One-time hint, hidden after the first tap.
                Spacer(Modifier.height(5.dp))
                Text(
                    Lang.t("duration_tap_hint"),
                    color = C.accentDim,
                    fontSize = 11.sp,
                )
            }
        } else {
            // Size tracking and bring-into-view are attached only with chrome, matching the chrome
            // check in the scroll effect.
            val editorModifier = if (chrome) {
                Modifier
                    .onSizeChanged { editorHeight.intValue = it.height }
                    .bringIntoViewRequester(bir)
            } else {
                Modifier
            }
        Column(Modifier.fillMaxWidth().then(editorModifier)) {
            if (chrome) {
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { cancel() }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, modifier = Modifier.weight(1f), color = C.text, fontSize = 15.sp, maxLines = 1)
                    // Shows the draft, so it updates as the wheels turn.
                    Text(Lang.durationSettingLabel(draft.intValue, mode), color = C.accent, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // The preset stage shows one equal-width entry per preset plus the Custom entry.
            if (!wheel) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .then(if (chrome) Modifier.padding(horizontal = 6.dp, vertical = 4.dp) else Modifier),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (p in preset) {
                        // Highlight follows the committed value, not the draft.
                        val on = value == p.value
                        Text(
                            p.label,
                            modifier = Modifier
                                .weight(1f)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { commit(p.value) }
                                .semantics {
                                    role = Role.RadioButton
                                    selected = on
                                }
                                .padding(vertical = 14.dp),
                            color = if (on) C.accent else C.secondary,
                            fontSize = 15.sp,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Seeds the wheels through startCustom, then flips to the wheel
                                // stage.
                                draft.intValue = startCustom(mode, value, c, preset)
                                customPicked.value = true
                            }
                            .semantics(mergeDescendants = true) {
                                val t = Lang.t("duration_custom")
                                // Reads the Custom label together with the committed value as one
                                // spoken description.
                                contentDescription = "$t，${Lang.durationSettingLabel(value, mode)}"
                            }
                            .padding(vertical = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            Lang.t("duration_custom"),
                            color = if (custom) C.accent else C.secondary,
                            fontSize = 15.sp,
                            fontWeight = if (custom) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                        if (custom && chrome) Text(
                            Lang.durationSettingLabel(value, mode),
                            color = C.accentDim,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
                if (chrome) HorizontalDivider(thickness = 1.dp, color = C.divider)
            } else {
                // The wheel callbacks are held by NumberPickers created once, so they read the
                // current draft through this state rather than the value captured when they were
                // made.
                val source = rememberUpdatedState(draft.intValue)
                val cols = colsOf(mode, draft.intValue)
                // Disables Apply and greys its text when the draft is out of range.
                val ok = valid(mode, draft.intValue)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    cols.forEachIndexed { i, col ->
                        WheelColumn(col, Modifier.weight(1f)) { v ->
                            val next = colsOf(mode, source.value).map(WheelCol::value).toMutableList()
                            next[i] = v
                            draft.intValue = encode(mode, next)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Text(
                        Lang.t("cancel"),
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { cancel() }.padding(horizontal = 14.dp, vertical = 10.dp),
                        color = C.secondary,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        Lang.t("btn_apply"),
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = ok,
                        ) { commit(draft.intValue) }.padding(horizontal = 14.dp, vertical = 10.dp),
                        color = if (ok) C.accent else C.stroke,
                        fontSize = 13.sp,
                    )
                }
                if (chrome) HorizontalDivider(thickness = 1.dp, color = C.divider)
            }
        }
        }
    }
}


// One wheel column backed by a NumberPicker, with its unit label below.
@Composable
private fun WheelColumn(col: WheelCol, modifier: Modifier = Modifier, onValue: (Int) -> Unit) {
    // The value listener is installed once in the factory, so it calls through this state to reach
    // the latest onValue.
    val source = rememberUpdatedState(onValue)
    val text = C.text.toArgb()
    // The values and formatted labels are rebuilt only when the range changes.
    val values = remember(col.range) { col.range.toList() }
    val labels = remember(col.range) { values.map(::format).toTypedArray() }
    // A value missing from the range gives -1 from indexOf, which is shown as the first entry.
    val index = values.indexOf(col.value).coerceIn(0, values.lastIndex)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        AndroidView(
            factory = { ctx ->
                NumberPicker(ctx).apply {
                    // The picker works on indices 0..lastIndex, and labels has exactly that many
                    // entries, one per index, for displayedValues.
                    minValue = 0
                    maxValue = values.lastIndex
                    displayedValues = labels
                    // Scrolling past the last entry wraps to the first, for example 59 to 00.
                    wrapSelectorWheel = true
                    // Blocks focus from reaching the picker's child views.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    isVerticalFadingEdgeEnabled = false
                    // These setters exist only from API 29; setTextSize takes pixels, hence the
                    // conversion from 20 sp.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        selectionDividerHeight = 0
                        setTextColor(text)
                        setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, ctx.resources.displayMetrics))
                    }
                    value = index
                    contentDescription = "${values[index]} ${col.label}"

                    // Keep the parent from intercepting touches while the wheel is held; the picker still handles them.
                    setOnTouchListener { v, e ->
                        when (e.actionMasked) {
                            MotionEvent.ACTION_DOWN -> v.parent?.requestDisallowInterceptTouchEvent(true)
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        false
                    }
                    // Maps the picker's new index back to the real column value before reporting
                    // it.
                    setOnValueChangedListener { _, _, nv -> source.value(values[nv]) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(200.dp),
            update = { picker ->
                if (picker.value != index) picker.value = index
                picker.contentDescription = "${values[picker.value.coerceIn(0, values.lastIndex)]} ${col.label}"
            },
        )
        Text(col.label, color = C.secondary, fontSize = 11.sp)
    }
}

// Opening custom mode from a preset value starts from the saved custom value, if valid.
private fun startCustom(mode: DurationMode, current: Int, c: Context, preset: List<PresetChoice>): Int {
    // Modes without a key have no saved value, so editing starts from the current total.
    val key = customKeyOf(mode) ?: return current
    // -1 marks that nothing has been saved yet.
    val saved = prefs(c).getInt(key, -1)
    // The saved value is used only when the current value is a preset: in HOUR_MINUTE, a current
    // 30 with a saved 95 opens at 95, while a current 95 opens at 95 as it stands.
    return if (current in preset.map(PresetChoice::value) && saved >= 0 && valid(mode, saved)) saved else current
}
