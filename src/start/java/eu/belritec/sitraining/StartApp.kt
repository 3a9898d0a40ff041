// The start example: the host's part of starting the app here (README, "Start"). It is not one of the
// tests: the README's test command does not run it. It starts the site replacement on 127.0.0.1 and
// points the app at it, puts the stand-in devices in place (a BSM8 station on USB, a Reader BT for the
// BLE scan, a paired Printer 2), grants the runtime permissions and turns location and the network on,
// as a phone's system would; then it launches the real MainActivity, lets it settle, prints the texts
// on screen and writes a screenshot to target/start-screen.png.
package eu.belritec.sitraining

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import eu.belritec.sitraining.devices.Bsm8Station
import eu.belritec.sitraining.devices.Printer2Device
import eu.belritec.sitraining.devices.ReaderBtDevice
import eu.belritec.sitraining.site.TrainingApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val site = TrainingApiServer(System.getProperty("start.user", "trainer"), System.getProperty("start.password", "trainer"))
    private val compose = createAndroidComposeRule<MainActivity>()

    /** What the phone's system and the world outside provide before the app starts. */
    private val host = object : ExternalResource() {
        override fun before() {
            System.setProperty("sitraining.api.url", site.start().url)
            val app = RuntimeEnvironment.getApplication()
            Bsm8Station.install(app)
            ReaderBtDevice.install()
            Printer2Device.install()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        }
        override fun after() = site.stop()
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test fun start() {
        compose.waitForIdle()
        println("SI Training is running against ${site.url}; on screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/start-screen.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
