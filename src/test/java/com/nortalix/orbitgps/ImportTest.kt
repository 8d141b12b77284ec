/*
 * Checks how offline files are brought in. The first test cuts a tar of the test region into
 * eleven parts and picks them in reverse order, together with a tile archive and a search
 * database. It then imports them and checks the kinds reported, the rejoined routing bytes, the
 * progress values and the reloaded routing and search engines. It also checks the rejections for a
 * lone part and for an unknown file. The second test feeds raw header bytes, sometimes with a file
 * name, to the sniffer and checks the kind it picks, or null.
 */
package com.nortalix.orbitgps

import android.net.Uri
import com.nortalix.orbitgps.OfflineMaps.Kind
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own temporary folder.
     */
    private val dir = Files.createTempDirectory("picked").toFile()

    /**
     * Returns the written File so the caller can turn it into a Uri.
     */
    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    @Test
    fun importSortsPicksIntoSlotsJoinsPartsAndRebindsTheEngines() {
        // NavCore keeps the first application of the run, as in the app's one process.
        val app = Fixtures.app().let { NavCore.app }
        Fixtures.tar(File(javaClass.getResource("/region.osm")!!.toURI()).parentFile, File(dir, "whole.tar"), "region.osm")
        // The slices below are consecutive and never overlap: part i covers size*(i-1)/11 up to
        // size*i/11. With 11000 bytes, part1 is 0..1000 and part11 is 10000..11000.
        val tar = File(dir, "whole.tar").readBytes()
        // Eleven parts, picked last first: part2 goes before part10.
        val picked = ((11 downTo 1).map { i ->
            file("r.tar.part$i.tar", tar.copyOfRange(tar.size * (i - 1) / 11, tar.size * i / 11))
        } + listOf(
            file("region.pmtiles", Fixtures.pmtiles(1)),
            Fixtures.searchDb(dir, Fixtures.PLACES),
        )).map { Uri.fromFile(it) }
        // Keeps every progress value the import reports, so their order can be checked further
        // down.
        val progress = mutableListOf<Int>()
        // getOrThrow turns a failed import into a thrown exception, which fails the test at this
        // point.
        val kinds = OfflineMaps.import(app, picked) { progress += it }.getOrThrow()

        // The kinds are compared as a set, so their order and any repeats are not checked.
        assertEquals(setOf(Kind.ROUTING, Kind.MAP, Kind.SEARCH), kinds.toSet())
        // The routing slot matches the whole tar only if the parts were joined by their number,
        // not by pick order or by name order (part10 sorts before part2 as text).
        assertArrayEquals(tar, OfflineMaps.file(app, Kind.ROUTING).readBytes())
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        // The engines are reloaded before they are queried, so routing and search use the files
        // just imported.
        NavCore.reloadRegion()
        assertTrue(NavCore.routes.available)
        // A plain "cafe" finds "Café", so the query is matched with its accents folded.
        assertEquals("Café du Nord", NavCore.search.search("cafe", null).first().name)

        OfflineMaps.delete(app, Kind.MAP)
        // Deleting only the MAP slot is enough for hasOfflineMap to turn false, even though
        // routing and search are still installed.
        assertFalse(OfflineMaps.hasOfflineMap(app))

        // part1 is still in the folder from the first import, and picked alone it is rejected.
        val lone = OfflineMaps.import(app, listOf(Uri.fromFile(File(dir, "r.tar.part1.tar")))) {}
        assertTrue(lone.exceptionOrNull()!!.message!!.contains("is one part of a bigger file"))
        // Four kilobytes of zeros match no header; the sniff test below shows the same bytes give
        // null.
        val unknown = OfflineMaps.import(app, listOf(Uri.fromFile(file("notes.txt", ByteArray(4096))))) {}
        assertTrue(unknown.exceptionOrNull()!!.message!!.contains("isn't an Orbit GPS map"))
    }

    @Test
    fun sniffingReadsTheFirstBytes() {
        // The byte count is passed apart from the array, so a read buffer that is only partly
        // filled can be sniffed.
        fun kind(bytes: ByteArray, name: String = "") = OfflineMaps.sniff(bytes, bytes.size, name)
        assertEquals(Kind.MAP, kind(Fixtures.pmtiles(1)))
        // The same header with a different numeric argument from the fixture gives TERRAIN instead
        // of MAP.
        assertEquals(Kind.TERRAIN, kind(Fixtures.pmtiles(2)))
        assertEquals(Kind.TERRAIN, kind(Fixtures.pmtiles(4)))
        // Without metadata, the name alone can make a tile archive CONTOURS.
        assertEquals(Kind.CONTOURS, kind(Fixtures.pmtiles(1), "bc-contours.pmtiles"))
        assertEquals(Kind.CONTOURS, kind(Fixtures.pmtiles(1, """{"id":"contours"}""")))
        // The metadata is still read when it is gzip-compressed.
        assertEquals(Kind.CONTOURS, kind(Fixtures.pmtiles(1, """{"name":"orbit-contours"}""", gzip = true)))
        // With metadata, the name no longer counts.
        assertEquals(Kind.MAP, kind(Fixtures.pmtiles(1, """{"name":"bc"}"""), "contours.pmtiles"))
        // Cut to its first 100 bytes, a TERRAIN archive falls back to MAP.
        assertEquals(Kind.MAP, kind(Fixtures.pmtiles(2).copyOf(100)))
        // The string is the standard SQLite file header.
        assertEquals(Kind.SEARCH, kind("SQLite format 3\u0000".toByteArray()))
        // "ustar" at offset 257 of a 512-byte block is where the POSIX tar header keeps its magic.
        assertEquals(Kind.ROUTING, kind(ByteArray(512).also { "ustar".toByteArray().copyInto(it, 257) }))
        // The same magic at offset 0, in only five bytes, is not taken for a tar.
        assertNull(kind("ustar".toByteArray()))
        assertNull(kind(ByteArray(4096)))
    }
}
