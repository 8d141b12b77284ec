/*
 * Defines one shared, fixed table of fifteen search categories, so every caller sees the same
 * instances. Each entry pairs an emoji and a display label with lowercase place-type strings,
 * which are written with spaces rather than underscores.
 */
package com.nortalix.orbitgps.search

/** Search categories. `match` lists the place types that belong to each category. */
object Categories {
    /**
     * Iterating this list gives the categories in the order written here. No place-type string
     * appears in two categories, so each type belongs to at most one category.
     */
    val all = listOf(
        Category("⛽", "Gas", listOf("fuel")),
        Category("🍔", "Food", listOf("restaurant", "fast food", "food court", "pub")),
        Category("☕", "Coffee", listOf("cafe", "coffee")),
        Category("🅿️", "Rest areas", listOf("rest area", "service area")),
        Category("🛒", "Groceries", listOf("supermarket", "convenience", "greengrocer", "bakery", "butcher")),
        Category("🏨", "Hotels", listOf("hotel", "motel", "guest house", "hostel", "resort", "chalet")),
        Category("⛺", "Camping", listOf("camp site", "caravan site")),
        Category("🏥", "Hospital", listOf("hospital", "clinic", "doctors")),
        Category("💊", "Pharmacy", listOf("pharmacy", "chemist")),
        Category("🏧", "Bank & ATM", listOf("bank", "atm")),
        Category("🔧", "Car repair", listOf("car repair", "tyres", "car parts")),
        Category("🔌", "EV charging", listOf("charging station")),
        Category("📷", "Sights", listOf(
            "attraction", "viewpoint", "museum", "monument", "memorial", "artwork",
            "lighthouse", "castle", "ruins", "archaeological site", "gallery", "zoo")),
        Category("🏔️", "Landmarks", listOf(
            "peak", "waterfall", "hot spring", "beach", "glacier", "volcano",
            "cave entrance", "arch")),
        Category("🌲", "Parks", listOf("park", "nature reserve", "picnic site")),
    )
}
