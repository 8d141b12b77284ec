package com.nortalix.orbitgps.search

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.nortalix.orbitgps.OfflineMaps
import com.nortalix.orbitgps.nav.Geo
import com.nortalix.orbitgps.nav.Pt
import java.text.Normalizer
import kotlin.math.abs

/**
 * On-device place search backed by the offline SQLite search index.
 * Pure SQL lookups over the `places` table.
 */
class SearchDb(private val ctx: Context) {
    private var db: SQLiteDatabase? = null

    val available get() = OfflineMaps.has(ctx, OfflineMaps.Kind.SEARCH)

    private fun open(): SQLiteDatabase? {
        db?.let { return it }
        // Callers treat null as a missing index and return empty results. Once opened, the handle
        // is reused until close().
        if (!available) return null
        db = SQLiteDatabase.openDatabase(
            OfflineMaps.file(ctx, OfflineMaps.Kind.SEARCH).absolutePath, null,
            SQLiteDatabase.OPEN_READONLY)
        return db
    }

    /** Free-text query → matching places, best matches and nearest first. */
    fun search(text: String, near: Pt?, limit: Int = 40): List<Place> {
        val d = open() ?: return emptyList()
        val words = queryWords(text)
        if (words.isEmpty()) return emptyList()
        val housenumber = words.first().takeIf { it.all(Char::isDigit) }?.toIntOrNull()
        // Non-address places and addresses are fetched separately, each capped.
        val hits = query(d, words, addresses = false, max = 200) +
                   query(d, words, addresses = true, max = 300)
        // Housenumber + street with no match → offer the closest existing
        // numbers on that street rather than no results.
        if (hits.isEmpty() && housenumber != null && words.size > 1)
            // This runs only when both lookups returned nothing and a street word follows the
            // number.
            return closestNumbers(d, housenumber, words.drop(1), near)
        val first = words.first()
        // Exact housenumber matches first, then names starting with the first
        // word, then distance in km plus weighted rank (or rank alone when no
        // location is known).
        return hits.sortedWith(
            compareBy<Place>(
                { p -> if (housenumber != null && p.kind == "address"
                                 && leadingNumber(p.name) == housenumber) 0 else 1 },
                { p -> if (fold(p.name).startsWith(first)) 0 else 1 },
                { p -> if (near != null) Geo.distance(near, p.pt) / 1000.0 + p.rank * 8
                       else p.rank.toDouble() }
            )
        ).take(limit)
    }

    private fun query(d: SQLiteDatabase, words: List<String>, addresses: Boolean,
                      max: Int): List<Place> {
        val out = mutableListOf<Place>()
        d.rawQuery(
            "SELECT name, kind, category, detail, lat, lon, rank FROM places " +
            "WHERE search MATCH ? AND kind ${if (addresses) "= 'address'" else "!= 'address'"} " +
            "LIMIT $max",
            arrayOf(words.joinToString(" ") { "$it*" })
        ).use { cur ->
            while (cur.moveToNext())
                out += Place(cur.getString(0), cur.getString(1), cur.getString(2),
                             cur.getString(3), Pt(cur.getDouble(4), cur.getDouble(5)),
                             cur.getInt(6))
        }
        return out
    }

    /** No exact housenumber on this street — the 5 numerically closest that do exist. */
    private fun closestNumbers(d: SQLiteDatabase, n: Int, streetWords: List<String>,
                               near: Pt?): List<Place> {
        val byStreet = query(d, streetWords, addresses = true, max = 2000)
        if (byStreet.isEmpty()) return emptyList()
        // With a known position, keep only the street (detail) of the nearest
        // match, so same-named streets elsewhere don't mix in.
        val street = near?.let { here ->
            byStreet.minByOrNull { Geo.distance(here, it.pt) }?.detail
        }
        // Without a position, matches from every street with that name are kept.
        val hits = byStreet.filter { street == null || it.detail == street }
        return hits
            .mapNotNull { p -> leadingNumber(p.name)?.let { p to abs(it - n) } }
            .sortedBy { it.second }.take(5)
            .map { it.first.copy(category = "closest to $n") }
    }

    private fun leadingNumber(name: String): Int? =
        Regex("^(\\d+)").find(name)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * For example, "Café-Du Nord" gives "cafe", "du", "nord". Text with only stop words or
     * punctuation gives an empty list.
     */
    private fun queryWords(text: String): List<String> =
        fold(text).split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() && it !in STOP_WORDS }

    /**
     * A POI found by [nearby]: its distance (along the route ahead, or
     * straight-line from the search centre) and, when matched to a route,
     * how far it lies off that route.
     */
    data class Found(val place: Place, val distance: Double, val offRoute: Double?)

    /**
     * POIs in a category. With a route ahead, POIs within 2km of the path are
     * placed on it and sorted by distance along it; otherwise (or when none
     * match) they are sorted by straight-line distance from [near].
     */
    fun nearby(category: Category, near: Pt,
               routeAhead: List<Pt>? = null, limit: Int = 60): List<Found> {
        val d = open() ?: return emptyList()
        val ph = category.match.joinToString(",") { "?" }
        val pois = ArrayList<Place>()
        d.rawQuery(
            "SELECT name, kind, category, detail, lat, lon, rank FROM places " +
            "WHERE kind = 'poi' AND category IN ($ph)",
            category.match.toTypedArray()
        ).use { cur -> while (cur.moveToNext())
            pois += Place(cur.getString(0), cur.getString(1), cur.getString(2),
                          cur.getString(3), Pt(cur.getDouble(4), cur.getDouble(5)),
                          cur.getInt(6)) }
        // Cumulative distance per ~150m sample of the path ahead, so a POI
        // can be placed on the route.
        if (routeAhead != null && routeAhead.size >= 2) {
            val samples = ArrayList<Pair<Pt, Double>>()
            var run = 0.0; samples += routeAhead[0] to 0.0
            for (i in 1 until routeAhead.size) {
                run += Geo.distance(routeAhead[i - 1], routeAhead[i])
                // A sample is taken once 150m has built up since the last one. For example, points
                // 40m apart give every 4th point (160m). The final point is always sampled, so the
                // last sample carries the full length.
                if (run - samples.last().second >= 150 || i == routeAhead.size - 1)
                    samples += routeAhead[i] to run
            }
            val onRoute = pois.mapNotNull { p ->
                if (Geo.distance(p.pt, routeAhead[0]) > 2000 + run) return@mapNotNull null
                // The !! cannot fail because samples always holds at least the route's first
                // point. Distance along the route comes from the nearest sample, so it is only as
                // fine as the roughly 150m sample spacing.
                val (at, along) = samples.minByOrNull { Geo.distance(it.first, p.pt) }!!
                val off = Geo.distance(at, p.pt)
                if (off <= 2000) Found(p, along, off) else null
            }.sortedBy { it.distance }
            if (onRoute.isNotEmpty()) return onRoute.take(limit)
            // Nothing matched the path: straight-line answer rather than "none".
        }
        return pois.map { Found(it, Geo.distance(near, it.pt), null) }
            .sortedBy { it.distance }.take(limit)
    }

    /** Nearest address or street for a coordinate, as a readable line. */
    fun nearestAddress(p: Pt): String? {
        val d = open() ?: return null
        var best: Pair<String, Double>? = null
        d.rawQuery(
            "SELECT name, kind, detail, lat, lon FROM places " +
            "WHERE kind IN ('address','street')", null
        ).use { cur -> while (cur.moveToNext()) {
            // quick lat/lon box before the full distance
            val la = cur.getDouble(3); val lo = cur.getDouble(4)
            // 0.003° of latitude is about 333m, wider than the 300m cutoff below, so rows outside
            // the box are skipped without the full distance.
            if (abs(la - p.lat) > 0.003 || abs(lo - p.lon) > 0.005) continue
            val q = Pt(la, lo)
            // Rank a street 60m behind a real address so the address wins
            // when both are within reach.
            val d2 = Geo.distance(p, q) + if (cur.getString(1) == "street") 60 else 0
            if (best == null || d2 < best!!.second) {
                val det = cur.getString(2); val nm = cur.getString(0)
                best = (if (det.isNotBlank()) "$nm, $det" else nm) to d2
            }
        } }
        // The 300m cutoff includes the street penalty, so a street qualifies only within 240m.
        return best?.takeIf { it.second < 300 }?.first
    }

    /**
     * Touch a page of the index so the first search doesn't pay the cold
     * page-cache cost. Failures are ignored.
     */
    fun warmUp() {
        val d = open() ?: return
        runCatching {
            d.rawQuery("SELECT name FROM places WHERE search MATCH 'a*' LIMIT 1", null).use { it.moveToFirst() }
        }
    }

    fun close() { db?.close(); db = null }

    companion object {
        // Region words that would bloat the MATCH without adding signal.
        private val STOP_WORDS = setOf("bc", "british", "columbia", "canada", "ca")
        // Diacritic fold: decompose, drop combining marks, lowercase.
        fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}"), "")
            .lowercase()
            .replace("'", "").replace("’", "")   // apostrophes removed, not split
    }
}
