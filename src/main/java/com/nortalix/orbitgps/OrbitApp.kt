/*
 * Application subclass that passes itself to NavCore.init when the process starts.
 */
package com.nortalix.orbitgps

import android.app.Application

class OrbitApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NavCore.init(this)
    }
}
