/*
 * Persists the voice client's settings, per-participant audio settings, saved server list and
 * login sessions in one private SharedPreferences file. Settings, the participant map and server
 * profiles are stored as plain values or Gson JSON. Sessions are kept as a JSON map keyed by
 * sessionKey, plus a copy of the active session, each AES-GCM encrypted with a key held in the
 * Android Keystore. Profile ids use the same sessionKey, so reading the profile list imports any
 * valid session that lacks a profile and writes the list back, and saving a session in turn
 * upserts its profile and syncs its name. Stored JSON that fails to parse or decrypt is read as
 * empty.
 */
package xyz.garririo.bedrocksimplevoice.android.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.ParticipantAudioPreference
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedServerProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.TransmitMode
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceProfile
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode

/**
 * Holds no cached state beyond the prefs handle and a Gson instance: every method reads and writes
 * the prefs file on each call. Because apply() updates the in-memory prefs at once, a read right
 * after a write in the same process sees the new value.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * These defaults are repeated as literals in loadPreferences, so a changed default must be
     * changed in both places; the language default differs, since loadPreferences falls back to
     * the system locale instead.
     */
    data class UserPreferences(
        val serverBaseUrl: String = "https://chat.relay.example",
        val language: String = "de",
        val transmitMode: TransmitMode = TransmitMode.VOICE_ACTIVATION,
        val voiceProfile: VoiceProfile = VoiceProfile.NORMAL,
        val sensitivity: Float = 0.25f,
        val masterVolumePercent: Int = 100,
        val outputMuted: Boolean = false,
        val voiceRange: VoiceRangeMode = VoiceRangeMode.NORMAL,
        val autoReconnect: Boolean = true,
        val autoJoinSavedServers: Boolean = true,
        val onboardingCompleted: Boolean = false,
        val hardwareAec: Boolean = true,
        val hardwareNs: Boolean = true,
        val hardwareAgc: Boolean = false,
    )

    /**
     * Builds preferences from stored values, clamping and normalizing on read so odd stored values
     * still give a usable result: sensitivity is held to 0.1–0.9 (a stored 0.95 becomes 0.9),
     * volume to 0–200 (250 becomes 200), and the URL falls back to the built-in default if
     * normalizeServerBaseUrl rejects it.
     */
    fun loadPreferences(): UserPreferences {
        val savedUrl = prefs.getString(KEY_SERVER_BASE_URL, "https://chat.relay.example") ?: "https://chat.relay.example"
        // When no language is stored the system locale decides; a null from getString falls to
        // German.
        val rawLanguage = prefs.getString(KEY_LANGUAGE, defaultSystemLanguage()) ?: "de"
        val transmitMode = TransmitMode.fromWire(prefs.getString(KEY_TRANSMIT_MODE, "vad"))
        val voiceProfile = VoiceProfile.fromWire(prefs.getString(KEY_VOICE_PROFILE, "normal"))
        val sensitivity = prefs.getFloat(KEY_SENSITIVITY, 0.25f).coerceIn(0.1f, 0.9f)
        val masterVolume = prefs.getInt(KEY_MASTER_VOLUME, 100).coerceIn(0, 200)
        val outputMuted = prefs.getBoolean(KEY_OUTPUT_MUTED, false)
        val voiceRange = VoiceRangeMode.fromWire(prefs.getString(KEY_VOICE_RANGE, "normal"))
        val autoReconnect = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        val autoJoinSavedServers = prefs.getBoolean(KEY_AUTO_JOIN_SAVED_SERVERS, true)
        val onboarding = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        val hwAec = prefs.getBoolean(KEY_HW_AEC, true)
        val hwNs = prefs.getBoolean(KEY_HW_NS, true)
        val hwAgc = prefs.getBoolean(KEY_HW_AGC, false)

        val serverUrl = PairingUrlParser.normalizeServerBaseUrl(savedUrl) ?: "https://chat.relay.example"
        // Only the two supported languages survive: any stored code other than en, e.g. fr,
        // becomes de.
        val language = if (rawLanguage == "en") "en" else "de"
        return UserPreferences(
            serverBaseUrl = serverUrl,
            language = language,
            transmitMode = transmitMode,
            voiceProfile = voiceProfile,
            sensitivity = sensitivity,
            masterVolumePercent = masterVolume,
            outputMuted = outputMuted,
            voiceRange = voiceRange,
            autoReconnect = autoReconnect,
            autoJoinSavedServers = autoJoinSavedServers,
            onboardingCompleted = onboarding,
            hardwareAec = hwAec,
            hardwareNs = hwNs,
            hardwareAgc = hwAgc
        )
    }

    /**
     * Writes every field in one editor; sensitivity and volume are clamped to the same ranges as
     * on load, while the URL and language are stored as given and only normalized by
     * loadPreferences.
     */
    fun savePreferences(updated: UserPreferences) {
        prefs.edit()
            .putString(KEY_SERVER_BASE_URL, updated.serverBaseUrl)
            .putString(KEY_LANGUAGE, updated.language)
            .putString(KEY_TRANSMIT_MODE, updated.transmitMode.wireValue)
            .putString(KEY_VOICE_PROFILE, updated.voiceProfile.wireValue)
            .putFloat(KEY_SENSITIVITY, updated.sensitivity.coerceIn(0.1f, 0.9f))
            .putInt(KEY_MASTER_VOLUME, updated.masterVolumePercent.coerceIn(0, 200))
            .putBoolean(KEY_OUTPUT_MUTED, updated.outputMuted)
            .putString(KEY_VOICE_RANGE, updated.voiceRange.wireValue)
            .putBoolean(KEY_AUTO_RECONNECT, updated.autoReconnect)
            .putBoolean(KEY_AUTO_JOIN_SAVED_SERVERS, updated.autoJoinSavedServers)
            .putBoolean(KEY_ONBOARDING_COMPLETED, updated.onboardingCompleted)
            .putBoolean(KEY_HW_AEC, updated.hardwareAec)
            .putBoolean(KEY_HW_NS, updated.hardwareNs)
            .putBoolean(KEY_HW_AGC, updated.hardwareAgc)
            .apply()
    }

    /**
     * Returns the string-keyed map stored as Gson JSON; a missing key or JSON that fails to parse
     * gives an empty map, and orEmpty covers Gson returning null for a literal null document.
     */
    fun loadParticipantAudioPreferences(): Map<String, ParticipantAudioPreference> {
        val json = prefs.getString(KEY_PARTICIPANT_AUDIO_MAP, null) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, ParticipantAudioPreference>>() {}.type
            gson.fromJson<Map<String, ParticipantAudioPreference>>(json, type).orEmpty()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Overwrites the whole stored map, so callers pass the full map rather than only changed
     * entries.
     */
    fun saveParticipantAudioPreferences(map: Map<String, ParticipantAudioPreference>) {
        prefs.edit().putString(KEY_PARTICIPANT_AUDIO_MAP, gson.toJson(map)).apply()
    }

    /**
     * Returns the saved server list merged with sessions: each valid session whose sessionKey
     * matches no profile id becomes a new profile, and the merged list is written back only when
     * something was added, so this read can write. upsertServerProfile, deleteServerProfile and
     * saveSession all go through it.
     */
    fun loadSavedServerProfiles(): List<SavedServerProfile> {
        val json = prefs.getString(KEY_SAVED_SERVER_PROFILES, null)
        var profiles = if (json != null) {
            try {
                val type = object : TypeToken<List<SavedServerProfile>>() {}.type
                gson.fromJson<List<SavedServerProfile>>(json, type).orEmpty()
            } catch (_: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }

        // Auto-import any known sessions that are not yet in the explicit server list.
        val validSessions = loadAllValidSessions()
        var hasChanges = false

        // Profiles are indexed by id, which is the same string sessionKey builds, so a session and
        // its profile match on key alone; duplicate ids in the stored list collapse to the last
        // one.
        val updatedProfileMap = profiles.associateBy { it.id }.toMutableMap()
        for (session in validSessions) {
            val key = sessionKey(session.serverBaseUrl, session.serverId)
            if (updatedProfileMap[key] == null) {
                // Determine display name for imported profile
                val importName = session.customName.takeIf { it.isNotBlank() }
                    ?: session.serverName.takeIf { it.isNotBlank() }
                    ?: "Minecraft Server"

                // The managed-relay flag comes only from a case-insensitive substring match of the
                // base URL against the default relay host.
                val isOfficial = session.serverBaseUrl.contains("chat.relay.example", ignoreCase = true)
                // lastConnectedEpochMs takes the session's save time, so imported profiles sort by
                // when their session was stored.
                val profile = SavedServerProfile(
                    id = key,
                    customName = importName,
                    serverBaseUrl = session.serverBaseUrl,
                    serverId = session.serverId,
                    isManagedRelay = isOfficial,
                    lastUsername = session.username,
                    lastConnectedEpochMs = session.savedAtEpochMs
                )
                updatedProfileMap[key] = profile
                hasChanges = true
            }
        }

        // Sorts newest first by the later of last connection and creation: a profile never
        // connected (0) but created at 500 sorts by 500.
        val result = updatedProfileMap.values.sortedByDescending { maxOf(it.lastConnectedEpochMs, it.createdAtEpochMs) }
        if (hasChanges) {
            saveServerProfiles(result)
        }
        return result
    }

    /**
     * Replaces the whole stored list in the given order; no sorting or deduplication happens here.
     */
    fun saveServerProfiles(profiles: List<SavedServerProfile>) {
        prefs.edit().putString(KEY_SAVED_SERVER_PROFILES, gson.toJson(profiles)).apply()
    }

    /**
     * Inserts or updates the profile whose id is sessionKey of the normalized URL and trimmed
     * server id, then persists and returns the list sorted as in loadSavedServerProfiles. Blank
     * name, server id or username arguments keep the existing profile's values instead of erasing
     * them.
     */
    fun upsertServerProfile(
        customName: String,
        serverBaseUrl: String,
        serverId: String? = null,
        username: String? = null,
        connectedNow: Boolean = false
    ): List<SavedServerProfile> {
        // A URL that normalizeServerBaseUrl rejects is replaced by the default relay URL, so the
        // key then points at the default relay rather than the given text.
        val url = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: "https://chat.relay.example"
        val cleanServerId = serverId?.trim()?.takeIf { it.isNotEmpty() }
        val key = sessionKey(url, cleanServerId)

        // This load may itself import sessions and write the list, which is why a session stored
        // by saveSession just before is found here as an existing profile.
        val current = loadSavedServerProfiles().toMutableList()
        val index = current.indexOfFirst { it.id == key }

        val now = System.currentTimeMillis()
        if (index >= 0) {
            val existing = current[index]
            val newName = customName.trim().takeIf { it.isNotBlank() } ?: existing.customName
            val newServerId = cleanServerId ?: existing.serverId
            val isOfficial = url.contains("chat.relay.example", ignoreCase = true)

            // Connecting refreshes lastConnectedEpochMs; without connectedNow the old timestamp
            // stays, so a rename does not reorder the list.
            current[index] = existing.copy(
                customName = newName,
                serverBaseUrl = url,
                serverId = newServerId,
                isManagedRelay = isOfficial,
                lastUsername = username?.takeIf { it.isNotBlank() } ?: existing.lastUsername,
                lastConnectedEpochMs = if (connectedNow) now else existing.lastConnectedEpochMs
            )
        } else {
            // A new profile with a blank name is labelled by its server id, or else by the URL
            // with its http or https scheme stripped.
            val name = customName.trim().takeIf { it.isNotBlank() } ?: (cleanServerId ?: url.removePrefix("https://").removePrefix("http://"))
            val isOfficial = url.contains("chat.relay.example", ignoreCase = true)
            val newProfile = SavedServerProfile(
                id = key,
                customName = name,
                serverBaseUrl = url,
                serverId = cleanServerId,
                isManagedRelay = isOfficial,
                lastUsername = username ?: "",
                createdAtEpochMs = now,
                lastConnectedEpochMs = if (connectedNow) now else 0L
            )
            // Inserted at the head, though the final sort decides the order; a new profile's
            // createdAt of now places it ahead of any profile with older timestamps even without
            // connectedNow.
            current.add(0, newProfile)
        }

        // Sync custom name back to encrypted session if active/existing
        val sessionMap = loadAllSessionsInternal().toMutableMap()
        val existingSession = sessionMap[key]
        // Only a non-blank name is written into the encrypted session, trimmed; the session map
        // and, for the same key, the active copy are re-encrypted and saved in separate edits.
        if (existingSession != null && customName.isNotBlank()) {
            val updatedSession = existingSession.copy(customName = customName.trim())
            sessionMap[key] = updatedSession
            val json = gson.toJson(sessionMap)
            prefs.edit().putString(KEY_ENCRYPTED_SESSIONS_MAP, encryptString(json)).apply()

            // Sync active session if matches
            val active = loadActiveSession()
            // The active copy is overwritten with the updated map entry, so both stores hold the
            // same name.
            if (active != null && sessionKey(active.serverBaseUrl, active.serverId) == key) {
                val jsonActive = gson.toJson(updatedSession)
                prefs.edit().putString(KEY_ENCRYPTED_ACTIVE_SESSION, encryptString(jsonActive)).apply()
            }
        }

        val sortedList = current.sortedByDescending { maxOf(it.lastConnectedEpochMs, it.createdAtEpochMs) }
        saveServerProfiles(sortedList)
        return sortedList
    }

    /**
     * Removes every profile with this id, saves the list, then clears its sessions. A profile with
     * a null server id clears every session under its base URL, because clearSession widens to the
     * whole URL when serverId is null. An unknown id still rewrites the list unchanged.
     */
    fun deleteServerProfile(profileId: String): List<SavedServerProfile> {
        val current = loadSavedServerProfiles().toMutableList()
        val profileToDelete = current.find { it.id == profileId }
        current.removeAll { it.id == profileId }
        saveServerProfiles(current)

        // Also clear session for this profile if found
        if (profileToDelete != null) {
            clearSession(profileToDelete.serverBaseUrl, profileToDelete.serverId)
        }
        return current
    }

    /**
     * Stores the session under its sessionKey in the encrypted map, makes it the active session,
     * then upserts its profile with connectedNow. A blank token returns before anything is
     * written.
     */
    fun saveSession(session: SavedVoiceSession) {
        if (session.sessionToken.isBlank()) return

        val sessionMap = loadAllSessionsInternal().toMutableMap()
        val key = sessionKey(session.serverBaseUrl, session.serverId)
        val existing = sessionMap[key]
        val existingProfile = loadSavedServerProfiles().find { it.id == key }

        // Resolve custom name (priority: new session name -> existing stored session -> existing profile)
        val resolvedCustomName = listOf(
            session.customName,
            existing?.customName,
            existingProfile?.customName
        ).firstOrNull { !it.isNullOrBlank() } ?: ""

        // The name is resolved before writing so a session saved without a name keeps one set
        // earlier by upsertServerProfile or held by its profile.
        val updatedSession = session.copy(customName = resolvedCustomName)
        sessionMap[key] = updatedSession

        val json = gson.toJson(sessionMap)
        val encryptedMap = encryptString(json)

        val activeJson = gson.toJson(updatedSession)
        val encryptedActive = encryptString(activeJson)

        // Map and active copy go in one edit, so they are applied together.
        prefs.edit()
            .putString(KEY_ENCRYPTED_SESSIONS_MAP, encryptedMap)
            .putString(KEY_ENCRYPTED_ACTIVE_SESSION, encryptedActive)
            .apply()

        // Upsert profile
        val displayName = resolvedCustomName.ifBlank { session.serverName.takeIf { it.isNotBlank() } ?: "Minecraft Server" }
        // For a first session on a server, the profile list read above had no entry, but the map
        // is now written, so the load inside upsertServerProfile imports it and the update branch
        // sets lastConnectedEpochMs to now. With no custom name, the server name passed here is
        // also written back into the session's customName.
        upsertServerProfile(displayName, session.serverBaseUrl, session.serverId, session.username, connectedNow = true)
    }

    /**
     * Returns unexpired sessions with a token, newest save first; nowMs only narrows this filter,
     * since loadAllSessionsInternal already drops sessions expired at the real current time.
     */
    fun loadAllValidSessions(nowMs: Long = System.currentTimeMillis()): List<SavedVoiceSession> {
        val allSessions = loadAllSessionsInternal()
        return allSessions.values
            .filter { !it.isExpired(nowMs) && it.sessionToken.isNotBlank() }
            .sortedByDescending { it.savedAtEpochMs }
    }

    /**
     * Decrypts the active copy; an expired or tokenless session is deleted from storage and null
     * returned, while a blob that fails to decrypt or parse returns null and stays stored.
     */
    fun loadActiveSession(nowMs: Long = System.currentTimeMillis()): SavedVoiceSession? {
        val blob = prefs.getString(KEY_ENCRYPTED_ACTIVE_SESSION, null) ?: return null
        val json = decryptString(blob) ?: return null
        return try {
            val session = gson.fromJson(json, SavedVoiceSession::class.java) ?: return null
            if (session.isExpired(nowMs) || session.sessionToken.isBlank()) {
                clearActiveSession()
                null
            } else {
                session
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Looks up a session in three steps of widening match and returns the first hit, or null if
     * none matches.
     */
    fun findSession(serverBaseUrl: String, serverId: String? = null, nowMs: Long = System.currentTimeMillis()): SavedVoiceSession? {
        val normalized = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: serverBaseUrl
        val map = loadAllSessionsInternal()

        // 1. Exact match by key
        val key = sessionKey(normalized, serverId)
        val exact = map[key]?.takeIf { !it.isExpired(nowMs) }
        if (exact != null) return exact

        // 2. Check single active session fallback
        val active = loadActiveSession(nowMs)
        // The active copy counts only if its base URL matches case-insensitively and the server
        // ids do not conflict: a blank id on either side matches any id, e.g. asking for id a
        // finds an active session stored without one.
        if (active != null && active.serverBaseUrl.equals(normalized, ignoreCase = true)) {
            if (serverId.isNullOrBlank() || active.serverId.isNullOrBlank() || active.serverId == serverId) {
                return active
            }
        }

        // 3. Any session for the same base URL (and server id, if given)
        return map.values.firstOrNull {
            // Falls back to the first session in map order for that URL; when no server id is
            // requested, any server under that URL qualifies.
            !it.isExpired(nowMs) &&
            it.serverBaseUrl.equals(normalized, ignoreCase = true) &&
            (serverId.isNullOrBlank() || it.serverId == serverId)
        }
    }

    /**
     * With no URL this clears everything. Otherwise it removes the session keyed by URL and server
     * id, and with a null server id also every key starting with the URL and a pipe, e.g.
     * url|default and url|lobby. An empty server id is not null, so it removes only url|default.
     */
    fun clearSession(serverBaseUrl: String? = null, serverId: String? = null) {
        if (serverBaseUrl == null) {
            clearAllSessions()
            return
        }

        val normalized = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: serverBaseUrl
        val map = loadAllSessionsInternal().toMutableMap()

        // Delete session matching specific key
        val key = sessionKey(normalized, serverId)
        map.remove(key)

        // If no serverId specified, remove all sessions for this base URL
        if (serverId == null) {
            val keysToRemove = map.keys.filter { it.startsWith("$normalized|") }
            for (k in keysToRemove) {
                map.remove(k)
            }
        }

        // Re-evaluate active session
        val active = loadActiveSession()
        // The active session above is read before this edit is applied, so it still reflects what
        // was stored; reading it may also delete an expired active copy in its own edit.
        val editor = prefs.edit()

        // An emptied map removes the key instead of storing an encrypted empty map.
        if (map.isEmpty()) {
            editor.remove(KEY_ENCRYPTED_SESSIONS_MAP)
        } else {
            val json = gson.toJson(map)
            editor.putString(KEY_ENCRYPTED_SESSIONS_MAP, encryptString(json))
        }

        // If active session was deleted, find fallback or clear
        if (active != null && active.serverBaseUrl.equals(normalized, ignoreCase = true) &&
            (serverId == null || active.serverId == serverId)) {
            // Find newest remaining session in map
            val fallback = map.values.maxByOrNull { it.savedAtEpochMs }
            // If the active session was among those removed, the newest remaining session of any
            // server by save time becomes active, or the active key is removed when none remain.
            if (fallback != null) {
                val fallbackJson = gson.toJson(fallback)
                editor.putString(KEY_ENCRYPTED_ACTIVE_SESSION, encryptString(fallbackJson))
            } else {
                editor.remove(KEY_ENCRYPTED_ACTIVE_SESSION)
            }
        }

        editor.apply()
    }

    /**
     * Removes only the active copy; the session stays in the map and can still be found by
     * findSession.
     */
    fun clearActiveSession() {
        prefs.edit().remove(KEY_ENCRYPTED_ACTIVE_SESSION).apply()
    }

    fun clearAllSessions() {
        prefs.edit()
            .remove(KEY_ENCRYPTED_ACTIVE_SESSION)
            .remove(KEY_ENCRYPTED_SESSIONS_MAP)
            .apply()
    }

    /**
     * Decrypts and parses the session map, dropping entries that are expired now or lack a token.
     * Any failure, including a key that cannot decrypt the blob, yields an empty map, so a caller
     * that then saves writes back only what it added.
     */
    private fun loadAllSessionsInternal(): Map<String, SavedVoiceSession> {
        val blob = prefs.getString(KEY_ENCRYPTED_SESSIONS_MAP, null) ?: return emptyMap()
        val json = decryptString(blob) ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, SavedVoiceSession>>() {}.type
            val map = gson.fromJson<Map<String, SavedVoiceSession>>(json, type).orEmpty()
            val nowMs = System.currentTimeMillis()

            // Skip expired sessions and sessions without a token
            map.filterValues { !it.isExpired(nowMs) && it.sessionToken.isNotBlank() }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Builds the shared id for sessions and profiles as the normalized URL, a pipe, and the
     * trimmed server id, with default for a null or blank id; e.g. id " a " gives url|a and null
     * gives url|default. A URL that cannot be normalized is used as given.
     */
    fun sessionKey(serverBaseUrl: String, serverId: String?): String {
        val normalized = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl) ?: serverBaseUrl
        val cleanServerId = serverId?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
        return "$normalized|$cleanServerId"
    }

    /**
     * Maps the device locale to de for any German language code and en for everything else, e.g.
     * fr gives en.
     */
    private fun defaultSystemLanguage(): String {
        val systemLanguage = Locale.getDefault().language.lowercase(Locale.ROOT)
        return if (systemLanguage.startsWith("de")) "de" else "en"
    }

    /**
     * Loads the Android Keystore and returns the key under KEYSTORE_ALIAS, generating a 256-bit
     * AES key limited to GCM without padding on first use. The key material stays inside the
     * keystore and only the alias links stored blobs to it, so a lost key makes every stored blob
     * undecryptable.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)

        val existing = keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) {
            return existing.secretKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Encrypts with a fresh cipher whose IV is chosen by the provider, since keystore keys by
     * default refuse a caller-supplied IV for encryption. Returns base64 IV, a colon, and base64
     * ciphertext with the GCM tag appended; any failure returns null.
     */
    private fun encryptString(plainText: String): String? {
        return try {
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            val iv = cipher.iv
            val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
            "${Base64.encodeToString(iv, Base64.NO_WRAP)}:${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reverses encryptString: splits once at the colon, which base64 never contains, and decrypts
     * with a 128-bit tag, the GCM default length used when encrypting. A wrong key, altered data
     * or bad format throws inside the try and yields null.
     */
    private fun decryptString(encoded: String): String? {
        return try {
            val parts = encoded.split(":", limit = 2)
            if (parts.size != 2) return null

            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val cipherText = Base64.decode(parts[1], Base64.NO_WRAP)

            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)
            val plain = cipher.doFinal(cipherText)
            String(plain, StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "bsv_android_secure_prefs"

        private const val KEY_SERVER_BASE_URL = "server_base_url"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_TRANSMIT_MODE = "transmit_mode"
        private const val KEY_VOICE_PROFILE = "voice_profile"
        private const val KEY_SENSITIVITY = "vad_sensitivity"
        private const val KEY_MASTER_VOLUME = "master_volume"
        private const val KEY_OUTPUT_MUTED = "output_muted"
        private const val KEY_VOICE_RANGE = "voice_range"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private const val KEY_AUTO_JOIN_SAVED_SERVERS = "auto_join_saved_servers"
        private const val KEY_PARTICIPANT_AUDIO_MAP = "participant_audio_map"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed_v1"
        private const val KEY_SAVED_SERVER_PROFILES = "saved_server_profiles_v1"

        private const val KEY_HW_AEC = "hw_aec"
        private const val KEY_HW_NS = "hw_ns"
        private const val KEY_HW_AGC = "hw_agc"

        /**
         * These two keys hold encryptString output rather than JSON; the other keys hold plain
         * values or plain JSON.
         */
        private const val KEY_ENCRYPTED_ACTIVE_SESSION = "enc_active_session_v1"
        private const val KEY_ENCRYPTED_SESSIONS_MAP = "enc_sessions_map_v1"

        /**
         * Changing this alias makes getOrCreateSecretKey generate a new key, so existing encrypted
         * session data would then read as empty.
         */
        private const val KEYSTORE_ALIAS = "bsv_session_aes_gcm_key_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
