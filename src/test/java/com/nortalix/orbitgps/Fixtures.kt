package com.nortalix.orbitgps

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.nortalix.orbitgps.nav.Pt
import android.database.sqlite.SQLiteDatabase
import com.nortalix.orbitgps.search.SearchDb
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.nortalix.orbitgps.car.OrbitCarAppService
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test data and the host's part: the shipped OSM extract made into routing.tar as the README says,
 * fixes, and the main looper idled while the engines work.
 */
object Fixtures {
    // Points of src/test/resources/region.osm: Main Street runs east along 49.26 from M0 to M10;
    // Highway 1 runs parallel 200 m north; streets run south at M2, M5, M8 and M10.
    val M0 = Pt(49.2600, -123.1500)
    val M1 = Pt(49.2600, -123.14725)
    val M5 = Pt(49.2600, -123.13625)
    val OAK_END = Pt(49.2564, -123.13625)    // south end of Oak Street (from M5)
    val CEDAR_END = Pt(49.2564, -123.1445)   // south end of Cedar Street (from M2)
    val ELM_END = Pt(49.2564, -123.128)      // south end of Elm Street (from M8)
    val HARBOUR_END = Pt(49.2564, -123.1225) // south end of Harbour Road (from M10)
    // Past Harbour Road's end, Lakeshore Drive runs on south to a ferry landing; the ferry crosses
    // to Island Road, which Bay Road also reaches the long way round.
    val HARBOUR_ROAD = Pt(49.2573, -123.1225)
    val LANDING = Pt(49.2546, -123.1225)
    val ISLAND_END = Pt(49.2492, -123.1225)

    /** The app as Android starts it, with location granted. */
    fun app() = RuntimeEnvironment.getApplication().also {
        shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** The car session from OrbitCarAppService, resumed as the host resumes it. */
    fun openCar(): Pair<TestCarContext, SessionController> {
        val car = TestCarContext.createCarContext(app())
        val service = Robolectric.buildService(OrbitCarAppService::class.java).create().get()
        val session = SessionController(service.onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        // The screens follow the car context's lifecycle, which the host moves with the session.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        return car to session
    }

    fun tar(dir: File, out: File, vararg names: String) {
        val p = ProcessBuilder(listOf("tar", "cf", out.path, "-C", dir.path) + names).inheritIO().start()
        assertTrue(p.waitFor() == 0)
    }

    /** routing.tar from the shipped extract, in its slot, with the engines rebound to it. */
    fun installRouting() {
        app()
        val dir = Files.createTempDirectory("osm").toFile()
        File(dir, "region.osm").writeBytes(javaClass.getResourceAsStream("/region.osm")!!.readBytes())
        tar(dir, OfflineMaps.file(NavCore.app, OfflineMaps.Kind.ROUTING), "region.osm")
        NavCore.reloadRegion()
    }

    /** search.db made from the shipped schema and the test places, in its slot, rebound. */
    fun installSearch() {
        app()
        searchDb(Files.createTempDirectory("db").toFile(), PLACES)
            .copyTo(OfflineMaps.file(NavCore.app, OfflineMaps.Kind.SEARCH), overwrite = true)
        NavCore.reloadRegion()
    }

    fun fix(p: Pt, bearing: Double = 90.0, speed: Double = 10.0) = Location("gps").apply {
        latitude = p.lat; longitude = p.lon
        this.bearing = bearing.toFloat(); this.speed = speed.toFloat(); accuracy = 5f
        time = System.currentTimeMillis()
    }

    /** Idles the main looper until [done] holds (the routing worker posts its answer there). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Previews [dest] from a fix at [from] and waits for the answer. */
    fun preview(from: Pt, dest: Pt, name: String = "Destination") {
        NavCore.fixForTest(fix(from))
        NavCore.preview(dest, name)
        idleUntil { NavCore.previewRoute != null || NavCore.previewError != null }
    }

    /** A PMTiles v3 header of [tileType] with its metadata (JSON) after the header. */
    fun pmtiles(tileType: Int, meta: String? = null, gzip: Boolean = false): ByteArray {
        val h = ByteArray(2048)
        "PMTiles".toByteArray().copyInto(h); h[7] = 3
        h[97] = if (gzip) 2 else 1; h[99] = tileType.toByte()
        if (meta != null) {
            val m = if (!gzip) meta.toByteArray() else ByteArrayOutputStream().also { o ->
                GZIPOutputStream(o).use { it.write(meta.toByteArray()) } }.toByteArray()
            for (i in 0..7) { h[24 + i] = (127L shr (8 * i)).toByte(); h[32 + i] = (m.size.toLong() shr (8 * i)).toByte() }
            m.copyInto(h, 127)
        }
        return h
    }

    /** name, kind, category, detail, lat, lon, rank */
    val PLACES = listOf(
        listOf("Café du Nord", "poi", "cafe", "Main Street, Vancouver", 49.2601, -123.1400, 1),
        listOf("Nord Café", "poi", "cafe", "Elm Street, Vancouver", 49.2570, -123.1280, 1),
        listOf("Joe's Diner", "poi", "restaurant", "Main Street, Vancouver", 49.2601, -123.1300, 2),
        listOf("Shell", "poi", "fuel", "Main Street, Vancouver", 49.2602, -123.1250, 2),
        listOf("Esso", "poi", "fuel", "Cedar Street, Vancouver", 49.2570, -123.1445, 2),
        listOf("Chevron", "poi", "fuel", "Burnaby", 49.3000, -123.0500, 2),
        listOf("100 Oak Street", "address", "", "Oak Street, Vancouver", 49.2592, -123.1362, 5),
        listOf("120 Oak Street", "address", "", "Oak Street, Vancouver", 49.2580, -123.1362, 5),
        listOf("140 Oak Street", "address", "", "Oak Street, Vancouver", 49.2570, -123.1362, 5),
        listOf("12 Oak Street", "address", "", "Oak Street, Victoria", 48.4284, -123.3656, 5),
        listOf("Oak Street", "street", "", "Vancouver", 49.2575, -123.1362, 3),
    )

    /** search.db made from the shipped schema, as the README makes it. */
    fun searchDb(dir: File, rows: List<List<Any>>): File {
        val f = File(dir, "search.db")
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL(File("src/main/sql/search.sql").readText().lines().filterNot { it.startsWith("--") }.joinToString("\n"))
            for (r in rows) db.execSQL("INSERT INTO places VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                (r + SearchDb.fold("${r[0]} ${r[3]}").replace(Regex("[^a-z0-9]+"), " ")).toTypedArray())
        }
        return f
    }

    fun spoken(): List<String> = shadowOf(NavCore.voice.tts).spokenTextList
}
