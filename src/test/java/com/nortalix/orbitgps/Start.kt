package com.nortalix.orbitgps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestScreenManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the Android host, and app-testing plays the car host's part. It
 * launches the app as Android would, opens the car session, then prints what the phone screen and
 * the car template show and writes the phone screen to target/phone.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val (phone, car) = launch()
        println("== Phone screen ==")
        printViews(phone.window.decorView, "")
        println("== Car template ==")
        println(describe(car))
        val root = phone.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/phone.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Phone screen written to target/phone.png")
    }

    companion object {
        /** OrbitApp, then the launcher activity with location granted, then the car session with a surface. */
        fun launch(): Pair<MainActivity, Template> {
            Fixtures.app()
            val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val (carContext) = Fixtures.openCar()
            carContext.getCarService(TestAppManager::class.java).surfaceCallback!!
                .onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), 800, 480, 160))
            shadowOf(Looper.getMainLooper()).idle()
            val template = carContext.getCarService(TestScreenManager::class.java).top.onGetTemplate()
            return phone to template
        }

        /** The template's kind, its message or current step, and its actions. */
        fun describe(t: Template): String {
            val lines = mutableListOf(t.javaClass.simpleName)
            if (t is NavigationTemplate) {
                when (val info = t.navigationInfo) {
                    is MessageInfo -> lines += "message: ${info.title}"
                    is RoutingInfo -> lines += "step: ${info.currentStep?.cue} in ${info.currentDistance}"
                }
                t.actionStrip?.actions?.forEach { lines += "action: ${it.title ?: it.icon?.icon?.resId}" }
            }
            return lines.joinToString("\n")
        }

        private fun printViews(v: View, indent: String) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println("$indent${v.javaClass.simpleName}: ${v.text}")
            if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i), "$indent  ")
        }
    }
}
