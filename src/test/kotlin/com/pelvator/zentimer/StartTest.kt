/*
 * Robolectric test that the app opens on the main screen. It checks that the idle state, greeting,
 * a 15-minute time and the start button are shown. It also checks that the language code was
 * stored and that notification permission was the one request made.
 */
package com.pelvator.zentimer

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsOnTheMainScreen() {
        val d = Driver().start()
        // Prints the visible texts so a failing run shows what the screen held.
        println("main screen: " + d.texts())
        assertTrue(d.has(Lang.t("state_idle")))
        assertTrue(d.has(Lang.greetingLine()))
        assertTrue(d.has(TimerEngine.formatTime(15 * 60_000L)))
        assertTrue(d.has(Lang.t("btn_start")))
        // ZenApp set the language up; the first resume asked for notifications.
        assertEquals(Lang.current.code, prefs(d.activity).getString(Lang.KEY_LANG, null))
        // single() requires that exactly one permission was requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(d.activity).lastRequestedPermission.requestedPermissions.single())
    }
}
