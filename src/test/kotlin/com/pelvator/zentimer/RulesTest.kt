/*
 * Checks the app's pure decision rules directly, with no Robolectric runner and no screen. Each
 * test feeds fixed inputs to a single rule and compares the exact result, so any change to how
 * seasons, settlement, notification style, time text, preset clamping or sound lookup decide shows
 * up here.
 */
package com.pelvator.zentimer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules that the jobs rest on. */
class RulesTest {
    @Test
    fun seasonsStartWithTheMonthOfTheirSolarTerm() {
        // Month 1 is winter, 2–4 spring, 5–7 summer, 8–10 autumn and 11–12 winter.
        val byMonth = (1..12).map(Season::of)
        assertEquals(
            listOf(Season.WINTER) + List(3) { Season.SPRING } + List(3) { Season.SUMMER } +
                List(3) { Season.AUTUMN } + List(2) { Season.WINTER },
            byMonth,
        )
    }

    @Test
    fun settlementHappensOncePerRunAndOnlyWhenDue() {
        // A non-RUNNING phase never settles. RUNNING settles at 10 against 10 but not at 11
        // against 10. A fifth argument equal to the run id means the run was already settled, but
        // two empty ids do not count as a match. The last flag picks bell or silent.
        val d = SettlementPolicy::decide
        assertEquals(SettlementPolicy.Outcome.NONE, d("PAUSED", 0, 10, "r", "", true))
        assertEquals(SettlementPolicy.Outcome.NONE, d("RUNNING", 11, 10, "r", "", true))
        assertEquals(SettlementPolicy.Outcome.SETTLE_WITH_BELL, d("RUNNING", 10, 10, "r", "", true))
        assertEquals(SettlementPolicy.Outcome.SETTLE_SILENT, d("RUNNING", 10, 10, "r", "", false))
        assertEquals(SettlementPolicy.Outcome.ALREADY_SETTLED, d("RUNNING", 10, 10, "r", "r", true))
        assertEquals(SettlementPolicy.Outcome.SETTLE_WITH_BELL, d("RUNNING", 10, 10, "", "", true))
    }

    @Test
    fun styleFallsBackUnlessPromotionOrFocusIsAllowed() {
        // 35 gives BASE even with both flags on: the alarm-clock fallback is used and no promotion
        // is requested.
        val base = StyleSelector.pick(StyleSelector.Caps(35, true, true, false))
        assertEquals(StyleSelector.Layer.BASE, base.layer)
        assertTrue(base.useAlarmClockFallback && !base.requestPromoted)
        val chip = StyleSelector.pick(StyleSelector.Caps(36, true, true, false))
        assertEquals(StyleSelector.Layer.OFFICIAL_CHIP, chip.layer)
        assertTrue(chip.requestPromoted && !chip.useAlarmClockFallback)
        // promoteFailedBefore sends a 36 back to BASE.
        assertEquals(StyleSelector.Layer.BASE, StyleSelector.pick(StyleSelector.Caps(36, true, true, false, promoteFailedBefore = true)).layer)
        // Focus is picked even with notifications disabled, and then it marks the display as
        // suppressed.
        val focus = StyleSelector.pick(StyleSelector.Caps(36, true, true, true, notificationEnabled = false))
        assertEquals(StyleSelector.Layer.HYPEROS_FOCUS, focus.layer)
        assertTrue(focus.appendFocusExtras && focus.requestPromoted && focus.displaySuppressed)
        assertFalse(chip.displaySuppressed)
    }

    @Test
    fun timeIsShownRoundedUp() {
        // Rounds up to the next second, so 1 ms shows 0:01 and 59 001 ms shows 1:00; an hour adds
        // an hours field.
        assertEquals("0:00", TimerEngine.formatTime(0))
        assertEquals("0:01", TimerEngine.formatTime(1))
        assertEquals("1:00", TimerEngine.formatTime(59_001))
        assertEquals("1:00:00", TimerEngine.formatTime(3_600_000))
    }

    @Test
    fun storedPresetsAreClampedToWhatTheEngineAccepts() {
        // 2000 minutes clamps to 1439, a 900 s prep to 659, and 7 end times to 3.
        val p = Preset.fromJson(JSONObject().put("id", "x").put("durationMin", 2000).put("prepSec", 900).put("endTimes", 7))
        assertEquals(1439, p.durationMin)
        assertEquals(659, p.prepSec)
        assertEquals(3, p.endTimes)
        // A duration of 0 reads back as 15, and a toJson/fromJson round trip gives an equal
        // Preset.
        assertEquals(15, Preset.fromJson(JSONObject().put("durationMin", 0)).durationMin)
        assertEquals(p, Preset.fromJson(p.toJson()))
    }

    @Test
    fun unknownSoundsFallBack() {
        // b_silent resolves to none. An unknown bell falls back to b_basu, and an unknown ambience
        // falls back to none.
        assertEquals("none", SoundCatalog.bell("b_silent").id)
        assertEquals("b_basu", SoundCatalog.bell("gone").id)
        assertEquals("none", SoundCatalog.ambience("gone").id)
    }
}
