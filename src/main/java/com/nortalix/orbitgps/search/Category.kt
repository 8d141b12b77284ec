/*
 * Holds one search category: its emoji, display label and place types.
 */
package com.nortalix.orbitgps.search

data class Category(val emoji: String, val label: String, val match: List<String>)
