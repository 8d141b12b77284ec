package com.nortalix.orbitgps.car

import android.content.Intent
import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.nortalix.orbitgps.NavCore

/** One car session: renders the map surface with [CarMapRenderer] and starts on [NavScreen]. */
class OrbitCarSession : Session() {
    /**
     * Set in onCreate. onDestroy assumes onCreate already ran.
     */
    private lateinit var renderer: CarMapRenderer

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // NavCore must be initialised before the renderer is built and registered as a
            // listener.
            override fun onCreate(owner: LifecycleOwner) {
                // Bring up the shared nav stack in this process and render the map to the car surface.
                NavCore.init(carContext)
                renderer = CarMapRenderer(carContext)
                carContext.getCarService(AppManager::class.java).setSurfaceCallback(renderer)
                NavCore.addListener(renderer)
                // The "car" tag must match the releaseGps call in onDestroy.
                NavCore.holdGps("car")
            }
            override fun onDestroy(owner: LifecycleOwner) {
                NavCore.removeListener(renderer)
                NavCore.releaseGps("car")
            }
        })
    }

    override fun onCreateScreen(intent: Intent): Screen = NavScreen(carContext)
}
