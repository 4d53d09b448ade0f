/*
 * Holds one saved timer configuration, renders it as a short label and round-trips it through an
 * org.json object. toJson writes each property under its own name, and fromJson reads those same
 * keys back. On reading, any missing key falls back to a default, and several numeric fields are
 * clamped into range. A record restored from toJson output therefore keeps its values, except ones
 * that were out of range.
 */
package com.pelvator.zentimer

import com.pelvator.zentimer.TimerEngine.Defaults
import org.json.JSONObject

data class Preset(
    val id: String,
    val name: String,
    val durationMin: Int,
    val intervalMin: Int,
    val prepSec: Int,
    val startBell: String,
    val intervalBell: String,
    val endBell: String,
    val ambience: String,
    val startTimes: Int,
    val intervalTimes: Int,
    val endTimes: Int,
    /** epoch ms, used to order presets by recency. */
    val lastAppliedAt: Long = 0L,
) {
    /** Short one-line description of the preset. */
    fun summary(): String = buildString {
        append(Lang.durationLabel(durationMin))
        append(" · ").append(SoundCatalog.bell(endBell).name)
        append(" ").append(Lang.times(endTimes))
        // The preparation part is appended only when prepSec is above zero, so a preset with no
        // lead-in gets a shorter summary.
        if (prepSec > 0) append(" · ").append(Lang.t("preset_prep")).append(" ").append(Lang.seconds(prepSec))
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("durationMin", durationMin)
        put("intervalMin", intervalMin)
        put("prepSec", prepSec)
        put("startBell", startBell)
        put("intervalBell", intervalBell)
        put("endBell", endBell)
        put("ambience", ambience)
        put("startTimes", startTimes)
        put("intervalTimes", intervalTimes)
        put("endTimes", endTimes)
        put("lastAppliedAt", lastAppliedAt)
    }

    companion object {
        /**
         * optString returns an empty string when "id" is absent, and PresetStore.all drops such
         * records. A durationMin of 0 becomes DURATION_MIN rather than 1, while larger values are
         * capped at DURATION_MAX_MIN. Each bell count is clamped to 1..3, so 5 reads back as 3.
         * intervalMin is taken as stored, with no clamping.
         */
        fun fromJson(o: JSONObject): Preset = Preset(
            id = o.optString("id"),
            name = o.optString("name"),
            durationMin = o.optInt("durationMin", Defaults.DURATION_MIN).let { if (it >= 1) it.coerceIn(1, Defaults.DURATION_MAX_MIN) else Defaults.DURATION_MIN },
            intervalMin = o.optInt("intervalMin", Defaults.INTERVAL_MIN),
            prepSec = o.optInt("prepSec", Defaults.PREP_SEC).coerceIn(0, Defaults.PREP_MAX_SEC),
            startBell = o.optString("startBell", "b_wood"),
            intervalBell = o.optString("intervalBell", "none"),
            endBell = o.optString("endBell", "b_kangse"),
            ambience = o.optString("ambience", "none"),
            startTimes = o.optInt("startTimes", Defaults.START_TIMES).coerceIn(1, 3),
            intervalTimes = o.optInt("intervalTimes", Defaults.BELL_TIMES).coerceIn(1, 3),
            endTimes = o.optInt("endTimes", Defaults.BELL_TIMES).coerceIn(1, 3),
            lastAppliedAt = o.optLong("lastAppliedAt", 0L),
        )
    }
}
