/*
 * Keeps presets in SharedPreferences as one JSON array string, plus the id of the last applied
 * preset under a second key. Every write goes through all(), changes the list in memory and
 * rewrites the whole array. Because of this, records that failed to parse are dropped from storage
 * on the next save, remove or markApplied.
 */
package com.pelvator.zentimer

import android.content.Context

import org.json.JSONArray

/**
 * Preset persistence in SharedPreferences.
 */
object PresetStore {
    private const val KEY = "presets_v1"
    private const val KEY_LAST = "preset_last_applied"
    const val MAX = 10

    /**
     * Entries that throw while parsing, or that have an empty id, are skipped. Any other failure
     * yields an empty list. The result is sorted newest lastAppliedAt first, with ties broken by
     * name.
     */
    fun all(ctx: Context): List<Preset> = runCatching {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching { Preset.fromJson(arr.getJSONObject(i)) }.getOrNull() }
            .filter { it.id.isNotEmpty() }
            .sortedWith(compareByDescending<Preset> { it.lastAppliedAt }.thenBy { it.name })
    }.getOrDefault(emptyList())

    /** Insert or update by id. New presets beyond [MAX] return false. */
    fun save(ctx: Context, p: Preset): Boolean {
        val list = all(ctx).toMutableList()
        val idx = list.indexOfFirst { it.id == p.id }
        // A new preset is stamped with the current time so it sorts first. An update keeps
        // whatever lastAppliedAt the caller passed.
        val stamped = if (idx >= 0) p else p.copy(lastAppliedAt = System.currentTimeMillis())
        if (idx >= 0) list[idx] = stamped
        else {
            // The limit applies only to new ids, so an existing preset can still be updated when
            // the store holds MAX entries.
            if (list.size >= MAX) return false
            list.add(stamped)
        }
        // Returns false if building or writing the array throws. apply() writes asynchronously, so
        // true does not mean the data is already on disk.
        return runCatching {
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            prefs(ctx).edit().putString(KEY, arr.toString()).apply()
            true
        }.getOrDefault(false)
    }

    fun remove(ctx: Context, id: String) {
        val list = all(ctx).filterNot { it.id == id }
        val edit = prefs(ctx).edit()
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        edit.putString(KEY, arr.toString())
        // Clears the last-applied pointer so lastId never names a preset that was removed.
        if (lastId(ctx) == id) edit.remove(KEY_LAST)
        edit.apply()
    }

    fun lastId(ctx: Context): String? = runCatching { prefs(ctx).getString(KEY_LAST, null) }.getOrNull()

    /** Mark [id] as just applied: bumps its recency and stores [KEY_LAST]. */
    fun markApplied(ctx: Context, id: String) {
        val now = System.currentTimeMillis()
        // If no preset has this id, the list is rewritten unchanged, but KEY_LAST is still set to
        // the id.
        val list = all(ctx).map { if (it.id == id) it.copy(lastAppliedAt = now) else it }
        runCatching {
            val edit = prefs(ctx).edit().putString(KEY_LAST, id)
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            edit.putString(KEY, arr.toString()).apply()
        }.onFailure {
            // If rewriting the list fails, only the last-applied id is stored.
            prefs(ctx).edit().putString(KEY_LAST, id).apply()
        }
    }

    /**
     * Built from the duration and the start bell, whereas summary uses the end bell.
     */
    fun defaultName(s: TimerEngine.Ui): String = Lang.minutes(s.durationMin) + " · " + SoundCatalog.bell(s.startBell).name
}
