/*
 * Builds two secondary pages, settings and about, from small shared rows: Section heads a group,
 * Choice marks the current option, Note adds small text that can be tapped, and SwitchRow makes
 * the whole row the toggle. SettingsPage reads the language, theme, seasonal skin and
 * do-not-disturb state, and writes each change straight back through Lang, Theme, SeasonTheme and
 * DndGuard. The notification status is recomputed from NotificationManager during composition.
 * AboutPage shows AppInfo values, with rows that copy text, open mail or open the repository.
 */
package com.pelvator.zentimer

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(16.dp))
    Text(Lang.tx(title), color = C.secondary, fontSize = 13.sp)
    // Every section gets 16 dp of space above its label and a divider below it.
    HorizontalDivider(Modifier.padding(vertical = 6.dp), thickness = 1.dp, color = C.divider)
}

/**
 * The selected option is drawn in the accent color and semibold, and the full row width takes the
 * tap.
 */
@Composable
private fun Choice(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        color = if (on) C.accent else C.text,
        fontSize = 15.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
    )
}

@Composable
private fun Note(text: String, onClick: (() -> Unit)? = null) {
    Text(
        text,
        if (onClick == null) Modifier.padding(vertical = 4.dp) else Modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
        color = C.accentDim,
        fontSize = 12.sp,
    )
}

@Composable
private fun SwitchRow(title: String, on: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = on, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Lang.tx(title), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
        Text(Lang.tx(if (on) "switch_on" else "switch_off"), Modifier.padding(end = 8.dp), color = C.secondary, fontSize = 12.sp)
        // The Switch has no handler of its own, so a tap anywhere on the row goes through the
        // row's toggleable. A disabled row blocks both.
        Switch(checked = on, onCheckedChange = null, enabled = enabled)
    }
}

/** 设置页：语言、外观、节气换肤、静坐免打扰、计时通知。 */
@Composable
internal fun SettingsPage(ui: TimerEngine.Ui, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lang = Lang.watch()
    val theme by Theme.mode.collectAsState()
    val season by SeasonTheme.enabled.collectAsState()
    val dndActive by DndGuard.active.collectAsState()
    // DndGuard.enabled is read once into local state, and the switch callback below updates that
    // state. Unlike the other settings here, it is not collected from a flow.
    val dnd = remember { mutableStateOf(DndGuard.enabled(ctx)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp)) {
        PageHeader("title_settings", onBack)

        Section("settings_language")
        // Follow-system is never shown as selected.
        Choice(Lang.tx("lang_follow_system"), false) { Lang.followSystem(ctx) }
        Choice(Lang.tx("lang_hans"), lang == Lang.Mode.HANS) { Lang.set(ctx, Lang.Mode.HANS) }
        Choice(Lang.tx("lang_hant"), lang == Lang.Mode.HANT) { Lang.set(ctx, Lang.Mode.HANT) }
        Choice(Lang.tx("lang_en"), lang == Lang.Mode.EN) { Lang.set(ctx, Lang.Mode.EN) }
        Note(Lang.tx("settings_language_note"))

        Section("settings_theme")
        for ((m, label) in listOf(Theme.Mode.SYSTEM to "theme_system", Theme.Mode.DARK to "theme_dark", Theme.Mode.LIGHT to "theme_light")) {
            Choice(Lang.tx(label), theme == m) { Theme.set(ctx, m) }
        }
        Note(Lang.tx("theme_note"))

        Spacer(Modifier.height(16.dp))
        SwitchRow("season_fine_tune", season, true) { SeasonTheme.setEnabled(ctx, it) }
        Note(Lang.tx(if (ui.running) "season_note_running" else "season_note"))

        Spacer(Modifier.height(16.dp))
        // The switch is disabled wherever DndGuard.available() is false, and the unsupported note
        // below explains why.
        SwitchRow("dnd_title", dnd.value, DndGuard.available()) {
            DndGuard.setEnabled(ctx, it)
            dnd.value = it
        }
        Note(Lang.tx("dnd_sub"))
        // The first matching note wins: unsupported, then enabled but not granted (a tap opens the
        // policy access settings), then active.
        when {
            !DndGuard.available() -> Note(Lang.tx("dnd_unsupported"))
            dnd.value && !DndGuard.granted(ctx) -> Note(Lang.tx("dnd_denied")) {
                // If startActivity fails, the failure is dropped rather than crashing the page.
                runCatching {
                    ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            dndActive -> Note(Lang.tx("dnd_active"))
        }

        Section("settings_notify")
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // App-wide disabling is checked before the alarm channel. A null NotificationManager or a
        // missing channel falls through to notify_on.
        val status = when {
            nm?.areNotificationsEnabled() == false -> "notify_off"
            nm?.getNotificationChannel(TimerService.CHANNEL_ALARM)?.importance == NotificationManager.IMPORTANCE_NONE -> "notify_channel_off"
            else -> "notify_on"
        }
        Text(Lang.tx(status), color = C.text, fontSize = 15.sp)
        Note(Lang.tx("notify_hint")) {
            runCatching {
                ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}

/**
 * A row is tappable only when onClick is given, and then its value is drawn in the accent color as
 * a cue.
 */
@Composable
private fun InfoRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        (if (onClick == null) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().clickable(onClick = onClick)).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Lang.tx(label), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
        Text(value, color = if (onClick == null) C.secondary else C.accent, fontSize = 13.sp)
    }
}

/**
 * Shows a section heading followed by body text. Both arguments go through Lang.tx.
 */
@Composable
private fun Paragraph(title: String, body: String) {
    Section(title)
    Text(Lang.tx(body), color = C.text, fontSize = 13.sp)
}

/** 关于页：版本、作者、联系方式、仓库、许可与说明。 */
@Composable
internal fun AboutPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp)) {
        PageHeader("title_about", onBack)
        Text(Lang.tx("about_tagline"), color = C.accent, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        // Rows without onClick are display-only.
        InfoRow("about_version", AppInfo.VERSION)
        InfoRow("about_author", AppInfo.AUTHOR)
        InfoRow("about_official", AppInfo.OFFICIAL_ACCOUNT)
        // The toast appears only when the copy call reports success.
        InfoRow("about_email", AppInfo.EMAIL) {
            // When nothing opens mail, the address is copied instead.
            if (!AppInfo.mail(ctx) && AppInfo.copy(ctx, AppInfo.EMAIL)) toast(ctx, "copied")
        }
        InfoRow("about_wechat", AppInfo.WECHAT) { if (AppInfo.copy(ctx, AppInfo.WECHAT)) toast(ctx, "copied") }
        // The repository row is tappable only when AppInfo.repoIsUrl is true. Otherwise a pending
        // note takes its place.
        if (AppInfo.repoIsUrl) InfoRow("about_repo", AppInfo.REPO) { AppInfo.repo(ctx) }
        else Text(Lang.tx("about_repo_pending"), color = C.secondary, fontSize = 13.sp)
        InfoRow("about_license", AppInfo.LICENSE)
        Text(Lang.tx("about_license_body"), color = C.text, fontSize = 13.sp)
        Paragraph("about_privacy", "about_privacy_body")
        Paragraph("about_assets", "about_assets_body")
        Paragraph("about_custom", "about_custom_body")
        Paragraph("donate_title", "donate_body")
        Note(Lang.tx("donate_note"))
        Note(Lang.tx("donate_hint"))
        Spacer(Modifier.height(16.dp))
        Note(Lang.tx("about_offline_note"))
    }
}
