/*
 * Runs under Robolectric with native graphics so the screen can really be drawn. launch() stores
 * the server address before any activity exists. It then finds the launcher activity through the
 * package manager and builds it through its whole lifecycle. Finally it walks the view tree
 * printing every visible text and renders the decor view into a PNG.
 */
package com.dallelix.rental

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app as a phone does, `mvn test -Plaunch [-Dserver.url=ADDRESS]`. The
 * Application comes from the manifest, then the activity of the package's launch intent, with the
 * saved server address set to server.url (default: the stand-in in stubs/ on 127.0.0.1:8001).
 * Prints the screen's visible texts and draws it to target/launch/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @After
    fun tearDown() = resetAfterTest()

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // A system property with a default, saved before the activity is created, so it is already
        // in settings when the activity starts.
        SettingsManager.setServerUrl(app, System.getProperty("server.url", "http://127.0.0.1:8001/"))
        // Resolves the activity the manifest marks as launcher; !! fails if the package declares
        // none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume and makes the activity visible, so the decor view
        // has been measured and laid out before it is drawn.
        val root = Robolectric.buildActivity(launcher, intent).setup().get().window.decorView
        println("LaunchApp: started ${launcher.simpleName}, server ${SettingsManager.getServerUrl(app)}")
        printTexts(root)
        val png = File("target/launch/screen.png").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LaunchApp: drew the screen to ${png.absolutePath} (${root.width}x${root.height})")
    }

    private fun printTexts(view: View) {
        // An invisible view hides its whole subtree, so the walk stops here.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            // A TextView with empty text but a hint prints its hint in square brackets instead.
            println("LaunchApp:   " + view.text.ifEmpty { "[${view.hint}]" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
