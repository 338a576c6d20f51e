/*
 * Compose screens for the groups and settings tabs. Each screen reads the repository's uiState
 * flow through collectAsState and recomposes whenever a new state is emitted. Every user action is
 * passed straight to a VoiceSessionRepository method, and the screens keep only short-lived form
 * input, such as the group name, password, type and the diagnostics text, in remembered local
 * state. All labels go through tr, so the lang argument picks German or English. Cards are built
 * with the shared Section and SwitchRow helpers.
 */
package xyz.garririo.bedrocksimplevoice.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.ui.unit.dp
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupType
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository
import xyz.garririo.bedrocksimplevoice.android.util.BatteryOptimizationHelper

@Composable
internal fun GroupsScreen(repository: VoiceSessionRepository, lang: String) {
    val state by repository.uiState.collectAsState()
    val groups = state.groupState
    // These form fields use remember rather than rememberSaveable, so typed text and the chosen
    // type are lost when the screen leaves composition or the activity is recreated.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(GroupType.OPEN) }
    Section(tr(lang, "Aktuelle Gruppe", "Current group")) {
        val current = groups.currentGroup
        if (current == null) {
            Text(tr(lang, "Keine Gruppe.", "No group."), color = BsvColors.TextMuted)
        } else {
            // Shows the group name, the type's wireValue and the member count, separated by middle
            // dots.
            Text("${current.name} · ${current.type.wireValue} · ${current.memberCount}", color = BsvColors.TextPrimary)
            // Members are shown through their toString, one small text line each.
            groups.members.forEach { Text(it.toString(), fontSize = 12.sp, color = BsvColors.TextSecondary) }
            OutlinedButton(onClick = { repository.leaveGroup() }) { Text(tr(lang, "Gruppe verlassen", "Leave group")) }
        }
        // The feedback text is green when groupFeedbackSuccess is true and coral otherwise; it is
        // hidden while the message is null.
        state.groupFeedbackMessage?.let {
            Text(it, color = if (state.groupFeedbackSuccess) BsvColors.AccentEmeraldBright else BsvColors.DangerCoral)
        }
        TextButton(onClick = { repository.refreshGroupState() }) { Text(tr(lang, "Aktualisieren", "Refresh")) }
    }
    Section(tr(lang, "Gruppen", "Groups")) {
        // With an empty list this prints the hint, and the forEach below then adds no rows.
        if (groups.availableGroups.isEmpty()) Text(tr(lang, "Keine Gruppen gefunden.", "No groups found."), color = BsvColors.TextMuted)
        groups.availableGroups.forEach { group ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${group.name} (${group.memberCount})", modifier = Modifier.weight(1f), color = BsvColors.TextPrimary)
                // Join is disabled for the group marked current. The password sent is the one
                // typed in the create form below; a blank field becomes null, so no password is
                // sent.
                TextButton(
                    enabled = !group.current,
                    onClick = { repository.joinGroup(groupId = group.id, password = password.ifBlank { null }) },
                ) { Text(tr(lang, "Beitreten", "Join")) }
            }
        }
    }
    Section(tr(lang, "Gruppe erstellen", "Create group")) {
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text(tr(lang, "Passwort (optional)", "Password (optional)")) }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = spacedBy(8.dp)) {
            // One chip per GroupType entry. Selection compares against the local type, so exactly
            // one chip is selected at a time.
            GroupType.entries.forEach { t -> FilterChip(selected = type == t, onClick = { type = t }, label = { Text(t.wireValue) }) }
        }
        // Disabled while the name is blank. The name is trimmed, a blank password becomes null,
        // and the fourth argument is always false from this screen.
        Button(enabled = name.isNotBlank(), onClick = { repository.createGroup(name.trim(), password.ifBlank { null }, type, false) }) {
            Text(tr(lang, "Erstellen", "Create"))
        }
    }
}

@Composable
internal fun SettingsScreen(repository: VoiceSessionRepository, lang: String) {
    val state by repository.uiState.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Holds the last diagnostics JSON. It stays null until the button is pressed, which keeps the
    // Copy button and the text block hidden.
    var diagnostics by remember { mutableStateOf<String?>(null) }
    Section(tr(lang, "Allgemein", "General")) {
        Row(horizontalArrangement = spacedBy(8.dp)) {
            // The chips highlight based on the lang parameter from the caller, not local state, so
            // the highlight moves only after the repository's language change flows back through
            // uiState.
            FilterChip(selected = lang == "de", onClick = { repository.setLanguage("de") }, label = { Text("Deutsch") })
            FilterChip(selected = lang == "en", onClick = { repository.setLanguage("en") }, label = { Text("English") })
        }
        // SwitchRow passes the new checked value straight through to the repository setter.
        SwitchRow(tr(lang, "Automatisch neu verbinden", "Auto reconnect"), state.autoReconnect) { repository.setAutoReconnect(it) }
        TextButton(onClick = { repository.reopenOnboardingGuide() }) { Text(tr(lang, "Einführung erneut zeigen", "Show introduction again")) }
    }
    Section("Audio") {
        Row(horizontalArrangement = spacedBy(8.dp)) {
            FilterChip(selected = state.voiceProfile == VoiceProfile.NORMAL, onClick = { repository.setVoiceProfile(VoiceProfile.NORMAL) }, label = { Text("Normal") })
            FilterChip(selected = state.voiceProfile == VoiceProfile.QUIET_MOBILE, onClick = { repository.setVoiceProfile(VoiceProfile.QUIET_MOBILE) }, label = { Text(tr(lang, "Leise / mobil", "Quiet / mobile")) })
        }
        // Sensitivity is shown as a percentage of the slider's default 0..1 range, truncated. For
        // example, 0.456 times 100 is 45.6, which shows as 45%.
        Text(tr(lang, "Empfindlichkeit", "Sensitivity") + ": ${(state.sensitivity * 100).toInt()}%", color = BsvColors.TextSecondary)
        Slider(value = state.sensitivity, onValueChange = { repository.setSensitivity(it) })
        Text(tr(lang, "Lautstärke", "Volume") + ": ${state.masterVolumePercent}%", color = BsvColors.TextSecondary)
        // The range goes up to 200 percent. Float values are truncated by toInt, so dragging to
        // 149.7 sends 149.
        Slider(value = state.masterVolumePercent.toFloat(), onValueChange = { repository.setMasterVolumePercent(it.toInt()) }, valueRange = 0f..200f)
        SwitchRow(tr(lang, "Ausgabe stumm", "Mute output"), state.outputMuted) { repository.setOutputMuted(it) }
        // Each of the three processing switches resends the other two current flags unchanged, so
        // only the toggled one differs in the call.
        SwitchRow(tr(lang, "Echounterdrückung", "Echo cancellation"), state.hardwareAec) { repository.setHardwareAudioProcessing(it, state.hardwareNs, state.hardwareAgc) }
        SwitchRow(tr(lang, "Rauschunterdrückung", "Noise suppression"), state.hardwareNs) { repository.setHardwareAudioProcessing(state.hardwareAec, it, state.hardwareAgc) }
        SwitchRow(tr(lang, "Automatische Verstärkung", "Automatic gain"), state.hardwareAgc) { repository.setHardwareAudioProcessing(state.hardwareAec, state.hardwareNs, it) }
        Text(tr(lang, "Audioausgabe", "Audio output"), color = BsvColors.TextSecondary)
        Row(horizontalArrangement = spacedBy(8.dp)) {
            // One chip per available route, selected when its type equals selectedAudioRoute. An
            // empty list leaves the row blank.
            state.availableAudioRoutes.forEach { route ->
                FilterChip(selected = state.selectedAudioRoute == route.type, onClick = { repository.selectAudioRoute(route.type) }, label = { Text(route.name) })
            }
        }
        Row(horizontalArrangement = spacedBy(8.dp)) {
            // Each test button is disabled while its own test is flagged active, which prevents
            // starting the same test twice.
            OutlinedButton(enabled = !state.speakerTestActive, onClick = { repository.runSpeakerTest() }) { Text(tr(lang, "Lautsprechertest", "Speaker test")) }
            OutlinedButton(enabled = !state.micTestActive, onClick = { repository.runMicrophoneCalibrationTest() }) { Text(tr(lang, "Mikrofon kalibrieren", "Calibrate microphone")) }
        }
        // Result text from the calibration or test; it appears only while the message is not null.
        state.calibrationMessage?.let { Text(it, color = BsvColors.TextPrimary) }
    }
    Section("Overlay") {
        // The switch ignores the new checked value and always calls toggle, so the displayed state
        // follows overlayVisible from uiState.
        SwitchRow(tr(lang, "Ingame-Overlay", "In-game overlay"), state.overlayVisible) { repository.toggleInGameOverlay() }
        // The permission warning is only text; nothing here requests the permission.
        if (!state.overlayPermissionGranted) {
            Text(tr(lang, "Für das Overlay wird die Berechtigung \"Über anderen Apps einblenden\" benötigt.", "The overlay needs the \"Display over other apps\" permission."), color = BsvColors.WarningAmber)
        }
        Row(horizontalArrangement = spacedBy(8.dp)) {
            TextButton(onClick = { repository.showInGameOverlay() }) { Text(tr(lang, "Anzeigen", "Show")) }
            TextButton(onClick = { repository.hideInGameOverlay() }) { Text(tr(lang, "Ausblenden", "Hide")) }
        }
    }
    Section(tr(lang, "Akku", "Battery")) {
        // remember without keys looks up the OEM guidance once, when the section enters
        // composition, and does not re-read it on later recompositions.
        val guidance = remember { BatteryOptimizationHelper.getCurrentOemGuidance() }
        Text(
            if (state.batteryOptimizationIgnored) tr(lang, "Akku-Optimierung ist aus.", "Battery optimization is off.")
            else tr(lang, "Akku-Optimierung ist aktiv.", "Battery optimization is on."),
            color = if (state.batteryOptimizationIgnored) BsvColors.AccentEmeraldBright else BsvColors.WarningAmber,
        )
        // The guidance object carries both languages, and tr picks one of them.
        Text(tr(lang, guidance.titleDe, guidance.titleEn), color = BsvColors.TextPrimary)
        Text(tr(lang, guidance.stepsDe, guidance.stepsEn), fontSize = 12.sp, color = BsvColors.TextSecondary)
        Row(horizontalArrangement = spacedBy(8.dp)) {
            TextButton(onClick = { BatteryOptimizationHelper.openBatteryOptimizationSettings(context) }) { Text(tr(lang, "Akku-Einstellungen", "Battery settings")) }
            TextButton(onClick = { BatteryOptimizationHelper.openAppDetailsSettings(context) }) { Text(tr(lang, "App-Details", "App details")) }
            // Check asks the repository to re-read the optimization state, so
            // batteryOptimizationIgnored updates after the user returns from system settings.
            TextButton(onClick = { repository.refreshBatteryOptimizationState() }) { Text(tr(lang, "Prüfen", "Check")) }
        }
    }
    Section(tr(lang, "Diagnose", "Diagnostics")) {
        Row(horizontalArrangement = spacedBy(8.dp)) {
            // Builds the JSON on demand and stores it in local state; the repository is not asked
            // again until the button is pressed once more.
            OutlinedButton(onClick = { diagnostics = repository.buildSanitizedDiagnosticsJson() }) { Text(tr(lang, "Diagnose anzeigen", "Show diagnostics")) }
            // Copy appears only after diagnostics were built, and it copies the exact text shown
            // below.
            diagnostics?.let { json ->
                TextButton(onClick = { clipboard.setText(AnnotatedString(json)) }) { Text(tr(lang, "Kopieren", "Copy")) }
            }
        }
        // Shown in monospace at 11sp so the JSON layout stays readable.
        diagnostics?.let { Text(it, fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = BsvColors.TextSecondary) }
    }
}
