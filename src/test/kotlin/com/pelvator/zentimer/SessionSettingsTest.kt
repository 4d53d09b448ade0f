/*
 * Drives the duration, prep and interval editors as a user would, on a tall screen. Choices are
 * made by radio options, by a wheel set through NumberPicker, and by Apply or Cancel, and results
 * are read back from TimerEngine.ui and the text shown. Tests also close an editor with an outside
 * tap and try the editors during a running session. Each test starts a fresh Driver, so engine
 * defaults such as 15 minutes and a 0 interval hold at the start.
 */
package com.pelvator.zentimer

import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class SessionSettingsTest {
    /**
     * Finds radio options by their RadioButton role; an empty list means no choice editor is open.
     */
    private fun radios(d: Driver) = d.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }

    private fun radio(d: Driver, label: String) {
        radios(d).first { n -> n.config[SemanticsProperties.Text].any { it.text == label } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        d.idle()
    }

    /**
     * Walks the view tree depth first, so column 0 is the first NumberPicker found.
     */
    private fun pickers(v: View): List<NumberPicker> = when (v) {
        is NumberPicker -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Turns a wheel as a finger would: the picker reports the new index to its listener. */
    private fun turn(d: Driver, column: Int, index: Int) {
        val picker = pickers(d.activity.window.decorView)[column]
        // Called reflectively because the public setter does not notify the value-change listener;
        // with true, the listener sees the change.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(picker, index, true)
        d.idle()
    }

    @Test
    fun setsDurationPrepAndIntervalThroughTheirEditors() {
        val d = Driver().start()
        // The default 15-minute duration shows as 15:00, and clicking it opens the choices with
        // their hint.
        d.click("15:00")
        assertTrue(d.has(Lang.t("hint_tap_ring_close")))
        radio(d, "30 " + Lang.t("unit_min_short"))
        assertEquals(30, TimerEngine.ui.value.durationMin)
        assertTrue(d.has("30:00"))
        // Picking a radio applies the value and closes the editor.
        assertTrue(radios(d).isEmpty())

        d.click(Lang.t("section_duration"))
        d.click(Lang.t("duration_custom"))
        // Index 1 of the first wheel gives 90 minutes, shown as 1:30:00.
        turn(d, 0, 1)
        d.click(Lang.t("btn_apply"))
        assertEquals(90, TimerEngine.ui.value.durationMin)
        assertTrue(d.has("1:30:00"))

        d.click(Lang.t("section_prep"))
        radio(d, "1 " + Lang.t("unit_min_short"))
        assertEquals(60, TimerEngine.ui.value.prepSec)

        d.click(Lang.t("section_interval"))
        // Index 10 gives a 10-minute interval.
        turn(d, 0, 10)
        d.click(Lang.t("btn_apply"))
        assertEquals(10, TimerEngine.ui.value.intervalMin)
        assertTrue(d.has("10 " + Lang.t("unit_min_short")))
    }

    @Test
    fun aTapOutsideAnOpenEditorClosesItAndCancelKeepsTheValue() {
        val d = Driver().start()
        d.click(Lang.t("section_duration"))
        // The duration editor offers four radio choices.
        assertEquals(4, radios(d).size)
        val greeting = d.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == Lang.greetingLine() } }
        // A tap on the greeting, outside the editor, closes it without changing anything.
        d.tapAt(greeting.boundsInWindow.center.x, greeting.boundsInWindow.center.y)
        assertTrue(radios(d).isEmpty())

        d.click(Lang.t("section_interval"))
        turn(d, 0, 5)
        d.click(Lang.t("cancel"))
        // Cancel drops the turned wheel, so the interval stays at its default of 0.
        assertEquals(0, TimerEngine.ui.value.intervalMin)
    }

    @Test
    fun settingsAreRefusedWhileASessionRuns() {
        val d = Driver().start()
        d.click(Lang.t("btn_start"))
        d.tap(Lang.t("section_prep"))
        // During a session, opening the prep editor only shows the running toast.
        assertEquals(Lang.t("toast_running"), ShadowToast.getTextOfLatestToast())
        assertTrue(radios(d).isEmpty())
        // Cleared so the next assertion proves that a new toast was shown.
        ShadowToast.reset()
        // Right after start, the ring shows the 3:00 of prep left, so that text is the node
        // tapped.
        d.tap(TimerEngine.formatTime(3 * 60_000L))
        assertEquals(Lang.t("toast_running"), ShadowToast.getTextOfLatestToast())
        assertFalse(d.has(Lang.t("hint_tap_ring_close")))
        TimerEngine.setDuration(40)
        // The engine itself ignores setDuration while running, so the duration stays at 15.
        assertEquals(15, TimerEngine.ui.value.durationMin)
    }
}
