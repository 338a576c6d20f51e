/*
 * Root Compose UI of the app. BsvVoiceApp first checks whether onboarding is done, then hosts a
 * Scaffold with a brand top bar and a bottom navigation bar; the saved destination picks the
 * voice, groups or settings screen. Every screen collects the same repository uiState flow and
 * forwards actions to repository methods. Actions that must go through the host, connecting and
 * opening the scanner, are wrapped in lambdas and handed to onConnect or onOpenScanner. The voice
 * screen holds connection, transmit, participant and chat controls, and ends with ServersSection
 * for saved servers and sessions.
 */
package xyz.garririo.bedrocksimplevoice.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.rememberLauncherForActivityResult
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import xyz.garririo.bedrocksimplevoice.android.R
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository

/** Picks the German or English text by the app's language, as the repository's messages do. */
internal fun tr(language: String, de: String, en: String): String = if (language == "de") de else en

/**
 * Entry composable for the UI. onConnect and onOpenScanner each receive a block to run, so the
 * caller decides when, or whether, the wrapped repository call happens.
 */
@Composable
fun BsvVoiceApp(
    repository: VoiceSessionRepository,
    onConnect: (() -> Unit) -> Unit,
    onOpenScanner: (() -> Unit) -> Unit,
) {
    val state by repository.uiState.collectAsState()
    // Every child gets the language as a plain string, and tr compares it against "de".
    val lang = state.language
    // Until onboarding is completed, only the onboarding screen is drawn. The early return skips
    // the Scaffold and the navigation state entirely.
    if (!state.onboardingCompleted) {
        OnboardingScreen(repository, lang, onConnect)
        return
    }
    // rememberSaveable keeps the selected tab across activity recreation; it starts on VOICE.
    var destination by rememberSaveable { mutableStateOf(MainNavDestination.VOICE) }
    Scaffold(
        containerColor = BsvColors.Background,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(BsvColors.SurfaceSubtle).padding(top = 28.dp, start = 16.dp, end = 16.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(R.drawable.ic_brand_logo), contentDescription = null, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(10.dp))
                Text("Bedrock Simple Voice", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = BsvColors.TextPrimary)
            }
        },
        bottomBar = {
            NavigationBar(containerColor = BsvColors.SurfaceSubtle) {
                // Items are generated from the enum entries, and the when expressions below are
                // exhaustive. A new destination therefore needs a label, an icon and a screen
                // branch, or the code will not compile.
                MainNavDestination.entries.forEach { item ->
                    val label = when (item) {
                        // The Voice tab label is the same in both languages, so it skips tr.
                        MainNavDestination.VOICE -> "Voice"
                        MainNavDestination.GROUPS -> tr(lang, "Gruppen", "Groups")
                        MainNavDestination.SETTINGS -> tr(lang, "Einstellungen", "Settings")
                    }
                    NavigationBarItem(
                        selected = destination == item,
                        onClick = { destination = item },
                        icon = {
                            Icon(
                                when (item) {
                                    MainNavDestination.VOICE -> Icons.Default.Mic
                                    MainNavDestination.GROUPS -> Icons.Default.Group
                                    MainNavDestination.SETTINGS -> Icons.Default.Settings
                                },
                                contentDescription = null,
                            )
                        },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (destination) {
                MainNavDestination.VOICE -> VoiceScreen(repository, lang, onConnect, onOpenScanner)
                MainNavDestination.GROUPS -> GroupsScreen(repository, lang)
                MainNavDestination.SETTINGS -> SettingsScreen(repository, lang)
            }
        }
    }
}

/**
 * Card wrapper used by every screen: a bold title followed by the content, with 8dp between
 * children.
 */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = BsvColors.TextPrimary)
            content()
        }
    }
}

/**
 * Label on the left, filling the spare width, and a Switch on the right. The caller's onChange
 * receives the new checked value.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = BsvColors.TextSecondary)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * First-run screen. It shows a welcome text, a permission button and a battery hint, and its final
 * button marks onboarding complete, which lets BsvVoiceApp switch to the Scaffold on the next
 * state emission.
 */
@Composable
private fun OnboardingScreen(repository: VoiceSessionRepository, lang: String, onConnect: (() -> Unit) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(BsvColors.Background).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.size(24.dp))
        Image(painterResource(R.drawable.ic_brand_logo), contentDescription = null, modifier = Modifier.size(64.dp))
        Text(tr(lang, "Willkommen bei Bedrock Simple Voice", "Welcome to Bedrock Simple Voice"), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = BsvColors.TextPrimary)
        Text(
            tr(
                lang,
                "Sprich mit Spielern in deiner Nähe auf Minecraft-Bedrock-Servern. Gib im Spiel /voice ein und koppel dich mit dem Code oder QR-Code.",
                "Talk to players near you on Minecraft Bedrock servers. Type /voice in game and pair with the code or QR code.",
            ),
            color = BsvColors.TextSecondary,
        )
        // The empty block means onConnect is called only for its side effects, with nothing to run
        // afterwards.
        OutlinedButton(onClick = { onConnect { } }) {
            Text(tr(lang, "Mikrofon und Benachrichtigungen erlauben", "Allow microphone and notifications"))
        }
        Text(
            tr(
                lang,
                "Damit der Voice-Chat im Hintergrund weiterläuft, nimm die App von der Akku-Optimierung aus (Einstellungen).",
                "To keep voice running in the background, exclude the app from battery optimization (Settings).",
            ),
            color = BsvColors.TextMuted,
        )
        // Finishing onboarding is left to the repository; this screen does not check whether
        // permissions were granted.
        Button(onClick = { repository.completeOnboarding() }) { Text(tr(lang, "Los geht's", "Get started")) }
    }
}

@Composable
private fun VoiceScreen(
    repository: VoiceSessionRepository,
    lang: String,
    onConnect: (() -> Unit) -> Unit,
    onOpenScanner: (() -> Unit) -> Unit,
) {
    val state by repository.uiState.collectAsState()
    // The typed pairing code or link survives recreation through rememberSaveable.
    var pairingInput by rememberSaveable { mutableStateOf("") }
    // Callback for the QR scanner. Null or blank contents, as when scanning is cancelled, are
    // ignored; otherwise the scanned text goes through onConnect just like the typed input does.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        if (!text.isNullOrBlank()) onConnect { repository.connectWithPairingInput(text) }
    }
    Section(tr(lang, "Verbindung", "Connection")) {
        // A custom server name takes priority; when it is blank, the server name is used, followed
        // by the phase enum name.
        Text("${state.customServerName.ifBlank { state.serverName }} · ${state.phase.name}", color = BsvColors.TextPrimary)
        // The latency line appears only once an rttMs value exists, together with the quality enum
        // name.
        if (state.rttMs != null) Text("${state.rttMs} ms · ${state.connectionQuality.name}", color = BsvColors.TextSecondary)
        state.statusMessage?.let { Text(it, color = BsvColors.WarningAmber) }
        OutlinedTextField(
            value = pairingInput,
            onValueChange = { pairingInput = it },
            label = { Text(tr(lang, "Code oder Link", "Code or link")) },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The raw field text is passed unchanged; the field is not cleared after connecting.
            Button(onClick = { onConnect { repository.connectWithPairingInput(pairingInput) } }) { Text(tr(lang, "Verbinden", "Connect")) }
            // The scanner is restricted to QR codes with the beep off, and launching is deferred
            // to onOpenScanner's block.
            OutlinedButton(onClick = {
                onOpenScanner { scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)) }
            }) { Text(tr(lang, "QR scannen", "Scan QR")) }
        }
        // Disconnect is shown whenever a session is active or the phase is anything other than
        // DISCONNECTED, so it is also available while a connection is still being set up.
        if (state.hasActiveVoiceSession || state.phase != xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase.DISCONNECTED) {
            OutlinedButton(onClick = { repository.disconnectSession() }) { Text(tr(lang, "Trennen", "Disconnect")) }
        }
    }
    Section(tr(lang, "Sprache", "Voice")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = state.micMuted, onClick = { repository.toggleMicMuted() }, label = { Text(tr(lang, "Stumm", "Mute")) })
            // The Deafen chip shows outputMuted but calls toggleDeafenBoth, so its highlight
            // follows only the output flag.
            FilterChip(selected = state.outputMuted, onClick = { repository.toggleDeafenBoth() }, label = { Text(tr(lang, "Taub", "Deafen")) })
            FilterChip(
                selected = state.voiceRange == VoiceRangeMode.WHISPER,
                onClick = { repository.setVoiceRange(if (state.voiceRange == VoiceRangeMode.WHISPER) VoiceRangeMode.NORMAL else VoiceRangeMode.WHISPER) },
                label = { Text(tr(lang, "Flüstern", "Whisper")) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = state.transmitMode == TransmitMode.VOICE_ACTIVATION, onClick = { repository.setTransmitMode(TransmitMode.VOICE_ACTIVATION) }, label = { Text("Open Mic") })
            FilterChip(selected = state.transmitMode == TransmitMode.PUSH_TO_TALK, onClick = { repository.setTransmitMode(TransmitMode.PUSH_TO_TALK) }, label = { Text("Push-to-Talk") })
        }
        // The hold-to-talk pad exists only in push-to-talk mode. Its background turns emerald
        // while pushToTalkPressed is true.
        if (state.transmitMode == TransmitMode.PUSH_TO_TALK) {
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (state.pushToTalkPressed) BsvColors.AccentEmerald else BsvColors.SurfaceElevated)
                    .pointerInput(Unit) {
                        // On press the flag is set, and tryAwaitRelease suspends until the pointer
                        // is lifted or the gesture is cancelled; both outcomes reach the reset, so
                        // the flag does not stay on. pointerInput(Unit) keeps the same detector
                        // across recompositions.
                        detectTapGestures(onPress = {
                            repository.setPushToTalkPressed(true)
                            tryAwaitRelease()
                            repository.setPushToTalkPressed(false)
                        })
                    }.padding(14.dp),
                contentAlignment = Alignment.Center,
            ) { Text(tr(lang, "Halten zum Sprechen", "Hold to talk"), color = BsvColors.TextPrimary) }
        }
    }
    Section(tr(lang, "Spieler", "Players")) {
        if (state.participants.isEmpty()) Text(tr(lang, "Niemand verbunden.", "Nobody connected."), color = BsvColors.TextMuted)
        state.participants.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A speaking participant's name turns bright emerald.
                Text(p.username, modifier = Modifier.weight(1f), color = if (p.speaking) BsvColors.AccentEmeraldBright else BsvColors.TextPrimary)
                Text("${p.localVolumePercent}%", color = BsvColors.TextSecondary)
                // Toggles only the local mute flag and resends the current volume unchanged.
                TextButton(onClick = { repository.setParticipantVolume(p.playerKey, p.localVolumePercent, !p.localMuted) }) {
                    Text(if (p.localMuted) tr(lang, "Laut", "Unmute") else tr(lang, "Stumm", "Mute"))
                }
            }
            Slider(
                value = p.localVolumePercent.toFloat(),
                onValueChange = { repository.setParticipantVolume(p.playerKey, it.toInt(), p.localMuted) },
                valueRange = 0f..200f,
            )
        }
        // The reset button appears only when there is at least one participant.
        if (state.participants.isNotEmpty()) {
            TextButton(onClick = { repository.resetAllParticipantVolumes() }) { Text(tr(lang, "Lautstärken zurücksetzen", "Reset volumes")) }
        }
    }
    // Chat appears when web chat is enabled or when messages already exist, so earlier messages
    // stay visible after chat is disabled.
    if (state.webChatEnabled || state.chatMessages.isNotEmpty()) {
        // Declared inside the condition, so the draft text is lost whenever the chat section
        // disappears.
        var chatInput by remember { mutableStateOf("") }
        Section("Chat") {
            state.chatMessages.forEach { Text("${it.sender}: ${it.message}", color = BsvColors.TextSecondary) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = chatInput, onValueChange = { chatInput = it }, modifier = Modifier.weight(1f))
                // A blank message is not sent but still clears the field. Sent text is trimmed.
                TextButton(onClick = {
                    if (chatInput.isNotBlank()) repository.sendChatMessage(chatInput.trim())
                    chatInput = ""
                }) { Text(tr(lang, "Senden", "Send")) }
            }
        }
    }
    // Saved servers and sessions are appended at the bottom of the voice tab.
    ServersSection(repository, lang)
}

/**
 * Manages saved server profiles and saved sessions. New-server fields survive recreation; rename
 * state does not.
 */
@Composable
private fun ServersSection(repository: VoiceSessionRepository, lang: String) {
    val state by repository.uiState.collectAsState()
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    // Holds the profile being renamed. Only the row whose id matches shows the edit field, so at
    // most one rename is open at a time.
    var renaming by remember { mutableStateOf<SavedServerProfile?>(null) }
    var newName by remember { mutableStateOf("") }
    Section(tr(lang, "Gespeicherte Server", "Saved servers")) {
        SwitchRow(tr(lang, "Gespeicherte Server automatisch verbinden", "Auto-join saved servers"), state.autoJoinSavedServers) { repository.setAutoJoinSavedServers(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { repository.tryStartAutoConnectToSavedServers() }) { Text(tr(lang, "Jetzt suchen", "Scan now")) }
            TextButton(onClick = { repository.refreshSavedServersAndSessions() }) { Text(tr(lang, "Aktualisieren", "Refresh")) }
        }
        state.savedServers.forEach { profile ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.customName, color = BsvColors.TextPrimary)
                    Text(profile.serverBaseUrl, fontSize = 12.sp, color = BsvColors.TextMuted)
                }
                TextButton(onClick = { repository.selectOrConnectServerProfile(profile) }) { Text(tr(lang, "Wählen", "Select")) }
                // Opening a rename pre-fills the field with the current custom name.
                TextButton(onClick = { renaming = profile; newName = profile.customName }) { Text(tr(lang, "Umbenennen", "Rename")) }
                TextButton(onClick = { repository.deleteServerProfile(profile.id) }) { Text(tr(lang, "Löschen", "Delete")) }
            }
            if (renaming?.id == profile.id) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = newName, onValueChange = { newName = it }, label = { Text(tr(lang, "Neuer Name", "New name")) }, modifier = Modifier.weight(1f))
                    // Commits the edited name and closes the editor. The name is passed as typed,
                    // without trimming.
                    TextButton(onClick = { repository.renameServerProfile(profile, newName); renaming = null }) { Text("OK") }
                }
            }
        }
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text(tr(lang, "Servername", "Server name")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text(tr(lang, "Server-Adresse", "Server address")) }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both fields are cleared right after the call, whatever the repository does with the
            // input.
            Button(onClick = {
                repository.saveNamedServerProfile(name, url)
                name = ""
                url = ""
            }) { Text(tr(lang, "Server speichern", "Save server")) }
            // Uses only the address field; the name field is ignored and not cleared.
            OutlinedButton(onClick = { repository.updateServerBaseUrl(url) }) { Text(tr(lang, "Adresse verwenden", "Use address")) }
        }
    }
    Section(tr(lang, "Gespeicherte Sitzungen", "Saved sessions")) {
        state.savedSessions.forEach { session ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each saved session is listed with its display name and username and its own
                // Connect button.
                Text("${session.displayName} · ${session.username}", modifier = Modifier.weight(1f), color = BsvColors.TextPrimary)
                TextButton(onClick = { repository.connectWithSpecificSession(session) }) { Text(tr(lang, "Verbinden", "Connect")) }
            }
        }
        // Resume, Forget and Revoke act on the single current savedSession and are shown only
        // while it is not null.
        if (state.savedSession != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { repository.connectWithSavedSession() }) { Text(tr(lang, "Fortsetzen", "Resume")) }
                TextButton(onClick = { repository.forgetSavedSessionOnly() }) { Text(tr(lang, "Vergessen", "Forget")) }
                TextButton(onClick = { repository.revokeAndRemoveSavedSession() }) { Text(tr(lang, "Widerrufen", "Revoke")) }
            }
        }
    }
}
