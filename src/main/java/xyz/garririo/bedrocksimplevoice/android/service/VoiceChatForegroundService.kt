/*
 * Runs as a foreground service of microphone type whose notification reflects the repository's UI
 * state. Every start request, whatever its action, first reposts the notification through
 * startForeground and then applies the action to the repository or the overlay manager. The
 * companion helpers go through startForegroundService, and the static running flag, set in
 * onCreate and cleared in onDestroy, lets notifyStateChanged and hideInGameOverlay act only on a
 * live service instead of starting one.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import xyz.garririo.bedrocksimplevoice.android.MainActivity
import xyz.garririo.bedrocksimplevoice.android.R
import xyz.garririo.bedrocksimplevoice.android.overlay.InGameOverlayManager

/**
 * Keeps a voice session alive in the background as a microphone foreground service. Its ongoing
 * notification mirrors the repository's state and offers mute, deafen and disconnect; it also
 * owns the in-game overlay.
 */
class VoiceChatForegroundService : Service() {
    private lateinit var repository: VoiceSessionRepository
    private lateinit var overlayManager: InGameOverlayManager

    override fun onCreate() {
        super.onCreate()
        // The repository is a shared instance, so the notification and overlay see the same state
        // as the rest of the app.
        repository = VoiceSessionRepository.getInstance(applicationContext)
        overlayManager = InGameOverlayManager(this, repository)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Voice chat", NotificationManager.IMPORTANCE_LOW)
        )
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground first: Android requires it soon after startForegroundService.
        postNotification()
        // ACTION_UPDATE and a null intent have no branch: reposting the notification above is all
        // they do.
        when (intent?.action) {
            ACTION_SHOW_OVERLAY -> {
                overlayManager.show()
                repository.setOverlayVisibleState(true)
            }
            ACTION_HIDE_OVERLAY -> {
                overlayManager.hide()
                repository.setOverlayVisibleState(false)
            }
            ACTION_TOGGLE_MUTE -> repository.toggleMicMuted()
            ACTION_TOGGLE_DEAFEN -> repository.toggleDeafenBoth()
            ACTION_DISCONNECT -> repository.disconnectSession()
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        // Takes the overlay down with the service and clears the repository's visible flag so the
        // UI does not show it as still open.
        if (overlayManager.isShowing) {
            overlayManager.hide()
            repository.setOverlayVisibleState(false)
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun postNotification() {
        // The microphone type is passed from API 30 on; earlier versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
    }

    private fun buildNotification(): Notification {
        val state = repository.uiState.value
        // German labels only for language de; every other language gets English.
        val german = state.language == "de"
        val text = buildList {
            // Makes the phase readable, so a name like IN_GAME becomes In game; muted and deafened
            // states are appended, joined by a middle dot.
            add(state.phase.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })
            if (state.micMuted) add(if (german) "Mikrofon stumm" else "Mic muted")
            if (state.outputMuted) add(if (german) "Ton aus" else "Deafened")
        }.joinToString(" · ")
        // SINGLE_TOP reuses the activity if it is already on top; FLAG_IMMUTABLE is required on
        // newer Android versions.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_mic)
            .setContentTitle(state.customServerName.ifBlank { state.serverName })
            .setContentText(text)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, if (state.micMuted) (if (german) "Mikro an" else "Unmute") else (if (german) "Stumm" else "Mute"), actionIntent(ACTION_TOGGLE_MUTE, 1))
            .addAction(0, if (state.outputMuted) (if (german) "Ton an" else "Undeafen") else (if (german) "Ton aus" else "Deafen"), actionIntent(ACTION_TOGGLE_DEAFEN, 2))
            .addAction(0, if (german) "Trennen" else "Disconnect", actionIntent(ACTION_DISCONNECT, 3))
            .build()
    }

    /**
     * Each button sends its action back to this service, where onStartCommand handles it.
     */
    private fun actionIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            Intent(this, VoiceChatForegroundService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "voice_session"
        private const val ACTION_UPDATE = "xyz.garririo.bedrocksimplevoice.action.UPDATE"
        private const val ACTION_SHOW_OVERLAY = "xyz.garririo.bedrocksimplevoice.action.SHOW_OVERLAY"
        private const val ACTION_HIDE_OVERLAY = "xyz.garririo.bedrocksimplevoice.action.HIDE_OVERLAY"
        private const val ACTION_TOGGLE_MUTE = "xyz.garririo.bedrocksimplevoice.action.TOGGLE_MUTE"
        private const val ACTION_TOGGLE_DEAFEN = "xyz.garririo.bedrocksimplevoice.action.TOGGLE_DEAFEN"
        private const val ACTION_DISCONNECT = "xyz.garririo.bedrocksimplevoice.action.DISCONNECT"

        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        fun startOrUpdateService(context: Context) = send(context, ACTION_UPDATE)

        /** Refreshes the notification of a running service; starts nothing. */
        fun notifyStateChanged(context: Context) {
            if (running) send(context, ACTION_UPDATE)
        }

        fun showInGameOverlay(context: Context) = send(context, ACTION_SHOW_OVERLAY)

        // Without a running service only the repository flag is cleared, so hiding never starts
        // the service.
        fun hideInGameOverlay(context: Context) {
            if (running) {
                send(context, ACTION_HIDE_OVERLAY)
            } else {
                VoiceSessionRepository.getInstance(context).setOverlayVisibleState(false)
            }
        }

        fun stopService(context: Context) {
            // Stopping leads to onDestroy, which also hides the overlay.
            context.stopService(Intent(context, VoiceChatForegroundService::class.java))
        }

        private fun send(context: Context, action: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceChatForegroundService::class.java).setAction(action),
            )
        }
    }
}
