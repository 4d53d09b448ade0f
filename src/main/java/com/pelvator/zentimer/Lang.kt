/*
 * Keeps the app's current menu language (Simplified, Traditional or English) in a StateFlow and
 * turns keys and numbers into text in that language. init reads the saved choice, the manual flag
 * and a version stamp from prefs(ctx), compares them with the system locales and publishes the
 * result. set and followSystem change the flow and write the preferences. Every text lookup reads
 * the flow, through t at call time or through tx, which observes it, and then searches the base
 * table, the extra table and the Simplified tables in that order. Until init or set runs, the flow
 * holds HANS, so earlier lookups return Simplified text.
 */
package com.pelvator.zentimer

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// 多语言（菜单范围）：简体 / 繁体 / English
// - 首次跟随系统（zh 默认简体）；用户在设置手动切换后记住选择
// - 版本号 lang_ver：旧版本手动存成 en、而系统并非英文的那档，自动迁回跟随系统
// - 缺失回退简体，再缺回退 key 本身，不出空
object Lang {
    /**
     * Version stamp for stored language settings. An install that never wrote KEY_LANG_VER reads
     * 0, so init treats it as older than this value and may run the English migration once.
     */
    private const val LANG_VER = 1
    /**
     * True only after set(). followSystem clears it, and so does the migration in init. While it
     * is false, a saved KEY_LANG is ignored and the system decides.
     */
    private const val KEY_LANG_MANUAL = "lang_manual"
    private const val KEY_LANG_VER = "lang_ver"
    /**
     * Always rewritten with the resolved code, even when the language follows the system. Its
     * value alone does not tell whether the user picked it; KEY_LANG_MANUAL does.
     */
    const val KEY_LANG = "lang"

    /**
     * The code strings are what gets stored under KEY_LANG. init also accepts the older "zh" as
     * HANS.
     */
    enum class Mode(val code: String) { HANS("hans"), HANT("hant"), EN("en") }

    /**
     * Private and mutable, exposed read-only as mode. current and isEn read a snapshot, so a
     * composable that uses them will not recompose on a language change; watch and tx subscribe
     * instead.
     */
    private val modeFlow = MutableStateFlow(Mode.HANS)
    val mode: StateFlow<Mode> = modeFlow
    val current: Mode get() = modeFlow.value
    val isEn: Boolean get() = modeFlow.value == Mode.EN

    /**
     * Trace: saved "en", manual true, stored version 0, system zh-CN. shouldMigrate becomes true,
     * the result stays HANS, manual is cleared and version 1 is stored. On the next launch the
     * version is 1, so a later manual "en" is kept.
     */
    fun init(ctx: Context) {
        val prefs = prefs(ctx)
        val saved = prefs.getString(KEY_LANG, null)
        val manual = prefs.getBoolean(KEY_LANG_MANUAL, false)
        val ver = prefs.getInt(KEY_LANG_VER, 0)
        val system = defaultFromSystem(ctx)
        var resolved = system
        // 迁移：旧版本下手动存为 en、而系统并非英文时，迁回跟随系统
        val shouldMigrate = ver < LANG_VER && manual && saved == "en" && system != Mode.EN
        // The saved code is honoured only when the user chose it manually and no migration
        // applies. An unrecognised stored code falls back to the system default rather than
        // failing.
        if (!shouldMigrate && manual && saved != null) {
            resolved = when (saved) {
                "hans", "zh" -> Mode.HANS
                "hant" -> Mode.HANT
                "en" -> Mode.EN
                else -> system
            }
        }
        // Published before the preferences are written, so observers see the new mode even though
        // the write below is asynchronous.
        modeFlow.value = resolved
        // The inner apply { } is Kotlin's scope function on the editor, used to add the
        // manual-flag reset only when migrating. The trailing .apply() is
        // SharedPreferences.Editor.apply(), which commits in the background. The version is
        // stamped on every run, so the migration cannot repeat until LANG_VER is raised.
        prefs.edit().putString(KEY_LANG, resolved.code).putInt(KEY_LANG_VER, LANG_VER).apply {
            if (shouldMigrate) putBoolean(KEY_LANG_MANUAL, false)
        }.apply()
    }

    // 系统首选语言选默认：zh → 简/繁；非 zh → 英文
    // Android 13+ 先看 LocaleManager.applicationLocales（应用语言）；
    // 否则依次取 configuration.locales、系统配置 locales、Locale.getDefault()，优先其中的 zh
    private fun defaultFromSystem(ctx: Context): Mode {
        // TIRAMISU is API 33, the level where LocaleManager and per-app locales exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Any exception from the service lookup becomes null, and the method falls through to
            // the configuration locales.
            val perApp = runCatching {
                ctx.getSystemService(LocaleManager::class.java)?.applicationLocales
            }.getOrNull()
            // Only the first per-app locale is used, and it is mapped directly without the zh
            // search below. A per-app choice of fr therefore gives EN even if the system list
            // contains Chinese.
            if (perApp != null && !perApp.isEmpty) return modeOf(perApp[0])
        }
        // Empty locale lists become null and are dropped. Locale.getDefault() is always present,
        // so the list has at least one entry and first() below has an element.
        val preferred = listOfNotNull(
            ctx.resources.configuration.locales.let { if (it.isEmpty) null else it[0] },
            Resources.getSystem().configuration.locales.let { if (it.isEmpty) null else it[0] },
            Locale.getDefault(),
        )
        // Any Chinese entry wins, even if it is not first. For example, app configuration en-US
        // and system zh-TW gives preferred [en-US, zh-TW, …], so zh is zh-TW and the mode is HANT.
        val zh = preferred.firstOrNull { it.language == "zh" }
        return modeOf(zh ?: preferred.first())
    }

    /**
     * Every non-Chinese language collapses to English; ja or fr gives EN.
     */
    private fun modeOf(l: Locale): Mode {
        if (l.language != "zh") return Mode.EN
        // The script field, the full tag or the region can each mark Traditional: zh-Hant-CN has
        // script Hant, and zh-HK has no script but region HK, so both give HANT. zh-SG and plain
        // zh give HANS.
        val tag = l.toLanguageTag().lowercase()
        return if (l.script.lowercase() == "hant" || tag.contains("hant") ||
            l.country.uppercase() in setOf("TW", "HK", "MO")
        ) Mode.HANT else Mode.HANS
    }

    /**
     * Marks the choice as manual, so later launches keep it whatever the system language is, until
     * followSystem is called.
     */
    fun set(ctx: Context, m: Mode) {
        modeFlow.value = m
        prefs(ctx).edit().putString(KEY_LANG, m.code).putBoolean(KEY_LANG_MANUAL, true)
            .putInt(KEY_LANG_VER, LANG_VER).apply()
    }

    /**
     * Re-reads the system locales at call time and stores the derived code. With the manual flag
     * cleared, the next init recomputes from the system again instead of trusting this code.
     */
    fun followSystem(ctx: Context) {
        val m = defaultFromSystem(ctx)
        modeFlow.value = m
        prefs(ctx).edit().putBoolean(KEY_LANG_MANUAL, false).putString(KEY_LANG, m.code)
            .putInt(KEY_LANG_VER, LANG_VER).apply()
    }

    // 取文案（非 Composable）：缺失回退简体，再缺回退 key
    fun t(key: String): String = when (modeFlow.value) {
        // Reads the mode at call time, so text built outside composition stays in the old language
        // until rebuilt. Traditional and English fall back to Simplified before the key: a key
        // only in HANS shows in Simplified under EN, and a key in no table returns the key itself,
        // never an empty string.
        Mode.HANS -> HANS[key] ?: EXTRA_HANS[key] ?: key
        Mode.HANT -> HANT[key] ?: EXTRA_HANT[key] ?: HANS[key] ?: EXTRA_HANS[key] ?: key
        Mode.EN -> EN[key] ?: EXTRA_EN[key] ?: HANS[key] ?: EXTRA_HANS[key] ?: key
    }

    // Composable 侧：订阅语言流，换语言时重组
    @Composable fun watch(): Mode = mode.collectAsState().value
    /**
     * Subscribes to the flow, so the calling composable recomposes when the language changes. Its
     * lookup chain duplicates t's, so a change to the fallback order must be made in both.
     */
    @Composable fun tx(key: String): String {
        val m by modeFlow.collectAsState()
        return when (m) {
            Mode.HANS -> HANS[key] ?: EXTRA_HANS[key] ?: key
            Mode.HANT -> HANT[key] ?: EXTRA_HANT[key] ?: HANS[key] ?: EXTRA_HANS[key] ?: key
            Mode.EN -> EN[key] ?: EXTRA_EN[key] ?: HANS[key] ?: EXTRA_HANS[key] ?: key
        }
    }

    // 首屏问候：时段 + 日期 + 星期，三语
    fun greetingLine(): String {
        // Hour 0–23 and date come from the device's default time zone at call time. The result is
        // not observed, so callers must call again to refresh it.
        val h = LocalTime.now().hour
        val now = LocalDate.now()
        // Traditional thresholds: 0–4 夜深了, 5–10 早安, 11–13 午安, 14–17 午後好, 18–23 晚安. For example, h
        // = 13 gives 午安 and h = 18 gives 晚安.
        if (modeFlow.value == Mode.HANT) {
            val tw = Locale.TAIWAN
            val part = when {
                h < 5 -> "夜深了"
                h < 11 -> "早安"
                h < 14 -> "午安"
                h < 18 -> "午後好"
                else -> "晚安"
            }
            // The weekday name comes from java.time in the Taiwan locale, so it is in Traditional
            // characters.
            val weekday = now.dayOfWeek.getDisplayName(TextStyle.FULL, tw)
            // The pattern has no zero padding: the fifth of March prints as 3月5日.
            val date = now.format(DateTimeFormatter.ofPattern("M月d日", tw))
            return "$part · $date $weekday"
        }
        // English uses the same hour bands as the Chinese branches, with different wording.
        if (modeFlow.value == Mode.EN) {
            val tod = when {
                h < 5 -> "Still awake"
                h < 11 -> "Good morning"
                h < 14 -> "Good day"
                h < 18 -> "Good afternoon"
                else -> "Good evening"
            }
            val en = Locale.ENGLISH
            // EEE and MMM give short English names, producing text such as "Mon, Jan 1" with no
            // year.
            val dp = DateTimeFormatter.ofPattern("EEE, MMM d", en)
            return "$tod · ${now.format(dp)}"
        }
        // Simplified is the fallback branch for HANS. It matches the Traditional one except for
        // 下午好 at hours 14–17, and it uses the China locale for names.
        val cn = Locale.CHINA
        val part = when {
            h < 5 -> "夜深了"
            h < 11 -> "早安"
            h < 14 -> "午安"
            h < 18 -> "下午好"
            else -> "晚安"
        }
        val weekday = now.dayOfWeek.getDisplayName(TextStyle.FULL, cn)
        val date = now.format(DateTimeFormatter.ofPattern("M月d日", cn))
        return "$part · $date $weekday"
    }

    // 时长显示拆成「数字」与「单位」两段：
    //   HOUR_MINUTE    按分钟计：83 → ("1:23", "时 分")，不足 60 → ("45", "分")
    //   MINUTE_SECOND  按秒计：150 → ("2:30", "分 秒")，不足 60 → ("45", "秒")
    //   MINUTES_ONLY   按分钟计：("20", "分")
    // 非 HOUR_MINUTE 下 0 显示为「关」
    fun durationParts(total: Int, mode: DurationMode): Pair<String, String> {
        // Zero becomes the localized "off" with an empty unit, except in HOUR_MINUTE, where 0
        // falls through and shows as "0" with the minute unit.
        if (total == 0 && mode != DurationMode.HOUR_MINUTE) return off() to ""
        // Two-digit padding for the part after the colon: 5 becomes "05" and 23 stays "23".
        fun Int.z() = if (this < 10) "0$this" else "$this"
        return when (mode) {
            // total is in minutes. 45 gives ("45", min). 65 gives 65/60 = 1 and 65%60 = 5, so
            // ("1:05", "hr min") in English.
            DurationMode.HOUR_MINUTE ->
                if (total < 60) "$total" to t("unit_min_short")
                else "${total / 60}:${(total % 60).z()}" to "${t("unit_hour_short")} ${t("unit_min_short")}"
            // total is in seconds. 150 gives 2 and 30, so ("2:30", "min s"). 59 stays ("59", "s").
            DurationMode.MINUTE_SECOND ->
                if (total >= 60) "${total / 60}:${(total % 60).z()}" to "${t("unit_min_short")} ${t("unit_sec_short")}"
                else "${total}" to t("unit_sec_short")
            // No hour split: 90 gives ("90", "min").
            DurationMode.MINUTES_ONLY -> "$total" to t("unit_min_short")
        }
    }

    // 设置正文的时长文案，如「1 时 05 分」「2 分 30 秒」
    fun durationSettingLabel(total: Int, mode: DurationMode): String {
        // The same zero rule as durationParts, but the whole label becomes the off text, with no
        // unit.
        if (total == 0 && mode != DurationMode.HOUR_MINUTE) return off()
        fun Int.z() = if (this < 10) "0$this" else "$this"
        return when (mode) {
            // Spells the units out between the numbers: 65 minutes gives "1 时 05 分" in Simplified
            // and "1 hr 05 min" in English. The minute part is padded, the hour part is not.
            DurationMode.HOUR_MINUTE ->
                if (total < 60) "${total} ${t("unit_min_short")}"
                else "${total / 60} ${t("unit_hour_short")} ${(total % 60).z()} ${t("unit_min_short")}"
            // 150 seconds gives "2 min 30 s". 45 gives "45 s".
            DurationMode.MINUTE_SECOND ->
                if (total < 60) "${total} ${t("unit_sec_short")}"
                else "${total / 60} ${t("unit_min_short")} ${(total % 60).z()} ${t("unit_sec_short")}"
            // Minutes with no conversion: 20 gives "20 分" or "20 min".
            DurationMode.MINUTES_ONLY -> "$total ${t("unit_min_short")}"
        }
    }

    // 分钟数的时长文案：不足 60 带单位，否则为「时:分」
    fun durationLabel(n: Int): String =
        if (n < 60) "$n ${t("unit_min_short")}"
        else durationParts(n, DurationMode.HOUR_MINUTE).first

    // 时长 / 提醒
    fun minutes(n: Int): String = if (n > 120) "${n / 60} ${when (modeFlow.value) { Mode.HANS -> "小时"; Mode.HANT -> "小時"; Mode.EN -> "h" }} ${n % 60} ${when (modeFlow.value) { Mode.HANS -> "分"; Mode.HANT -> "分"; Mode.EN -> "min" }}" else if (n == 120) "2 ${when (modeFlow.value) { Mode.HANS -> "小时"; Mode.HANT -> "小時"; Mode.EN -> "h" }}" else "$n ${when (modeFlow.value) { Mode.HANS -> "分钟"; Mode.HANT -> "分鐘"; Mode.EN -> "min" }}"
    /**
     * Under 60 seconds the seconds are shown. From 60 up only whole minutes are shown, by integer
     * division: 90 gives "1 分钟" or "1 min". Both Chinese modes use 秒 for seconds.
     */
    fun seconds(n: Int): String = if (n < 60) "$n ${when (modeFlow.value) { Mode.EN -> "s"; else -> "秒" }}" else "${n / 60} ${when (modeFlow.value) { Mode.HANS -> "分钟"; Mode.HANT -> "分鐘"; Mode.EN -> "min" }}"
    /**
     * Uses no table lookup, so the result is the same in every mode.
     */
    fun times(n: Int): String = "×$n"   // × + 数字，三语通用
    /**
     * Only English adds a plural: 1 gives "rings once" and 3 gives "rings 3 times". Chinese uses
     * the number with 次 in both modes.
     */
    fun timesSpoken(n: Int): String = when (modeFlow.value) {
        Mode.HANS -> "响 $n 次"; Mode.HANT -> "響 $n 次"
        Mode.EN -> if (n == 1) "rings once" else "rings $n times"   // 口播：不带 ×
    }
    /**
     * Goes through t, so it yields 关, 關 or Off for the mode at call time. The duration helpers use
     * it for zero.
     */
    fun off(): String = t("off")

    // ─── 文案表 ───────────────────────────
    private val HANS = mapOf(
        "app_title" to "静息",
        "state_idle" to "准备好了，随时开始",
        "state_prep" to "准备中",
        "state_running" to "静坐中",
        "state_paused" to "已暂停",
        "state_done" to "本次静坐完成",
        "state_stopped" to "本次静坐已结束",
        "hint_tap_ring" to "轻触圆环改时长",
        "hint_tap_ring_close" to "再点圆环收起",
        "btn_start" to "开始静坐",
        "btn_again" to "再来一次",
        "btn_pause" to "暂停",
        "btn_resume" to "继续",
        "btn_stop" to "结束",
        "section_duration" to "静坐时长",
        "section_interval" to "提醒间隔",
        "section_prep" to "准备时间",
        "label_start_bell" to "开始铃声",
        "label_interval_bell" to "间隔铃声",
        "label_end_bell" to "结束铃声",
        "label_ambience" to "背景音",
        "off" to "关",
        "cancel" to "取消",
        "toast_running" to "静坐进行中，结束后再调整",
        // 铃声选取
        "picker_start" to "选择开始铃声",
        "picker_interval" to "选择间隔铃声",
        "picker_end" to "选择结束铃声",
        "picker_ambience" to "选择背景音",
        "catchup" to "本次静坐已在后台结束，铃声未补响",
        // 菜单
        "menu" to "菜单",
        "menu_presets" to "预设",
        "menu_settings" to "设置",
        "menu_about" to "关于",
        // 二级页标题
        "title_presets" to "预设",
        "title_settings" to "设置",
        "title_about" to "关于",
        // 二级页操作
        "btn_back" to "返回",
        "btn_confirm" to "保存",
        "btn_delete" to "删除",
        // 语言项
        "settings_language" to "语言",
        "lang_hans" to "简体",
        "lang_hant" to "繁体",
        "lang_en" to "English",
        "settings_language_note" to "首次跟随系统，其他语言用 English，切换不打断静坐",
        // 计时通知
        "settings_notify" to "计时通知",
        "notify_on" to "通知已开启",
        "notify_off" to "通知已关闭，锁屏与状态栏都不显示倒计时",
        "notify_channel_off" to "计时通知渠道已关闭",
        "notify_hint" to "点此打开系统通知设置，可开启锁屏通知",
        "notify_live_off" to "未开启系统「实时动态」，状态栏胶囊不会显示",
        // 预设
        "preset_empty" to "还没有保存的预设",
        "preset_empty_hint" to "调好时长与铃声后，点下方按钮保存",
        "preset_save" to "保存当前预设",
        "preset_dialog_title" to "为这个预设命名",
        "preset_name_hint" to "例如：晨间 20 分钟",
        "preset_max" to "最多保存 10 个预设",
        "preset_running_block" to "静坐进行中，结束后再切换预设",
        "preset_applied" to "已应用",
        "preset_deleted" to "已删除",
        "preset_saved" to "已保存",
        "preset_prep" to "准备",
        "preset_times" to "响铃",
        // 关于
        "about_tagline" to "若人静坐一须臾，胜造恒沙七宝塔",
        "about_version" to "版本",
        "about_contact" to "联系作者",
        "about_repo" to "代码仓库",
        "about_license" to "开源许可",
        "about_privacy" to "隐私政策",
        "about_assets" to "素材说明",
        "about_contact_body" to "反馈、建议与合作，欢迎来信",
        "about_license_body" to "代码采用 Apache-2.0；图片与声音为独立素材，另计授权",
        "about_privacy_body" to "不联网，不收集数据，设置与预设只存在本机",
        "about_assets_body" to "声音与图片只在本机播放，不含在线内容",
        "about_offline_note" to "点按条目会复制内容或用系统应用打开，离线也可在此阅读",
        // 通知（静坐进行中）
        "notif_body" to "静坐中 · "
    )

    /**
     * The Traditional base table follows the Simplified keys. Any key missing here or in
     * EXTRA_HANT falls back to Simplified text, not to English.
     */
    private val HANT = mapOf(
        "app_title" to "靜息",
        "state_idle" to "準備好了，隨時開始",
        "state_prep" to "準備中",
        "state_running" to "靜坐中",
        "state_paused" to "已暫停",
        "state_done" to "本次靜坐完成",
        "state_stopped" to "本次靜坐已結束",
        "hint_tap_ring" to "輕觸圓環改時長",
        "hint_tap_ring_close" to "再點圓環收起",
        "btn_start" to "開始靜坐",
        "btn_again" to "再來一次",
        "btn_pause" to "暫停",
        "btn_resume" to "繼續",
        "btn_stop" to "結束",
        "section_duration" to "靜坐時長",
        "section_interval" to "提醒間隔",
        "section_prep" to "準備時間",
        "label_start_bell" to "開始鈴聲",
        "label_interval_bell" to "間隔鈴聲",
        "label_end_bell" to "結束鈴聲",
        "label_ambience" to "背景音",
        "off" to "關",
        "cancel" to "取消",
        "toast_running" to "靜坐進行中，結束後再調整",
        "picker_start" to "選擇開始鈴聲",
        "picker_interval" to "選擇間隔鈴聲",
        "picker_end" to "選擇結束鈴聲",
        "picker_ambience" to "選擇背景音",
        "catchup" to "本次靜坐已在背景結束，鈴聲未補響",
        "menu" to "選單",
        "menu_presets" to "預設",
        "menu_settings" to "設定",
        "menu_about" to "關於",
        "title_presets" to "預設",
        "title_settings" to "設定",
        "title_about" to "關於",
        "btn_back" to "返回",
        "btn_confirm" to "儲存",
        "btn_delete" to "刪除",
        "settings_language" to "語言",
        "lang_hans" to "簡體",
        "lang_hant" to "繁體",
        "lang_en" to "English",
        "settings_language_note" to "首次跟隨系統，其他語言用 English，切換不中斷靜坐",
        "settings_notify" to "計時通知",
        "notify_on" to "通知已開啟",
        "notify_off" to "通知已關閉，鎖定畫面與狀態列都不顯示倒數",
        "notify_channel_off" to "計時通知管道已關閉",
        "notify_hint" to "點此開啟系統通知設定，可開啟鎖屏通知",
        "notify_live_off" to "未開啟系統「即時動態」，狀態列膠囊不會顯示",
        "preset_empty" to "還沒有儲存的預設",
        "preset_empty_hint" to "調好時長與鈴聲後，點下方按鈕儲存",
        "preset_save" to "儲存目前預設",
        "preset_dialog_title" to "為這個預設命名",
        "preset_name_hint" to "例如：晨間 20 分鐘",
        "preset_max" to "最多儲存 10 個預設",
        "preset_running_block" to "靜坐進行中，結束後再切換預設",
        "preset_applied" to "已套用",
        "preset_deleted" to "已刪除",
        "preset_saved" to "已儲存",
        "preset_prep" to "準備",
        "preset_times" to "響鈴",
        "about_tagline" to "若人靜坐一須臾，勝造恆沙七寶塔",
        "about_version" to "版本",
        "about_contact" to "聯絡作者",
        "about_repo" to "程式碼倉庫",
        "about_license" to "開源授權",
        "about_privacy" to "隱私權政策",
        "about_assets" to "素材說明",
        "about_contact_body" to "回饋、建議與合作，歡迎來信",
        "about_license_body" to "程式碼採用 Apache-2.0；圖片與聲音為獨立素材，另計授權",
        "about_privacy_body" to "不連網，不蒐集資料，設定與預設只存在本機",
        "about_assets_body" to "聲音與圖片只在本機播放，不含線上內容",
        "about_offline_note" to "點按條目會複製內容或用系統應用開啟，離線也可在此閱讀",
        "notif_body" to "靜坐中 · "
    )

    /**
     * A key missing here and in EXTRA_EN shows Simplified Chinese to English users, because the
     * chain tries HANS before the key itself.
     */
    private val EN = mapOf(
        "app_title" to "zentimer",
        "state_idle" to "Ready when you are",
        "state_prep" to "Preparing",
        "state_running" to "Meditating",
        "state_paused" to "Paused",
        "state_done" to "Session complete",
        "state_stopped" to "Session ended",
        "hint_tap_ring" to "Tap the ring to set the time",
        "hint_tap_ring_close" to "Tap the ring again to close",
        "btn_start" to "Start",
        "btn_again" to "Go again",
        "btn_pause" to "Pause",
        "btn_resume" to "Resume",
        "btn_stop" to "End",
        "section_duration" to "Duration",
        "section_interval" to "Interval",
        "section_prep" to "Preparation",
        "label_start_bell" to "Start bell",
        "label_interval_bell" to "Interval bell",
        "label_end_bell" to "End bell",
        "label_ambience" to "Ambient sound",
        "off" to "Off",
        "cancel" to "Cancel",
        "toast_running" to "Adjust when this session ends",
        "picker_start" to "Start bell",
        "picker_interval" to "Interval bell",
        "picker_end" to "End bell",
        "picker_ambience" to "Ambient sound",
        "catchup" to "Session ended in the background; the bell was not replayed",
        "menu" to "Menu",
        "menu_presets" to "Presets",
        "menu_settings" to "Settings",
        "menu_about" to "About",
        "title_presets" to "Presets",
        "title_settings" to "Settings",
        "title_about" to "About",
        "btn_back" to "Back",
        "btn_confirm" to "Save",
        "btn_delete" to "Delete",
        "settings_language" to "Language",
        "lang_hans" to "简体中文",
        "lang_hant" to "繁體中文",
        "lang_en" to "English",
        "settings_language_note" to "System language first; others use English; switching never interrupts",
        "settings_notify" to "Timer notification",
        "notify_on" to "Notifications are on",
        "notify_off" to "Notifications are off; no countdown on lock screen or status bar",
        "notify_channel_off" to "Timer notification channel is off",
        "notify_hint" to "Tap to open notification settings; allow lock-screen alerts",
        "notify_live_off" to "Live Updates are off; no status bar chip",
        "preset_empty" to "No saved presets yet",
        "preset_empty_hint" to "Set a duration and bells, then save with the button below",
        "preset_save" to "Save this preset",
        "preset_dialog_title" to "Name this preset",
        "preset_name_hint" to "e.g. Morning 20 min",
        "preset_max" to "Up to 10 presets",
        "preset_running_block" to "Switch presets after this session ends",
        "preset_applied" to "Applied",
        "preset_deleted" to "Deleted",
        "preset_saved" to "Saved",
        "preset_prep" to "Prep",
        "preset_times" to "Rings",
        "about_tagline" to "One moment of sitting meditation surpasses countless seven-jewel stupas",
        "about_version" to "Version",
        "about_contact" to "Contact",
        "about_repo" to "Repository",
        "about_license" to "License",
        "about_privacy" to "Privacy",
        "about_assets" to "Assets notice",
        "about_contact_body" to "Feedback, ideas and collaboration welcome",
        "about_license_body" to "Code is Apache-2.0; images and sounds are licensed separately",
        "about_privacy_body" to "No network, no data collection; settings stay on your device",
        "about_assets_body" to "Sounds and images play locally only; no online content",
        "about_offline_note" to "Tapping a row copies text or opens a system app; the text is here offline too",
        "notif_body" to "Meditation · "
    )

    // ── 扩展词条表 ─────────────────────────────────
    // t/tx 在对应基表之后兜底查询这里的词条。
    private val EXTRA_HANS = mapOf(
        "back_again" to "再按一次退出",
        "preset_quick" to "常用预设",
        "preset_manage" to "管理",
        "preset_add" to "保存当前",
        "preset_quick_empty" to "调好一次后保存，下次一点即用",
        "picker_hint" to "点一下试听，可反复比较，按「确定」才生效",
        "picker_playing" to "试听中",
        "picker_selected" to "已选",
        "btn_apply" to "确定",
        // 关于页·作者
        "about_author" to "作者",
        "about_email" to "邮箱",
        "about_wechat" to "微信",
        "about_official" to "公众号",
        "about_repo_pending" to "代码仓库待定",
        "copied" to "已复制",
        "action_copy" to "复制",
        // 单位短形
        "unit_hour_short" to "时",
        "unit_min_short" to "分",
        "unit_sec_short" to "秒",
        // 时长选择
        "duration_tap_hint" to "点这一行可改",
        "duration_editing" to "调好后点确定",
        "duration_custom" to "自定义",
        // 打赏
        "donate_title" to "打赏作者",
        "donate_body" to "若愿意，可加微信，金额随意，完全自愿",
        "donate_note" to "打赏完全自愿，不解锁任何功能，本应用不处理付款",
        "donate_hint" to "微信「+」→ 添加朋友 → 粘贴搜索",
        // 预设删除确认
        "preset_delete_confirm" to "删除这个预设？",
        "btn_delete_ok" to "删除",
        // 外观
        "settings_theme" to "外观",
        "theme_system" to "跟随系统",
        "theme_dark" to "深色",
        "theme_light" to "浅色",
        "theme_note" to "跟随系统时随手机深浅模式切换，切换不打断静坐",
        "lang_follow_system" to "跟随系统",
        "about_custom" to "定制与合作",
        "about_custom_body" to "寺院、道观等非营利组织可优惠或免费，其他用途另议",
        // 随季节换主题色
        "season_fine_tune" to "随节气换肤",
        "season_note" to "随四季更替，自动更换主题色",
        "season_note_running" to "静坐中不更换主题色",
        // 静坐时免打扰
        "dnd_title" to "静坐时免打扰",
        "dnd_sub" to "静坐时不被通知与来电打断，结束后自动恢复",
        "dnd_denied" to "未获得勿扰权限，本次静坐不会屏蔽通知",
        "dnd_unsupported" to "当前系统版本不支持，开关不可用",
        "dnd_active" to "免打扰中",
        "dnd_rule_name" to "静坐",
        // 开关通用开/关文案
        "switch_on" to "开",
        "switch_off" to "关",
        // 铃声与背景音折叠组
        "sound_group" to "铃声与背景",
        "fold_collapsed" to "已收起",
        "fold_expanded" to "已展开"
    )
    /**
     * Searched only after HANT misses. The unit keys here feed the duration helpers when the mode
     * is HANT.
     */
    private val EXTRA_HANT = mapOf(
        "back_again" to "再按一次退出",
        "preset_quick" to "常用預設",
        "preset_manage" to "管理",
        "preset_add" to "儲存目前",
        "preset_quick_empty" to "調好一次後儲存，下次一點即用",
        "picker_hint" to "點一下試聽，可反覆比較，按「確定」才生效",
        "picker_playing" to "試聽中",
        "picker_selected" to "已選",
        "btn_apply" to "確定",
        "about_author" to "作者",
        "about_email" to "信箱",
        "about_wechat" to "微信",
        "about_official" to "公眾號",
        "about_repo_pending" to "程式碼倉庫待定",
        "copied" to "已複製",
        "action_copy" to "複製",
        "unit_hour_short" to "時",
        "unit_min_short" to "分",
        "unit_sec_short" to "秒",
        "duration_tap_hint" to "點這一行可改",
        "duration_editing" to "調好後點確定",
        "duration_custom" to "自訂",
        "donate_title" to "贊助作者",
        "donate_body" to "若願意，可加微信，金額隨意，完全自願",
        "donate_note" to "贊助完全自願，不解鎖任何功能，本應用不處理付款",
        "donate_hint" to "微信「+」→ 新增朋友 → 貼上搜尋",
        // 預設刪除確認
        "preset_delete_confirm" to "刪除這個預設？",
        "btn_delete_ok" to "刪除",
        // 外觀
        "settings_theme" to "外觀",
        "theme_system" to "跟隨系統",
        "theme_dark" to "深色",
        "theme_light" to "淺色",
        "theme_note" to "跟隨系統時隨手機深淺模式切換，切換不中斷靜坐",
        "lang_follow_system" to "跟隨系統",
        "about_custom" to "客製與合作",
        "about_custom_body" to "寺院、道觀等非營利組織可優惠或免費，其他用途另議",
        "season_fine_tune" to "隨節氣換膚",
        "season_note" to "隨四季更替，自動更換主題色",
        "season_note_running" to "靜坐中不更換主題色",
        // 靜坐時免打擾
        "dnd_title" to "靜坐時免打擾",
        "dnd_sub" to "靜坐時不被通知與來電打斷，結束後自動恢復",
        "dnd_denied" to "未取得勿擾權限，本次靜坐不會屏蔽通知",
        "dnd_unsupported" to "目前系統版本不支援，開關無法使用",
        "dnd_active" to "免打擾中",
        "dnd_rule_name" to "靜坐",
        // 開關通用開/關。
        "switch_on" to "開",
        "switch_off" to "關",
        // 鈴聲與背景折叠組。
        "sound_group" to "鈴聲與背景",
        "fold_collapsed" to "已收起",
        "fold_expanded" to "已展開"
    )
    /**
     * Searched only after EN misses. Its unit_hour_short, unit_min_short and unit_sec_short values
     * (hr, min, s) are what durationParts and durationSettingLabel join in English.
     */
    private val EXTRA_EN = mapOf(
        "back_again" to "Press back again to exit",
        "preset_quick" to "Quick presets",
        "preset_manage" to "Manage",
        "preset_add" to "Save current",
        "preset_quick_empty" to "Save a setup once; recall it with one tap",
        "picker_hint" to "Tap to preview, compare, then tap Apply",
        "picker_playing" to "Playing",
        "picker_selected" to "Selected",
        "btn_apply" to "Apply",
        "about_author" to "Author",
        "about_email" to "Email",
        "about_wechat" to "WeChat",
        "about_official" to "Official Account",
        "about_repo_pending" to "Repository · to be announced",
        "copied" to "Copied",
        "action_copy" to "Copy",
        "unit_hour_short" to "hr",
        "unit_min_short" to "min",
        "unit_sec_short" to "s",
        "duration_tap_hint" to "Tap the row to change it",
        "duration_editing" to "Set, then tap Apply",
        "duration_custom" to "Custom",
        "donate_title" to "Tip the author",
        "donate_body" to "If you wish, add me on WeChat; any amount, entirely optional",
        "donate_note" to "Entirely optional; unlocks nothing; this app never handles payment",
        "donate_hint" to "In WeChat: + → Add Contacts → paste and search",
        // 預設刪除確認
        "preset_delete_confirm" to "Delete this preset?",
        "btn_delete_ok" to "Delete",
        // 外觀
        "settings_theme" to "Appearance",
        "theme_system" to "System",
        "theme_dark" to "Dark",
        "theme_light" to "Light",
        "theme_note" to "Follows your device's light/dark mode; switching never interrupts",
        "lang_follow_system" to "Follow system",
        "about_custom" to "Custom builds",
        "about_custom_body" to "Non-profits free or discounted; other uses quoted separately",
        "season_fine_tune" to "Seasonal theme",
        "season_note" to "Theme colors change automatically with the seasons",
        "season_note_running" to "Theme colors stay put during meditation",
        // 静坐时免打扰
        "dnd_title" to "Do not disturb during meditation",
        "dnd_sub" to "Notifications and calls stay quiet; back to normal afterwards",
        "dnd_denied" to "No Do Not Disturb access; notifications stay on",
        "dnd_unsupported" to "Not available on this system version",
        "dnd_active" to "Do not disturb",
        "dnd_rule_name" to "Meditation",
        // 開關通用開/關。
        "switch_on" to "On",
        "switch_off" to "Off",
        // 鈴聲與背景折叠組。
        "sound_group" to "Bells & Background",
        "fold_collapsed" to "Collapsed",
        "fold_expanded" to "Expanded"
    )
}
