// Replacement for the Valhalla Android binding (libvalhalla over JNI), which no registry serves
// for this host. It takes the same request and answers in the same OSRM form, but hands the
// routing to GraphHopper over the OSM extract (.osm XML) that routing.tar holds.
package com.valhalla.valhalla

import android.content.Context
import com.google.common.io.ByteStreams
import com.graphhopper.GHRequest
import com.graphhopper.GraphHopper
import com.graphhopper.config.Profile
import com.graphhopper.json.Statement
import com.graphhopper.util.CustomModel
import com.graphhopper.util.DistanceCalcEarth
import com.graphhopper.util.GHUtility
import com.graphhopper.util.Instruction
import com.graphhopper.util.RoundaboutInstruction
import com.graphhopper.util.exceptions.ConnectionNotFoundException
import com.graphhopper.util.exceptions.PointNotFoundException
import com.graphhopper.util.shapes.GHPoint
import com.valhalla.valhalla.config.ValhallaConfig
import java.io.File
import java.io.InputStream
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class Valhalla(ctx: Context, config: ValhallaConfig) {
    private val hopper: GraphHopper

    // One engine loads at a time: a new engine waits while an older one still builds the graph.
    init { synchronized(Valhalla::class.java) {
        val tar = File(config.tileExtract)
        // The graph is cached beside the tar, one folder per version of the tar, so an engine
        // that is still closing never shares its folder with the one that replaces it.
        val graphs = File(tar.parentFile, tar.name + ".graph")
        val cache = File(graphs, "${tar.length()}-${tar.lastModified()}")
        graphs.listFiles()?.filter { it != cache }?.forEach { it.deleteRecursively() }
        val osm = File(cache, "extract.osm")
        if (!osm.exists()) {
            cache.mkdirs()
            val part = File(cache, "extract.osm.part")
            tar.inputStream().buffered().use { extractOsm(it, part) }
            part.renameTo(osm)
        }
        hopper = GraphHopper().apply {
            osmFile = osm.absolutePath
            graphHopperLocation = File(cache, "gh").absolutePath
            setEncodedValuesString("car_access, car_average_speed, road_class, road_environment, surface")
            setProfiles(Profile("car").setCustomModel(GHUtility.loadCustomModelFromJar("car.json")))
            // Every node of the extract stays in the graph and in the answer, as in Valhalla's shape.
            readerConfig.maxWayPointDistance = 0.0
            routerConfig.isSimplifyResponse = false
            importOrLoad()
        }
    } }

    /** Copies the first .osm entry of the tar to [to]. */
    private fun extractOsm(ins: InputStream, to: File) {
        val header = ByteArray(512)
        while (ins.readNBytes(header, 0, 512) == 512 && header[0].toInt() != 0) {
            val name = String(header, 0, 100, Charsets.ISO_8859_1).substringBefore('\u0000')
            val size = String(header, 124, 12, Charsets.ISO_8859_1).trim('\u0000', ' ').toLong(8)
            val padded = (size + 511) / 512 * 512
            if (name.endsWith(".osm")) {
                to.outputStream().use { out -> ByteStreams.copy(ByteStreams.limit(ins, size), out) }
                return
            }
            ins.skipNBytes(padded)
        }
        error("routing.tar holds no .osm extract")
    }

    /** A Valhalla route request in, an OSRM-form reply (or a Valhalla error with "message") out. */
    fun routeRaw(request: String): String {
        val req = JSONObject(request)
        val locs = req.getJSONArray("locations")
        val points = (0 until locs.length()).map { locs.getJSONObject(it) }
        val gh = GHRequest(points.map { GHPoint(it.getDouble("lat"), it.getDouble("lon")) })
            .setProfile("car").setLocale(Locale.UK)
            .setPathDetails(listOf("road_environment", "street_name"))
        if (points.first().has("heading"))
            gh.setHeadings(points.mapIndexed { i, p -> if (i == 0) p.getDouble("heading") else Double.NaN })
        val auto = req.optJSONObject("costing_options")?.optJSONObject("auto")
        if (auto != null) gh.customModel = costing(auto)
        val rsp = hopper.route(gh)
        if (rsp.hasErrors()) {
            val e = rsp.errors.first()
            val message = when (e) {
                is PointNotFoundException -> "No suitable edges near location"
                is ConnectionNotFoundException -> "No path could be found for input"
                else -> e.message ?: e.javaClass.simpleName
            }
            return JSONObject().put("message", message).toString()
        }
        return osrm(rsp.best).toString()
    }

    /** Valhalla's auto costing options as a custom model on top of the car profile. */
    private fun costing(auto: JSONObject) = CustomModel().apply {
        if (auto.has("use_highways") && auto.getDouble("use_highways") < 0.5)
            addToPriority(Statement.If("road_class == MOTORWAY || road_class == TRUNK", Statement.Op.MULTIPLY, "0.1"))
        if (auto.has("use_ferry") && auto.getDouble("use_ferry") < 0.5)
            addToPriority(Statement.If("road_environment == FERRY", Statement.Op.MULTIPLY, "0.1"))
        if (auto.optBoolean("exclude_unpaved"))
            addToPriority(Statement.If(UNPAVED.joinToString(" || ") { "surface == $it" }, Statement.Op.MULTIPLY, "0"))
    }

    private fun osrm(path: com.graphhopper.ResponsePath): JSONObject {
        val ferries = path.pathDetails["road_environment"].orEmpty()
            .filter { it.value.toString() == "ferry" }
        val names = path.pathDetails["street_name"].orEmpty()
        val legs = JSONArray()
        var steps = JSONArray()
        var first = 0
        val ins = path.instructions
        for ((i, instr) in ins.withIndex()) {
            val pts = instr.points
            // A step's geometry runs on to the first point of the next, as OSRM's does.
            val line = (0 until pts.size()).map { pts.getLat(it) to pts.getLon(it) } +
                listOfNotNull(ins.getOrNull(i + 1)?.points?.let { it.getLat(0) to it.getLon(0) })
            // As in Valhalla's answer, a ferry is a step of its own, and so is the road where it
            // lands, even where GraphHopper gives no instruction there.
            val cuts = (listOf(0) + ferries.flatMap { listOf(it.first - first, it.last - first) }
                .filter { it in 1 until line.lastIndex }).distinct().sorted()
            for ((k, from) in cuts.withIndex()) {
                val part = line.subList(from, (cuts.getOrNull(k + 1) ?: line.lastIndex) + 1)
                val at = first + from
                val onFerry = ferries.any { at in it.first until it.last }
                val name = if (k == 0) instr.name ?: "" else
                    names.firstOrNull { at in it.first until it.last }?.value?.toString() ?: ""
                steps.put(JSONObject()
                    .put("geometry", encode(part))
                    .put("name", name)
                    .put("distance", part.zipWithNext().sumOf { (a, b) ->
                        DistanceCalcEarth.DIST_EARTH.calcDist(a.first, a.second, b.first, b.second) })
                    .put("mode", if (onFerry) "ferry" else "driving")
                    .put("maneuver", if (k == 0) maneuver(instr, i == 0) else JSONObject().put("type", "notification")
                        .put("instruction", if (onFerry) "take the $name" else "continue onto $name")))
            }
            first += pts.size()
            if (instr.sign == Instruction.REACHED_VIA || instr.sign == Instruction.FINISH) {
                legs.put(JSONObject().put("steps", steps)); steps = JSONArray()
            }
        }
        val all = path.points
        val route = JSONObject()
            .put("duration", path.time / 1000.0)
            .put("distance", path.distance)
            .put("geometry", encode((0 until all.size()).map { all.getLat(it) to all.getLon(it) }))
            .put("legs", legs)
        return JSONObject().put("routes", JSONArray().put(route))
    }

    private fun maneuver(instr: Instruction, depart: Boolean): JSONObject {
        val m = JSONObject().put("instruction", instr.getTurnDescription(hopper.translationMap.getWithFallBack(Locale.UK)))
        val (type, modifier) = when {
            depart -> "depart" to null
            instr.sign == Instruction.FINISH || instr.sign == Instruction.REACHED_VIA -> "arrive" to null
            instr is RoundaboutInstruction -> { m.put("exit", instr.exitNumber); "roundabout" to null }
            else -> when (instr.sign) {
                Instruction.TURN_SLIGHT_LEFT -> "turn" to "slight left"
                Instruction.TURN_LEFT -> "turn" to "left"
                Instruction.TURN_SHARP_LEFT -> "turn" to "sharp left"
                Instruction.TURN_SLIGHT_RIGHT -> "turn" to "slight right"
                Instruction.TURN_RIGHT -> "turn" to "right"
                Instruction.TURN_SHARP_RIGHT -> "turn" to "sharp right"
                Instruction.KEEP_LEFT -> "fork" to "slight left"
                Instruction.KEEP_RIGHT -> "fork" to "slight right"
                Instruction.U_TURN_LEFT, Instruction.U_TURN_RIGHT, Instruction.U_TURN_UNKNOWN -> "turn" to "uturn"
                Instruction.LEAVE_ROUNDABOUT -> "exit roundabout" to null
                else -> "new name" to "straight"
            }
        }
        m.put("type", type)
        if (modifier != null) m.put("modifier", modifier)
        return m
    }

    /** Polyline with six decimals, the encoding of OSRM geometry. */
    private fun encode(line: List<Pair<Double, Double>>): String {
        val out = StringBuilder()
        var pLat = 0L; var pLon = 0L
        for ((lat, lon) in line) {
            val a = (lat * 1e6).roundToLong(); val b = (lon * 1e6).roundToLong()
            for (d in longArrayOf(a - pLat, b - pLon)) {
                var v = if (d < 0) (d shl 1).inv() else d shl 1
                while (v >= 0x20) { out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                out.append((v + 63).toInt().toChar())
            }
            pLat = a; pLon = b
        }
        return out.toString()
    }

    fun close() = hopper.close()

    private companion object {
        val UNPAVED = listOf("UNPAVED", "COMPACTED", "FINE_GRAVEL", "GRAVEL", "GROUND", "DIRT", "GRASS", "SAND")
    }
}
