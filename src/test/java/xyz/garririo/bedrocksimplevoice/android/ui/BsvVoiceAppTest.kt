/*
 * Drives the real MainActivity UI through Compose test actions, finding nodes by their English
 * text and reading results from the repository singleton. freshApp runs when the test class is
 * built, before the rule launches the activity. The activity therefore starts on a reset
 * repository with permissions granted.
 */
package xyz.garririo.bedrocksimplevoice.android.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.garririo.bedrocksimplevoice.android.MainActivity
import xyz.garririo.bedrocksimplevoice.android.freshApp
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository

@RunWith(RobolectricTestRunner::class)
class BsvVoiceAppTest {
    private val app = freshApp()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read returns whichever singleton getInstance currently holds.
     */
    private val repository get() = VoiceSessionRepository.getInstance(app)

    /**
     * performScrollTo fails for a node with no scrollable ancestor, so click and type scroll first
     * for form content, while tab clicks directly.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun tab(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun finishOnboarding() {
        // Get started leads from onboarding to the voice screen, and its pairing field proves the
        // switch.
        click("Get started")
        compose.onNodeWithText("Code or link").assertIsDisplayed()
    }

    @Test
    fun onboardingEndsOnTheVoiceScreenAndComesBackFromSettings() {
        finishOnboarding()
        assertEquals(true, repository.uiState.value.onboardingCompleted)
        tab("Settings")
        click("Show introduction again")
        compose.onNodeWithText("Get started").assertIsDisplayed()
    }

    @Test
    fun typedPairingInputReachesTheRepositoryAndItsErrorShows() {
        finishOnboarding()
        // Connect with an empty field shows the invalid-code message.
        click("Connect")
        compose.onNodeWithText("Invalid connection code or link (expected 4–9 digits).").assertIsDisplayed()
        // A link naming only a server is accepted as input but still needs a code.
        type("Code or link", "bedrocksimplevoice://join?server=survival")
        click("Connect")
        compose.onNodeWithText("Please enter the 4–9 digit /voice code or scan the QR code.").assertIsDisplayed()
        assertEquals("PAIRING_CODE_REQUIRED", repository.uiState.value.lastErrorCode)
    }

    @Test
    fun scannedLinkGoesToPairing() {
        finishOnboarding()
        click("Scan QR")
        val shadow = shadowOf(compose.activity)
        // The scan button starts the barcode library's CaptureActivity for a result; its
        // SCAN_RESULT extra is handed back as a scanned link.
        val started = shadow.nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "bedrocksimplevoice://join?server=survival"))
        // Waits until the result has been handled and the UI is idle before reading the
        // repository.
        compose.waitForIdle()
        assertEquals("PAIRING_CODE_REQUIRED", repository.uiState.value.lastErrorCode)
        assertEquals("survival", repository.uiState.value.serverId)
    }

    @Test
    fun savedServerCanBeSavedRenamedAndDeleted() {
        finishOnboarding()
        type("Server name", "Survival")
        // .invalid is a reserved top-level domain, so the address never names a real host.
        type("Server address", "https://survival.invalid")
        click("Save server")
        compose.onNodeWithText("Survival").performScrollTo().assertIsDisplayed()
        click("Rename")
        compose.onNodeWithText("New name").performScrollTo().performTextReplacement("Survival SMP")
        click("OK")
        compose.onNodeWithText("Survival SMP").performScrollTo().assertIsDisplayed()
        click("Delete")
        // Counting matching nodes, rather than asserting one node's absence, shows no Survival SMP
        // text is left anywhere.
        assertEquals(0, compose.onAllNodesWithText("Survival SMP").fetchSemanticsNodes().size)
        assertEquals(emptyList<Any>(), repository.uiState.value.savedServers)
    }

    @Test
    fun tabsReachGroupsAndSettingsWhereLanguageAndDiagnosticsWork() {
        finishOnboarding()
        tab("Groups")
        compose.onNodeWithText("Create group").performScrollTo().assertIsDisplayed()
        tab("Settings")
        click("Show diagnostics")
        // The diagnostics are shown as JSON text, and a substring match finds the phase entry
        // inside it.
        compose.onNodeWithText("\"connectionPhase\": \"DISCONNECTED\"", substring = true).assertExists()
        // Choosing Deutsch relabels the UI at once, including the tab bar.
        click("Deutsch")
        compose.onNodeWithText("Einstellungen").assertIsDisplayed()
        compose.onNodeWithText("Gruppen").assertIsDisplayed()
    }
}
