package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import app.config.ServerConfig
import server.ServerStandIn
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The start command (README): starts the app the way Android does, under Robolectric. It starts the server
 * stand-in on 127.0.0.1, creates the manifest's application, launches the MAIN/LAUNCHER activity, follows the
 * screens it opens, prints which one is in front and writes a PNG of it to target/start-screen.png.
 * Not a test of a job: surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private lateinit var server: ServerStandIn

        /** Before the application is created: the server stand-in, and ServerConfig pointed at it. */
        @BeforeClass @JvmStatic
        fun startServer() {
            server = ServerStandIn.start(null)
            ServerConfig.apiBaseUrl = server.apiBaseUrl(); ServerConfig.wwwBaseUrl = server.wwwBaseUrl()
            ServerConfig.serverHost = server.host(); ServerConfig.serverPort = server.udpPort()
            println("Server stand-in: ${server.apiBaseUrl()}, UDP ${server.host()}:${server.udpPort()}")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // single() fails the run unless the manifest has exactly one launcher activity in this
        // package.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0).single()
        var intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, launcher.activityInfo.name)
        var front: Activity? = null
        while (true) {
            // The non-null assertion holds because the first intent has a class name, and every
            // later intent is taken only when its component names this package.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            front = activity
            // the app decides on a worker thread (Kovenant) and hands on to the next screen on the main thread
            val started = mutableListOf<Intent>()
            val until = System.currentTimeMillis() + 10_000
            do {
                // The sleep gives the worker thread time, then idleFor runs the main-looper tasks
                // it posted and advances the clock by 50 ms.
                Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                // nextStartedActivity removes one intent per call and returns null when none is
                // left, which ends the sequence.
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
            } while (!activity.isFinishing && System.currentTimeMillis() < until)
            println("${activity.javaClass.simpleName} started: ${started.map { it.component?.className ?: it.action }}")
            // Intents for other packages, or with only an action, are printed but not followed.
            // For example, a screen that started WelcomeActivity and then a plain VIEW intent
            // moves on to WelcomeActivity.
            intent = started.lastOrNull { it.component?.packageName == app.packageName } ?: break
        }
        println("Screen in front: ${front!!.javaClass.name}")
        val view = front.window.decorView
        // coerceAtLeast(1) is needed because createBitmap rejects a zero size, as for a view that
        // was never laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The system property start.png overrides the output path.
        val png = File(System.getProperty("start.png", "target/start-screen.png"))
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
