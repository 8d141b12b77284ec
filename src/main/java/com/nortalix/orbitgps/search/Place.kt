package com.nortalix.orbitgps.search

import com.nortalix.orbitgps.nav.Pt

/**
 * A single search result.
 *
 * [category] is the place category shown on the subtitle line for "poi" and "address" kinds; [detail] is
 * the remaining context. [rank] carries the result's relevance score.
 */
data class Place(
    val name: String,
    val kind: String,        // e.g. "address", "poi", …
    val category: String,    // first letter upper-cased when shown
    val detail: String,      // extra context shown after the category
    val pt: Pt,
    val rank: Int,           // relevance score
) {
    /** Second subtitle line for a result row: the place category plus any context detail. */
    val subtitle: String
        get() {
            // Only the first character changes, so "fast food" becomes "Fast food".
            val cat = category.replaceFirstChar { it.uppercase() }
            // The category is shown only for poi and address rows, and never when blank.
            val showCat = (kind == "poi" || kind == "address") && cat.isNotBlank()
            // A blank detail is dropped. Category "cafe" with detail "Main St" gives "Cafe · Main
            // St", and both blank give "".
            return listOfNotNull(if (showCat) cat else null, detail.ifBlank { null })
                .joinToString(" · ")
        }
}
