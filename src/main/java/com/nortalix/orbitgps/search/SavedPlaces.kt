/*
 * Persists the Home and Work slots, a favourites list and a recents list in a private
 * SharedPreferences file, storing each place as a JSON object with name, detail and coordinates.
 * Home and Work are single JSON strings keyed by the slot name. Each list is a JSON array that
 * every change reads, transforms, caps and writes back whole. Stored data that cannot be parsed
 * reads as absent or empty rather than throwing.
 */
package com.nortalix.orbitgps.search

import android.content.Context
import com.nortalix.orbitgps.nav.Pt
import org.json.JSONArray
import org.json.JSONObject

/** Local store for Home / Work slots, favourites and a recently-used list. */
class SavedPlaces(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("saved_places", Context.MODE_PRIVATE)

    enum class Slot { HOME, WORK }
    data class Saved(val name: String, val detail: String, val pt: Pt) {
        fun toJson() = JSONObject().put("name", name).put("detail", detail)
            .put("lat", pt.lat).put("lon", pt.lon)
        companion object {
            // getDouble throws when lat or lon is missing, while optString falls back to a
            // default, so callers wrap this call in runCatching.
            fun fromJson(o: JSONObject) = Saved(o.optString("name"), o.optString("detail"),
                Pt(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    // ── Home / Work (single slot each) ────────────────────────────────
    operator fun get(slot: Slot): Saved? = prefs.getString(slot.name, null)?.let { runCatching { Saved.fromJson(JSONObject(it)) }.getOrNull() }
    fun set(slot: Slot, s: Saved) { prefs.edit().putString(slot.name, s.toJson().toString()).apply() }
    fun clear(slot: Slot) { prefs.edit().remove(slot.name).apply() }

    // ── Favourites (renamable, capped at 30) ──────────────────────────
    fun favourites(): List<Saved> = list("favourites")

    /** Add to the front (capped), de-duplicated against any existing entry for the same place. */
    fun addFavourite(s: Saved) {
        // The new entry goes first and any stored match is dropped, so re-adding a place moves it
        // to the front; putList then cuts the list to 30.
        putList("favourites", (listOf(s) + favourites().filterNot { same(it, s) }), maxEntries = 30)
    }

    fun removeFavourite(s: Saved) {
        putList("favourites", favourites().filterNot { same(it, s) }, maxEntries = 30)
    }

    fun renameFavourite(s: Saved, newName: String) {
        putList("favourites", favourites().map { if (same(it, s)) it.copy(name = newName) else it }, maxEntries = 30)
    }

    // ── Recents (capped at 12) ────────────────────────────────────────
    fun recents(): List<Saved> = list("recents")

    /** Push to the front, de-duplicated by name+coords, capped at 12. */
    fun addRecent(s: Saved) {
        putList("recents", (listOf(s) + recents().filterNot { same(it, s) }), maxEntries = 12)
    }

    /**
     * Entries match only on an equal name with both coordinates within 1e-4 degrees, so lat
     * 51.50001 and 51.50008 match.
     */
    private fun same(a: Saved, b: Saved) =
        a.name == b.name && kotlin.math.abs(a.pt.lat - b.pt.lat) < 1e-4 && kotlin.math.abs(a.pt.lon - b.pt.lon) < 1e-4

    /**
     * A missing key parses as an empty array, and a single corrupt entry makes the whole list read
     * as empty.
     */
    private fun list(key: String): List<Saved> = runCatching {
        val arr = JSONArray(prefs.getString(key, "[]"))
        (0 until arr.length()).map { Saved.fromJson(arr.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    private fun putList(key: String, items: List<Saved>, maxEntries: Int) {
        val arr = JSONArray(); items.take(maxEntries).forEach { arr.put(it.toJson()) }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
