// Start launcher: opens the app under Robolectric, over the stand-in providers, as a user first meets it; not part of the app.
package app.elvarix.phonexfer.stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.elvarix.phonexfer.MainActivity
import app.elvarix.phonexfer.R
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * `mvn -q test -Dtest=StartApp` shows the role screen, then the send page;
 * with `-Dstart=receive` the receive page instead. Prints each screen's texts and saves
 * target/start-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app: Application = RuntimeEnvironment.getApplication()
        MediaStoreProvider.install()
        FolderDocumentsProvider.install()
        val now = System.currentTimeMillis() / 1000
        val photos = listOf(
            Triple("DCIM", "Camera", Color.rgb(230, 126, 34)), Triple("DCIM", "Camera", Color.rgb(46, 134, 193)),
            Triple("DCIM", "Camera", Color.rgb(39, 174, 96)), Triple("Pictures", "Holiday", Color.rgb(142, 68, 173)),
            Triple("Pictures", "Holiday", Color.rgb(241, 196, 15)),
        )
        photos.forEachIndexed { i, (root, album, color) ->
            MediaStoreProvider.seedPhoto(app, album, "IMG_%04d.jpg".format(i + 1), now - 3600L * (i + 1), color, root)
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            show("role")
            val receive = System.getProperty("start") == "receive"
            compose.onNodeWithText(app.getString(if (receive) R.string.role_receive else R.string.role_send)).performClick()
            show(if (receive) "receive" else "send")
        }
    }

    /** Lets background loads land, prints the screen's texts and saves its PNG. */
    private fun show(screen: String) {
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        println("---- $screen screen ----")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
        val file = File("target/start-$screen.png").absoluteFile.apply { parentFile!!.mkdirs() }
        file.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screenshot: $file")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        node.children.forEach { printTexts(it) }
    }
}
