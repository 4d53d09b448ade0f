/*
 * Runs whole sessions through Driver. Covered are a sitting with pause and end bell, prep followed
 * by start and interval bells, and recovery from stored prefs after the process was gone. A
 * session whose end has passed is settled silently; a live one comes back running in the service.
 * A pause during prep survives a restart. Back-button handling is checked with the drawer and
 * pages. Bells are checked through Driver.played, and screen-on through the window flag.
 */
package com.pelvator.zentimer

import android.os.Looper
import android.view.WindowManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private fun keepsScreenOn(d: Driver) =
        d.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun sitsAOneMinuteSessionWithPauseAndEndBell() {
        val d = Driver().start()
        TimerEngine.setDuration(1)
        TimerEngine.setPrep(0)
        d.idle()
        d.click(Lang.t("btn_start"))
        assertTrue(d.has(Lang.t("state_running")))
        // With no prep, the start bell b_wood plays at once, and only once.
        assertEquals(listOf(R.raw.b_wood), d.played)
        assertTrue(keepsScreenOn(d))
        repeat(20) { d.idle(1000) }
        // Twenty one-second idles leave 40 s of the 60 s.
        assertTrue(d.texts().toString(), d.has("0:40"))

        d.click(Lang.t("btn_pause"))
        assertTrue(d.has(Lang.t("state_paused")))
        repeat(30) { d.idle(1000) }
        // Thirty seconds paused leave the time at 0:40.
        assertTrue(d.has("0:40"))
        d.click(Lang.t("btn_resume"))
        assertTrue(d.has(Lang.t("state_running")))
        // 41 s covers the 40 s left plus one more tick.
        repeat(41) { d.idle(1000) }

        assertEquals(TimerEngine.Phase.DONE, TimerEngine.ui.value.phase)
        assertTrue(d.has(Lang.t("state_done")))
        assertTrue(d.has(Lang.t("btn_again")))
        // The catchup text appears only for a session settled after the fact.
        assertFalse(d.has(Lang.t("catchup")))
        // The end bell b_kangse follows the start bell, each played once.
        assertEquals(listOf(R.raw.b_wood, R.raw.b_kangse), d.played)
        assertFalse(keepsScreenOn(d))
    }

    @Test
    fun prepThenStartBellThenIntervalBells() {
        val d = Driver().start()
        TimerEngine.setDuration(5)
        TimerEngine.setPrep(60)
        TimerEngine.setInterval(2)
        TimerEngine.setSound("interval", "b_gong")
        d.click(Lang.t("btn_start"))
        assertTrue(d.has(Lang.t("state_prep")))
        assertTrue(d.has("1:00"))
        // A 60 s prep shows 1:00 and plays no bell until it ends.
        assertTrue(d.played.isEmpty())
        d.minutes(1)
        assertTrue(d.has(Lang.t("state_running")))
        assertEquals(listOf(R.raw.b_wood), d.played)
        d.minutes(5)
        // A five-minute sitting with a two-minute interval rings b_gong at minutes 2 and 4, then
        // b_kangse at 5.
        assertEquals(listOf(R.raw.b_wood, R.raw.b_gong, R.raw.b_gong, R.raw.b_kangse), d.played)
    }

    @Test
    fun aSessionThatEndedWhileTheProcessWasGoneSettlesSilently() {
        // Writes prefs as an earlier process left them: RUNNING for 20 minutes, an end_wall one
        // minute in the past, and a run id.
        prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("phase", "RUNNING").putInt("duration_min", 20)
            .putLong("end_wall", System.currentTimeMillis() - 60_000L).putString("run_id", "r-old")
            .commit()
        val d = Driver().start()
        assertEquals(TimerEngine.Phase.DONE, TimerEngine.ui.value.phase)
        assertTrue(d.has(Lang.t("state_done")))
        assertTrue(d.has(Lang.t("catchup")))
        // Settled on start as DONE with catchup shown and no bell, even though the run id was
        // never settled.
        assertTrue(d.played.isEmpty())
    }

    @Test
    fun aRunningSessionComesBackRunningInTheService() {
        prefs(RuntimeEnvironment.getApplication()).edit()
            .putString("phase", "RUNNING").putInt("duration_min", 20)
            .putLong("end_wall", System.currentTimeMillis() + 600_000L).putString("run_id", "r-live")
            .commit()
        // Only reset is used and no activity is made, so the service's create is what restores the
        // engine.
        Driver().reset()
        Robolectric.buildService(TimerService::class.java).create()
        val ui = TimerEngine.ui.value
        assertEquals(TimerEngine.Phase.RUNNING, ui.phase)
        // An end ten minutes ahead leaves between 590 s and 600 s, allowing for the time the test
        // takes.
        assertTrue(ui.toString(), ui.remainingMs in 590_000L..600_000L)
    }

    /** The engine is instrumented so that its wall clock moves with Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = ["com.pelvator.zentimer.TimerEngine"])
    fun aPrepPausedThenResumedComesBackWithTheWholeSitting() {
        val d = Driver().start()
        TimerEngine.setDuration(15)
        TimerEngine.setPrep(180)
        d.click(Lang.t("btn_start"))
        d.minutes(1)
        d.click(Lang.t("btn_pause"))
        // One minute of a 3-minute prep passes, then five minutes paused, so 2:00 of prep remains
        // on resume.
        d.minutes(5)
        d.click(Lang.t("btn_resume"))
        assertTrue(d.has("2:00"))
        // The process is gone for three minutes; prep would have ended one minute ago.
        d.reset()
        // Three minutes of looper clock pass with no activity or service; instrumentation makes
        // the engine's wall clock follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        Robolectric.buildService(TimerService::class.java).create()
        val ui = TimerEngine.ui.value
        assertEquals(TimerEngine.Phase.RUNNING, ui.phase)
        // Prep ended one minute into the gap, so one minute of the 15 is gone: 14:00.
        assertEquals("14:00", TimerEngine.formatTime(ui.remainingMs))
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val d = Driver().start()
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle()
        assertEquals(Lang.t("back_again"), ShadowToast.getTextOfLatestToast())
        assertFalse(d.activity.isFinishing)
        // 2.5 s is past the two-second window, so the next back only shows the toast again.
        d.idle(2500)
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle()
        assertFalse(d.activity.isFinishing)
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle()
        // A second press within the window finishes the activity.
        assertTrue(d.activity.isFinishing)
    }

    @Test
    fun drawerOpensPagesAndBackLeavesThem() {
        val d = Driver().start()
        d.click(Lang.t("menu"))
        d.click(Lang.t("menu_about"))
        assertTrue(d.has(Lang.t("about_tagline")))
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle()
        assertTrue(d.has(Lang.t("state_idle")))
        assertFalse(d.has(Lang.t("about_tagline")))
        d.click(Lang.t("menu"))
        d.click(Lang.t("menu_presets"))
        assertTrue(d.has(Lang.t("preset_empty")))
        d.click(Lang.t("btn_back"))
        assertTrue(d.has(Lang.t("state_idle")))
        // With the drawer open, back only closes it; the next back is the main screen's.
        d.click(Lang.t("menu"))
        // With the drawer open, back closes it and shows no toast.
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle(1000)
        assertNull(ShadowToast.getTextOfLatestToast())
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.idle()
        // The next back is the main screen's first press, so it only warns.
        assertEquals(Lang.t("back_again"), ShadowToast.getTextOfLatestToast())
        assertFalse(d.activity.isFinishing)
    }
}
