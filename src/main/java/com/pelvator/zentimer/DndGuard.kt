/*
 * Turns on this app's own automatic Do Not Disturb rule for the length of a sitting and turns it
 * off on every exit path. onSittingStart first checks the switch and policy access. It then finds
 * or creates the rule through ensureRule and findRuleId, activates it with setState, persists and
 * then publishes the active flag, and arms a wake-up alarm that later reaches DndRestoreReceiver.
 * deactivate is shared by sitting end, startup reconciliation, switching off and that alarm. It
 * cancels the alarm, deactivates both the stored id and whatever rule the system lists for this
 * package, then clears the flag. The rule id kept in prefs is re-synced against the system on
 * every lookup.
 */
package com.pelvator.zentimer

import android.app.AlarmManager
import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.notification.Condition
import android.service.notification.ZenPolicy
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 坐禅期间开启本 App 自有的自动免打扰规则,任何结束路径立即撤销;另挂兜底闹钟,
 * 进程没来得及撤销时由 DndRestoreReceiver 撤销。
 *
 * 缺权限/版本不达/用户未开启/异常 → 降级成 no-op,坐禅继续。
 */
object DndGuard {

    private const val TAG = "ZT_DND"
    const val KEY_ENABLED = "dnd_enabled"
    private const val KEY_RULE_ID = "dnd_rule_id"
    // 本 App 已激活免打扰规则的持久化标记。
    private const val KEY_ACTIVE = "dnd_rule_active"
    private const val CONDITION_PATH = "sitting"
    const val ACTION_RESTORE = "com.pelvator.zentimer.DND_RESTORE"

    // 兜底闹钟 = 计划结束 + 余量,且至少在一分钟之后。
    private const val ALARM_GRACE_MS = 5 * 60 * 1000L
    /**
     * Example: a planned end of 10:00 gives a trigger at 10:05; if the planned end passed ten
     * minutes ago, the trigger becomes now plus one minute.
     */
    private const val ALARM_MIN_AHEAD_MS = 60 * 1000L

    // 进程内视图:本 App 当前是否已激活免打扰规则。
    private val _active = MutableStateFlow(false)
    /**
     * Starts false in every new process and turns true only after a successful onSittingStart,
     * unlike the persisted prefs flag.
     */
    val active: StateFlow<Boolean> = _active

    /**
     * The rule-state calls and ZenPolicy used here need Android 10 (API 29), so older systems fall
     * back to a no-op.
     */
    fun available(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** 通知策略访问权是否已授。 */
    fun granted(ctx: Context): Boolean {
        // This returns before touching NotificationManager on systems without the API.
        if (!available()) return false
        return try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            nm != null && nm.isNotificationPolicyAccessGranted
        } catch (t: Throwable) {
            Log.w(TAG, "policy access check failed: ${t.javaClass.simpleName}")
            false
        }
    }

    /** 用户是否开启"坐禅开免打扰"总开关(默认关)。 */
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    /** 切换总开关。关:立即撤销免打扰。开:不立即切真实 DND。 */
    fun setEnabled(ctx: Context, on: Boolean) {
        // Turning the switch on only records the choice; the real rule is activated at the next
        // onSittingStart.
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()
        if (!on) deactivate(ctx)
    }

    /** 设置页展示口径:开关开 && 已授权。 */
    fun effectiveOn(ctx: Context): Boolean = enabled(ctx) && granted(ctx)

    /** 开坐时调:激活免打扰规则并挂兜底闹钟(plannedEndWall = 预计结束墙钟)。 */
    fun onSittingStart(ctx: Context, plannedEndWall: Long) {
        // Any unmet condition returns silently, with no rule change and no alarm armed.
        if (!available() || !enabled(ctx) || !granted(ctx)) return
        // Null covers a failed lookup, a failed build or a failed add.
        val id = ensureRule(ctx) ?: return
        // 激活成功才挂标记;失败只记日志,不开兜底。
        if (!setState(ctx, id, active = true)) {
            Log.w(TAG, "activate failed; sitting continues without DND")
            return
        }
        // 先落盘再挂内存。
        prefs(ctx).edit().putBoolean(KEY_ACTIVE, true).apply()
        _active.value = true
        armFallback(ctx, plannedEndWall)
    }

    /** 一次会话任何结束路径调:取消兜底并撤销规则。 */
    fun onSittingEnd(ctx: Context) = deactivate(ctx)

    /** 启动对账:无条件撤销本 App 的规则并清标记。 */
    fun reconcileOnStartup(ctx: Context) = deactivate(ctx)

    /**
     * This runs on every version: on older systems it only cancels the alarm and clears the flags.
     * It cancels first, so an ended session leaves no pending alarm.
     */
    private fun deactivate(ctx: Context) {
        cancelFallback(ctx)
        if (available()) {
            // 先按存的 id 撤销。
            prefs(ctx).getString(KEY_RULE_ID, null)?.takeIf { it.isNotEmpty() }
                ?.let { setState(ctx, it, active = false) }
            // 再按系统里查到的本 App 规则撤销。
            findRuleId(ctx)?.let { setState(ctx, it, active = false) }
        }
        // The flag is cleared even if either setState call failed or was skipped.
        prefs(ctx).edit().putBoolean(KEY_ACTIVE, false).apply()
        _active.value = false
    }

    /** 取已有规则 id;没有就建一条,成功后存进 prefs。 */
    private fun ensureRule(ctx: Context): String? {
        // Reusing the existing rule keeps one rule per app across sessions instead of adding a new
        // one each time.
        findRuleId(ctx)?.let { return it }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return null
        val rule = try {
            // The owner component given here is what findRuleId later matches by package name to
            // recover a lost id.
            AutomaticZenRule(
                Lang.t("dnd_rule_name"),
                ComponentName(ctx, MainActivity::class.java),
                conditionUri(ctx),
                NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                // 规则始终启用,是否生效由 setAutomaticZenRuleState 控制。
                true
            ).apply {
                zenPolicy = policy()
                configurationActivity = ComponentName(ctx, MainActivity::class.java)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "build rule failed: ${t.javaClass.simpleName}: ${t.message}")
            return null
        }
        val id = try {
            nm.addAutomaticZenRule(rule)
        } catch (t: Throwable) {
            Log.w(TAG, "add rule failed: ${t.javaClass.simpleName}: ${t.message}")
            return null
        }
        // A null or empty id counts as failure, and nothing is stored.
        if (id.isNullOrEmpty()) return null
        prefs(ctx).edit().putString(KEY_RULE_ID, id).apply()
        return id
    }

    private fun findRuleId(ctx: Context): String? {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return null
        val stored = prefs(ctx).getString(KEY_RULE_ID, null)
        // Any failure reading the system's rules yields null, which callers treat as no rule.
        val rules = try { nm.automaticZenRules } catch (_: Throwable) { null } ?: return null
        if (!stored.isNullOrEmpty() && rules.containsKey(stored)) return stored
        // 存的 id 失效时按 owner 包名找回
        val found = rules.entries
            .firstOrNull { it.value.owner?.packageName == ctx.packageName }?.key
        // Prefs follow the system: the key is removed when no rule is found, otherwise
        // overwritten; with several matching rules, the first map entry wins.
        if (found == null) prefs(ctx).edit().remove(KEY_RULE_ID).apply()
        else prefs(ctx).edit().putString(KEY_RULE_ID, found).apply()
        return found
    }

    private fun policy(): ZenPolicy = ZenPolicy.Builder()
        .allowAlarms(true)
        .allowMedia(true)
        // 来电仅放行星标联系人,消息不放行。
        .allowCalls(ZenPolicy.PEOPLE_TYPE_STARRED)
        .allowMessages(ZenPolicy.PEOPLE_TYPE_NONE)
        .allowSystem(false)
        .allowReminders(false)
        .allowEvents(false)
        .showLights(false)
        .showPeeking(false)
        .showFullScreenIntent(false)
        .showBadges(false)
        .showInNotificationList(true)
        .showStatusBarIcons(true)
        .showInAmbientDisplay(true)
        .build()

    /**
     * Built the same way each time, so conditions sent by setState carry the conditionId the rule
     * was created with.
     */
    private fun conditionUri(ctx: Context): Uri =
        Condition.newId(ctx).appendPath(CONDITION_PATH).build()

    /**
     * 同步下发规则状态。返回值只表示调用未抛异常,不代表系统实际切换了 DND。
     */
    private fun setState(ctx: Context, id: String, active: Boolean): Boolean {
        // False means a missing service, a failed Condition build or a thrown call. onSittingStart
        // then skips the flag and alarm, while deactivate ignores the result.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
        val cond = try {
            Condition(conditionUri(ctx), Lang.t("dnd_rule_name"),
                if (active) Condition.STATE_TRUE else Condition.STATE_FALSE)
        } catch (t: Throwable) {
            null
        } ?: return false
        return try {
            nm.setAutomaticZenRuleState(id, cond)
            Log.i(TAG, "rule $id active=$active")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "set state failed: ${t.javaClass.simpleName}: ${t.message}")
            false
        }
    }

    private fun armFallback(ctx: Context, plannedEndWall: Long) {
        // Without an AlarmManager no fallback exists, and the rule stays until the next deactivate
        // path.
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // setAndAllowWhileIdle:非精确,兜底允许一定延迟。
        val triggerAt = (plannedEndWall + ALARM_GRACE_MS)
            .coerceAtLeast(System.currentTimeMillis() + ALARM_MIN_AHEAD_MS)
        // best-effort:异常吞掉只记日志,不影响坐禅继续。
        try {
            // RTC_WAKEUP uses the wall clock, matching plannedEndWall, and wakes the device to
            // deliver the broadcast.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, restorePending(ctx))
        } catch (t: Throwable) {
            Log.w(TAG, "arm fallback failed: ${t.javaClass.simpleName}")
        }
    }

    private fun cancelFallback(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // best-effort 同 armFallback:取消也不能抛。
        try {
            // This matches the alarm because restorePending rebuilds an equal PendingIntent with
            // the same component, action and request code.
            am.cancel(restorePending(ctx))
        } catch (_: Throwable) {
            // 忽略。
        }
    }

    private fun restorePending(ctx: Context): PendingIntent {
        // The fixed action and request code 1 make arm and cancel resolve to the same
        // PendingIntent; FLAG_UPDATE_CURRENT reuses it rather than creating another.
        val intent = Intent(ctx, DndRestoreReceiver::class.java).setAction(ACTION_RESTORE)
        return PendingIntent.getBroadcast(
            ctx, /* requestCode = */ 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
