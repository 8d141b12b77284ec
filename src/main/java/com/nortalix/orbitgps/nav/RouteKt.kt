@file:JvmName("RouteKt")

package com.nortalix.orbitgps.nav

/** Whether turn ordinals are counted. */
const val COUNT_TURNS = false
