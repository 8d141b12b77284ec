/*
 * Starts car sessions and decides which car hosts may connect.
 */
package com.nortalix.orbitgps.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Entry point for the car host. */
class OrbitCarAppService : CarAppService() {
    /**
     * Debuggable builds accept any host, while other builds accept only hosts in the car library's
     * sample allowlist resource.
     */
    override fun createHostValidator(): HostValidator =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else
            HostValidator.Builder(applicationContext).addAllowedHosts(R.array.hosts_allowlist_sample).build()

    override fun onCreateSession(): Session = OrbitCarSession()
}
