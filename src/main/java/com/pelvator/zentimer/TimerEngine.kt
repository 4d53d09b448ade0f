package com.pelvator.zentimer

import android.content.Context
import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Countdown in phases: optional preparation → sitting → done.
 * State lives outside the Activity; timing uses elapsedRealtime, and a due end is settled
 * once per run id so the end bell cannot be fired twice for the same run.
 */
object TimerEngine {

    /** Shipped default values — the single source of truth. */
    object Defaults {
        const val DURATION_MIN = 15          // 默认时长: 15 分钟
        const val DURATION_MAX_MIN = 24 * 60 - 1  // 用户可设: 1 分钟 ~ 23 小时 59 分钟
        const val PREP_SEC = 3 * 60          // 准备期 3 分钟
        const val PREP_MAX_SEC = 659         // 准备期上限 (秒)
        const val INTERVAL_MIN = 0           // 0 = 关闭
        const val START_BELL = "b_wood"
        const val INTERVAL_BELL = "none"     // 默认静默
        const val END_BELL = "b_kangse"
        const val AMBIENCE = "none"          // 默认静默
        const val START_TIMES = 3            // 起始铃连敲三次
        const val BELL_TIMES = 1             // 中段与结束敲一次
    }

    enum class Phase { IDLE, PREP, RUNNING, PAUSED, DONE }

    data class Ui(
        val phase: Phase = Phase.IDLE,
        val remainingMs: Long = Defaults.DURATION_MIN * 60_000L,
        val totalMs: Long = Defaults.DURATION_MIN * 60_000L,
        val prepLeftMs: Long = 0L,
        val durationMin: Int = Defaults.DURATION_MIN,
        val intervalMin: Int = Defaults.INTERVAL_MIN,
        val prepSec: Int = Defaults.PREP_SEC,
        val startBell: String = Defaults.START_BELL,
        val intervalBell: String = Defaults.INTERVAL_BELL,
        val endBell: String = Defaults.END_BELL,
        val ambience: String = Defaults.AMBIENCE,
        val startTimes: Int = Defaults.START_TIMES,
        val intervalTimes: Int = Defaults.BELL_TIMES,
        val endTimes: Int = Defaults.BELL_TIMES,
        /** True if the run was settled without playing the end bell. */
        val catchUp: Boolean = false,
    ) {
        /**
         * PAUSED counts as running, so the duration, interval, prep and preset setters stay
         * blocked until stop().
         */
        val running: Boolean get() = phase == Phase.PREP || phase == Phase.RUNNING || phase == Phase.PAUSED
        val progress: Float
            get() {
                val prepTotal = prepSec * 1000L
                // A paused state is treated as prep only when prepLeftMs > 0. pause() and
                // restore() set that field only when pausedFrom is PREP.
                if (prepTotal > 0 && (phase == Phase.PREP || (phase == Phase.PAUSED && prepLeftMs > 0))) {
                    // Prep progress counts up while sitting progress counts down. For example, 60
                    // s left of a 180 s prep gives 0.667, and 5 of 15 min left gives 0.333.
                    return ((prepTotal - prepLeftMs).toFloat() / prepTotal).coerceIn(0f, 1f)
                }
                if (totalMs <= 0) return 0f
                return (remainingMs.toFloat() / totalMs).coerceIn(0f, 1f)
            }
    }

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    private const val KEY_DEFAULTS_VER = "defaults_ver"
    private const val DEFAULTS_VER = 2
    private lateinit var app: Context

    private var endAt = 0L
    private var nextIntervalAt = 0L
    private var pausedLeftMs = 0L
    private var plannedEndWall = 0L
    private var prepEndAt = 0L
    private var pausedFrom = Phase.RUNNING
    /**
     * An empty string means no run is active. clearRunState resets both ids to empty.
     */
    private var runId = ""
    private var endBellFiredFor = ""

    fun init(ctx: Context) {
        // Only the first call takes effect. Keeping the application context avoids holding on to
        // an Activity.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        Lang.init(app)
        migrateDefaults()
        restore()
    }

    /** Value guard: invalid values get a safe finite duration. */
    private fun sanitizeDuration(min: Int): Int =
        if (min < 1) Defaults.DURATION_MIN else min.coerceIn(1, Defaults.DURATION_MAX_MIN)

    /** One-shot upgrade of stored defaults once; later user choices are preserved. */
    private fun migrateDefaults() {
        val p = prefs(app)
        if (p.getInt(KEY_DEFAULTS_VER, 0) >= DEFAULTS_VER) return
        // Never change defaults underneath a live or paused run; the migration is retried on a later init.
        val phase = p.getString("phase", "IDLE")
        if (phase in setOf("PREP", "RUNNING", "PAUSED")) return
        p.edit().apply {
            // A stored duration of exactly 10 or 5 min is moved to the current default; any other
            // user value is kept.
            if (p.getInt("duration_min", -1) == 10) putInt("duration_min", Defaults.DURATION_MIN)
            if (p.getInt("duration_min", -1) == 5) putInt("duration_min", Defaults.DURATION_MIN)
            if (p.getInt("prep_sec", -1) == 10) putInt("prep_sec", Defaults.PREP_SEC)
            // Replace old default sounds with the current ones.
            if (p.getString("start_bell", null) == "b_basu") putString("start_bell", Defaults.START_BELL)
            if (p.getString("interval_bell", null) == "b_wood") putString("interval_bell", Defaults.INTERVAL_BELL)
            if (p.getString("end_bell", null) == "b_gong") putString("end_bell", Defaults.END_BELL)
            if (p.getInt("start_times", -1) == 1) putInt("start_times", Defaults.START_TIMES)
            // The version is written in the same edit as the replacements, so a successful
            // migration never runs again.
            putInt(KEY_DEFAULTS_VER, DEFAULTS_VER)
        }.apply()
    }

    /** Reads user settings from prefs; stored values may be invalid and are sanitised. */
    private fun readSettings(): Ui {
        val p = prefs(app)
        val rawDur = p.getInt("duration_min", Defaults.DURATION_MIN)
        val safeDur = sanitizeDuration(rawDur)
        // The corrected value is written back, so the next read sees a valid duration.
        if (safeDur != rawDur) p.edit().putInt("duration_min", safeDur).apply()
        val total = (if (safeDur < 0) 0 else safeDur).toLong() * 60_000L
        return Ui(
            totalMs = total,
            remainingMs = total,
            durationMin = safeDur,
            intervalMin = p.getInt("interval_min", Defaults.INTERVAL_MIN),
            prepSec = p.getInt("prep_sec", Defaults.PREP_SEC),
            startBell = p.getString("start_bell", Defaults.START_BELL) ?: Defaults.START_BELL,
            intervalBell = p.getString("interval_bell", Defaults.INTERVAL_BELL) ?: Defaults.INTERVAL_BELL,
            endBell = p.getString("end_bell", Defaults.END_BELL) ?: Defaults.END_BELL,
            ambience = p.getString("ambience", Defaults.AMBIENCE) ?: Defaults.AMBIENCE,
            startTimes = p.getInt("start_times", Defaults.START_TIMES).coerceIn(1, 3),
            intervalTimes = p.getInt("interval_times", Defaults.BELL_TIMES).coerceIn(1, 3),
            endTimes = p.getInt("end_times", Defaults.BELL_TIMES).coerceIn(1, 3),
        )
    }

    private fun persist() {
        val u = _ui.value
        val nowEl = SystemClock.elapsedRealtime()
        val nowWall = System.currentTimeMillis()
        // commit() writes synchronously, so the state is on disk before the caller continues.
        prefs(app).edit()
            .putString("phase", u.phase.name)
            .putLong("total_ms", u.totalMs)
            .putInt("duration_min", u.durationMin)
            .putInt("interval_min", u.intervalMin)
            .putInt("prep_sec", u.prepSec)
            .putString("start_bell", u.startBell)
            .putString("interval_bell", u.intervalBell)
            .putString("end_bell", u.endBell)
            .putString("ambience", u.ambience)
            .putInt("start_times", u.startTimes)
            .putInt("interval_times", u.intervalTimes)
            .putInt("end_times", u.endTimes)
            .putLong("paused_left", pausedLeftMs)
            .putString("paused_from", pausedFrom.name)
            // start_wall is always written as 0; the running deadline is derived from endAt.
            .putLong("start_wall", 0L)
            .putLong("end_wall", if (u.phase == Phase.RUNNING) nowWall + (endAt - nowEl) else 0L)
            .putLong("prep_wall", if (u.phase == Phase.PREP) nowWall + (prepEndAt - nowEl) else 0L)
            .putLong("planned_end_wall", plannedEndWall)
            .putString("run_id", runId)
            .putString("end_bell_fired_for", endBellFiredFor)
            .putBoolean("catch_up", u.catchUp)
            .commit()
    }

    private fun restore() {
        val p = prefs(app)
        val settings = readSettings()
        val nowEl = SystemClock.elapsedRealtime()
        val nowWall = System.currentTimeMillis()
        plannedEndWall = p.getLong("planned_end_wall", 0L)
        // Prefs without a run id get one derived from the stored wall clocks.
        runId = p.getString("run_id", null)?.takeIf { it.isNotEmpty() }
            ?: "legacy-${p.getLong("end_wall", 0L)}-${p.getLong("planned_end_wall", 0L)}"
        endBellFiredFor = p.getString("end_bell_fired_for", "") ?: ""
        when (p.getString("phase", "IDLE")) {
            Phase.RUNNING.name -> {
                val msLeft = p.getLong("end_wall", 0L) - nowWall
                if (msLeft <= 0) {
                    // Past the deadline: let the settlement policy grade it without a bell.
                    endAt = nowEl + msLeft
                    _ui.value = settings.copy(phase = Phase.RUNNING, remainingMs = 0)
                    // A run that ended while the process was gone is settled without a bell, so
                    // reopening the app never rings late.
                    settleIfDue(nowEl, allowBell = false)
                } else {
                    endAt = nowEl + msLeft; nextIntervalAt = nextIntervalFrom(nowEl, settings.intervalMin)
                    _ui.value = settings.copy(phase = Phase.RUNNING, remainingMs = msLeft)
                    startAmbience(settings.ambience)
                    TimerService.start(app)
                }
            }
            Phase.PREP.name -> {
                val prepMsLeft = p.getLong("prep_wall", 0L) - nowWall
                if (prepMsLeft > 0) {
                    prepEndAt = nowEl + prepMsLeft
                    _ui.value = settings.copy(phase = Phase.PREP, remainingMs = settings.totalMs, prepLeftMs = prepMsLeft)
                    TimerService.start(app)
                } else {
                    // Instead of firing the opening bell on revival, continue from the wall end that was
                    // recorded when the original run began. This covers a kill or reboot inside prep.
                    val msLeft = if (plannedEndWall > 0L) plannedEndWall - nowWall else settings.totalMs
                    if (plannedEndWall > 0L && msLeft <= 0L) {
                        endAt = nowEl + msLeft
                        _ui.value = settings.copy(phase = Phase.RUNNING, remainingMs = 0)
                        settleIfDue(nowEl, allowBell = false)
                    } else {
                        val safeMsLeft = msLeft.coerceAtLeast(0L)
                        endAt = nowEl + safeMsLeft; nextIntervalAt = nextIntervalFrom(nowEl, settings.intervalMin)
                        _ui.value = settings.copy(phase = Phase.RUNNING, remainingMs = safeMsLeft)
                        startAmbience(settings.ambience)
                        TimerService.start(app)
                    }
                }
            }
            Phase.PAUSED.name -> {
                // An unknown stored name falls back to RUNNING instead of throwing.
                pausedLeftMs = p.getLong("paused_left", settings.totalMs); pausedFrom = runCatching { Phase.valueOf(p.getString("paused_from", Phase.RUNNING.name) ?: Phase.RUNNING.name) }.getOrDefault(Phase.RUNNING)
                _ui.value = settings.copy(phase = Phase.PAUSED, remainingMs = pausedLeftMs, prepLeftMs = if (pausedFrom == Phase.PREP) pausedLeftMs else 0)
                TimerService.start(app)
            }
            Phase.DONE.name -> _ui.value = settings.copy(
                phase = Phase.DONE,
                remainingMs = 0L,
                prepLeftMs = 0L,
                catchUp = p.getBoolean("catch_up", false),
            )
            else -> _ui.value = settings
        }
    }

    private fun newRunId(): String = "r-${UUID.randomUUID()}"

    /**
     * Settles a due end once per run; the end bell plays only when [allowBell] is set and the
     * settlement policy asks for it.
     */
    private fun settleIfDue(nowEl: Long, allowBell: Boolean): Boolean {
        val u = _ui.value
        val outcome = SettlementPolicy.decide(u.phase.name, endAt, nowEl, runId, endBellFiredFor, allowBell)
        when (outcome) {
            SettlementPolicy.Outcome.NONE -> return false
            SettlementPolicy.Outcome.ALREADY_SETTLED -> {
                // Already DONE (e.g. after restore()): nothing to write.
                if (u.phase != Phase.DONE) {
                    _ui.value = u.copy(phase = Phase.DONE, remainingMs = 0L, prepLeftMs = 0L)
                    persist()
                }
                // Do Not Disturb is released even when the run was already settled.
                DndGuard.onSittingEnd(app)
                return true
            }
            else -> Unit
        }
        // Mark this run's end bell as fired before anything can play it.
        endBellFiredFor = runId
        // The fired marker is committed synchronously before the state flips to DONE and before
        // any bell plays. If the process dies after this point, restore() reads a marker equal to
        // the run id, so the same run cannot ring its end bell a second time.
        prefs(app).edit()
            .putString("run_id", runId)
            .putString("end_bell_fired_for", endBellFiredFor)
            .commit()
        // Ambience stops before the end bell so the two do not overlap.
        AmbiencePlayer.stop()
        _ui.value = u.copy(phase = Phase.DONE, remainingMs = 0L, prepLeftMs = 0L,
            catchUp = outcome == SettlementPolicy.Outcome.SETTLE_SILENT)
        persist()
        if (outcome == SettlementPolicy.Outcome.SETTLE_WITH_BELL) {
            // The bell plays only after DONE has been persisted, so the stored state never says
            // RUNNING while the end bell is sounding.
            BellPlayer.playOnce(runId, app, SoundCatalog.bell(u.endBell).res, 1f, u.endTimes)
        }
        DndGuard.onSittingEnd(app)
        return true
    }

    private fun clearRunState() {
        runId = ""
        endBellFiredFor = ""
        prefs(app).edit().putString("phase", "IDLE")
            .putString("run_id", "").putString("end_bell_fired_for", "").putBoolean("catch_up", false).commit()
    }

    private fun startAmbience(id: String) {
        val res = SoundCatalog.ambience(id).res
        if (res != 0) AmbiencePlayer.start(app, res, 0.5f)
    }

    /**
     * Plays the interval bell once a boundary has been crossed, and advances the next boundary
     * past `nowEl` so a stalled frame can't fire its backlog later.
     */
    private fun fireIntervals(nowEl: Long,intervalMin: Int, bellId: String, times: Int) {
        if (intervalMin <= 0) return
        if (nextIntervalAt > 0 && nextIntervalAt <= nowEl) {
            BellPlayer.play(app, SoundCatalog.bell(bellId).res, 0.7f, times)
            val step = intervalMin.toLong() * 60_000L
            var next = nextIntervalAt
            // Example: with a 5 min step, next at 10:00 and now at 17:30, one bell plays and next
            // becomes 20:00. The missed 15:00 boundary is dropped.
            while (next <= nowEl) next += step   // skip past, never replay a missed burst
            nextIntervalAt = next
        }
    }

    fun setDuration(min: Int) {
        if (_ui.value.running) return
        val m = sanitizeDuration(min)
        val ms = m * 60_000L
        _ui.value = _ui.value.copy(phase = Phase.IDLE, totalMs = ms, remainingMs = ms, durationMin = m, catchUp = false)
        persist()
    }
    /**
     * 0 turns interval bells off; other values are capped at 120 min.
     */
    fun setInterval(min: Int) { if (_ui.value.running) return; _ui.value = _ui.value.copy(intervalMin = min.coerceIn(0, 120)); persist() }
    fun setPrep(sec: Int) {
        if (_ui.value.running) return
        // Prep is kept within 0..659 s; 0 skips prep entirely.
        _ui.value = _ui.value.copy(prepSec = sec.coerceIn(0, Defaults.PREP_MAX_SEC)); persist()
    }

    /**
     * Sounds may change during a run. settleIfDue reads endBell at the moment of settling, so a
     * mid-run change decides which end bell plays.
     */
    fun setSound(key: String, id: String) {
        val u = _ui.value
        _ui.value = when (key) {
            "start" -> u.copy(startBell = id)
            "interval" -> u.copy(intervalBell = id)
            "end" -> u.copy(endBell = id)
            "ambience" -> u.copy(ambience = id)
            else -> u
        }
        persist()
    }

    /** Cycle a bell's repeat count 1→2→3→1 (start/interval/end). */
    fun cycleTimes(key: String) {
        val u = _ui.value
        val cur = when (key) { "start" -> u.startTimes; "interval" -> u.intervalTimes; "end" -> u.endTimes; else -> return }
        // Counts outside 1..3 always wrap to 1 on the next press.
        val next = if (cur >= 3) 1 else cur + 1
        _ui.value = when (key) {
            "start" -> u.copy(startTimes = next)
            "interval" -> u.copy(intervalTimes = next)
            else -> u.copy(endTimes = next)
        }
        persist()
    }

    /** Snapshot the current settings as a preset. */
    fun snapshot(name: String) = Preset(System.currentTimeMillis().toString(), name, _ui.value.durationMin, _ui.value.intervalMin, _ui.value.prepSec, _ui.value.startBell, _ui.value.intervalBell, _ui.value.endBell, _ui.value.ambience, _ui.value.startTimes, _ui.value.intervalTimes, _ui.value.endTimes)

    /** Apply a preset (not while a session is live). The duration is sanitised like in setDuration. */
    fun applyPreset(p: Preset): Boolean {
        if (_ui.value.running) return false  // block while a session is live
        val durationMin = sanitizeDuration(p.durationMin)
        val ms = durationMin * 60_000L
        _ui.value = _ui.value.copy(
            phase = Phase.IDLE, totalMs = ms, remainingMs = ms, durationMin = durationMin, intervalMin = p.intervalMin, prepSec = p.prepSec,
            startBell = p.startBell, intervalBell = p.intervalBell, endBell = p.endBell,
            ambience = p.ambience,
            startTimes = p.startTimes.coerceIn(1, 3), intervalTimes = p.intervalTimes.coerceIn(1, 3), endTimes = p.endTimes.coerceIn(1, 3),
            catchUp = false)
        persist()
        return true
    }

    fun mainAction() = when (_ui.value.phase) {
        Phase.IDLE, Phase.DONE -> start()
        Phase.RUNNING, Phase.PREP -> pause()
        Phase.PAUSED -> resume()
    }

    fun start() {
        // A fresh id is committed before anything else, so a restore after this point cannot match
        // the previous run's fired marker.
        runId = newRunId()
        endBellFiredFor = ""
        prefs(app).edit().putString("run_id", runId).putString("end_bell_fired_for", "").putBoolean("catch_up", false).commit()
        val u0 = _ui.value
        // The length comes from durationMin, not remainingMs, so starting again from DONE always
        // gives the full duration.
        val ms = u0.durationMin * 60_000L
        val u = u0.copy(remainingMs = ms, totalMs = ms, catchUp = false)
        _ui.value = u
        val now = SystemClock.elapsedRealtime()
        val nowWall = System.currentTimeMillis()
        val prepMs = if (u.prepSec > 0) u.prepSec * 1000L else 0L
        // The planned wall-clock end covers the prep window plus the sitting.
        plannedEndWall = nowWall + prepMs + ms
        startAmbience(u.ambience); TimerService.start(app)
        DndGuard.onSittingStart(app, plannedEndWall)
        if (prepMs > 0) {
            prepEndAt = now + prepMs
            _ui.value = u.copy(phase = Phase.PREP, prepLeftMs = prepMs)
            persist()
            return
        }
        beginRunning()
    }

    private fun beginRunning() {
        val u = _ui.value
        val now = SystemClock.elapsedRealtime()
        // With prep, this start bell rings when prep ends; without prep, it rings as soon as
        // start() is called.
        BellPlayer.play(app, SoundCatalog.bell(u.startBell).res, 0.7f, u.startTimes)
        nextIntervalAt = nextIntervalFrom(now, u.intervalMin)
        // The deadline counts from when prep actually ended, so a prep tick that arrives late
        // shifts this end slightly past plannedEndWall.
        endAt = now + u.totalMs
        _ui.value = u.copy(phase = Phase.RUNNING, remainingMs = u.totalMs, prepLeftMs = 0, catchUp = false)
        persist()
    }

    fun pause() {
        val u = _ui.value
        when (u.phase) {
            // If the deadline has already passed, pausedLeftMs is 0, and resume() then settles
            // instead of restarting.
            Phase.RUNNING -> { pausedLeftMs = (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0); pausedFrom = Phase.RUNNING }
            Phase.PREP -> { pausedLeftMs = (prepEndAt - SystemClock.elapsedRealtime()).coerceAtLeast(0); pausedFrom = Phase.PREP }
            else -> return
        }
        AmbiencePlayer.stop()
        _ui.value = u.copy(phase = Phase.PAUSED, remainingMs = pausedLeftMs, prepLeftMs = if (pausedFrom == Phase.PREP) pausedLeftMs else 0)
        persist()
    }

    fun resume() {
        val u = _ui.value
        if (u.phase != Phase.PAUSED) return
        // A sitting fully elapsed while paused: settle now, since tick() does nothing while PAUSED.
        // A prep with nothing left goes back to PREP, and the next tick starts the sitting.
        if (pausedLeftMs <= 0L && pausedFrom != Phase.PREP) {
            val now = SystemClock.elapsedRealtime()
            endAt = now
            _ui.value = u.copy(phase = Phase.RUNNING, remainingMs = 0L)
            settleIfDue(now, allowBell = true)
            return
        }
        val now = SystemClock.elapsedRealtime()
        startAmbience(u.ambience)
        if (pausedFrom == Phase.PREP) {
            prepEndAt = now + pausedLeftMs
            _ui.value = u.copy(phase = Phase.PREP, remainingMs = u.totalMs, prepLeftMs = pausedLeftMs)
            // The planned end, which restore() reads once prep is over, and Do Not Disturb both
            // move on by the pause: the remaining prep plus the whole sitting.
            plannedEndWall = System.currentTimeMillis() + pausedLeftMs + u.totalMs
            DndGuard.onSittingStart(app, plannedEndWall)
        } else {
            endAt = now + pausedLeftMs
            nextIntervalAt = nextIntervalFrom(now, u.intervalMin)   // only future interval bells; missed ones don't catch up
            _ui.value = u.copy(phase = Phase.RUNNING, remainingMs = pausedLeftMs, prepLeftMs = 0)
            DndGuard.onSittingStart(app, System.currentTimeMillis() + pausedLeftMs)
        }
        persist()
    }

    fun stop() {
        BellPlayer.release(); AmbiencePlayer.stop()
        TimerService.stop(app); DndGuard.onSittingEnd(app)
        val u = _ui.value; val ms = u.durationMin * 60_000L
        _ui.value = u.copy(phase = Phase.IDLE, remainingMs = ms, totalMs = ms, prepLeftMs = 0, catchUp = false)
        // clearRunState commits IDLE and an empty run id. persist() then rewrites the same fields
        // from the IDLE state.
        clearRunState()
        persist()
    }

    /** Advances the countdown: ends prep, fires interval bells and settles a due end. */
    fun tick() {
        val u = _ui.value
        val now = SystemClock.elapsedRealtime()
        when (u.phase) {
            Phase.PREP -> {
                val left = prepEndAt - now
                // Any overshoot past the prep deadline is not subtracted from the sitting.
                if (left <= 0) beginRunning()
                else _ui.value = u.copy(prepLeftMs = left, remainingMs = u.totalMs)
            }
            Phase.RUNNING -> {
                // Settling comes first, so the last frame never plays an interval bell at the
                // moment the end is due.
                if (settleIfDue(now, allowBell = true)) return
                // Remaining time comes from the deadline, not from counting frames.
                val remaining = (endAt - now).coerceAtLeast(0)
                fireIntervals(now, u.intervalMin,u.intervalBell,u.intervalTimes)
                _ui.value = u.copy(remainingMs = remaining)
            }
            else -> {}
        }
    }

    /** H:MM:SS / M:SS */
    fun formatTime(ms: Long): String {
        // Seconds are rounded up. For example, 1 ms shows "0:01" and 59_001 ms shows "1:00". Only
        // 0 ms shows "0:00".
        val total = (ms + 999) / 1000   // round up so we never show ":00" early
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    fun releaseAudio() { BellPlayer.release(); AmbiencePlayer.stop() }

    /**
     * 0 means "no interval bell"; fireIntervals ignores nextIntervalAt values of 0.
     */
    private fun nextIntervalFrom(now: Long, intervalMin: Int): Long =
        if (intervalMin > 0) now + intervalMin * 60_000L else 0L
}
