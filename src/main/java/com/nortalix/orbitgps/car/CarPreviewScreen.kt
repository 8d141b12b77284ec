/*
 * Shows a route preview in the car host and ties NavCore's preview state to this screen's
 * lifecycle. On creation the screen registers as a listener and asks NavCore for a preview. Each
 * state change invalidates the screen, so onGetTemplate rebuilds from NavCore's previewRoute and
 * previewError. The result is a message when only an error exists, a loading preview while neither
 * exists, and the route summary with Go otherwise.
 */
package com.nortalix.orbitgps.car

import android.text.SpannableString
import android.text.Spanned

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.R
import com.nortalix.orbitgps.nav.Pt

/**
 * "Route preview" screen: shows the calculated route to a chosen point as an overview
 * before committing. "Go" starts turn-by-turn and returns to the root screen.
 *
 * NavCore is asked to preview when this screen is created, and the preview is cancelled
 * when the screen is destroyed while NavCore is still previewing the same destination.
 */
class CarPreviewScreen(
    car: CarContext,
    private val dest: Pt,
    private val name: String,
    private val detail: String,
) : Screen(car), NavCore.Listener {

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                NavCore.addListener(this@CarPreviewScreen)
                NavCore.preview(dest, name, detail)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                NavCore.removeListener(this@CarPreviewScreen)
                // Cancel only while NavCore is still previewing this exact destination, so a
                // preview that was started, or replaced by another screen, survives this screen
                // going away.
                if (NavCore.mode == NavCore.Mode.PREVIEW && NavCore.destination == dest) {
                    NavCore.cancelPreview()
                }
            }
        })
    }

    override fun onStateChanged() = invalidate()

    override fun onGetTemplate(): Template {
        // An error is shown only when there is no route; if both are set, the route is shown
        // instead.
        NavCore.previewError?.let { err ->
            if (NavCore.previewRoute == null) {
                return MessageTemplate.Builder(err)
                    .setTitle(carContext.getString(R.string.car_no_route))
                    .setHeaderAction(Action.BACK)
                    .addAction(Action.Builder().setTitle(carContext.getString(R.string.back))
                        .setOnClickListener { screenManager.pop() }.build())
                    .build()
            }
        }
        val b = RoutePreviewNavigationTemplate.Builder()
            .setTitle(name)
            .setHeaderAction(Action.BACK)
        // With neither a route nor an error yet, the run branch marks the template as loading
        // until the next state change invalidates it.
        NavCore.previewRoute?.let { r ->
            val km = r.length / 1000
            // Each span replaces one placeholder character: the duration covers index 0 and the
            // distance covers index 4, leaving the middle dot between them.
            val summary = SpannableString("  ·  ")
            summary.setSpan(DurationSpan.create(r.durationSec.toLong()), 0, 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // The length is in metres: 800 stays 800 m, 4500 gives 4.5 km with one decimal, and
            // 25000 gives 25 whole kilometres.
            val dist = if (r.length < 1000) Distance.create(r.length, Distance.UNIT_METERS)
                       else Distance.create(km,
                           if (km < 10) Distance.UNIT_KILOMETERS_P1 else Distance.UNIT_KILOMETERS)
            summary.setSpan(DistanceSpan.create(dist), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            val row = Row.Builder().setTitle(CarText.create(summary)).apply {
                if (detail.isNotBlank()) addText(detail)
            }.build()
            // The template takes a selectable list, so the single row gets a no-op listener and
            // starts selected.
            b.setItemList(ItemList.Builder().addItem(row).setOnSelectedListener { } .setSelectedIndex(0).build())
            b.setNavigateAction(Action.Builder()
                .setTitle(carContext.getString(R.string.go))
                .setOnClickListener {
                    NavCore.start(false)
                    // Popping to root destroys this screen, and its onDestroy check then decides
                    // whether the preview is cancelled.
                    screenManager.popToRoot()
                }
                .build())
        } ?: run { b.setLoading(true) }
        return b.build()
    }
}
