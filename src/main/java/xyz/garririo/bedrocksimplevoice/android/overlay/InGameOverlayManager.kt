/*
 * Adds a ComposeView as a non-focusable window over other apps and removes it again; show and hide
 * are the entry points and each does nothing when already in the requested state, show also when
 * overlay permission is missing. OverlayWindow reads the repository's UI state and sends every
 * button press back to the repository, while drag deltas return to moveBy, which shifts the shared
 * layout params and updates the window. Because the view lives outside an activity, OverlayOwner
 * supplies the lifecycle and saved-state owners Compose needs, moved to RESUMED after adding and
 * to DESTROYED before removal.
 */
package xyz.garririo.bedrocksimplevoice.android.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import xyz.garririo.bedrocksimplevoice.android.MainActivity
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository
import xyz.garririo.bedrocksimplevoice.android.ui.BsvColors

/**
 * The small draggable in-game window drawn over other apps (TYPE_APPLICATION_OVERLAY). It hosts a
 * ComposeView, so it carries its own lifecycle and saved-state owners.
 */
class InGameOverlayManager(
    private val context: Context,
    private val repository: VoiceSessionRepository,
) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var view: ComposeView? = null
    private var owner: OverlayOwner? = null
    /**
     * One params object is kept for the manager's life, so after hide and show the window
     * reappears where it was last dragged; FLAG_NOT_FOCUSABLE leaves key focus with the app
     * underneath.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // Top-start gravity makes x and y pixel offsets from the top-left corner; the window
        // starts 24 right and 120 down.
        gravity = Gravity.TOP or Gravity.START
        x = 24
        y = 120
    }

    val isShowing: Boolean get() = view != null

    fun show() {
        // Missing overlay permission makes show a silent no-op; openOverlayPermissionSettings
        // leads the user to grant it.
        if (view != null || !canDrawOverlays(context)) return
        val overlayOwner = OverlayOwner()
        val composeView = ComposeView(context).apply {
            // The owners must be on the view before addView, since Compose looks them up on the
            // view tree when it attaches.
            setViewTreeLifecycleOwner(overlayOwner)
            setViewTreeSavedStateRegistryOwner(overlayOwner)
            setContent {
                OverlayWindow(
                    repository = repository,
                    onDrag = { dx, dy -> moveBy(dx, dy) },
                    onOpenApp = { openApp() },
                )
            }
        }
        windowManager.addView(composeView, params)
        // LifecycleRegistry steps through the intermediate states on the way to RESUMED.
        overlayOwner.lifecycle.currentState = Lifecycle.State.RESUMED
        owner = overlayOwner
        view = composeView
    }

    fun hide() {
        val composeView = view ?: return
        // Marks the owner destroyed before the view is removed; that owner is dropped, and a later
        // show builds a new one.
        owner?.lifecycle?.currentState = Lifecycle.State.DESTROYED
        windowManager.removeView(composeView)
        view = null
        owner = null
    }

    private fun moveBy(dx: Float, dy: Float) {
        val composeView = view ?: return
        // Deltas are truncated to whole pixels, so a 0.7 px move is lost while params keep the
        // accumulated position.
        params.x += dx.toInt()
        params.y += dy.toInt()
        windowManager.updateViewLayout(composeView, params)
    }

    private fun openApp() {
        // NEW_TASK is needed to start an activity from a non-activity context; REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking another.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    private class OverlayOwner : SavedStateRegistryOwner {
        override val lifecycle = LifecycleRegistry(this)
        /**
         * performRestore must run before the registry is used; null means there is no saved state
         * to restore.
         */
        private val controller = SavedStateRegistryController.create(this).apply { performRestore(null) }
        override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
    }

    companion object {
        fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

        fun openOverlayPermissionSettings(context: Context) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

@Composable
internal fun OverlayWindow(
    repository: VoiceSessionRepository,
    onDrag: (Float, Float) -> Unit,
    onOpenApp: () -> Unit,
) {
    // Collecting the repository's StateFlow recomposes the window on every state change.
    val state by repository.uiState.collectAsState()
    // Minimized lives only in this composition, so the overlay is expanded again each time it is
    // shown.
    var minimized by remember { mutableStateOf(false) }
    // Shared by the bubble and the header row; consuming each change keeps other handlers from
    // acting on the same drag.
    val dragModifier = Modifier.pointerInput(Unit) {
        detectDragGestures { change, amount ->
            change.consume()
            onDrag(amount.x, amount.y)
        }
    }
    // A minimized overlay shows only the bubble, so the early return skips the panel.
    if (minimized) {
        // The bubble: a tap expands the panel again.
        Box(
            modifier = dragModifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (state.localSpeaking) BsvColors.AccentEmerald else BsvColors.SurfaceElevated)
                .pointerInput(Unit) { detectTapGestures { minimized = false } },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (state.micMuted) Icons.Default.MicOff else Icons.Default.Mic,
                contentDescription = "Expand Overlay",
                tint = BsvColors.TextPrimary,
            )
        }
        return
    }
    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(BsvColors.Surface)
            .padding(6.dp)
    ) {
        Row(
            modifier = dragModifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onOpenApp) { OpenInNewIcon() }
            IconButton(onClick = { minimized = true }) { MinimizeIcon() }
            IconButton(onClick = { repository.hideInGameOverlay() }) { CloseIcon() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(
                selected = state.transmitMode == TransmitMode.VOICE_ACTIVATION,
                onClick = { repository.setTransmitMode(TransmitMode.VOICE_ACTIVATION) },
                label = { OpenMicText() },
            )
            FilterChip(
                modifier = Modifier.padding(start = 6.dp),
                selected = state.transmitMode == TransmitMode.PUSH_TO_TALK,
                onClick = { repository.setTransmitMode(TransmitMode.PUSH_TO_TALK) },
                label = { PushToTalkText() },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { repository.toggleMicMuted() }) {
                Icon(
                    imageVector = if (state.micMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = if (state.micMuted) "Unmute" else "Mute",
                    tint = if (state.micMuted) BsvColors.DangerCoral else BsvColors.TextPrimary,
                )
            }
            IconButton(onClick = { repository.toggleDeafenBoth() }) {
                Icon(
                    imageVector = if (state.outputMuted) Icons.Default.HeadsetOff else Icons.Default.Headset,
                    contentDescription = if (state.outputMuted) "Undeafen" else "Deafen",
                    tint = if (state.outputMuted) BsvColors.DangerCoral else BsvColors.TextPrimary,
                )
            }
            // Asks the repository to retry auto-connecting to saved servers.
            IconButton(onClick = { repository.tryStartAutoConnectToSavedServers() }) { RefreshIcon() }
            if (state.transmitMode == TransmitMode.PUSH_TO_TALK) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (state.pushToTalkPressed) BsvColors.AccentEmerald else BsvColors.SurfaceElevated)
                        .pointerInput(Unit) {
                            // Press sets push-to-talk, tryAwaitRelease suspends until the finger
                            // lifts or the gesture is cancelled, and either way it is cleared, so
                            // a cancelled press does not leave talk held.
                            detectTapGestures(onPress = {
                                repository.setPushToTalkPressed(true)
                                tryAwaitRelease()
                                repository.setPushToTalkPressed(false)
                            })
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text("Talk", color = BsvColors.TextPrimary)
                }
            }
        }
        val players = state.participants
        // Keys come from each participant's playerKey; LazyColumn needs them unique, and the !!
        // below requires one for every index.
        val keyAt = overlayPlayersTabKeyIndex({ (it as VoiceParticipant).playerKey }, players)
        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
            items(
                count = players.size,
                key = { index -> keyAt(index)!! },
                contentType = overlayPlayersTabContentTypeIndex(OverlayPlayersTabNullContentType, players),
            ) { index ->
                OverlayPlayerCard(player = players[index], repository = repository)
            }
        }
    }
}
