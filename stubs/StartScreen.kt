// The start, not a test: runs the server stand-in, points the app at it, launches the manifest's
// launcher activity under Robolectric (the app's host here) and saves its screen as target/start.png.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import lt.fenritro.smsgateway.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        val server = StubServer().start()
        System.setProperty(ApiClient.URL_PROPERTY, server.url)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(launch.component!!.className) as Class<Activity>
        val view = Robolectric.buildActivity(activity, launch).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Server stand-in at ${server.url}; ${launch.component!!.shortClassName} saved to target/start.png")
        server.stop()
    }
}
