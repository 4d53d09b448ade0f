/*
 * Builds the single ongoing timer notification from a TimerEngine.Ui snapshot. build asks
 * StyleSelector.pick for style flags, writes a line with the phase and the time, and attaches
 * PendingIntents that send pause, resume and stop actions to TimerService. Callers rebuild it as
 * the snapshot changes, and setOnlyAlertOnce keeps later rebuilds from alerting again.
 */
package com.pelvator.zentimer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * 计时通知的唯一构建处：阶段 + 剩余时间，暂停 / 继续 / 结束动作回到 TimerService；
 * 其余样式由 StyleSelector.pick 决定。
 */
object NotificationContract {
    /** Notification.EXTRA_REQUEST_PROMOTED_ONGOING (API 36), named by its string. */
    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"
    private const val EXTRA_FOCUS = "miui.focus.param"

    fun build(ctx: Context, s: TimerEngine.Ui, caps: StyleSelector.Caps, screenOn: Boolean): Notification {
        val d = StyleSelector.pick(caps)
        val counting = s.phase == TimerEngine.Phase.PREP || s.phase == TimerEngine.Phase.RUNNING
        // PREP and RUNNING both count down. PREP shows the preparation time left, and every other
        // phase shows the session time left.
        val left = if (s.phase == TimerEngine.Phase.PREP) s.prepLeftMs else s.remainingMs
        val title = Lang.t("app_title")
        // RUNNING shows only the notif_body text before the time. Other phases show their state
        // label and a " · " separator, so PAUSED gives the state_paused text, then the separator,
        // then the formatted time.
        val phase = if (s.phase == TimerEngine.Phase.RUNNING) Lang.t("notif_body")
            else Lang.t("state_" + s.phase.name.lowercase()) + " · "
        val text = phase + TimerEngine.formatTime(left)
        val b = Notification.Builder(ctx, TimerService.CHANNEL_ALARM)
            .setSmallIcon(R.drawable.ic_b_basu)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // The chronometer counts down to the end of this phase, so the time stays live between
        // rebuilds.
        if (counting) {
            // For example, 90 000 ms left sets the when time 90 s ahead, and the countdown
            // chronometer reaches zero at that moment.
            b.setWhen(System.currentTimeMillis() + left).setShowWhen(true)
                .setUsesChronometer(true).setChronometerCountDown(true)
            b.addAction(action(ctx, TimerService.ACTION_PAUSE, "btn_pause", 1))
        } else {
            b.setShowWhen(false)
        }
        // Pause appears only while counting and resume only when paused. Stop is always added, so
        // IDLE and DONE show stop alone.
        if (s.phase == TimerEngine.Phase.PAUSED) b.addAction(action(ctx, TimerService.ACTION_RESUME, "btn_resume", 2))
        b.addAction(action(ctx, TimerService.ACTION_STOP, "btn_stop", 3))
        if (d.useAlarmClockFallback) b.setCategory(Notification.CATEGORY_ALARM)
        if (d.requestPromoted) b.extras.putBoolean(EXTRA_REQUEST_PROMOTED, true)
        // The focus param holds a fixed time; the service refreshes it every second only while
        // the screen is on, so it is sent only then.
        if (d.appendFocusExtras && screenOn) {
            b.extras.putString(EXTRA_FOCUS, JSONObject().put("title", title).put("content", text).toString())
        }
        return b.build()
    }

    /**
     * Each button has its own request code and its own action, so the three PendingIntents stay
     * distinct. The action is built without an icon.
     */
    private fun action(ctx: Context, act: String, label: String, code: Int): Notification.Action {
        val pi = PendingIntent.getService(ctx, code, Intent(ctx, TimerService::class.java).setAction(act),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(null, Lang.t(label), pi).build()
    }
}
