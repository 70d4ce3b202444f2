// The app's start on this machine (the README's start command, `-Dtest=StartApp`): starts
// MainActivity under Robolectric with the stand-ins (Host.install()), lets it settle, draws its
// window into a PNG (target/screen.png, or -Dscreen=<file>) and prints where that picture and the
// server stand-in's outbox are. Its name is outside surefire's default includes, so `mvn test`
// leaves it out and it runs only when named.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.ixverix.da780bj88em3tbvi3ddwc.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = Host.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File(System.getProperty("screen") ?: "target/screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screen: ${file.path}")
        println("[start] outbox: ${server.outbox.absolutePath} (server ${server.url})")
    }
}
