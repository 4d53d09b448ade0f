/*
 * Turns a snapshot of device capabilities into one notification style decision plus a readable
 * reason. Caps goes into pick, which chooses a Layer and the flags that follow from it, with no
 * shared state.
 */
package com.pelvator.zentimer

/**
 * 样式等级单一判定入口。纯函数，无 Android 依赖便于测试。
 */
object StyleSelector {

    enum class Layer { BASE, OFFICIAL_CHIP, HYPEROS_FOCUS }

    /** 由各因子综合的能力快照；任一不支持即降级。 */
    data class Caps(
        val sdkInt: Int,
        val canPostPromoted: Boolean,    // canPostPromotedNotifications
        val hasPromotableCharacteristics: Boolean, // 通知标记可提升
        val focusAvailable: Boolean,
        val notificationEnabled: Boolean = true,
        val promoteFailedBefore: Boolean = false, // promoted 通知曾被系统拒绝
    )

    data class Decision(
        val layer: Layer,
        val requestPromoted: Boolean,
        val useAlarmClockFallback: Boolean,
        val appendFocusExtras: Boolean,
        val setShortCriticalText: Boolean,
        val displaySuppressed: Boolean,
        val reason: String,
    )

    /**
     * Focus beats the official chip. A false notificationEnabled never changes the layer; it only
     * sets displaySuppressed.
     */
    fun pick(c: Caps): Decision {
        // focus 可用时优先；否则满足官方提升条件走 chip，其余降级为普通通知。
        val officialOk = c.sdkInt >= 36 && c.canPostPromoted &&
            c.hasPromotableCharacteristics && !c.promoteFailedBefore
        val layer = when {
            c.focusAvailable -> Layer.HYPEROS_FOCUS
            officialOk -> Layer.OFFICIAL_CHIP
            else -> Layer.BASE
        }
        /**
         * Starts with the sdk, then lists only the failing or notable factors, such as "sdk=34; no
         * promoted permission".
         */
        val why = buildList {
            add("sdk=${c.sdkInt}")
            if (!c.canPostPromoted) add("no promoted permission")
            if (!c.hasPromotableCharacteristics) add("notification not promotable")
            if (c.promoteFailedBefore) add("promote rejected before")
            if (c.focusAvailable) add("focus probe passed")
            if (!c.notificationEnabled) add("display suppressed (timer unaffected)")
        }.joinToString("; ")
        /**
         * The promotion and fallback flags follow officialOk rather than the layer, so a
         * HYPEROS_FOCUS result can still request promotion.
         */
        return Decision(
            layer = layer,
            requestPromoted = officialOk,
            useAlarmClockFallback = !officialOk,
            appendFocusExtras = c.focusAvailable,
            // 恒为 false。
            setShortCriticalText = false,
            displaySuppressed = !c.notificationEnabled,
            reason = why,
        )
    }
}
