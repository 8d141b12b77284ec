package com.nortalix.orbitgps

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Where the offline map files live and the style JSON that points the map at them. The style
 * assets' PMTILES_URL, DEM_URL and CONTOUR_URL placeholders are swapped for pmtiles://file:// URLs
 * of the slot files.
 */
object OfflineMaps {

    /**
     * Offline map "slots":
     *  - MAP: the basemap.
     *  - ROUTING: routing data (a tar archive).
     *  - SEARCH: destination search (a SQLite database).
     *  - TERRAIN: raster terrain tiles.
     *  - CONTOURS: contour lines.
     */
    enum class Kind(val fileName: String, val label: String) {
        MAP("region.pmtiles", "map"),
        ROUTING("routing.tar", "routing"),
        SEARCH("search.db", "search"),
        TERRAIN("terrain.pmtiles", "terrain"),
        CONTOURS("contours.pmtiles", "contours")
    }

    /** The basemap styles that can be picked. */
    enum class MapStyle(val label: String) {
        STANDARD("Standard"),
        TOPO("Topo"),
        GREY("Grey")
    }

    /**
     * Creates the folder on every call, so callers can write into it at once.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "maps").apply { mkdirs() }

    fun file(ctx: Context, kind: Kind): File = File(dir(ctx), kind.fileName)

    /** A slot is used only if its file exists and is larger than 1 KB. */
    fun has(ctx: Context, kind: Kind): Boolean = file(ctx, kind).let { it.exists() && it.length() > 1024 }

    /** Equivalent to has(MAP). */
    fun hasOfflineMap(ctx: Context): Boolean = has(ctx, Kind.MAP)
    fun mapFile(ctx: Context): File = file(ctx, Kind.MAP)

    /** TOPO needs the TERRAIN file on disk; without it STANDARD is used instead. */
    fun effectiveStyle(ctx: Context, wanted: MapStyle): MapStyle =
        if (wanted == MapStyle.TOPO && !has(ctx, Kind.TERRAIN)) MapStyle.STANDARD else wanted

    /**
     * The offline style for the chosen basemap (the night variant in night mode) with every data URL
     * pointed at its slot file.
     */
    fun styleJson(ctx: Context, night: Boolean = false, wanted: MapStyle = MapStyle.STANDARD): String {
        val eff = effectiveStyle(ctx, wanted)
        val variant = when (eff) {
            MapStyle.STANDARD -> "offline_style"
            MapStyle.TOPO -> "offline_style_topo"
            MapStyle.GREY -> "offline_style_grey"
        }
        val asset = "$variant${if (night) "_night" else ""}.json"
        // For example, TOPO at night reads "offline_style_topo_night.json".
        val raw = ctx.assets.open(asset).bufferedReader().use { it.readText() }
        val json = raw
            .replace("PMTILES_URL", "pmtiles://file://${mapFile(ctx).absolutePath}")
            .replace("DEM_URL", "pmtiles://file://${file(ctx, Kind.TERRAIN).absolutePath}")
            .replace("CONTOUR_URL", "pmtiles://file://${file(ctx, Kind.CONTOURS).absolutePath}")
        // Remove the `contours` source and its layers when the CONTOURS file is missing.
        return if (eff == MapStyle.TOPO && !has(ctx, Kind.CONTOURS)) withoutSource(json, "contours") else json
    }

    /** Drop a source and every layer that references it, so nothing dangles. */
    @Throws(JSONException::class)
    internal fun withoutSource(json: String, source: String): String {
        val root = JSONObject(json)
        // A style without "sources" or "layers" throws JSONException.
        root.getJSONObject("sources").remove(source)
        val kept = JSONArray()
        val layers = root.getJSONArray("layers")
        for (i in 0 until layers.length()) {
            val l = layers.getJSONObject(i)
            // optString gives "" for layers with no source, so those layers are kept.
            if (l.optString("source") != source) kept.put(l)
        }
        root.put("layers", kept)
        return root.toString()
    }

    /** Display name from the picker URI, else its last path segment. */
    private fun displayName(ctx: Context, uri: Uri): String {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?.let { return it }
        // The name is "" when the URI has no path segment, so baseName groups such files together.
        return uri.lastPathSegment ?: ""
    }

    /** Picked-file size for the progress denominator (0 if there is no descriptor). */
    private fun sizeOf(ctx: Context, uri: Uri): Long =
        ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L

    private fun sniffStr(n: Int, head: ByteArray, off: Int, len: Int): String =
        if (n >= off + len) String(head, off, len, Charsets.ISO_8859_1) else ""

    /**
     * Work out the slot from a file's leading bytes (+ its filename): PMTiles -> TERRAIN /
     * CONTOURS / basemap by its tile type and JSON metadata; a SQLite3 database -> SEARCH; a tar ->
     * ROUTING; else null.
     */
    internal fun sniff(head: ByteArray, n: Int, name: String = ""): Kind? {
        // sniffStr gives "" when fewer bytes were read than the check needs, so a short file
        // matches nothing and yields null.
        if (sniffStr(n, head, 0, 7) == "PMTiles") return pmtilesKind(head, n, name)
        if (sniffStr(n, head, 0, 15) == "SQLite format 3") return Kind.SEARCH
        // The tar magic "ustar" sits at byte 257 of the first header block.
        if (sniffStr(n, head, 257, 5) == "ustar") return Kind.ROUTING
        return null
    }

    private fun pmtilesKind(head: ByteArray, n: Int, name: String): Kind {
        // needs the 127-byte header to read tileType + contents
        if (n < 127) return Kind.MAP
        // Byte 99 of the PMTiles v3 header is the tile type: 1 is vector, 2 PNG and 4 WebP; PNG
        // and WebP are treated as terrain.
        val tileType = head[99].toInt() and 0xff
        if (tileType == 2 || tileType == 4) return Kind.TERRAIN
        if (tileType != 1) return Kind.MAP // any other tile type -> basemap
        // vector: distinguish the CONTOURS overlay from the region basemap by its JSON metadata
        val jsonOff = readU64(head, 24)
        val jsonLen = readU64(head, 32)
        val meta = runCatching {
            // Metadata is only read if it lies wholly inside the bytes already read; otherwise
            // meta stays "".
            if (jsonOff + jsonLen > n || jsonLen <= 0) return@runCatching ""
            var bytes = head.copyOfRange(jsonOff.toInt(), (jsonOff + jsonLen).toInt())
            // Byte 97 is the internal compression, where 2 means gzip.
            if ((head[97].toInt() and 0xff) == 2) bytes = GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            String(bytes, Charsets.UTF_8)
        }.getOrDefault("")
        if (meta.contains("\"orbit-contours\"") || meta.contains("\"id\":\"contours\"") ||
            (meta.isEmpty() && name.contains("contour", ignoreCase = true))) return Kind.CONTOURS
        return Kind.MAP
    }

    // little-endian u64 from the PMTiles header, read into a signed Long
    private fun readU64(h: ByteArray, o: Int): Long {
        var v = 0L
        // Byte o is the lowest: bytes 10 02 00 00 00 00 00 00 give 0x0210 = 528.
        for (i in 7 downTo 0) v = (v shl 8) or (h[o + i].toLong() and 0xFF)
        return v
    }

    /** The filename with everything from a `.partN` suffix on stripped, so an import's parts group
     *  together (orbit-india-routing.tar.part1.tar + .part2.tar -> orbit-india-routing.tar). */
    private fun baseName(name: String): String =
        name.replace(Regex("""\.part\d+.*$"""), "")

    /** The number after `.part`, so parts join in order (part2 before part10); 0 without one. */
    private fun partNumber(name: String): Long =
        Regex("""\.part(\d+)""").find(name)?.groupValues?.get(1)?.toLongOrNull() ?: 0

    /**
     * Import the picked file(s) into their offline slots: group parts by import, sniff each group's
     * kind from its first file, and stream each group to its slot, concatenating parts in part order.
     * A lone "…part1…" file is refused, as the rest of its parts are missing. Blocking; [progress]
     * gets 0–100.
     */
    fun import(ctx: Context, uris: List<Uri>, progress: (Int) -> Unit): Result<List<Kind>> = runCatching {
        // Thrown inside runCatching, this and every later error come back as a failed Result.
        if (uris.isEmpty()) throw IllegalArgumentException("No file chosen.")
        val items = uris.map { Triple(it, displayName(ctx, it), sizeOf(ctx, it)) }
        val groups = items.groupBy { baseName(it.second) }.values
            .map { g -> g.sortedBy { partNumber(it.second) } } // part1, part2, … (single part = itself)
        // At least 1 so the percentage never divides by zero when no size is known; progress is
        // then capped at 100.
        val totalBytes = items.sumOf { it.third }.coerceAtLeast(1L)
        var done = 0L
        var lastPct = -1
        val buf = ByteArray(1 shl 20)
        val out = mutableListOf<Kind>()
        for (group in groups) {
            val gname = group.first().second
            // A lone part1 can't be imported without the rest of its parts.
            if (group.size == 1 && gname.contains(".part") && gname.contains("part1")) {
                throw IllegalArgumentException(
                    "\"$gname\" is one part of a bigger file. Select all of its parts together."
                )
            }
            // Sniff the group from the first 64 KB of its first file.
            val head = ByteArray(65536)
            // The head holds at most 64 KB and n can be smaller for short files, so every check in
            // sniff stays within the first n bytes.
            val n = ctx.contentResolver.openInputStream(group.first().first)!!.use { readFully(it, head) }
            val kind = sniff(head, n, gname) ?: throw IllegalStateException(
                "\"$gname\" isn't an Orbit GPS map, routing, search, terrain or contours file." +
                    if (gname.contains(".part")) " If it comes in parts, make sure part 1 is selected too." else ""
            )
            val dest = file(ctx, kind)
            // The temp file sits beside the slot file, so the old slot stays intact until the copy
            // has finished.
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            FileOutputStream(tmp).use { os ->
                for ((uri) in group) { // parts concatenate in part order
                    ctx.contentResolver.openInputStream(uri)!!.use { ins ->
                        while (true) {
                            val r = ins.read(buf)
                            if (r < 0) break
                            os.write(buf, 0, r)
                            done += r
                            val pct = (100 * done / totalBytes).toInt()
                            // Progress fires only when the whole percent changes: 50 MB of 200 MB
                            // reports 25.
                            if (pct != lastPct) { progress(pct.coerceAtMost(100)); lastPct = pct }
                        }
                    }
                }
            }
            // Replace the previous slot file with the fully written temp file.
            if (dest.exists()) dest.delete()
            if (!tmp.renameTo(dest)) throw IllegalStateException("Couldn't save the ${kind.label} file.")
            out.add(kind)
        }
        // Two groups can sniff to the same kind; the later one replaces the earlier file, and the
        // kind is listed twice.
        out
    }

    /** Reads until [buf] is full or the stream ends; returns the number of bytes read. */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var i = 0
        while (i < buf.size) {
            val r = input.read(buf, i, buf.size - i)
            if (r < 0) break
            i += r
        }
        return i
    }

    /** Remove one installed slot (frees its space). */
    fun delete(ctx: Context, kind: Kind) {
        // A slot that isn't installed is left as is, with no error.
        file(ctx, kind).delete()
    }
}
