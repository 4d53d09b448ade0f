/*
 * Keeps a countdown advancing while the app is in the background or the screen is off, by running
 * as a foreground service that polls TimerEngine every quarter second on the main looper.
 * onStartCommand applies any pause, resume or stop action, posts the foreground notification,
 * takes a partial wake lock and starts the tick loop once, guarded by alive. Each tick builds a
 * key from phase, language, whole seconds left and, when paused, the formatted time, and
 * re-notifies only when that key changes. The screen receiver and onStartCommand reset the key so
 * the next tick re-notifies, and the loop ends the service once the engine reports it is not
 * running.
 */
package com.pelvator.zentimer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

/**
 * 倒计时前台服务，保证息屏 / 进后台时计时不停。
 *
 * 每 [TICK_MS] 调一次 [TimerEngine.tick]；通知只在 lastNoteKey（阶段 / 语言 / 倒计时秒数 /
 * 暂停显示时间）变化时才重建下发。
 */
class TimerService : Service() {

    /**
     * The main-looper handler runs tickTask on the main thread, where onStartCommand and the
     * receiver's onReceive also run, so lastNoteKey is only touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set on the first start and cleared in onDestroy, so a run that is already queued returns
     * without rescheduling itself.
     */
    private var alive = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var lastNoteKey = ""

    /** 屏幕亮灭状态，由 [screenReceiver] 维护。 */
    @Volatile private var screenOn = true
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Only SCREEN_ON and SCREEN_OFF are registered, so any action other than SCREEN_ON
            // means the screen is off.
            val on = intent.action == Intent.ACTION_SCREEN_ON
            // A repeated broadcast for the same state is ignored, so it does not force a rebuild.
            if (screenOn == on) return
            screenOn = on
            // 强制下一拍重建通知
            lastNoteKey = ""
            Log.i(TAG, "screen on=$on")
        }
    }

    private val tickTask = object : Runnable {
        override fun run() {
            if (!alive) return
            TimerEngine.tick()
            val s = TimerEngine.ui.value

            // Once the engine has finished or been stopped, the service ends itself and the loop
            // is not posted again.
            if (!s.running) { stopSelf(); return }

            // PREP 阶段取准备剩余时长，其余取计时剩余时长
            val prepLeft = if (s.phase == TimerEngine.Phase.PREP) s.prepLeftMs else s.remainingMs

            // 亮屏且焦点能力可用时，RUNNING / PREP 按整秒计入 key
            val countdownSec = if (screenOn && FocusCapability.available() && (s.phase == TimerEngine.Phase.RUNNING || s.phase == TimerEngine.Phase.PREP)) {
                (prepLeft / 1000L).toString()
            } else ""

            // key 不变则跳过重建；PAUSED 附带显示时间
            val noteKey = "${s.phase.name}|${Lang.current.code}|$countdownSec" +
                (if (s.phase == TimerEngine.Phase.PAUSED) "|${TimerEngine.formatTime(prepLeft)}" else "")
            // For example, RUNNING with 12,750 ms left and the screen on gives the key RUNNING,
            // the language code and 12. The key stays the same over about four ticks, until less
            // than 12,000 ms is left, so the notification is posted about once a second. With the
            // screen off, the seconds part is left out, so a running timer is re-notified only
            // when its phase or language changes.
            if (noteKey != lastNoteKey) {
                lastNoteKey = noteKey
                push(s)
            }
            // The next tick is posted after every tick, including ticks that skip the notify.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** 下发通知快照，失败忽略。 */
    private fun push(s: TimerEngine.Ui) {
        // The key was already updated before this call, so if the notify fails here, it is not
        // retried until the key changes again.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try {
            nm.notify(NOTI_ID, NotificationContract.build(this, s, capsFor(nm), screenOn))
        } catch (_: Throwable) {}
    }

    /** 服务侧能判断的能力值。 */
    private fun capsFor(nm: NotificationManager) = StyleSelector.Caps(
        Build.VERSION.SDK_INT,
        canPromote(nm),
        false,
        FocusCapability.available(),
        runCatching { nm.areNotificationsEnabled() }.getOrDefault(true),
        false,
    )

    /**
     * The SDK check short-circuits, so canPostPromotedNotifications is never called below API 36.
     * It is looked up by name, since the build compiles against API 35, which lacks it.
     */
    private fun canPromote(nm: NotificationManager): Boolean =
        runCatching { Build.VERSION.SDK_INT >= 36 &&
            nm.javaClass.getMethod("canPostPromotedNotifications").invoke(nm) == true }.getOrDefault(false)

    override fun onCreate() {
        super.onCreate()
        // The engine is initialised before onStartCommand reads TimerEngine.ui to build the first
        // notification.
        TimerEngine.init(this)
        createChannel()
        FocusCapability.probe(this)
        // 亮灭屏广播只能动态注册；注册失败不影响计时
        try {
            registerReceiver(screenReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF)
            })
        } catch (_: Throwable) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> TimerEngine.pause()
            ACTION_RESUME -> TimerEngine.resume()
            ACTION_STOP -> {
                TimerEngine.stop()
                // Returns before the foreground notification, the wake lock and the tick loop are
                // set up.
                stopSelf()
                return START_NOT_STICKY
            }
        }

        val nm = getSystemService(NotificationManager::class.java)
        if (nm != null) startForeground(NOTI_ID, NotificationContract.build(
            this, TimerEngine.ui.value, capsFor(nm), screenOn))

        // 清空 key，保证下一拍重新下发通知
        lastNoteKey = ""

        // partial WakeLock：息屏后 CPU 继续运转，tickTask 不被冻结
        acquireWakeLock()

        // When the service is started again, no second tickTask is queued, and removeCallbacks
        // leaves at most one pending.
        if (!alive) {
            alive = true
            Log.i(TAG, "start sdk=${Build.VERSION.SDK_INT} focus=${FocusCapability.available()}")
            handler.removeCallbacks(tickTask); handler.post(tickTask)
        }
        // After a sticky restart the intent is null, which takes the no-action path above.
        return START_STICKY
    }

    /** 申请 partial WakeLock，6h 超时自动释放；不计引用，一次 release 即清。 */
    private fun acquireWakeLock() {
        // The lock is taken once per service instance, and the 6-hour timeout limits how long it
        // is held if it is never released.
        if (wakeLock != null) return
        try {
            val pm = getSystemService(PowerManager::class.java)
            val lock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zentimer:timer")
            // The lock is not reference-counted, so the single release in releaseWakeLock frees it
            // however many times acquire was called.
            lock?.setReferenceCounted(false)
            lock?.acquire(6 * 60 * 60 * 1000L)
            wakeLock = lock
        } catch (_: Throwable) {}
    }

    private fun releaseWakeLock() {
        // isHeld is checked because the timed acquire may already have expired.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        wakeLock = null
    }

    override fun onDestroy() {
        alive = false
        try { unregisterReceiver(screenReceiver) } catch (_: Throwable) {}
        handler.removeCallbacks(tickTask)
        releaseWakeLock()
        // 释放前台身份，使系统允许回收本进程
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    // ── 通知通道 ──

    private fun createChannel() {
        // The channel name comes from Lang, which ZenApp.onCreate initialises before any service
        // is created.
        val nm = getSystemService(NotificationManager::class.java)
        // 删除旧的通知通道
        try { nm.deleteNotificationChannel(CHANNEL_LEGACY_PLAYER) } catch (_: Throwable) {}
        // 高重要性通道，本身不带声音和振动
        val ch = NotificationChannel(CHANNEL_ALARM, Lang.t("app_title"),
            NotificationManager.IMPORTANCE_HIGH)
        ch.setSound(null, null)
        ch.enableVibration(false)
        ch.setShowBadge(false)
        // Public visibility shows the full notification content on the lock screen.
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(ch)
    }

    /**
     * The service is only ever started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_PAUSE = "com.pelvator.zentimer.PAUSE"
        const val ACTION_RESUME = "com.pelvator.zentimer.RESUME"
        const val ACTION_STOP = "com.pelvator.zentimer.STOP"
        const val CHANNEL_ALARM = "timer_alarm"
        private const val CHANNEL_LEGACY_PLAYER = "timer_player"
        private const val NOTI_ID = 1001
        private const val TAG = "ZenTimer"
        /**
         * At a 250 ms tick, the seconds on display change at most one tick after the engine's
         * value crosses a whole second.
         */
        private const val TICK_MS = 250L

        fun start(ctx: Context) {
            val i = Intent(ctx, TimerService::class.java)
            // Any failure to start is swallowed, so the caller gets no signal that the service did
            // not start.
            try { ctx.startForegroundService(i) } catch (_: Throwable) {}
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TimerService::class.java))
        }
    }
}
