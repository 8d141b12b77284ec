/*
 * Presents the app's navigation state on the car host as a navigation template and keeps the
 * host's navigation session in step with NavCore. NavCore calls back through its listener: state
 * changes re-sync the host session and redraw, while location fixes trigger throttled redraws and
 * trip updates. onGetTemplate reads NavCore's mode, navigator and progress on each redraw. While
 * navigating it shows an arrival message, a loading state or the current and next step. Otherwise
 * it offers search plus home and work shortcuts. Host start and end calls stay paired through
 * navStartedWithHost, and lifecycle end closes any open session.
 */
package com.nortalix.orbitgps.car

import android.location.Location
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.R
import com.nortalix.orbitgps.nav.NavStep
import com.nortalix.orbitgps.nav.TurnIcon
import com.nortalix.orbitgps.search.SavedPlaces
import com.nortalix.orbitgps.voice.ManeuverType
import com.nortalix.orbitgps.voice.Side
import java.util.TimeZone

class NavScreen(car: CarContext) : Screen(car), NavCore.Listener {

    private val navManager = car.getCarService(NavigationManager::class.java)
    /**
     * True between a navigationStarted call and its matching navigationEnded, so neither call is
     * sent twice in a row to the host.
     */
    private var navStartedWithHost = false
    /**
     * Last "nextIndex:offRoute" pair seen by onFix; starts empty so the first navigating fix
     * always redraws.
     */
    private var lastStepKey = ""
    /**
     * Elapsed-realtime milliseconds of the last fix-driven redraw, used to limit redraws to about
     * one per second.
     */
    private var lastInvalidate = 0L

    init {
        navManager.setNavigationManagerCallback(object : NavigationManagerCallback {
            override fun onAutoDriveEnabled() {
                // Auto drive from the host only starts a route when a preview route is ready; in
                // any other mode the request is ignored.
                if (NavCore.mode == NavCore.Mode.PREVIEW && NavCore.previewRoute != null) {
                    NavCore.start(true)
                }
            }

            // A stop from the host goes through NavCore, the same path as the on-screen Stop
            // action.
            override fun onStopNavigation() = NavCore.stop()
        })
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                NavCore.addListener(this@NavScreen)
                // Syncing right after registering means a screen created while already navigating
                // reports the session to the host at once.
                syncHost()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                NavCore.removeListener(this@NavScreen)
                // The listener is gone after this, so no later state change could close the host
                // session; it is ended here if still open.
                if (navStartedWithHost) navManager.navigationEnded()
                navManager.clearNavigationManagerCallback()
            }
        })
    }

    /**
     * The host session is synced before the redraw, so the template and the host agree on whether
     * navigation is active.
     */
    override fun onStateChanged() {
        syncHost()
        invalidate()
    }

    override fun onFix(raw: Location, shown: Location) {
        if (NavCore.mode != NavCore.Mode.NAVIGATING) return
        // With no progress the key reads "null:null", which still differs from the initial empty
        // key.
        val key = "${NavCore.progress?.nextIndex}:${NavCore.progress?.offRoute}"
        val now = SystemClock.elapsedRealtime()
        // Redraws on a step or off-route change, or else at most once per second; with fixes at 0,
        // 600 and 1200 ms on the same step, only 0 and 1200 redraw.
        if (key != lastStepKey || now - lastInvalidate > 1000) {
            lastStepKey = key
            lastInvalidate = now
            invalidate()
            updateTrip()
        }
    }

    /**
     * Idempotent: each branch only acts when the flag disagrees with the current mode, so repeated
     * calls send nothing extra.
     */
    private fun syncHost() {
        val navigating = NavCore.mode == NavCore.Mode.NAVIGATING
        if (navigating && !navStartedWithHost) {
            navManager.navigationStarted()
            navStartedWithHost = true
        }
        if (!navigating && navStartedWithHost) {
            navManager.navigationEnded()
            navStartedWithHost = false
        }
    }

    private fun updateTrip() {
        // Trip updates are only sent inside an open host session; without a current step or an
        // estimate the update is skipped entirely.
        if (!navStartedWithHost) return
        val (step, dist) = currentStep() ?: return
        val est = travelEstimate() ?: return
        val trip = Trip.Builder()
            .addStep(step, est)
            .addDestination(
                Destination.Builder().setName(NavCore.destinationName).build(), est
            )
        // The road being driven is that of the last step begun; without progress no step has
        // begun, so no current road is set.
        NavCore.currentRoute?.steps
            ?.lastOrNull { it.distanceFromStart <= (NavCore.progress?.along ?: -1.0) }?.streetName
            ?.takeIf { it.isNotBlank() }?.let { trip.setCurrentRoad(it) }
        // Any exception from the host call is swallowed, leaving the host with the previously sent
        // trip.
        runCatching { navManager.updateTrip(trip.build()) }
    }

    override fun onGetTemplate(): Template {
        val builder = NavigationTemplate.Builder()
            .setBackgroundColor(CarColor.createCustom(0xFF1565C0.toInt(), 0xFF1565C0.toInt()))

        when {
            NavCore.mode == NavCore.Mode.NAVIGATING -> {
                val navigator = NavCore.navigator
                // Arrival is checked first, so it wins over an off-route flag still set on the
                // last progress.
                if (navigator?.arrived == true) {
                    builder.setNavigationInfo(
                        MessageInfo.Builder(carContext.getString(R.string.arrived_toast))
                            .setText(NavCore.destinationName)
                            .setImage(icon(R.drawable.turn_arrive))
                            .build()
                    )
                } else if (NavCore.progress?.offRoute == true) {
                    // While off route no step is shown, only the host's loading indicator.
                    builder.setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
                } else {
                    // A missing step becomes a null pair so both cases share one null check below.
                    val (step, dist) = currentStep() ?: (null to null)
                    if (step == null) {
                        builder.setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
                    } else {
                        // dist is non-null whenever step is, because currentStep returns the two
                        // together.
                        val info = RoutingInfo.Builder().setCurrentStep(step, dist!!)
                        nextStep()?.let { info.setNextStep(it) }
                        builder.setNavigationInfo(info.build())
                    }
                }
                // The estimate is left out only when there is no navigator.
                travelEstimate()?.let { builder.setDestinationTravelEstimate(it) }
                builder.setActionStrip(
                    ActionStrip.Builder()
                        .addAction(
                            Action.Builder()
                                .setIcon(icon(R.drawable.ic_search))
                                .setOnClickListener { screenManager.push(CarSearchScreen(carContext)) }
                                .build()
                        )
                        .addAction(
                            Action.Builder()
                                .setTitle(carContext.getString(R.string.stop))
                                .setOnClickListener { NavCore.stop() }
                                .build()
                        )
                        .addAction(
                            Action.Builder()
                                .setIcon(
                                    icon(
                                        if (NavCore.settings.voiceOn) R.drawable.ic_voice
                                        else R.drawable.ic_voice_off
                                    )
                                )
                                .setOnClickListener {
                                    // The setting is flipped and applied first, so the toast text
                                    // and the redrawn voice icon both read the new value.
                                    NavCore.settings.voiceOn = !NavCore.settings.voiceOn
                                    NavCore.applySettings()
                                    CarToast.makeText(
                                        carContext,
                                        if (NavCore.settings.voiceOn) R.string.car_voice_on
                                        else R.string.car_voice_off,
                                        CarToast.LENGTH_SHORT
                                    ).show()
                                    invalidate()
                                }
                                .build()
                        )
                        .build()
                )
            }

            else -> {
                // Without any fix yet a waiting message is shown; once a fix exists no navigation
                // info is set outside navigation.
                if (NavCore.lastFix == null) {
                    builder.setNavigationInfo(
                        MessageInfo.Builder(carContext.getString(R.string.waiting_gps)).build()
                    )
                }
                builder.setActionStrip(
                    ActionStrip.Builder()
                        .addAction(
                            Action.Builder()
                                .setIcon(icon(R.drawable.ic_search))
                                .setOnClickListener { screenManager.push(CarSearchScreen(carContext)) }
                                .build()
                        )
                        .addAction(
                            Action.Builder()
                                .setTitle(carContext.getString(R.string.home_plain))
                                .setOnClickListener { goSlot(SavedPlaces.Slot.HOME) }
                                .build()
                        )
                        .addAction(
                            Action.Builder()
                                .setTitle(carContext.getString(R.string.work_plain))
                                .setOnClickListener { goSlot(SavedPlaces.Slot.WORK) }
                                .build()
                        )
                        .build()
                )
            }
        }
        return builder.build()
    }

    /**
     * Opens a preview for the saved home or work place, or explains with a toast that the slot is
     * empty.
     */
    private fun goSlot(slot: SavedPlaces.Slot) {
        val p = NavCore.saved[slot]
        val name = carContext.getString(if (slot == SavedPlaces.Slot.HOME) R.string.home_plain else R.string.work_plain)
        if (p == null) {
            CarToast.makeText(carContext, carContext.getString(R.string.car_slot_not_set, name), CarToast.LENGTH_LONG).show()
        } else {
            screenManager.push(CarPreviewScreen(carContext, p.pt, name, p.detail))
        }
    }

    private fun currentStep(): Pair<Step, Distance>? {
        val navigator = NavCore.navigator ?: return null
        val p = NavCore.progress ?: return null
        // nextIndex indexes the announced steps; an index past the end yields no step rather than
        // an exception.
        val ns = navigator.route.announced.getOrNull(p.nextIndex) ?: return null
        // The distance shown is the distance to that step from progress, not its distance from the
        // route start.
        return toStep(ns) to distance(p.distanceToNext)
    }

    private fun nextStep(): Step? {
        val navigator = NavCore.navigator ?: return null
        val p = NavCore.progress ?: return null
        val current = navigator.route.announced.getOrNull(p.nextIndex) ?: return null
        val next = navigator.route.announced.getOrNull(p.nextIndex + 1) ?: return null
        // Only show the following step when it is within 400 m of the current one
        if (next.distanceFromStart - current.distanceFromStart > 400.0) return null
        return toStep(next)
    }

    private fun toStep(s: NavStep): Step {
        // Trailing full stops are dropped; an instruction that is blank after trimming falls back
        // to the generic navigating string.
        val cue = s.instruction.trimEnd('.').ifBlank { carContext.getString(R.string.navigating) }
        val step = Step.Builder(cue)
        val maneuver = Maneuver.Builder(carManeuverType(s))
            .setIcon(icon(drawableFor(s)))
        // Exit number is only set for roundabout steps
        s.maneuver?.exitNumber?.let {
            // The exit number is set only when both a maneuver exit number exists and the step's
            // icon is the roundabout one.
            if (s.icon == TurnIcon.ROUNDABOUT) maneuver.setRoundaboutExitNumber(it)
        }
        step.setManeuver(maneuver.build())
        // The road is set only for a non-blank street name, so steps without a name show the cue
        // alone.
        if (s.streetName.isNotBlank()) step.setRoad(s.streetName)
        return step.build()
    }

    private fun travelEstimate(): TravelEstimate? {
        val navigator = NavCore.navigator ?: return null
        // Without progress the whole route length stands in as the remaining distance.
        val remaining = NavCore.progress?.remaining ?: navigator.route.length
        val secs = NavCore.secondsLeft()
        // ETA is wall-clock now plus the seconds left; 90.5 s becomes 90500 ms ahead.
        val eta = DateTimeWithZone.create(
            System.currentTimeMillis() + (1000 * secs).toLong(),
            TimeZone.getDefault()
        )
        return TravelEstimate.Builder(distance(remaining), eta)
            .setRemainingTimeSeconds(secs.toLong().coerceAtLeast(0))
            .build()
    }

    private fun distance(m: Double): Distance = when {
        // Under 1 km metres are truncated to tens: 987 m shows 980 m; -15 m truncates to -10 m and
        // is clamped to 0. From 1 km to under 10 km one decimal is used (1234 m becomes 1.234 km),
        // and 10 km upward uses whole kilometres.
        m < 1000 -> Distance.create((((m / 10).toInt() * 10).toDouble()).coerceAtLeast(0.0), Distance.UNIT_METERS)
        m < 10000 -> Distance.create(m / 1000, Distance.UNIT_KILOMETERS_P1)
        else -> Distance.create(m / 1000, Distance.UNIT_KILOMETERS)
    }

    private fun icon(res: Int): CarIcon =
        CarIcon.Builder(IconCompat.createWithResource(carContext, res)).build()

    private fun drawableFor(s: NavStep): Int {
        // A missing maneuver or side counts as right, so the unsuffixed drawables serve both right
        // turns and unknown sides.
        val left = s.maneuver?.side == Side.LEFT
        return when (s.icon) {
            TurnIcon.STRAIGHT -> R.drawable.turn_straight
            TurnIcon.TURN -> if (left) R.drawable.turn_right_left else R.drawable.turn_right
            TurnIcon.SLIGHT -> if (left) R.drawable.turn_slight_left else R.drawable.turn_slight
            TurnIcon.SHARP -> if (left) R.drawable.turn_sharp_left else R.drawable.turn_sharp
            TurnIcon.UTURN -> R.drawable.turn_uturn
            TurnIcon.FORK -> if (left) R.drawable.turn_fork_left else R.drawable.turn_fork
            TurnIcon.ROUNDABOUT -> R.drawable.turn_roundabout
            TurnIcon.MERGE -> if (left) R.drawable.turn_merge_left else R.drawable.turn_merge
            TurnIcon.EXIT -> if (left) R.drawable.turn_exit_left else R.drawable.turn_exit
            TurnIcon.ARRIVE -> R.drawable.turn_arrive
            TurnIcon.FERRY -> R.drawable.turn_ferry
        }
    }

    private fun carManeuverType(s: NavStep): Int {
        // A step without maneuver data is shown to the host as going straight.
        val m = s.maneuver ?: return Maneuver.TYPE_STRAIGHT
        val left = m.side == Side.LEFT
        return when (m.type) {
            ManeuverType.STRAIGHT -> Maneuver.TYPE_STRAIGHT
            ManeuverType.TURN, ManeuverType.END_OF_ROAD ->
                if (left) Maneuver.TYPE_TURN_NORMAL_LEFT else Maneuver.TYPE_TURN_NORMAL_RIGHT
            ManeuverType.SHARP ->
                if (left) Maneuver.TYPE_TURN_SHARP_LEFT else Maneuver.TYPE_TURN_SHARP_RIGHT
            ManeuverType.BEAR ->
                if (left) Maneuver.TYPE_TURN_SLIGHT_LEFT else Maneuver.TYPE_TURN_SLIGHT_RIGHT
            ManeuverType.KEEP ->
                if (left) Maneuver.TYPE_FORK_LEFT else Maneuver.TYPE_FORK_RIGHT
            ManeuverType.STAY ->
                if (left) Maneuver.TYPE_KEEP_LEFT else Maneuver.TYPE_KEEP_RIGHT
            // Every U-turn is reported as a left U-turn whatever the side.
            ManeuverType.UTURN -> Maneuver.TYPE_U_TURN_LEFT
            ManeuverType.EXIT ->
                if (left) Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT else Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT
            ManeuverType.RAMP ->
                if (left) Maneuver.TYPE_ON_RAMP_NORMAL_LEFT else Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT
            ManeuverType.ROUNDABOUT ->
                if (m.exitNumber != null) Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW
                else Maneuver.TYPE_ROUNDABOUT_ENTER_CCW
            ManeuverType.MERGE ->
                if (left) Maneuver.TYPE_MERGE_LEFT else Maneuver.TYPE_MERGE_RIGHT
            ManeuverType.MERGE_HIGHWAY -> Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED
            ManeuverType.FERRY -> Maneuver.TYPE_FERRY_BOAT
            // Arrival maps the side to the left or right destination type, and no side to the
            // plain destination type.
            ManeuverType.ARRIVE -> when (m.side) {
                null -> Maneuver.TYPE_DESTINATION
                Side.LEFT -> Maneuver.TYPE_DESTINATION_LEFT
                Side.RIGHT -> Maneuver.TYPE_DESTINATION_RIGHT
            }
        }
    }
}
