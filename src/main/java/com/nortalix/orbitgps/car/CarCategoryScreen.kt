/*
 * Shows places of one category near the last location fix on a car screen, passing the route ahead
 * to the search. Construction starts the search on a background thread and posts the result back
 * to the main looper, where it is stored and invalidate() asks the host for a new template. Until
 * then onGetTemplate returns a loading list; without a fix the list is empty at once and the
 * no-items message shows. Tapping a row goes through pick, which adds a stop while navigating or
 * otherwise pushes a preview screen.
 */
package com.nortalix.orbitgps.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.nortalix.orbitgps.Format
import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.R
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.search.Category
import com.nortalix.orbitgps.search.SearchDb
import java.util.concurrent.Executors

/** Category results near the current fix; while navigating, limited to the route ahead. */
class CarCategoryScreen(car: CarContext, private val cat: Category) : Screen(car) {

    /**
     * Single worker for the search, shut down when the screen is destroyed.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null means the search is still running; an empty list means it finished with no results.
     */
    private var found: List<SearchDb.Found>? = null

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // The worker thread ends with the screen.
            override fun onDestroy(owner: LifecycleOwner) { io.shutdown() }
        })
        val here = NavCore.lastFix?.let { Pt(it.latitude, it.longitude) }
        // The route is read once, at construction, and not refreshed while the screen is open.
        val route = NavCore.routeAhead()
        if (here != null) {
            io.execute {
                // Asks for at most 20 places, even though fewer may be shown.
                val out = NavCore.search.nearby(cat, here, route, 20)
                // Posted to the main thread so found is written on the thread where onGetTemplate
                // reads it.
                main.post { found = out; invalidate() }
            }
        } else {
            // No fix means no search at all.
            found = emptyList()
        }
    }

    override fun onGetTemplate(): Template {
        val b = ListTemplate.Builder()
            .setTitle("${cat.emoji} ${cat.label}")
            .setHeaderAction(Action.BACK)
        val list = found
        if (list == null) return b.setLoading(true).build()

        // Row limit from the host; if getting it throws, 6 is used, so 20 results would show as 6
        // rows.
        val limit = runCatching {
            carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        }.getOrDefault(6)
        val items = ItemList.Builder()
            .setNoItemsMessage(carContext.getString(R.string.cat_none))
        for (f in list.take(limit)) {
            // Results that carry an offRoute value are worded as a distance ahead.
            val distance = if (f.offRoute != null)
                carContext.getString(R.string.km_ahead, Format.distance(f.distance))
            else Format.distance(f.distance)
            // The row text is the distance, followed by the detail after " · " when the detail is
            // not blank.
            items.addItem(
                Row.Builder()
                    .setTitle(f.place.name)
                    .addText(listOfNotNull(distance, f.place.detail.takeIf { it.isNotBlank() })
                        .joinToString(" · "))
                    .setOnClickListener { pick(carContext, screenManager, f.place.pt, f.place.name, f.place.detail) }
                    .build()
            )
        }
        return b.setSingleList(items.build()).build()
    }

    companion object {
        /** Push a preview, or add as a stop when already navigating. */
        fun pick(
            car: CarContext, sm: ScreenManager, pt: Pt, name: String, detail: String,
        ) {
            if (NavCore.mode == NavCore.Mode.NAVIGATING) {
                // The stop is added asynchronously; the toast shows success or the stop error,
                // with an empty string when there is none.
                NavCore.addStop(pt, name) { ok ->
                    CarToast.makeText(car,
                        if (ok) car.getString(R.string.stop_added, name)
                        else car.getString(R.string.stop_failed, NavCore.stopError ?: ""),
                        CarToast.LENGTH_LONG).show()
                }
                // Returns to the root screen right away, without waiting for the stop callback.
                sm.popToRoot()
            } else {
                sm.push(CarPreviewScreen(car, pt, name, detail))
            }
        }
    }
}
