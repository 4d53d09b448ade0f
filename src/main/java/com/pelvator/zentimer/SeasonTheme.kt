package com.pelvator.zentimer

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Season theme engine.
 *
 * Reads `Settings.Global.zentimer_season_month` (string integer 1-12)
 * as a month override for previewing; otherwise uses
 * LocalDate.now().monthValue. If set but not a valid 1-12 value, falls
 * back to the real month.
 */
object SeasonTheme {

    /**
     * SharedPrefs key for the season tint toggle.
     * Default true = follow local month.
     */
    const val KEY_FINE_TUNE: String = "season_fine_tune"

    /**
     * Read from Settings.Global. A missing value, a non-integer or anything outside 1..12 falls
     * back to the real month.
     */
    private const val TEST_MONTH_KEY: String = "zentimer_season_month"

    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled

    /**
     * Computed only in init and setEnabled, so a month rollover is not picked up until one of them
     * runs again. Volatile so that reads of current on other threads see the latest write.
     */
    @Volatile private var snapshot: Season = Season.AUTUMN

    fun init(ctx: Context) {
        _enabled.value = prefs(ctx).getBoolean(KEY_FINE_TUNE, true)
        // When the toggle is off, the season is always AUTUMN, whatever the month.
        snapshot = if (_enabled.value) Season.of(currentMonth(ctx)) else Season.AUTUMN
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        // The snapshot is written before _enabled changes, so a collector of enabled that reads
        // current already sees the new season.
        snapshot = if (on) Season.of(currentMonth(ctx)) else Season.AUTUMN
        prefs(ctx).edit().putBoolean(KEY_FINE_TUNE, on).apply()
        _enabled.value = on
    }

    val current: Season get() = snapshot

    private fun currentMonth(ctx: Context): Int {
        // Any exception from the settings read becomes null here, which then falls back to
        // LocalDate.
        val raw = runCatching {
            Settings.Global.getString(ctx.contentResolver, TEST_MONTH_KEY)?.toIntOrNull()
        }.getOrNull()
        return if (raw != null && raw in 1..12) raw else LocalDate.now().monthValue
    }

    // ---------------------------------------------------------------
    //  Season paper/accent tokens
    // ---------------------------------------------------------------

    private fun tokens(s: Season, dark: Boolean): SeasonTokens = when (dark) {
        true -> when (s) {
            Season.SPRING -> SeasonTokens(Color(0xFF14150F), Color(0xFF8E988A))
            Season.SUMMER -> SeasonTokens(Color(0xFF15150F), Color(0xFF9A968B))
            Season.AUTUMN -> SeasonTokens(Color(0xFF15130E), Color(0xFF9C8F7C))
            Season.WINTER -> SeasonTokens(Color(0xFF131416), Color(0xFF8A8F96))
        }
        false -> when (s) {
            Season.SPRING -> SeasonTokens(Color(0xFFF6F5EF), Color(0xFF6F7A6A))
            Season.SUMMER -> SeasonTokens(Color(0xFFFAF9F4), Color(0xFF7A776E))
            Season.AUTUMN -> SeasonTokens(Color(0xFFF7F2E8), Color(0xFF7C7061))
            Season.WINTER -> SeasonTokens(Color(0xFFF4F4F3), Color(0xFF70747A))
        }
    }

    // ---------------------------------------------------------------
    //  palette()
    // ---------------------------------------------------------------

    /**
     * Translate a neutral [StillColors] palette into a season-tinted one.
     *
     * - bg becomes the seasonal paper; elevated, card, track, stroke and
     *   divider are shifted by the same per-channel delta.
     * - accent = seasonal accent as-is.
     * - accentDim = accent blended toward paper. Default 0.34 fade;
     *   shrinks toward 0 until the contrast against paper reaches 4.5:1.
     * - text is a fixed light tone in dark mode and the base text otherwise.
     */
    fun palette(
        dark: Boolean,
        season: Season,
        base: StillColors
    ): StillColors {
        val tk = tokens(season, dark)

        // season.paper REPLACES base.bg as a single tint anchor, but
        // elevated/card/track/stroke/divider need to follow the SAME drift
        // direction so the surface depth hierarchy survives. Otherwise
        // bg/elevated/card collapse. We compute (paper - base.bg) per channel
        // and add that delta to each base surface/border/divider color.
        val dr = tk.paper.red - base.bg.red
        // Per-channel drift from the base bg to the paper. For example, paper red 0.97 and bg red
        // 0.95 give dr 0.02, so a card red of 0.90 becomes 0.92. Clamping can flatten surfaces
        // that sit near 0 or 1 onto the same value.
        val dg = tk.paper.green - base.bg.green
        val db = tk.paper.blue - base.bg.blue
        fun shift(c: Color): Color = Color(
            red = (c.red + dr).coerceIn(0f, 1f),
            green = (c.green + dg).coerceIn(0f, 1f),
            blue = (c.blue + db).coerceIn(0f, 1f),
            alpha = c.alpha
        )

        // Any StillColors field not listed here is kept from base unchanged.
        return base.copy(
            // Surfaces: paper sets the season anchor; the rest follow with
            // the same delta so depth stays legible.
            bg = tk.paper,
            elevated = shift(base.elevated),
            card = shift(base.card),
            // Accent + dim
            accent = tk.accent,
            accentDim = dimAgainst(tk.accent, tk.paper, maxFade = 0.34f, minRatio = 4.5),
            // Text: fixed light tone in dark mode, base text otherwise.
            text = if (dark) Color(0xFFE8E6E1) else base.text,
            // Track, stroke, divider follow the same drift.
            track = shift(base.track),
            stroke = shift(base.stroke),
            divider = shift(base.divider)
        )
    }

    // ---------------------------------------------------------------
    //  Helpers
    // ---------------------------------------------------------------

    private fun srgbToLinear(v: Float): Double {
        val d = v.toDouble()
        // sRGB-to-linear step of the WCAG relative luminance formula. 1.0 maps to 1.0, and 0.03
        // (below the threshold) maps to about 0.00232.
        return if (d <= 0.03928) d / 12.92 else ((d + 0.055) / 1.055).pow(2.4)
    }

    private fun relativeLuminance(c: Color): Double =
        0.2126 * srgbToLinear(c.red) + 0.7152 * srgbToLinear(c.green) + 0.0722 * srgbToLinear(c.blue)

    private fun contrastRatio(a: Color, b: Color): Double {
        val la = relativeLuminance(a)
        val lb = relativeLuminance(b)
        // The +0.05 keeps the ratio finite. The result is in 1..21, for example white on black
        // gives 1.05 / 0.05 = 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /**
     * fraction 0 returns a and 1 returns b. Alpha always comes from a.
     */
    private fun blend(a: Color, b: Color, fraction: Float): Color = Color(
        red = a.red + (b.red - a.red) * fraction,
        green = a.green + (b.green - a.green) * fraction,
        blue = a.blue + (b.blue - a.blue) * fraction,
        alpha = a.alpha
    )

    private fun dimAgainst(
        accent: Color,
        paper: Color,
        maxFade: Float,
        minRatio: Double
    ): Color {
        var fade = maxFade
        var dim = blend(accent, paper, fade)
        // Steps of 0.02 from 0.34 reach 0 in about 17 passes. At fade 0 the loop stops and returns
        // the plain accent, even if the contrast is still below minRatio.
        while (fade > 0f && contrastRatio(dim, paper) < minRatio) {
            fade -= 0.02f
            if (fade < 0f) fade = 0f
            dim = blend(accent, paper, fade)
        }
        return dim
    }
}
