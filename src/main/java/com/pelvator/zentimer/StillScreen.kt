/*
 * Main screen of the timer. StillScreen hosts a navigation drawer and switches between MainPage
 * and the presets, settings and about pages, with dialogs for choosing sounds and saving presets.
 * TimerEngine.ui is collected as state and passed down, while user actions call TimerEngine
 * directly, and the screen redraws from the next emitted state. While a session runs, the screen
 * ticks the engine every frame and keeps the display on. Presets live in PresetStore, and a shared
 * integer version forces the preset lists to re-read the store after each apply, save or delete.
 */
package com.pelvator.zentimer

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shows a short toast with the Lang.t text for a key.
 */
internal fun toast(ctx: Context, key: String) = Toast.makeText(ctx, Lang.t(key), Toast.LENGTH_SHORT).show()

/** Applies a preset unless a session runs; shared by the quick row and the presets page. */
internal fun applyPreset(ctx: Context, p: Preset) {
    // TimerEngine.applyPreset returns false while a session runs. Only a successful apply is
    // marked in the store.
    if (TimerEngine.applyPreset(p)) {
        PresetStore.markApplied(ctx, p.id)
        toast(ctx, "preset_applied")
    } else toast(ctx, "preset_running_block")
}

/**
 * 主屏：抽屉菜单 + 计时页 / 二级页；返回键先收抽屉、再退页，主页两秒内连按两次退出。
 */
@Composable
fun StillScreen() {
    val ctx = LocalContext.current
    val activity = ctx as? Activity
    val ui by TimerEngine.ui.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Null means the main timer page, and any Screen value shows that secondary page instead.
    val page = remember { mutableStateOf<Screen?>(null) }
    // Set by the first back press on the main page. A second press while it is still true finishes
    // the activity.
    val backOnce = remember { mutableStateOf(false) }
    // True while the save-preset dialog is open. The dialog is shown over whichever page is
    // current.
    val saving = remember { mutableStateOf(false) }
    // Bumped after every preset change so the lists read the store again.
    val presetsVer = remember { mutableIntStateOf(0) }

    // The engine is ticked once a frame while a session runs; TimerService ticks it in the background.
    LaunchedEffect(ui.running) {
        // Each step waits for one frame before ticking, so the engine advances about once per
        // display frame. The effect is cancelled and restarted whenever ui.running changes.
        while (ui.running) {
            withFrameMillis { }
            TimerEngine.tick()
        }
    }
    // Adds FLAG_KEEP_SCREEN_ON when a session starts. The returned disposable runs when running
    // changes or when the screen leaves composition.
    DisposableEffect(ui.running) {
        if (ui.running) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }
    // Keyed on backOnce, so each new first press starts the reset. A false value does nothing.
    LaunchedEffect(backOnce.value) { if (backOnce.value) ClearBackOnceAfterDelay(backOnce).run() }
    BackHandler {
        // Clearing page returns to the main page without touching backOnce, so exiting still needs
        // two presses on the main page.
        when {
            drawerState.isOpen -> scope.launch { CloseDrawer(drawerState).run() }
            page.value != null -> page.value = null
            backOnce.value -> activity?.finish()
            else -> {
                backOnce.value = true
                toast(ctx, "back_again")
            }
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = C.elevated) {
                Spacer(Modifier.height(24.dp))
                // Each drawer entry sets the page first and then closes the drawer in a coroutine,
                // because closing the drawer suspends.
                for ((s, label) in listOf(Screen.PRESETS to "menu_presets", Screen.SETTINGS to "menu_settings", Screen.ABOUT to "menu_about")) {
                    Text(
                        Lang.tx(label),
                        modifier = Modifier.fillMaxWidth().clickable {
                            page.value = s
                            scope.launch { TapCloseDrawer(drawerState).run() }
                        }.padding(horizontal = 24.dp, vertical = 16.dp),
                        color = C.text,
                        fontSize = 16.sp,
                    )
                }
            }
        },
    ) {
        Box(Modifier.fillMaxSize().background(C.bg)) {
            // All secondary pages share this back action, which returns to the main page.
            val back = { page.value = null }
            when (page.value) {
                // MainPage gets the preset version as a plain Int to read. PresetsPage gets the
                // MutableIntState so it can bump the version itself.
                null -> MainPage(ui, presetsVer.intValue,
                    onMenu = { scope.launch { OpenDrawer(drawerState).run() } },
                    onManage = { page.value = Screen.PRESETS },
                    onSave = { saving.value = true },
                    onApplied = { presetsVer.intValue++ })
                Screen.PRESETS -> PresetsPage(presetsVer, back) { saving.value = true }
                Screen.SETTINGS -> SettingsPage(ui, back)
                Screen.ABOUT -> AboutPage(back)
            }
        }
    }
    // Closing the dialog, whether saved or not, bumps the version so both preset lists re-read the
    // store.
    if (saving.value) PresetSaveDialog(ui) {
        saving.value = false
        presetsVer.intValue++
    }
}

@Composable
private fun MainPage(
    ui: TimerEngine.Ui,
    presetsVer: Int,
    onMenu: () -> Unit,
    onManage: () -> Unit,
    onSave: () -> Unit,
    onApplied: () -> Unit,
) {
    val ctx = LocalContext.current
    Lang.watch()
    val pageScroll = rememberScrollState()
    // Key of the open duration editor: "ring" for the one under the ring, or "duration", "prep" or
    // "interval" for a row. It is null when no editor is open, and at most one is open at a time.
    val editing = remember { mutableStateOf<String?>(null) }
    // Reported by the open editor through onStageChange and passed to the tap handler.
    val wheelShowing = remember { mutableStateOf(false) }
    val tapDownScroll = remember { mutableIntStateOf(0) }
    // Root-relative bottoms, in pixels, of the page viewport and of the opened sound fold. They
    // are used to scroll the fold into view.
    val viewportBottom = remember { mutableIntStateOf(0) }
    val foldBottom = remember { mutableIntStateOf(0) }
    val foldOpen = remember { mutableStateOf(false) }
    // Names the sound the picker dialog is for: "start", "interval", "end" or "ambience". Null
    // keeps the dialog closed.
    val picker = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(foldOpen.value) {
        if (!foldOpen.value) return@LaunchedEffect
        // Waits for the opened fold and the viewport to be measured, then for the page to grow
        // long enough, and scrolls the fold's bottom into view.
        val (fold, viewport) = AwaitBottomsMeasured(foldBottom, viewportBottom).run()
        // For example, a fold bottom of 2100 px, a viewport bottom of 1800 px and a current scroll
        // of 300 give a target of 600, which is 300 px further down. A fold already inside the
        // viewport needs no scroll.
        if (fold <= viewport) return@LaunchedEffect
        val target = pageScroll.value + fold - viewport
        AwaitMaxScroll(pageScroll, target).run()
        pageScroll.animateScrollTo(target)
    }

    Column(
        Modifier.fillMaxSize()
            .onGloballyPositioned { viewportBottom.intValue = it.boundsInRoot().bottom.toInt() }
            .pointerInput(editing.value, PointerTapHandler(editing, pageScroll, tapDownScroll, wheelShowing))
            .verticalScroll(pageScroll)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(Lang.tx("menu"), Modifier.clickable(onClick = onMenu).padding(vertical = 8.dp), color = C.secondary, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text(Lang.tx("app_title"), color = C.text, fontSize = 16.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(Lang.greetingLine(), color = C.secondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        // The state label key comes from the phase name, so PAUSED reads state_paused.
        Text(Lang.tx("state_" + ui.phase.name.lowercase()), color = C.text, fontSize = 18.sp)
        if (ui.catchUp) Text(Lang.tx("catchup"), color = C.accentDim, fontSize = 12.sp)
        Spacer(Modifier.height(20.dp))

        // The ring: progress on the track, the time inside; a tap opens the duration presets.
        val track = C.track
        val accent = C.accent
        Box(
            Modifier.size(220.dp).clickable(null, indication = null) {
                if (ui.running) toast(ctx, "toast_running")
                else editing.value = if (editing.value == "ring") null else "ring"
            },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize().padding(6.dp)) {
                val w = 6.dp.toPx()
                drawArc(track, 0f, 360f, useCenter = false, style = Stroke(w))
                // The progress arc starts at twelve o'clock and sweeps clockwise over the full
                // track. Progress 0.25 draws a quarter ring to three o'clock.
                drawArc(accent, -90f, 360f * ui.progress, useCenter = false, style = Stroke(w, cap = StrokeCap.Round))
            }
            Text(
                TimerEngine.formatTime(if (ui.phase == TimerEngine.Phase.PREP) ui.prepLeftMs else ui.remainingMs),
                color = C.text,
                fontSize = 40.sp,
            )
        }
        if (!ui.running) {
            Text(Lang.tx(if (editing.value == "ring") "hint_tap_ring_close" else "hint_tap_ring"), color = C.accentDim, fontSize = 11.sp)
        }
        if (editing.value == "ring") {
            // The ring editor always starts in editing mode and closes only when it reports false.
            // Commits go straight to TimerEngine.setDuration.
            DurationSetting(
                label = Lang.tx("section_duration"),
                value = ui.durationMin,
                mode = DurationMode.HOUR_MINUTE,
                enabled = !ui.running,
                editing = true,
                onEditingChange = { if (!it) editing.value = null },
                onCommit = TimerEngine::setDuration,
                onStageChange = { wheelShowing.value = it },
                chrome = false,
            )
        }
        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The single main button's label follows the phase, and PREP and RUNNING both offer
            // pause.
            val main = when (ui.phase) {
                TimerEngine.Phase.IDLE -> "btn_start"
                TimerEngine.Phase.PREP, TimerEngine.Phase.RUNNING -> "btn_pause"
                TimerEngine.Phase.PAUSED -> "btn_resume"
                TimerEngine.Phase.DONE -> "btn_again"
            }
            // Any open editor is closed before the main action starts or changes the session.
            TextButton(onClick = { editing.value = null; TimerEngine.mainAction() }) {
                Text(Lang.tx(main), color = C.accent, fontSize = 16.sp)
            }
            // Stop is offered only while ui.running is true.
            if (ui.running) TextButton(onClick = { TimerEngine.stop() }) {
                Text(Lang.tx("btn_stop"), color = C.secondary, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        // Session settings; while a session runs the rows are disabled, and a layer over each
        // (hit first, since a disabled clickable still takes the press) explains why.
        for ((k, label, mode) in listOf(
            Triple("duration", "section_duration", DurationMode.HOUR_MINUTE),
            Triple("prep", "section_prep", DurationMode.MINUTE_SECOND),
            Triple("interval", "section_interval", DurationMode.MINUTES_ONLY),
        )) {
            Box {
                // Opening a row sets editing to that row's key, which closes any other editor.
                // Only the row being edited may update wheelShowing.
                DurationSetting(
                    label = Lang.tx(label),
                    value = when (k) { "duration" -> ui.durationMin; "prep" -> ui.prepSec; else -> ui.intervalMin },
                    mode = mode,
                    enabled = !ui.running,
                    editing = editing.value == k,
                    onEditingChange = { editing.value = if (it) k else null },
                    onCommit = { v ->
                        when (k) {
                            "duration" -> TimerEngine.setDuration(v)
                            "prep" -> TimerEngine.setPrep(v)
                            else -> TimerEngine.setInterval(v)
                        }
                    },
                    onStageChange = { if (editing.value == k) wheelShowing.value = it },
                )
                // The overlay matches the row's size and is drawn above it, so during a session it
                // takes every tap.
                if (ui.running) Box(Modifier.matchParentSize().clickable(null, indication = null) { toast(ctx, "toast_running") })
            }
        }
        Spacer(Modifier.height(16.dp))

        // Bells and ambience, folded.
        Row(
            Modifier.fillMaxWidth().clickable {
                // foldBottom is reset on each toggle, so the scroll effect waits for a new
                // measurement instead of reusing the bottom from the previous opening.
                foldOpen.value = !foldOpen.value
                foldBottom.intValue = 0
            }.padding(vertical = 12.dp),
        ) {
            Text(Lang.tx("sound_group"), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
            Text(Lang.tx(if (foldOpen.value) "fold_expanded" else "fold_collapsed"), color = C.secondary, fontSize = 12.sp)
        }
        HorizontalDivider(thickness = 1.dp, color = C.divider)
        if (foldOpen.value) {
            Column(Modifier.onGloballyPositioned { foldBottom.intValue = it.boundsInRoot().bottom.toInt() }) {
                // A row tap opens that bell's picker, and tapping the times text calls cycleTimes
                // for the same key.
                SoundRow("label_start_bell", SoundCatalog.bell(ui.startBell), ui.startTimes, { picker.value = "start" }) { TimerEngine.cycleTimes("start") }
                SoundRow("label_interval_bell", SoundCatalog.bell(ui.intervalBell), ui.intervalTimes, { picker.value = "interval" }) { TimerEngine.cycleTimes("interval") }
                SoundRow("label_end_bell", SoundCatalog.bell(ui.endBell), ui.endTimes, { picker.value = "end" }) { TimerEngine.cycleTimes("end") }
                // Ambience has no repeat count, so no times text is shown and its cycle action is
                // empty.
                SoundRow("label_ambience", SoundCatalog.ambience(ui.ambience), null, { picker.value = "ambience" }) { }
            }
        }
        Spacer(Modifier.height(16.dp))

        // Quick presets: the most recent ones, a tap applies.
        val presets = remember(presetsVer) { PresetStore.all(ctx) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(Lang.tx("preset_quick"), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
            Text(Lang.tx("preset_manage"), Modifier.clickable(onClick = onManage).padding(8.dp), color = C.accent, fontSize = 13.sp)
        }
        if (presets.isEmpty()) Text(Lang.tx("preset_quick_empty"), color = C.secondary, fontSize = 12.sp)
        // Only the first three presets, in the store's order, are listed. Applying one bumps the
        // version so both lists refresh.
        for (p in presets.take(3)) {
            Text(
                p.name,
                Modifier.fillMaxWidth().clickable { applyPreset(ctx, p); onApplied() }.padding(vertical = 10.dp),
                color = C.accent,
                fontSize = 14.sp,
            )
        }
        // Keyed by language, since the shared label lambda reads Lang.t once per composition.
        key(Lang.watch()) {
            TextButton(onClick = onSave, content = ComposableSingletons_MainActivityKt.addPresetLabel)
        }
    }
    // The picker is composed outside the scrolling column and closes by clearing picker.
    picker.value?.let { k -> SoundPickerDialog(k, ui) { picker.value = null } }
}

@Composable
private fun SoundRow(label: String, sound: Sound, times: Int?, onOpen: () -> Unit, onCycle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(Lang.tx(label), Modifier.weight(1f), color = C.text, fontSize = 15.sp)
        Text(sound.name, color = C.accent, fontSize = 13.sp)
        // Null times hides the tappable count, as for ambience.
        if (times != null) {
            Text(Lang.times(times), Modifier.clickable(onClick = onCycle).padding(horizontal = 10.dp), color = C.secondary, fontSize = 13.sp)
        }
    }
}

/** 铃声 / 背景音选择：点格试听，「确定」才生效；关闭即停试听。 */
@Composable
private fun SoundPickerDialog(key: String, ui: TimerEngine.Ui, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val isAmbience = key == "ambience"
    val items = if (isAmbience) SoundCatalog.ambiences else SoundCatalog.bells
    // The dialog opens with the sound currently set for this key selected.
    val current = when (key) {
        "start" -> SoundCatalog.bell(ui.startBell).id
        "interval" -> SoundCatalog.bell(ui.intervalBell).id
        "end" -> SoundCatalog.bell(ui.endBell).id
        else -> SoundCatalog.ambience(ui.ambience).id
    }
    // Both states are handed to the cell builder. The choice held in selected takes effect only
    // through the confirm button.
    val playing = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf(current) }
    // The cell builder is rebuilt only when the list of items changes.
    val cell = remember(items) { SoundPickerItem(items, playing, selected, isAmbience, ctx) }
    // Every close stops both players first, whether it applies or cancels. Only apply passes the
    // selection to TimerEngine.setSound under this dialog's key.
    fun close(apply: Boolean) {
        BellPlayer.release()
        AmbiencePlayer.stop()
        if (apply) TimerEngine.setSound(key, selected.value)
        onClose()
    }
    AlertDialog(
        onDismissRequest = { close(false) },
        containerColor = C.elevated,
        title = { Text(Lang.tx("picker_$key"), color = C.text, fontSize = 17.sp) },
        text = {
            Column {
                Text(Lang.tx("picker_hint"), color = C.secondary, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                LazyVerticalGrid(
                    GridCells.Fixed(3),
                    Modifier.height(380.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        items.size,
                        key = SoundPickerItemKey({ it.id }, items)::invoke,
                        span = SoundPickerItemSpan({ _, _ -> GridItemSpan(1) }, items),
                        contentType = SoundPickerContentType(SoundPickerDefaultKey, items),
                    ) { i -> cell(this, i) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { close(true) }) { Text(Lang.tx("btn_apply"), color = C.accent) } },
        dismissButton = { TextButton(onClick = { close(false) }) { Text(Lang.tx("cancel"), color = C.secondary) } },
    )
}

/** 保存当前设置为预设；名称留空时用默认名。 */
@Composable
private fun PresetSaveDialog(ui: TimerEngine.Ui, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The name starts empty on each opening, because the dialog leaves composition when it closes.
    val name = remember { mutableStateOf("") }
    // Confirm trims the name and falls back to PresetStore.defaultName when nothing remains, so a
    // name of only spaces gets the default. If save returns false, the toast shows preset_max, and
    // the dialog closes either way.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = C.elevated,
        title = { Text(Lang.tx("preset_dialog_title"), color = C.text, fontSize = 17.sp) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                singleLine = true,
                placeholder = { Text(Lang.tx("preset_name_hint"), color = C.secondary) },
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val n = name.value.trim().ifEmpty { PresetStore.defaultName(ui) }
                    toast(ctx, if (PresetStore.save(ctx, TimerEngine.snapshot(n))) "preset_saved" else "preset_max")
                    onClose()
                },
                content = ComposableSingletons_MainActivityKt.saveConfirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletons_MainActivityKt.saveCancelLabel) },
    )
}

/** Title row of a secondary page, with its back control. */
@Composable
internal fun PageHeader(title: String, onBack: () -> Unit) {
    // Only the back text is clickable, and the title is plain text.
    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(Lang.tx("btn_back"), Modifier.clickable(onClick = onBack).padding(end = 16.dp, top = 8.dp, bottom = 8.dp), color = C.secondary, fontSize = 14.sp)
        Text(Lang.tx(title), color = C.text, fontSize = 18.sp)
    }
}

/** 预设页：列表、应用、删除（先确认）、保存当前。 */
@Composable
private fun PresetsPage(presetsVer: MutableIntState, onBack: () -> Unit, onSave: () -> Unit) {
    val ctx = LocalContext.current
    Lang.watch()
    // Keyed on the shared version, so an apply here, a delete below or a save in the dialog
    // re-reads the store.
    val presets = remember(presetsVer.intValue) { PresetStore.all(ctx) }
    // Holds the preset awaiting delete confirmation. The confirm dialog shows while it is
    // non-null.
    val deleting = remember { mutableStateOf<Preset?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp)) {
        PageHeader("title_presets", onBack)
        if (presets.isEmpty()) {
            Text(Lang.tx("preset_empty"), color = C.text, fontSize = 15.sp)
            Text(Lang.tx("preset_empty_hint"), color = C.secondary, fontSize = 12.sp)
        }
        for (p in presets) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the name or summary applies the preset. The version is bumped even when
                // the apply was blocked.
                Column(Modifier.weight(1f).clickable { applyPreset(ctx, p); presetsVer.intValue++ }.padding(vertical = 10.dp)) {
                    Text(p.name, color = C.text, fontSize = 15.sp)
                    Text(p.summary(), color = C.secondary, fontSize = 12.sp)
                }
                // Delete only stores the preset to confirm; nothing is removed yet.
                Text(Lang.tx("btn_delete"), Modifier.clickable { deleting.value = p }.padding(8.dp), color = C.secondary, fontSize = 13.sp)
            }
            HorizontalDivider(thickness = 1.dp, color = C.divider)
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onSave) { Text(Lang.tx("preset_save"), color = C.accent) }
    }
    // Confirm removes the preset by id, shows a toast, clears the pending delete and bumps the
    // version. Dismissing or cancelling only clears the pending delete.
    deleting.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            containerColor = C.elevated,
            title = ComposableSingletons_MainActivityKt.emptyTitle,
            text = ComposableSingletons_MainActivityKt.deleteConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        PresetStore.remove(ctx, p.id)
                        toast(ctx, "preset_deleted")
                        deleting.value = null
                        presetsVer.intValue++
                    },
                    content = ComposableSingletons_MainActivityKt.deleteConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }, content = ComposableSingletons_MainActivityKt.deleteCancelLabel) },
        )
    }
}
