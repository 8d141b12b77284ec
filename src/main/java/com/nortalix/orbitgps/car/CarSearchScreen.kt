/*
 * Shows a searchable list of places for the car screen. Each keystroke or submit goes through
 * runSearch, which stores the query and either resets items to saved places at once or runs the
 * search on a background thread. The result is posted back to the main thread and triggers
 * invalidate, which makes the host call onGetTemplate again. onGetTemplate spends a row budget
 * taken from the host's list limit: first on category rows when the query is blank, then on items.
 */
package com.nortalix.orbitgps.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.nortalix.orbitgps.Format
import com.nortalix.orbitgps.NavCore
import com.nortalix.orbitgps.R
import com.nortalix.orbitgps.nav.Geo
import com.nortalix.orbitgps.nav.Pt
import com.nortalix.orbitgps.search.Categories
import java.util.concurrent.Executors

/**
 * Android Auto search. With a blank query it lists a few category shortcuts followed by saved
 * favourites and recents; otherwise it shows results from `NavCore.search` near the last fix.
 * Picking a category opens [CarCategoryScreen]; picking a place hands it to `CarCategoryScreen.pick`.
 */
class CarSearchScreen(car: CarContext) : Screen(car) {
    /**
     * A single worker thread runs searches one after another in the order they were requested.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var query = ""
    /**
     * Filled when the screen is built, so saved places show before anything is typed.
     */
    private var items: List<Item> = saved()
    private data class Item(val name: String, val detail: String, val pt: Pt)

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // The worker thread ends with the screen.
            override fun onDestroy(owner: LifecycleOwner) { io.shutdown() }
        })
    }

    /**
     * Uses the host's list limit, or 6 if the lookup throws, and caps it at 12; for example, a
     * host limit of 100 gives 12.
     */
    private fun maxRows(): Int =
        runCatching { carContext.getCarService(ConstraintManager::class.java).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST) }
            .getOrDefault(6).coerceAtMost(12)

    /**
     * Favourites come first, and distinctBy keeps the first copy, so a place that is both a
     * favourite and a recent is listed once, as a favourite.
     */
    private fun saved(): List<Item> =
        (NavCore.saved.favourites() + NavCore.saved.recents()).distinctBy { it.name + it.pt }
            .map { Item(it.name, it.detail, it.pt) }

    private fun runSearch(text: String) {
        query = text
        // A blank query needs no search, so the saved list is restored at once.
        if (text.isBlank()) { items = saved(); invalidate(); return }
        val near = NavCore.lastFix?.let { Pt(it.latitude, it.longitude) }
        io.execute {
            val res = NavCore.search.search(text, near, 20).map { Item(it.name, it.subtitle, it.pt) }
            // This runs on the main thread, where query is also set. A result whose text no longer
            // matches the latest query is dropped, so a slow older search cannot overwrite newer
            // results.
            main.post { if (query == text) { items = res; invalidate() } }
        }
    }

    override fun onGetTemplate(): Template {
        val near = NavCore.lastFix?.let { Pt(it.latitude, it.longitude) }
        val list = ItemList.Builder()
        var budget = maxRows()

        if (query.isBlank()) {
            // Leaves room for at least two place rows but always offers at least two categories; a
            // budget of 6 allows 4 categories, while a budget of 3 still allows 2.
            for (cat in Categories.all.filter { it.label in setOf("Gas", "Food", "Coffee", "Rest areas") }.take((budget - 2).coerceAtLeast(2))) {
                list.addItem(Row.Builder().setTitle("${cat.emoji} ${cat.label}").setBrowsable(true)
                    .setOnClickListener { screenManager.push(CarCategoryScreen(carContext, cat)) }.build())
                budget--
            }
        }
        // The category loop can push budget below zero, for example to -1 when the limit is 1, and
        // take would throw on a negative count.
        for (it in items.take(budget.coerceAtLeast(0))) {
            val row = Row.Builder().setTitle(it.name)
            // Distance is shown only when a fix exists, and a blank detail is left out; for
            // example, "1.2 km · Main St".
            val meta = listOfNotNull(near?.let { p -> Format.distance(Geo.distance(p, it.pt)) },
                it.detail.ifBlank { null }).joinToString(" · ")
            if (meta.isNotBlank()) row.addText(meta)
            row.setOnClickListener { CarCategoryScreen.pick(carContext, screenManager, it.pt, it.name, it.detail) }
            list.addItem(row.build())
        }
        // A missing search backend takes precedence over the empty and no-result messages.
        list.setNoItemsMessage(carContext.getString(
            if (!NavCore.search.available) R.string.search_missing else if (query.isBlank()) R.string.car_search_empty else R.string.no_results))

        return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) = runSearch(searchText)
            override fun onSearchSubmitted(searchText: String) = runSearch(searchText)
        })
            .setHeaderAction(Action.BACK)
            .setSearchHint(carContext.getString(R.string.search_hint))
            .setShowKeyboardByDefault(false)
            .setItemList(list.build())
            .build()
    }
}
