/*
 * Robolectric smoke test for app start-up. It launches MainActivity with native graphics, draws
 * the decor view into a PNG, and checks that the app name appears among the Compose texts. The
 * empty compose rule attaches to the activity started by ActivityScenario instead of creating its
 * own.
 */
package xyz.garririo.bedrocksimplevoice.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import xyz.garririo.bedrocksimplevoice.stubs.InMemoryAndroidKeyStore
import java.io.File

/**
 * The app's start on Robolectric: launches the real MainActivity (with -Dbsv.link=<pairing link>
 * as its data, if given), lets the first screen settle, saves target/first-screen.png and prints
 * the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * createEmptyComposeRule hosts no content of its own; it only gives waitForIdle and node
     * queries over the launched activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Installed before each test, so the key store stub is in place before MainActivity starts.
     */
    @Before
    fun installKeyStore() = InMemoryAndroidKeyStore.install()

    @Test
    fun firstScreenShowsAndIsSaved() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // The link is set as the intent data only when the system property is present and not
        // blank; otherwise the activity starts with a plain intent.
        System.getProperty("bsv.link")?.takeIf { it.isNotBlank() }?.let { intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The size is clamped to at least 1 pixel, because Bitmap.createBitmap rejects
                // zero width or height if the view has not been laid out.
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(android.graphics.Canvas(bitmap))
                // The path is relative to the test's working directory; mkdirs does nothing if the
                // folder already exists.
                File("target").mkdirs()
                File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Uses the unmerged tree so each Text node is listed separately rather than merged
            // into its parent's semantics.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("Texts on screen:\n" + texts.joinToString("\n") { "  $it" })
            // Both the onboarding heading and the top bar contain the app name, so this passes
            // whichever first screen is shown.
            assertTrue(texts.any { it.contains("Bedrock Simple Voice") })
        }
    }
}
