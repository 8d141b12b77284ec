// Replacement for the Valhalla Android binding (libvalhalla over JNI), which no registry serves
// for this host: see Valhalla.kt beside it.
package com.valhalla.valhalla.config

/** Names the routing file that [com.valhalla.valhalla.Valhalla] loads. */
class ValhallaConfig(val tileExtract: String)

object ValhallaConfigFactory {
    fun usingTileExtract(path: String) = ValhallaConfig(path)
}
