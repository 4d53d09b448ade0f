/*
 * Robolectric tests that drive the settings and about pages from the menu. They check that
 * language, theme and season choices change both the live state and the stored preferences. They
 * check that the about entries fire a mailto view intent, copy to the clipboard with a toast, and
 * open the repo link. They also check that turning on do-not-disturb ties an automatic zen rule
 * and an alarm to the start and stop of a sitting. Each test starts its own Driver and reaches a
 * page through open.
 */
package com.pelvator.zentimer

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.service.notification.Condition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class SettingsPagesTest {
    /**
     * A getter rather than a stored value, so each access returns the application Robolectric set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Both clicks go through Lang.t, so the menu is found under whatever language is current.
     */
    private fun open(d: Driver, menu: String) {
        d.click(Lang.t("menu"))
        d.click(Lang.t(menu))
    }

    @Test
    fun languageThemeAndSeasonFromTheSettingsPage() {
        val d = Driver().start()
        open(d, "menu_settings")
        d.click(Lang.t("lang_hans"))
        assertEquals(Lang.Mode.HANS, Lang.current)
        assertTrue(d.has("设置"))
        // Once Chinese is showing, the language buttons are clicked by their literal names rather
        // than through Lang.t.
        d.click("English")
        assertEquals(Lang.Mode.EN, Lang.current)
        assertTrue(d.has("Settings"))
        assertEquals("en", prefs(app).getString(Lang.KEY_LANG, null))
        d.click("简体中文")
        assertTrue(d.has("设置"))

        // Lang.t now returns Chinese labels again, which the page is showing after the switch
        // back.
        d.click(Lang.t("theme_dark"))
        assertEquals(Theme.Mode.DARK, Theme.current)
        assertEquals("dark", prefs(app).getString(Theme.KEY, null))

        assertTrue(SeasonTheme.enabled.value)
        d.click(Lang.t("season_fine_tune"))
        assertFalse(SeasonTheme.enabled.value)
        // The default of true makes this fail unless a false was actually written.
        assertFalse(prefs(app).getBoolean(SeasonTheme.KEY_FINE_TUNE, true))
    }

    @Test
    fun aboutPageMailsAndCopies() {
        val d = Driver().start()
        open(d, "menu_about")
        assertTrue(d.has(AppInfo.VERSION))
        d.click(Lang.t("about_email"))
        // nextStartedActivity takes the intent off Robolectric's queue, so the later call at the
        // repo click sees only the repo intent.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto:" + AppInfo.EMAIL, mail.dataString)
        d.click(Lang.t("about_wechat"))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(AppInfo.WECHAT, clip.getItemAt(0).text.toString())
        assertEquals(Lang.t("copied"), ShadowToast.getTextOfLatestToast())
        d.click(Lang.t("about_repo"))
        assertEquals(AppInfo.REPO, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun doNotDisturbFollowsTheSitting() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val d = Driver().start()
        open(d, "menu_settings")
        // Access to the notification policy is not yet granted, so the setting turns on but the
        // page shows the denied text; access is granted before going back to start a sitting.
        d.click(Lang.t("dnd_title"))
        assertTrue(DndGuard.enabled(app))
        assertTrue(d.has(Lang.t("dnd_denied")))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        d.click(Lang.t("btn_back"))

        d.click(Lang.t("btn_start"))
        // single() requires that starting a sitting created exactly one automatic zen rule; the
        // restart below reuses the same id.
        val id = nm.automaticZenRules.keys.single()
        assertEquals(Condition.STATE_TRUE, nm.getAutomaticZenRuleState(id))
        assertTrue(DndGuard.active.value)
        // A running sitting has an alarm scheduled, and stopping it cancels that alarm.
        assertNotNull(alarms.nextScheduledAlarm)
        d.click(Lang.t("btn_stop"))
        assertEquals(Condition.STATE_FALSE, nm.getAutomaticZenRuleState(id))
        assertNull(alarms.nextScheduledAlarm)

        d.click(Lang.t("btn_start"))
        assertEquals(Condition.STATE_TRUE, nm.getAutomaticZenRuleState(id))
        // Sending the alarm's PendingIntent and idling the looper plays out the alarm going off,
        // which ends do-not-disturb just as a stop click does.
        alarms.nextScheduledAlarm!!.operation!!.send()
        d.idle()
        assertEquals(Condition.STATE_FALSE, nm.getAutomaticZenRuleState(id))
        assertFalse(DndGuard.active.value)
    }
}
