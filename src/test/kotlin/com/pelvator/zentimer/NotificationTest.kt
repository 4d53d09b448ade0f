/*
 * Checks the foreground TimerService and NotificationContract. Starting a session yields an
 * ongoing countdown notification. Its actions, fed back into onStartCommand, move TimerEngine
 * between phases. StyleSelector.Caps decides the notification's category and extras. The service
 * also stops itself once the engine reaches DONE. Services are made through Driver.service, so
 * their lifecycle runs without the looper being idled.
 */
package com.pelvator.zentimer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.actionTitles() = actions.orEmpty().map { it.title.toString() }
    /**
     * Finds the action whose title is the current language's string for key and returns the Intent
     * held by its PendingIntent, ready to be passed straight to onStartCommand.
     */
    private fun Notification.action(key: String): Intent =
        shadowOf(actions.first { it.title == Lang.t(key) }.actionIntent).savedIntent

    @Test
    fun serviceShowsTheSessionAndItsActionsReachIt() {
        val d = Driver().start()
        d.click(Lang.t("btn_start"))
        // Clicking start only records a service start; the test then builds the service itself
        // from that recorded intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(TimerService::class.java.name, started.component!!.className)

        val service = d.service(started)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(Lang.t("app_title"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The default session opens in prep with 3:00 left, and the state label and time are
        // joined by " · ".
        assertEquals(Lang.t("state_prep") + " · 3:00", n.text())
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertEquals(listOf(Lang.t("btn_pause"), Lang.t("btn_stop")), n.actionTitles())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        // Start ids 2, 3 and 4 follow the 1 that Driver.service used for the first command.
        service.onStartCommand(n.action("btn_pause"), 0, 2)
        assertEquals(TimerEngine.Phase.PAUSED, TimerEngine.ui.value.phase)
        val paused = shadowOf(service).lastForegroundNotification
        // While paused, Pause is replaced by Resume and Stop stays second.
        assertEquals(listOf(Lang.t("btn_resume"), Lang.t("btn_stop")), paused.actionTitles())
        assertTrue(paused.text().startsWith(Lang.t("state_paused")))

        service.onStartCommand(paused.action("btn_resume"), 0, 3)
        // Resuming returns to PREP, not RUNNING, because the pause was taken during prep.
        assertEquals(TimerEngine.Phase.PREP, TimerEngine.ui.value.phase)

        // Stop is taken from the paused notification; its intent still reaches the service after
        // the resume.
        service.onStartCommand(paused.action("btn_stop"), 0, 4)
        assertEquals(TimerEngine.Phase.IDLE, TimerEngine.ui.value.phase)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun styleDecisionShapesTheNotification() {
        Driver().start()
        // A RUNNING state with 90 s left is copied from the engine's state, so build is tested
        // without a real session.
        val running = TimerEngine.ui.value.copy(phase = TimerEngine.Phase.RUNNING, remainingMs = 90_000L)
        // With 35 and every flag false, the base style gives the alarm category and neither the
        // promotion extra nor the focus extra.
        val base = NotificationContract.build(app, running, StyleSelector.Caps(35, false, false, false), true)
        assertEquals(Lang.t("notif_body") + "1:30", base.text())
        assertEquals(Notification.CATEGORY_ALARM, base.category)
        assertFalse(base.extras.containsKey("android.requestPromotedOngoing"))
        assertNull(base.extras.getString("miui.focus.param"))

        // With 36 and the next two flags true, promotion is requested and the category is left
        // null.
        val chip = NotificationContract.build(app, running, StyleSelector.Caps(36, true, true, false), true)
        assertTrue(chip.extras.getBoolean("android.requestPromotedOngoing"))
        assertNull(chip.category)

        // The fourth flag adds the focus extra, whose text carries the formatted 1:30.
        val focus = NotificationContract.build(app, running, StyleSelector.Caps(35, false, false, true), true)
        assertTrue(focus.extras.getString("miui.focus.param")!!.contains("1:30"))
        val dark = NotificationContract.build(app, running, StyleSelector.Caps(35, false, false, true), false)
        // The same caps with the last build argument false give no focus extra.
        assertNull(dark.extras.getString("miui.focus.param"))
    }

    @Test
    fun tickingServiceStopsItselfWhenTheSessionEnds() {
        val d = Driver().start()
        TimerEngine.setDuration(1)
        // A one-minute sitting with no prep runs straight to its end.
        TimerEngine.setPrep(0)
        d.click(Lang.t("btn_start"))
        val service = d.service(shadowOf(app).nextStartedService)
        val nm = app.getSystemService(NotificationManager::class.java)
        d.idle(1000)
        // After a second of ticking, notification 1001 is posted again with the running body text.
        assertTrue(shadowOf(nm).getNotification(1001).let { it != null && it.text().startsWith(Lang.t("notif_body")) })
        // 61 s covers the 60 s sitting with a second to spare.
        d.idle(61_000)
        assertEquals(TimerEngine.Phase.DONE, TimerEngine.ui.value.phase)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
