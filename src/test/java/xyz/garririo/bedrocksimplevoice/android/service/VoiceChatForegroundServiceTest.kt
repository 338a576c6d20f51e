/*
 * Runs the foreground service under Robolectric, with the repository singleton as the shared
 * state. A test changes the repository, hands the service the start intent the companion queued,
 * and then checks the posted notification or the overlay. The compose rule starts no activity of
 * its own, so its queries find the overlay's composition.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import xyz.garririo.bedrocksimplevoice.android.freshApp
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode

@RunWith(RobolectricTestRunner::class)
class VoiceChatForegroundServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * freshApp runs before getInstance in declaration order, so the repository is rebuilt for each
     * test.
     */
    private val app = freshApp()
    private val repository = VoiceSessionRepository.getInstance(app)

    /** Runs the start that the companion asked for, as the system would. */
    private fun deliverStart(controller: ServiceController<VoiceChatForegroundService>?): ServiceController<VoiceChatForegroundService> {
        // Pops the intent queued by the last start call, or null if none was queued.
        val intent = shadowOf(app).nextStartedService
        // A null controller means the first start, so the service is built and created; later
        // calls redeliver onStartCommand to the same instance.
        val running = controller ?: Robolectric.buildService(VoiceChatForegroundService::class.java, intent).create()
        running.withIntent(intent).startCommand(0, 1)
        // Runs work posted to the main looper, so notification and overlay updates finish before
        // the test asserts.
        ShadowLooper.idleMainLooper()
        return running
    }

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "android.text" is the notification's text extra; the result is null if nothing was
        // posted under NOTIFICATION_ID.
        return shadowOf(manager).getNotification(VoiceChatForegroundService.NOTIFICATION_ID)
            ?.extras?.getCharSequence("android.text")?.toString()
    }

    private fun overlay() = compose.onNodeWithText("Open Mic")

    @Test
    fun foregroundNotificationFollowsTheRepositoryState() {
        VoiceChatForegroundService.startOrUpdateService(app)
        val controller = deliverStart(null)
        assertTrue(VoiceChatForegroundService.isRunning())
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertEquals("Disconnected", notificationText())
        repository.setMicMuted(true)
        deliverStart(controller)
        // The expected text follows the repository's language, German for "de".
        assertTrue(notificationText()!!.contains(if (repository.uiState.value.language == "de") "Mikrofon stumm" else "Mic muted"))
        VoiceChatForegroundService.stopService(app)
        // stopService only records a stop request; destroy() below runs the teardown that clears
        // isRunning.
        assertTrue(shadowOf(app).nextStoppedService != null)
        controller.destroy()
        assertFalse(VoiceChatForegroundService.isRunning())
    }

    @Test
    fun overlayIsShownSwitchedAndRemovedWithTheService() {
        // With overlay permission, showInGameOverlay queues a service start, which deliverStart
        // consumes.
        ShadowSettings.setCanDrawOverlays(true)
        repository.showInGameOverlay()
        val controller = deliverStart(null)
        overlay().assertExists()
        assertTrue(repository.uiState.value.overlayVisible)
        // A tap on the overlay's Push-to-Talk switch reaches the repository.
        compose.onNodeWithText("Push-to-Talk").performClick()
        assertEquals(TransmitMode.PUSH_TO_TALK, repository.uiState.value.transmitMode)
        compose.onNodeWithText("Talk").assertExists()
        repository.hideInGameOverlay()
        deliverStart(controller)
        overlay().assertDoesNotExist()
        assertFalse(repository.uiState.value.overlayVisible)
        repository.showInGameOverlay()
        deliverStart(controller)
        overlay().assertExists()
        // Destroying the service removes the overlay and clears overlayVisible.
        controller.destroy()
        overlay().assertDoesNotExist()
        assertFalse(repository.uiState.value.overlayVisible)
    }

    @Test
    fun withoutOverlayPermissionSettingsAreOpenedInstead() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission the repository opens the overlay settings screen and queues no
        // service start.
        repository.showInGameOverlay()
        assertFalse(repository.uiState.value.overlayPermissionGranted)
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(InGameOverlayManager.canDrawOverlays(app))
    }
}
