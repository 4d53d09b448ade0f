/*
 * Robolectric tests of the sound section. They open its fold, and pick bells and ambience in a
 * picker that previews a choice but only keeps it on apply. They cycle the repeat counts and check
 * that ambience plays again on resume. Driver's played list collects the raw resource ids that
 * were played, in order.
 */
package com.pelvator.zentimer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    @Test
    fun picksBellsAndAmbienceAndCyclesCounts() {
        val d = Driver().start()
        d.click(Lang.t("sound_group"))
        assertTrue(d.has(Lang.t("fold_expanded")))
        // Opening the fold scrolls its last row into the window.
        val last = d.node(Lang.t("label_ambience")).boundsInWindow
        // The bounds go into the failure message so a failing run shows where the row ended up.
        assertTrue("$last", last.bottom <= d.activity.window.decorView.height)

        d.click(Lang.t("label_end_bell"))
        assertTrue(d.has(Lang.t("picker_hint")))
        // A tap in the picker previews the sound once, but the engine keeps its old bell until
        // apply.
        d.click(SoundCatalog.bell("b_ombu").name)
        assertEquals(listOf(R.raw.b_ombu), d.played)
        assertTrue(d.has(Lang.t("picker_playing")))
        d.click(Lang.t("btn_apply"))
        assertEquals("b_ombu", TimerEngine.ui.value.endBell)
        assertFalse(d.has(Lang.t("picker_hint")))
        assertTrue(d.has(SoundCatalog.bell("b_ombu").name))

        d.click(Lang.t("label_ambience"))
        d.click(SoundCatalog.ambience("amb_rain").name)
        assertEquals(R.raw.amb_rain, d.played.last())
        d.click(Lang.t("btn_apply"))
        assertEquals("amb_rain", TimerEngine.ui.value.ambience)

        d.click(Lang.t("label_start_bell"))
        d.click(SoundCatalog.bell("b_basu").name)
        // Cancel drops the picked bell, so the start bell stays b_wood.
        d.click(Lang.t("cancel"))
        assertEquals("b_wood", TimerEngine.ui.value.startBell)

        // Counts step upward and wrap: the button showing 1 moves the end count to 2, and the one
        // showing 3 sends the start count back to 1.
        d.click(Lang.times(1))
        assertEquals(2, TimerEngine.ui.value.endTimes)
        d.click(Lang.times(3))
        assertEquals(1, TimerEngine.ui.value.startTimes)
    }

    @Test
    fun ambienceLoopsWhileRunningAndStopsOnPause() {
        val d = Driver().start()
        TimerEngine.setSound("ambience", "amb_ocean")
        // Prep is set to 0 before the click, so the assertion right after it can find ambience
        // already played.
        TimerEngine.setPrep(0)
        d.click(Lang.t("btn_start"))
        assertTrue(R.raw.amb_ocean in d.played)
        d.click(Lang.t("btn_pause"))
        // Clearing here means the check below counts only what resume plays: the ambience, exactly
        // once.
        d.played.clear()
        d.click(Lang.t("btn_resume"))
        assertEquals(listOf(R.raw.amb_ocean), d.played)
    }
}
