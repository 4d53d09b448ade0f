/*
 * Lists the bell and ambience sounds offered for selection and resolves saved ids back to entries.
 * Each list starts with a "none" entry whose res is 0. Bell lookups first pass the id through
 * canonicalBell, so the legacy "b_silent" id resolves to "none". Unknown bell ids fall back to the
 * "b_basu" entry, while unknown ambience ids fall back to the first ambience, "none".
 */
package com.pelvator.zentimer

/**
 * The list order is the order callers get from bells and ambiences, and index 0 of ambiences
 * doubles as the fallback in ambience().
 */
object SoundCatalog {

    // None + seven singing bowls + Temple Gong + Woodblock; the legacy
    // "b_silent" id maps to None (see canonicalBell).
    val bells = listOf(
        Sound("none",    0,                    R.drawable.ic_amb_none,
            "无", "無", "None"),
        Sound("b_basu",   R.raw.b_basu,       R.drawable.ic_b_basu,
            "颂钵 · Basu", "頌缽 · Basu", "Singing Bowl · Basu"),
        Sound("b_dengze", R.raw.b_dengze,     R.drawable.ic_b_dengze,
            "颂钵 · Dengze", "頌缽 · Dengze", "Singing Bowl · Dengze"),
        Sound("b_kangse", R.raw.b_kangse,     R.drawable.ic_b_kangse,
            "颂钵 · Kangse", "頌缽 · Kangse", "Singing Bowl · Kangse"),
        Sound("b_ombu",   R.raw.b_ombu,       R.drawable.ic_b_ombu,
            "颂钵 · Ombu", "頌缽 · Ombu", "Singing Bowl · Ombu"),
        Sound("b_sakya",  R.raw.b_sakya,      R.drawable.ic_b_sakya,
            "颂钵 · Sakya", "頌缽 · Sakya", "Singing Bowl · Sakya"),
        Sound("b_shurong",R.raw.b_shurong,    R.drawable.ic_b_shurong,
            "颂钵 · Shurong", "頌缽 · Shurong", "Singing Bowl · Shurong"),
        Sound("b_zhada",  R.raw.b_zhada,      R.drawable.ic_b_zhada,
            "颂钵 · Zhada", "頌缽 · Zhada", "Singing Bowl · Zhada"),
        Sound("b_gong",   R.raw.b_gong,       R.drawable.ic_b_gong,
            "寺院大锣", "寺院大鑼", "Temple Gong"),
        Sound("b_wood",   R.raw.b_wood,       R.drawable.ic_b_wood,
            "木鱼", "木魚", "Woodblock")
    )

    /**
     * Ambience ids carry an "amb_" prefix; the first entry, "none", is what ambience() returns for
     * unknown ids, so moving it changes that fallback.
     */
    val ambiences = listOf(
        Sound("none",          0,                  R.drawable.ic_amb_none,
            "无", "無", "None"),
        Sound("amb_rain",      R.raw.amb_rain,     R.drawable.ic_amb_rain,
            "雨滴", "雨滴", "Rain Drops"),
        Sound("amb_ocean",     R.raw.amb_ocean,    R.drawable.ic_amb_ocean,
            "海浪", "海浪", "Ocean Waves"),
        Sound("amb_om",        R.raw.amb_om,       R.drawable.ic_amb_om,
            "深层嗡鸣", "深層嗡鳴", "Deep Om"),
        Sound("amb_birdsong",  R.raw.amb_birdsong, R.drawable.ic_amb_birdsong,
            "鸟鸣", "鳥鳴", "Birdsong"),
        Sound("amb_celtic",    R.raw.amb_celtic,   R.drawable.ic_amb_celtic,
            "凯尔特和声", "凱爾特和聲", "Celtic Harmony"),
        Sound("amb_natures",   R.raw.amb_natures,  R.drawable.ic_amb_natures,
            "自然旋律", "自然旋律", "Nature's Melody"),
        Sound("amb_reflections",R.raw.amb_reflections, R.drawable.ic_amb_reflections,
            "静思", "靜思", "Reflections"),
        Sound("amb_stillness", R.raw.amb_stillness, R.drawable.ic_amb_stillness,
            "寂静", "寂靜", "Stillness"),
        Sound("amb_tibetan",   R.raw.amb_tibetan,  R.drawable.ic_amb_tibetan,
            "藏地晨光", "藏地晨光", "Tibetan Sunrise"),
        Sound("amb_piano",     R.raw.amb_piano,    R.drawable.ic_amb_piano,
            "月光钢琴", "月光鋼琴", "Moonlight Piano"),
        Sound("amb_guitar",    R.raw.amb_guitar,   R.drawable.ic_amb_guitar,
            "禅意吉他", "禪意吉他", "Zen Guitar"),
        Sound("amb_stream",    R.raw.amb_stream,   R.drawable.ic_amb_stream,
            "永恒溪流", "永恆溪流", "Eternal Stream")
    )

    /**
     * Maps the legacy "b_silent" bell id to "none" so saved prefs fall
     * through to the standard None entry.
     */
    fun canonicalBell(id: String): String =
        if (id == "b_silent") "none" else id

    /**
     * For example, bell("b_silent") becomes "none" and returns the None entry, while bell("x")
     * matches nothing and returns the Basu entry. The fallback uses first, which throws
     * NoSuchElementException if "b_basu" is ever removed from bells.
     */
    fun bell(id: String) = bells.firstOrNull { it.id == canonicalBell(id) } ?: bells.first { it.id == "b_basu" }
    /**
     * Unlike bell, the id is matched exactly as given, with no canonicalBell mapping; an unknown
     * or empty id yields ambiences[0], the None entry.
     */
    fun ambience(id: String) = ambiences.firstOrNull { it.id == id } ?: ambiences[0]
}
