/*
 * Checks, with native graphics so that real pixels are drawn, that changing theme mode, the
 * seasonal switch and the language each redraw the main screen. The background is read off a
 * rendered bitmap and compared with the bg that SeasonTheme.palette gives for the current season.
 * The steps run in order on one activity, so each check depends on the settings left by the one
 * before it.
 */
package com.pelvator.zentimer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LooksTest {
    /** The screen's background, read off a drawn frame beside the page's content. */
    private fun background(d: Driver): Int {
        val view = d.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Samples a pixel three pixels in from the left edge at mid-height, beside the page's
        // content, so it shows only the screen's background.
        return bmp.getPixel(3, view.height / 2)
    }

    private fun paper(dark: Boolean): Int {
        val any = Color.Black
        // Builds from an all-black base, so only the dark flag and the current season shape the bg
        // that the drawn screen is compared with.
        return SeasonTheme.palette(dark, SeasonTheme.current, StillColors(any, any, any, any, any, any, any, any, any, any, dark)).bg.toArgb()
    }

    @Test
    fun themeSeasonAndLanguageRedrawTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        val d = Driver().start()
        // The first frame already expects the light seasonal paper, so the test assumes the
        // seasonal switch starts on.
        assertEquals(paper(false), background(d))
        Theme.set(app, Theme.Mode.DARK)
        d.idle()
        assertEquals(paper(true), background(d))
        SeasonTheme.setEnabled(app, false)
        d.idle()
        val darkBase = background(d)
        // With the tint off, the dark screen must differ from the seasonal dark paper.
        assertTrue(darkBase != paper(true))
        Theme.set(app, Theme.Mode.LIGHT)
        d.idle()
        val lightBase = background(d)
        // Plain light must differ both from the seasonal light paper and from plain dark.
        assertTrue(lightBase != paper(false) && lightBase != darkBase)
        SeasonTheme.setEnabled(app, true)
        d.idle()
        assertEquals(paper(false), background(d))

        Lang.set(app, Lang.Mode.HANS)
        d.idle()
        // After one idle, the idle greeting is shown in the newly chosen language.
        assertTrue(d.has("准备好了，随时开始"))
        Lang.set(app, Lang.Mode.EN)
        d.idle()
        assertTrue(d.has("Ready when you are"))
        assertTrue(d.has("+ Save current"))
    }
}
