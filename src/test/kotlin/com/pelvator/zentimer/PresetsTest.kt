/*
 * Drives presets through the UI on a tall 360×1000 dp screen. It saves from the main screen's add
 * button, applies presets from the main screen and the manage page, deletes through a confirm
 * dialog, hits the PresetStore.MAX cap, and tries to apply during a session. Each step is checked
 * three ways: by toast, by PresetStore.all and by the text on screen. Both tests share engine
 * state set through TimerEngine setters before the clicks.
 */
package com.pelvator.zentimer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class PresetsTest {
    /**
     * Opens the save dialog, sets the name and confirms. Driver.click idles after each click, so
     * the dialog's nodes are present before SetText.
     */
    private fun save(d: Driver, name: String) {
        d.click("+ " + Lang.t("preset_add"))
        assertTrue(d.has(Lang.t("preset_dialog_title")))
        // The first node with SetText is the dialog's name field; its text is set as accessibility
        // would set it.
        d.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(name))
        d.idle()
        d.click(Lang.t("btn_confirm"))
    }

    @Test
    fun savesAppliesDeletesAndCapsPresets() {
        val d = Driver().start()
        TimerEngine.setDuration(20)
        save(d, "Morning")
        assertEquals(Lang.t("preset_saved"), ShadowToast.getTextOfLatestToast())
        TimerEngine.setDuration(45)
        TimerEngine.setPrep(0)
        d.idle()
        // A name of two spaces is saved under PresetStore.defaultName for the current state, which
        // is why the list shows that name.
        save(d, "  ")
        val blankName = PresetStore.defaultName(TimerEngine.ui.value)
        assertTrue(d.has(blankName))

        d.click("Morning")
        assertEquals(20, TimerEngine.ui.value.durationMin)
        // Morning keeps the 180 s prep in effect when it was saved; the later setPrep(0) shaped
        // only the second preset.
        assertEquals(180, TimerEngine.ui.value.prepSec)
        assertEquals(Lang.t("preset_applied"), ShadowToast.getTextOfLatestToast())

        d.click(Lang.t("preset_manage"))
        // The manage page shows each preset's summary.
        assertTrue(d.has(PresetStore.all(RuntimeEnvironment.getApplication()).first { it.name == blankName }.summary()))
        d.click(blankName)
        assertEquals(45, TimerEngine.ui.value.durationMin)
        assertEquals(0, TimerEngine.ui.value.prepSec)

        d.click(Lang.t("btn_delete"))
        assertTrue(d.has(Lang.t("preset_delete_confirm")))
        d.click(Lang.t("btn_delete_ok"))
        assertEquals(Lang.t("preset_deleted"), ShadowToast.getTextOfLatestToast())
        // One of the two saved presets is left after the delete.
        assertEquals(1, PresetStore.all(RuntimeEnvironment.getApplication()).size)

        d.click(Lang.t("btn_back"))
        // One preset plus nine more saves reach PresetStore.MAX, which this assertion pins at ten.
        repeat(9) { i -> d.idle(); save(d, "P$i") }
        assertEquals(PresetStore.MAX, PresetStore.all(RuntimeEnvironment.getApplication()).size)
        d.idle()
        save(d, "One too many")
        // An extra save is refused with the preset_max toast, and the count stays at MAX.
        assertEquals(Lang.t("preset_max"), ShadowToast.getTextOfLatestToast())
        assertEquals(PresetStore.MAX, PresetStore.all(RuntimeEnvironment.getApplication()).size)
        // The cap only stops additions: a saved preset can still be rewritten.
        val first = PresetStore.all(RuntimeEnvironment.getApplication()).first()
        // save returns true when an existing id is rewritten, even at the cap.
        assertTrue(PresetStore.save(RuntimeEnvironment.getApplication(), first.copy(name = "Renamed")))
        assertTrue(PresetStore.all(RuntimeEnvironment.getApplication()).any { it.name == "Renamed" })
    }

    @Test
    fun presetsAreRefusedWhileASessionRuns() {
        val d = Driver().start()
        TimerEngine.setDuration(20)
        save(d, "Evening")
        TimerEngine.setDuration(30)
        d.click(Lang.t("btn_start"))
        // Once the session has started, applying a preset only shows the block toast, and the
        // 30-minute duration stays.
        d.click("Evening")
        assertEquals(Lang.t("preset_running_block"), ShadowToast.getTextOfLatestToast())
        assertEquals(30, TimerEngine.ui.value.durationMin)
    }
}
