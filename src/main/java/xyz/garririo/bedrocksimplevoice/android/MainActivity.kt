/*
 * Connects the shared VoiceSessionRepository to the Compose UI, runs voice-connect and scanner
 * actions only after asking for their runtime permissions, and turns incoming link intents into
 * pairing connections. A user action or link goes through requestVoicePermissionsThen or
 * requestCameraPermissionThen, runs at once if nothing is missing, or else is parked in a pending
 * field until the launcher callback consumes it. The launchers are created as the activity is
 * constructed, and repository is assigned in onCreate before any callback can read it.
 */
package xyz.garririo.bedrocksimplevoice.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository
import xyz.garririo.bedrocksimplevoice.android.ui.BedrockSimpleVoiceTheme
import xyz.garririo.bedrocksimplevoice.android.ui.BsvVoiceApp

class MainActivity : ComponentActivity() {
    private lateinit var repository: VoiceSessionRepository
    /**
     * Each field holds at most one pending action, so a second request made before the result
     * arrives replaces the first. The callbacks clear the field before invoking it, so the action
     * runs at most once.
     */
    private var pendingCameraAction: (() -> Unit)? = null
    private var pendingVoiceConnectAction: (() -> Unit)? = null

    private val voicePermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            repository.refreshBatteryOptimizationState()
            val action = pendingVoiceConnectAction
            pendingVoiceConnectAction = null
            action?.invoke()
        }

    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val action = pendingCameraAction
            pendingCameraAction = null
            // Unlike the voice callback, a denied camera permission drops the action.
            if (granted && action != null) {
                action()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#151920")),
        )
        repository = VoiceSessionRepository.getInstance(applicationContext)
        // handleIncomingPairingIntent is evaluated first and always runs. When it accepts a link,
        // auto-connect is skipped and only the link's connection is requested.
        if (!handleIncomingPairingIntent(intent) &&
            repository.uiState.value.onboardingCompleted &&
            repository.hasMicrophonePermission()
        ) {
            repository.tryStartAutoConnectToSavedServers()
        }
        setContent {
            BedrockSimpleVoiceTheme {
                // Keying remember on the activity keeps the same lambda instances across
                // recompositions.
                val onConnect = remember(this) {
                    { action: () -> Unit -> requestVoicePermissionsThen(action) }
                }
                val onOpenScanner = remember(this) {
                    { action: () -> Unit -> requestCameraPermissionThen(action) }
                }
                BsvVoiceApp(
                    repository = repository,
                    onConnect = onConnect,
                    onOpenScanner = onOpenScanner,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one and not the launch
        // intent.
        setIntent(intent)
        handleIncomingPairingIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes battery-optimization state, saved servers and sessions, and audio routes each
        // time the activity comes to the foreground.
        repository.refreshBatteryOptimizationState()
        repository.refreshSavedServersAndSessions()
        repository.audioEngine.refreshAudioRoutes(false)
    }

    private fun handleIncomingPairingIntent(intent: Intent?): Boolean {
        // Returns false for a null intent, missing data, or blank data. Any other data string is
        // passed on as pairing input, and true is returned once the request is queued.
        val linkText = intent?.dataString?.takeIf { it.isNotBlank() } ?: return false
        requestVoicePermissionsThen {
            repository.connectWithPairingInput(linkText)
        }
        return true
    }

    private fun requestVoicePermissionsThen(action: () -> Unit) {
        // POST_NOTIFICATIONS is checked only on API 33+ and BLUETOOTH_CONNECT only on API 31+. For
        // example, on API 32 with the microphone granted, the list is either empty or just
        // BLUETOOTH_CONNECT.
        val missing = buildList {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        // With nothing missing, the action runs synchronously with no launcher round trip.
        if (missing.isEmpty()) {
            action()
        } else {
            pendingVoiceConnectAction = action
            voicePermissionsLauncher.launch(missing.toTypedArray())
        }
    }

    private fun requestCameraPermissionThen(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingCameraAction = action
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
