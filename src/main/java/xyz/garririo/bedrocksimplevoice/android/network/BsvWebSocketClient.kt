/*
 * Keeps a voice-chat client connected over an OkHttp WebSocket. It fetches the server's JSON
 * config over HTTP, opens a socket and sends a join packet built from whichever credential is
 * present; after auth_success it negotiates capabilities, pushes local status and starts a
 * heartbeat. Incoming text frames are parsed with Gson and dispatched on their "type" field to
 * handlers that update a participant map and group state under stateLock and report each change
 * through Listener. There are two socket slots: the active socket, and a candidate opened for a
 * server handoff that replaces the active one only once it authenticates. Socket loss and
 * retryable errors go to scheduleReconnect, which takes its delays from computeReconnectDelayMs,
 * and manualDisconnect stops every retry path.
 */
package xyz.garririo.bedrocksimplevoice.android.network

import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionQualityRating
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupDirectoryItem
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupMember
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupSummary
import xyz.garririo.bedrocksimplevoice.android.protocol.GroupType
import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.JoinCredentials
import xyz.garririo.bedrocksimplevoice.android.protocol.OpusConfig
import xyz.garririo.bedrocksimplevoice.android.protocol.PairingUrlParser
import xyz.garririo.bedrocksimplevoice.android.protocol.ParticipantAudioPreference
import xyz.garririo.bedrocksimplevoice.android.protocol.SavedVoiceSession
import xyz.garririo.bedrocksimplevoice.android.protocol.ServerConfigJson
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceGroupState
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceRangeMode
import xyz.garririo.bedrocksimplevoice.android.protocol.WebChatMessage

/**
 * The scope runs connection attempts, reconnect timers, speaker resets and the heartbeat. With the
 * default SupervisorJob, one failed child coroutine does not cancel the others.
 */
class BsvWebSocketClient(
    internal val httpClient: OkHttpClient = defaultOkHttpClient(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val listener: Listener,
) {

    companion object {
        /**
         * Used when the config fetch fails or returns no serverVersion, and echoed as
         * serverVersion and portalVersion in the join packet.
         */
        const val PRODUCT_VERSION_FALLBACK = "0.1.3"
        /**
         * Each tick sends a ping, a quality_report and a group_state request.
         */
        const val HEARTBEAT_INTERVAL_MS = 5000L

        /**
         * A read timeout of 0 turns off OkHttp's read timeout, so a quiet voice socket is not
         * dropped. The 20 s pingInterval makes OkHttp send WebSocket ping frames and fail the
         * socket when a pong does not come back.
         */
        fun defaultOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /**
         * Two schedules. Availability waits step 5 s, 10 s, 20 s, then stay at 30 s, plus 0–599 ms
         * of jitter. Ordinary reconnects double from 1 s and are capped at 10 s, plus 0–449 ms of
         * jitter. Example: ordinary attempt 3 gives 1000 shl 3 = 8000, so the delay falls in
         * 8000..8449 ms.
         */
        fun computeReconnectDelayMs(attempt: Int, isAvailabilityWait: Boolean): Long {
            if (isAvailabilityWait) {
                // Negative attempts are treated as attempt 0.
                val base = when (attempt.coerceAtLeast(0)) {
                    0 -> 5_000L
                    1 -> 10_000L
                    2 -> 20_000L
                    else -> 30_000L
                }
                return base + Random.nextLong(0, 600)
            }
            // Clamping the shift to 0..4 keeps the value at 16000 or below. Attempt 4 and later
            // all give 16000, which the cap below cuts to 10000.
            val exp = (1_000L shl attempt.coerceIn(0, 4))
            val capped = minOf(10_000L, exp)
            val jitter = Random.nextLong(0, 450)
            return capped + jitter
        }

        /**
         * Builds the label sent as deviceName. Either Build field may be empty. Example:
         * manufacturer "" and model "X1" give "Android · X1"; if both are empty the label is just
         * "Android".
         */
        fun buildDeviceLabel(): String {
            val brand = (Build.MANUFACTURER ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            // The outer trim drops the joining space when only one part is present.
            val combined = "$brand $model".trim()
            return if (combined.isNotEmpty()) "Android · $combined" else "Android"
        }

        /**
         * handleSocketTermination does not reconnect after these close codes. 1000 is the standard
         * normal-closure code; the 4xxx values are application-defined codes set by the server.
         */
        private val NO_RECONNECT_CLOSE_CODES = setOf(
            1000,
            4001,
            4004,
            4005,
            4006,
            4007,
            4008,
        )

        /**
         * These errors mean "try again later". handleErrorPacket reports WAITING_FOR_GAME and
         * retries on the slower availability schedule.
         */
        private val AVAILABILITY_RETRY_ERROR_CODES = setOf(
            "PLAYER_OFFLINE",
            "VOICE_CHAT_UNAVAILABLE",
            "RELAY_SERVER_OFFLINE",
        )

        /**
         * These errors end the stored session. The listener gets onSessionInvalidated plus
         * AUTH_FAILED, and no retry is scheduled.
         */
        private val SESSION_INVALID_ERROR_CODES = setOf(
            "SESSION_TOKEN_INVALID",
            "SESSION_TOKEN_EXPIRED",
            "SESSION_TOKEN_REVOKED",
            "SESSION_REVOKED",
            "SESSION_TOKEN_UNAVAILABLE",
        )

        /**
         * Terminal authentication errors. handleErrorPacket reports AUTH_FAILED and sets
         * manualDisconnect, so the close that follows does not reconnect.
         */
        private val PAIRING_CODE_TERMINAL_ERROR_CODES = setOf(
            "PAIRING_CODE_INVALID",
            "PAIRING_CODE_EXPIRED",
            "PAIRING_CODE_REQUIRED",
            "PAIRING_CODE_ALREADY_USED",
            "PAIRING_CODE_UNAVAILABLE",
            "PAIRING_RATE_LIMITED",
            "AUTH_MODE_REQUIRED",
            "AUTH_MODE_UNSUPPORTED",
            "LEGACY_AUTH_DISABLED",
            "LEGACY_AUTH_INVALID",
            "INVALID_CREDENTIALS",
            "PLAYER_NOT_ALLOWED",
            "PLAYER_BANNED",
            "VOICE_CHAT_MOD_INSTALLED",
            "CLIENT_OUTDATED",
            "SERVER_OUTDATED",
            "PROTOCOL_MISMATCH",
        )
    }

    /**
     * Callbacks run on whatever thread triggers them: the caller of connect or disconnect,
     * OkHttp's WebSocket threads, or scope coroutines. They are not switched to any particular
     * thread. The provide* methods are pulled on demand while state is built or sent.
     */
    interface Listener {
        fun onServerConfigLoaded(config: ServerConfigJson, wsUrl: String, originHeader: String)
        fun onPhaseChanged(phase: ConnectionPhase, statusMessage: String? = null, errorCode: String? = null)
        fun onAuthenticated(username: String, serverName: String, serverVersion: String, authMode: String, reconnectedWithSession: Boolean, savedSession: SavedVoiceSession?)
        fun onCapabilitiesNegotiated(selectedProtocol: String, micProtocol: String, opusConfig: OpusConfig)
        fun onParticipantsUpdated(participants: Map<String, VoiceParticipant>)
        fun onVoiceRangeUpdated(mode: VoiceRangeMode)
        fun onClientAudioSettingReceived(micMuted: Boolean, outputMuted: Boolean, masterVolume: Int? = null)
        fun onAdminMuteChanged(muted: Boolean)
        fun onGroupStateUpdated(groupState: VoiceGroupState)
        fun onGroupActionFeedback(ok: Boolean, action: String, message: String)
        fun onChatMessageReceived(message: WebChatMessage)
        fun onPongReceived(rttMs: Long, quality: ConnectionQualityRating)
        fun onReconnectScheduled(attempt: Int, delayMs: Long, reasonCode: String?)
        fun onNetworkWaiting(targetServer: String?, message: String?)
        fun onSessionInvalidated(reasonCode: String, message: String)
        fun onWebChatEnabledChanged(enabled: Boolean)
        fun onBinaryAudioFrame(bytes: ByteArray)
        /**
         * first is the microphone-muted flag and second is the output-muted flag, as passed to
         * sendClientStatus after authentication.
         */
        fun provideClientStatus(): Pair<Boolean, Boolean>
        fun provideLocalSpeaking(): Boolean
        /**
         * Keyed by participant key, which includes "speaker-<sourceId>" placeholder keys.
         */
        fun provideParticipantAudioPrefs(): Map<String, ParticipantAudioPreference>
        /**
         * Its frame counters feed the packet-loss percentage computed on each pong and the issues
         * count in quality reports.
         */
        fun provideJitterSnapshot(): JitterBufferSnapshot
    }

    private val gson = Gson()
    /**
     * Guards activeWebSocket, candidateWebSocket and participants. Snapshots are copied under it,
     * and listener callbacks are then made outside it.
     */
    private val stateLock = Any()

    /**
     * Outgoing JSON and audio go only to this socket, and binary frames are accepted only from it.
     */
    private var activeWebSocket: WebSocket? = null
    /**
     * A socket opened for a network handoff. It waits here until its auth_success promotes it to
     * activeWebSocket.
     */
    private var candidateWebSocket: WebSocket? = null
    /**
     * Only one pending reconnect exists at a time; scheduleReconnect and connect cancel the
     * previous one.
     */
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var connectJob: Job? = null

    /**
     * Set by connect, and replaced after auth_success by a session-token-only set when a token is
     * known, so later reconnects authenticate with that token.
     */
    @Volatile private var currentCredentials: JoinCredentials? = null
    /**
     * Set by disconnect, session revocation and terminal auth errors. Each reconnect path checks
     * it and stops.
     */
    @Volatile internal var manualDisconnect = false
    @Volatile var autoReconnectEnabled = true
    /**
     * These two counters drive the two delay schedules separately. A fresh connect and each
     * auth_success reset both to 0.
     */
    @Volatile private var reconnectAttempt = 0
    @Volatile private var availabilityRetryAttempt = 0
    /**
     * Every send* method except sendJson itself returns early while this is false.
     */
    @Volatile private var authenticated = false

    /**
     * The last config, websocket URL and Origin header are kept so a handoff candidate can reuse
     * them without fetching again.
     */
    @Volatile private var latestServerConfig: ServerConfigJson = ServerConfigJson()
    @Volatile private var resolvedWsUrl: String = ""
    @Volatile private var resolvedOriginHeader: String = ""

    /**
     * incrementAndGet makes the first id 1, so an id of 0 in a pong means "no id".
     */
    private val pingSequence = AtomicLong(0L)
    private var heartbeatTickCounter = 0

    /**
     * Maps ping id to its send time in epoch ms. Entries are removed when the matching pong
     * arrives, or pruned after 15 s.
     */
    private val pendingPings = ConcurrentHashMap<Long, Long>()
    /**
     * One pending job per participant key that clears the speaking flag 900 ms after the last
     * activity.
     */
    private val speakerResetJobs = ConcurrentHashMap<String, Job>()
    /**
     * Last time audio with audible gain arrived for each source id. handleParticipantPacket uses
     * it so that a participant packet arriving just after audio does not clear speaking.
     */
    private val recentSpeakerActivityEpochMs = ConcurrentHashMap<Long, Long>()

    /**
     * A linked map keeps insertion order, so snapshots list participants in the order they were
     * first added. Replacing a value keeps its position; removing and re-adding a key moves it to
     * the end.
     */
    private val participants = linkedMapOf<String, VoiceParticipant>()
    private var currentGroupState = VoiceGroupState()

    /**
     * Sent in quality reports as rttMs, or -1 while no pong has been measured.
     */
    @Volatile private var lastRttMs: Long? = null
    @Volatile private var lastQualityRating = ConnectionQualityRating.UNKNOWN

    /**
     * Fresh connects reset both retry counters and report CONNECTING. Reconnects keep the counters
     * so backoff keeps growing. The actual work runs in openPrimaryConnection on scope.
     */
    fun connect(credentials: JoinCredentials, isReconnect: Boolean = false) {
        manualDisconnect = false
        currentCredentials = credentials
        // When connect is called from the reconnect coroutine itself, this cancel only marks that
        // finishing job; the new connectJob is launched on scope, not as its child.
        reconnectJob?.cancel()
        connectJob?.cancel()

        if (!isReconnect) {
            reconnectAttempt = 0
            availabilityRetryAttempt = 0
            listener.onPhaseChanged(ConnectionPhase.CONNECTING)
        }

        connectJob = scope.launch {
            openPrimaryConnection(credentials, isReconnect)
        }
    }

    /**
     * Acts only while a reconnect is waiting out its delay. It cancels that wait and reconnects at
     * once. Nothing happens when already authenticated, manually disconnected or never connected.
     */
    fun onNetworkAvailable() {
        val creds = currentCredentials ?: return
        if (manualDisconnect || authenticated) return
        if (reconnectJob?.isActive == true) {
            reconnectJob?.cancel()
            connect(creds, isReconnect = true)
        }
    }

    /**
     * Sets manualDisconnect first so no reconnect path starts again. It then closes both sockets
     * with code 1000, ignoring close errors, empties the participant list and reports
     * DISCONNECTED.
     */
    fun disconnect(reason: String = "Client disconnected") {
        manualDisconnect = true
        authenticated = false
        reconnectJob?.cancel()
        connectJob?.cancel()
        heartbeatJob?.cancel()
        pendingPings.clear()
        speakerResetJobs.values.forEach { it.cancel() }
        speakerResetJobs.clear()

        // Once the slots are null, late frames and close events from these sockets fail the
        // identity checks and are dropped.
        synchronized(stateLock) {
            try {
                candidateWebSocket?.close(1000, reason)
            } catch (_: Exception) {
            }
            candidateWebSocket = null

            try {
                activeWebSocket?.close(1000, reason)
            } catch (_: Exception) {
            }
            activeWebSocket = null
            participants.clear()
        }

        listener.onParticipantsUpdated(emptyMap())
        listener.onPhaseChanged(ConnectionPhase.DISCONNECTED)
    }

    /**
     * Returns false when not authenticated, when there is no active socket, or when OkHttp refuses
     * to queue the frame, for example because the socket is closing.
     */
    fun sendBinaryAudioFrame(packetBytes: ByteArray): Boolean {
        if (!authenticated) return false
        val ws = synchronized(stateLock) { activeWebSocket } ?: return false
        return try {
            ws.send(packetBytes.toByteString(0, packetBytes.size))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Called when audio arrives for a source id. It marks the matching participant as speaking, or
     * adds a "speaker-<id>" placeholder if none matches, then re-arms the 900 ms reset. Source ids
     * of 0 or below and gains of 0.001 or less are ignored.
     */
    fun notifySpeakerActivity(sourceId: Long, gain: Float) {
        if (sourceId <= 0L) return
        if (gain <= 0.001f) return
        // Recorded before taking the lock, so a participant packet for this source processed
        // afterwards sees the activity.
        recentSpeakerActivityEpochMs[sourceId] = System.currentTimeMillis()

        var changed = false
        var speakingKey: String? = null
        var snapshot: LinkedHashMap<String, VoiceParticipant>? = null
        synchronized(stateLock) {
            // A linear scan by sourceId; the first entry with that id wins.
            val existingEntry = participants.entries.firstOrNull { it.value.sourceId == sourceId }
            if (existingEntry != null) {
                speakingKey = existingEntry.key
                // An entry that is already speaking is not copied or announced again; continued
                // audio only pushes back the reset timer.
                if (!existingEntry.value.speaking) {
                    participants[existingEntry.key] = existingEntry.value.copy(speaking = true)
                    changed = true
                }
            } else {
                // Unknown source ids get a placeholder entry until the server describes the participant.
                val key = "speaker-$sourceId"
                speakingKey = key
                // The placeholder takes any stored volume or mute set under its "speaker-<id>"
                // key. This listener call runs while stateLock is held.
                val audioPrefs = listener.provideParticipantAudioPrefs()[key]
                participants[key] = VoiceParticipant(
                    playerKey = key,
                    username = "Player #$sourceId",
                    uuid = null,
                    sourceId = sourceId,
                    connected = true,
                    speaking = true,
                    localVolumePercent = audioPrefs?.volumePercent ?: 100,
                    localMuted = audioPrefs?.muted ?: false,
                )
                changed = true
            }
            if (changed) {
                // The snapshot is copied under the lock and handed to the listener after the lock
                // is released.
                snapshot = LinkedHashMap(participants)
            }
        }

        snapshot?.let { listener.onParticipantsUpdated(it) }
        // Scheduled even when nothing changed, so each audio frame moves the 900 ms deadline
        // forward.
        speakingKey?.let { key -> scheduleSpeakerReset(key) }
    }

    /**
     * Cancels the key's previous reset so only the latest activity counts. Example: activity at 0
     * ms and 500 ms clears speaking at about 1400 ms.
     */
    private fun scheduleSpeakerReset(key: String) {
        speakerResetJobs[key]?.cancel()
        speakerResetJobs[key] = scope.launch {
            delay(900L)
            var snapshot: LinkedHashMap<String, VoiceParticipant>? = null
            synchronized(stateLock) {
                val existing = participants[key]
                // The entry may have been removed in the meantime. In that case nothing is
                // written, so a departed participant is not put back.
                if (existing != null && existing.speaking) {
                    participants[key] = existing.copy(speaking = false)
                    snapshot = LinkedHashMap(participants)
                }
            }
            snapshot?.let { listener.onParticipantsUpdated(it) }
        }
    }

    /**
     * microphoneActive is true only when the mic is not muted and speaking is true or unknown.
     * Example: micMuted=false with speaking=null gives true; with speaking=false it gives false.
     * transmitMode becomes "ptt" (any case) or else "voice", and masterVolume is clamped to
     * 0..200.
     */
    fun sendClientStatus(
        micMuted: Boolean,
        outputMuted: Boolean,
        speaking: Boolean? = null,
        transmitMode: String = "voice",
        masterVolume: Int = 100,
    ) {
        if (!authenticated) return
        val deviceName = buildDeviceLabel()
        val microphoneActive = !micMuted && (speaking ?: true)
        sendJson(JsonObject().apply {
            addProperty("type", "client_status")
            addProperty("deviceName", deviceName)
            addProperty("microphoneActive", microphoneActive)
            addProperty("transmitMode", if (transmitMode.equals("ptt", true)) "ptt" else "voice")
            // The same mute flag is sent under both microphoneMuted and micMuted.
            addProperty("microphoneMuted", micMuted)
            addProperty("micMuted", micMuted)
            addProperty("listenOnly", false)
            addProperty("outputMuted", outputMuted)
            addProperty("masterVolume", masterVolume.coerceIn(0, 200))
            // Omitted when the caller does not know the speaking state.
            if (speaking != null) {
                addProperty("speaking", speaking)
            }
        })
    }

    /**
     * The wire value is sent as both "range" and "mode", the same two keys the voice_range_setting
     * handler accepts.
     */
    fun sendVoiceRange(mode: VoiceRangeMode) {
        if (!authenticated) return
        sendJson(JsonObject().apply {
            addProperty("type", "voice_range")
            addProperty("range", mode.wireValue)
            addProperty("mode", mode.wireValue)
        })
    }

    /**
     * Finds the uuid to target in this order: the uuid of the entry stored under playerKey; else
     * the uuid of the first entry whose key or username matches case-insensitively; else playerKey
     * itself. Volume is clamped to 0..200. Example: a placeholder "speaker-7" has no uuid, so
     * "speaker-7" is sent as the uuid.
     */
    fun sendParticipantAudio(playerKey: String, volumePercent: Int, muted: Boolean) {
        if (!authenticated) return
        if (playerKey.isBlank()) return

        val uuidTarget = synchronized(stateLock) {
            participants[playerKey]
        }?.uuid ?: synchronized(stateLock) {
            participants.values.firstOrNull {
                it.playerKey.equals(playerKey, true) || it.username.equals(playerKey, true)
            }
        }?.uuid ?: playerKey

        sendJson(JsonObject().apply {
            addProperty("type", "participant_audio")
            addProperty("uuid", uuidTarget)
            addProperty("playerKey", playerKey)
            addProperty("volume", volumePercent.coerceIn(0, 200))
            addProperty("muted", muted)
        })
    }

    /**
     * Each preference goes through sendParticipantAudio's uuid lookup separately.
     */
    fun sendAllStoredParticipantAudio(prefs: Map<String, ParticipantAudioPreference>) {
        if (!authenticated) return
        prefs.forEach { (key, pref) ->
            sendParticipantAudio(key, pref.volumePercent, pref.muted)
        }
    }

    /**
     * A group_state reply from the server is handled by handleGroupStatePacket.
     */
    fun requestGroupState() {
        if (!authenticated) return
        sendJson(JsonObject().apply { addProperty("type", "group_state") })
    }

    /**
     * Null or blank id, name and password are left out of the packet.
     */
    fun joinGroup(groupId: String? = null, groupName: String? = null, password: String? = null) {
        if (!authenticated) return
        sendJson(JsonObject().apply {
            addProperty("type", "group_action")
            addProperty("action", "join")
            if (!groupId.isNullOrBlank()) addProperty("groupId", groupId)
            if (!groupName.isNullOrBlank()) addProperty("name", groupName)
            if (!password.isNullOrBlank()) addProperty("password", password)
        })
    }

    /**
     * A blank name is ignored and the name is trimmed. The password is included only when
     * non-blank; groupType and persistent are always sent.
     */
    fun createGroup(name: String, password: String? = null, groupType: GroupType = GroupType.OPEN, persistent: Boolean = false) {
        if (!authenticated) return
        if (name.isBlank()) return
        sendJson(JsonObject().apply {
            addProperty("type", "group_action")
            addProperty("action", "create")
            addProperty("name", name.trim())
            if (!password.isNullOrBlank()) addProperty("password", password)
            addProperty("groupType", groupType.wireValue)
            addProperty("persistent", persistent)
        })
    }

    fun leaveGroup() {
        if (!authenticated) return
        sendJson(JsonObject().apply { addProperty("type", "group_action"); addProperty("action", "leave") })
    }

    /**
     * Blank messages are dropped and the rest are trimmed before sending.
     */
    fun sendChatMessage(message: String) {
        if (!authenticated) return
        if (message.isBlank()) return
        sendJson(JsonObject().apply {
            addProperty("type", "chat")
            addProperty("message", message.trim())
        })
    }

    /**
     * A session_revoked message from the server is handled in handleJsonMessage.
     */
    fun sendRevokeSession() {
        if (!authenticated) return
        sendJson(JsonObject().apply { addProperty("type", "revoke_session") })
    }

    /**
     * Runs on Dispatchers.IO. An unusable URL, a non-2xx response or any exception all yield a
     * fallback config, with relayMode true when the URL contains "relay-host.example" in any case.
     * Only a successful body goes through parseConfigJson.
     */
    suspend fun fetchServerConfig(serverBaseUrl: String): ServerConfigJson = withContext(Dispatchers.IO) {
        val publicBaseUrl = PairingUrlParser.normalizeServerBaseUrl(serverBaseUrl)
            ?: return@withContext ServerConfigJson(serverVersion = PRODUCT_VERSION_FALLBACK, publicUrl = serverBaseUrl, relayMode = serverBaseUrl.contains("relay-host.example", true))

        val endpoint = "${publicBaseUrl.trimEnd('/')}/api/config"
        val request = Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .build()

        return@withContext try {
            // use closes the response on every path, including the early return for non-2xx
            // responses.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@use ServerConfigJson(serverVersion = PRODUCT_VERSION_FALLBACK, publicUrl = publicBaseUrl, relayMode = publicBaseUrl.contains("relay-host.example", true))
                }
                // A missing body becomes "", which fails to parse and so takes parseConfigJson's
                // fallback.
                val body = response.body?.string() ?: ""
                parseConfigJson(body, publicBaseUrl)
            }
        } catch (_: Exception) {
            ServerConfigJson(serverVersion = PRODUCT_VERSION_FALLBACK, publicUrl = publicBaseUrl, relayMode = publicBaseUrl.contains("relay-host.example", true))
        }
    }

    /**
     * Each key is read with the default shown beside it. asJsonObject throws when the root is not
     * an object, so an array, a primitive or malformed text all reach the fallback.
     */
    internal fun parseConfigJson(rawJson: String, fallbackBaseUrl: String): ServerConfigJson {
        return try {
            val root = JsonParser.parseString(rawJson).asJsonObject
            ServerConfigJson(
                legacyPasswordEnabled = optBoolean(root, "legacyPasswordEnabled", false),
                webChatEnabled = optBoolean(root, "webChatEnabled", false),
                serverName = optString(root, "serverName", "Bedrock Simple Voice"),
                serverVersion = optString(root, "serverVersion", PRODUCT_VERSION_FALLBACK),
                buildId = optString(root, "buildId", ""),
                contextPath = optString(root, "contextPath", "/"),
                publicUrl = optString(root, "publicUrl", fallbackBaseUrl),
                relayMode = optBoolean(root, "relayMode", fallbackBaseUrl.contains("relay-host.example", true)),
            )
        } catch (_: Exception) {
            ServerConfigJson(
                serverVersion = PRODUCT_VERSION_FALLBACK,
                publicUrl = fallbackBaseUrl,
                relayMode = fallbackBaseUrl.contains("relay-host.example", true),
            )
        }
    }

    /**
     * Steps in order: normalize the URL, fetch and store the config, resolve the websocket URL and
     * Origin, notify the listener, discard the old active socket, then open the new one. An
     * unresolvable websocket URL reports ERROR with INVALID_URL and opens nothing.
     */
    internal suspend fun openPrimaryConnection(credentials: JoinCredentials, isReconnect: Boolean) {
        val normalizedUrl = PairingUrlParser.normalizeServerBaseUrl(credentials.serverBaseUrl) ?: "https://relay-host.example"
        val config = fetchServerConfig(normalizedUrl)
        latestServerConfig = config

        val wsUrl = PairingUrlParser.resolveWebSocketUrl(normalizedUrl, config.contextPath)
        if (wsUrl == null) {
            listener.onPhaseChanged(ConnectionPhase.ERROR, statusMessage = "Invalid server URL", errorCode = "INVALID_URL")
            return
        }

        val originHeader = PairingUrlParser.resolveOriginHeader(normalizedUrl, config.publicUrl)
        // Stored for startCandidateHandoffConnection, which reuses them when no publicUrl override
        // is given.
        resolvedWsUrl = wsUrl
        resolvedOriginHeader = originHeader

        listener.onServerConfigLoaded(config, wsUrl, originHeader)
        listener.onWebChatEnabledChanged(config.webChatEnabled)

        val request = Request.Builder().url(wsUrl).header("Origin", originHeader).build()
        synchronized(stateLock) {
            // cancel() drops the old socket at once. Because the slot is nulled in the same locked
            // block, that socket's onFailure no longer matches activeWebSocket and does not
            // schedule a reconnect.
            try { activeWebSocket?.cancel() } catch (_: Exception) {}
            activeWebSocket = null
            // Sends are refused until the new socket's auth_success sets this again.
            authenticated = false
            participants.clear()
        }
        listener.onParticipantsUpdated(emptyMap())

        val listenerImpl = createSocketListener(credentials, config, isCandidateHandoff = false, isReconnect = isReconnect)
        // OkHttp connects in the background; all events for this socket go to listenerImpl.
        val socket = httpClient.newWebSocket(request, listenerImpl)
        synchronized(stateLock) {
            activeWebSocket = socket
        }
    }

    /**
     * Opens a second socket that authenticates with the handoff token while the active socket
     * keeps running. The phase moves to HANDOFF_IN_PROGRESS, showing the target name or id.
     */
    private fun startCandidateHandoffConnection(handoffToken: String, targetServerId: String?, targetServerName: String?, overridePublicUrl: String? = null) {
        val credentials = currentCredentials ?: return
        // The handoff token takes priority in buildJoinPacket. Pairing-code and legacy fields are
        // not passed on; the session token is kept.
        val mergedCredentials = JoinCredentials(
            serverBaseUrl = overridePublicUrl?.let { PairingUrlParser.normalizeServerBaseUrl(it) } ?: credentials.serverBaseUrl,
            serverId = targetServerId ?: credentials.serverId,
            sessionToken = credentials.sessionToken,
            handoffToken = handoffToken,
        )
        listener.onPhaseChanged(ConnectionPhase.HANDOFF_IN_PROGRESS, statusMessage = targetServerName ?: targetServerId)

        // With a publicUrl override, the URL is resolved from the new base using the last
        // contextPath, falling back to the stored URL. Without an override, the stored URL is
        // reused and only resolved if it is blank.
        val wsUrl = if (overridePublicUrl != null) {
            PairingUrlParser.resolveWebSocketUrl(mergedCredentials.serverBaseUrl, latestServerConfig.contextPath) ?: resolvedWsUrl
        } else {
            resolvedWsUrl.ifBlank {
                // This return exits startCandidateHandoffConnection entirely, because ifBlank is
                // inline, so no candidate is opened.
                PairingUrlParser.resolveWebSocketUrl(mergedCredentials.serverBaseUrl, latestServerConfig.contextPath) ?: return
            }
        }

        val originHeader = if (overridePublicUrl != null) {
            PairingUrlParser.resolveOriginHeader(mergedCredentials.serverBaseUrl, overridePublicUrl)
        } else {
            resolvedOriginHeader.ifBlank {
                PairingUrlParser.resolveOriginHeader(mergedCredentials.serverBaseUrl, latestServerConfig.publicUrl)
            }
        }

        val request = Request.Builder().url(wsUrl).header("Origin", originHeader).build()
        synchronized(stateLock) {
            // The previous candidate is cancelled. Its termination then goes through
            // releaseUnpromotedCandidate and does not trigger a reconnect.
            try { candidateWebSocket?.cancel() } catch (_: Exception) {}
        }
        val listenerImpl = createSocketListener(mergedCredentials, latestServerConfig, isCandidateHandoff = true, isReconnect = true)
        val socket = httpClient.newWebSocket(request, listenerImpl)
        synchronized(stateLock) {
            candidateWebSocket = socket
        }
    }

    /**
     * One listener per socket, capturing that socket's credentials, config and role. The role is
     * fixed at creation, so a promoted candidate still reports isCandidateHandoff=true;
     * releaseUnpromotedCandidate accounts for this by checking the active slot first.
     */
    private fun createSocketListener(credentials: JoinCredentials, config: ServerConfigJson, isCandidateHandoff: Boolean, isReconnect: Boolean) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Events from sockets that are in neither slot are ignored.
            if (!isCurrentOrCandidateSocket(webSocket)) return
            // Only a primary socket resets the participant list. A candidate leaves it alone while
            // the active socket still serves audio.
            if (!isCandidateHandoff) {
                synchronized(stateLock) { participants.clear() }
                listener.onParticipantsUpdated(emptyMap())
                // On reconnects the phase stays where scheduleReconnect left it until
                // authentication succeeds.
                if (!isReconnect) {
                    listener.onPhaseChanged(ConnectionPhase.AUTHENTICATING)
                }
            }
            // The join packet is the first message on every socket, primary or candidate.
            val joinPacket = buildJoinPacket(credentials, config, isReconnect)
            webSocket.send(gson.toJson(joinPacket))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrentOrCandidateSocket(webSocket)) return
            handleJsonMessage(webSocket, text, credentials, config, isCandidateHandoff)
        }

        // A candidate's binary audio is dropped until it is promoted, and the active socket's
        // audio is dropped before authentication.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val isActiveSocket = synchronized(stateLock) {
                webSocket === activeWebSocket
            }
            if (isActiveSocket && authenticated) {
                listener.onBinaryAudioFrame(bytes.toByteArray())
            }
        }

        // Answering the peer's close completes the closing handshake so onClosed follows.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            try {
                webSocket.close(code, reason)
            } catch (_: Exception) {
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleSocketTermination(webSocket, code, reason, isCandidateHandoff)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Failures use code -1, which is not in NO_RECONNECT_CLOSE_CODES, so they can lead to
            // a reconnect.
            handleSocketTermination(webSocket, -1, t.message ?: "Network failure", isCandidateHandoff)
        }
    }

    private fun isCurrentOrCandidateSocket(webSocket: WebSocket): Boolean {
        return synchronized(stateLock) {
            webSocket === activeWebSocket || webSocket === candidateWebSocket
        }
    }

    /**
     * Picks the first non-blank credential in this order: handoff token, pairing code, session
     * token, then legacy username and password. With none of them, auth is an empty object.
     * Example: credentials with both a session token and a pairing code use pairing-code mode.
     * deviceName is sent only in pairing-code and session-token modes.
     */
    internal fun buildJoinPacket(credentials: JoinCredentials, config: ServerConfigJson, isReconnect: Boolean): JsonObject {
        // Blank config values are replaced, so the packet never carries an empty version or build.
        val serverVersion = config.serverVersion.takeIf { it.isNotBlank() } ?: PRODUCT_VERSION_FALLBACK
        val serverBuild = config.buildId.takeIf { it.isNotBlank() } ?: "unknown"
        val clientType = JsonObject().apply {
            addProperty("type", "Web")
            addProperty("serverVersion", serverVersion)
            addProperty("serverBuild", serverBuild)
            addProperty("relayProtocol", if (config.relayMode) 1 else 0)
            addProperty("protocolVersion", 1)
            addProperty("portalVersion", serverVersion)
        }

        val deviceName = buildDeviceLabel()
        val auth = JsonObject().apply {
            if (!credentials.handoffToken.isNullOrBlank()) {
                addProperty("mode", "network-handoff")
                addProperty("token", credentials.handoffToken)
            } else if (!credentials.pairingCode.isNullOrBlank()) {
                addProperty("mode", "pairing-code")
                addProperty("code", credentials.pairingCode)
                addProperty("deviceName", deviceName)
            } else if (!credentials.sessionToken.isNullOrBlank()) {
                addProperty("mode", "session-token")
                addProperty("token", credentials.sessionToken)
                addProperty("deviceName", deviceName)
            } else if (!credentials.legacyUsername.isNullOrBlank() && !credentials.legacyPassword.isNullOrBlank()) {
                addProperty("mode", "legacy-password")
                addProperty("username", credentials.legacyUsername)
                addProperty("password", credentials.legacyPassword)
            }
        }

        return JsonObject().apply {
            addProperty("type", "join")
            add("auth", auth)
            // The relay object is added only when a serverId is known.
            if (!credentials.serverId.isNullOrBlank()) {
                add("relay", JsonObject().apply {
                    addProperty("serverId", credentials.serverId)
                })
            }
            add("clientType", clientType)
        }
    }

    /**
     * A fixed capability advertisement, sent right after auth_success. If the ack names no
     * protocol, handleCapabilitiesAck assumes "bsv-v3".
     */
    internal fun buildCapabilitiesPacket(): JsonObject {
        return JsonObject().apply {
            addProperty("type", "capabilities")
            add("audio", JsonObject().apply {
                add("protocols", JsonArray().apply {
                    add("bsv-v3")
                    add("svg-v2")
                    add("legacy")
                })
                addProperty("supportsOpusDecoder", true)
                addProperty("speakerPcmFrames", true)
                addProperty("spatialHrtf", false)
                addProperty("secureContext", true)
                add("decoder", JsonObject().apply {
                    addProperty("mode", "webcodecs")
                    addProperty("opusWasm", true)
                    addProperty("webCodecs", true)
                })
            })
        }
    }

    /**
     * Malformed JSON is dropped silently, arrays are treated as audio, other non-objects are
     * ignored, and objects are dispatched on "type". Unknown types do nothing.
     */
    private fun handleJsonMessage(webSocket: WebSocket, rawText: String, credentials: JoinCredentials, config: ServerConfigJson, isCandidateHandoff: Boolean) {
        val element = try {
            JsonParser.parseString(rawText)
        } catch (_: Exception) {
            return
        }

        // Audio frames may also arrive as a JSON array of byte values.
        if (element.isJsonArray) {
            val array = element.asJsonArray
            // Each number is narrowed with toByte. Values 128..255 wrap to the same bit pattern;
            // for example, 200 becomes -56.
            val bytes = ByteArray(array.size()) { idx -> array[idx].asInt.toByte() }
            listener.onBinaryAudioFrame(bytes)
            return
        }

        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        val type = optString(obj, "type", "")

        when (type) {
            "auth_success" -> handleAuthSuccess(webSocket, obj, credentials, config, isCandidateHandoff)
            "capabilities_ack" -> handleCapabilitiesAck(obj)
            "participant" -> handleParticipantPacket(obj)
            "participant_removed" -> handleParticipantRemoved(obj)
            "pong" -> {
                // RTT comes from the send time stored under the pong's id, falling back to the
                // echoed timestamp when the id is 0 or already pruned. A pong with no usable time
                // is ignored.
                val now = System.currentTimeMillis()
                val pingId = optLong(obj, "id", 0L)
                val sentAt = if (pingId > 0L) {
                    pendingPings.remove(pingId) ?: optLong(obj, "timestamp", 0L)
                } else {
                    optLong(obj, "timestamp", 0L)
                }
                if (sentAt > 0L) {
                    // Clamped to at least 1 ms, so equal or skewed clocks never give 0 or a
                    // negative RTT.
                    val rtt = (now - sentAt).coerceAtLeast(1L)
                    lastRttMs = rtt
                    val jitter = listener.provideJitterSnapshot()
                    val denom = jitter.receivedFrames + jitter.lostFrames
                    // Loss is lost/(received+lost) as a percentage. Example: 95 received and 5
                    // lost give 5%. With no frames counted, it is 0.
                    val lossPct = if (denom > 0L) (jitter.lostFrames * 100f / denom.toFloat()) else 0f
                    val quality = ConnectionQualityRating.evaluate(rtt, lossPct)
                    lastQualityRating = quality
                    listener.onPongReceived(rtt, quality)
                }
            }
            "group_state" -> handleGroupStatePacket(obj)
            "group_action_result" -> handleGroupActionResultPacket(obj)
            "chat" -> {
                // "sender" is preferred over "username"; a missing or blank name becomes "Server".
                val username = optString(obj, "sender", optString(obj, "username", "Server"))
                val message = optString(obj, "message", "")
                // A missing or non-positive timestamp is replaced by the current time.
                val timestamp = optLong(obj, "timestamp", System.currentTimeMillis()).takeIf { it > 0L } ?: System.currentTimeMillis()
                if (message.isNotBlank()) {
                    // Each message gets a random UUID as its id, since the packet carries none.
                    listener.onChatMessageReceived(WebChatMessage(UUID.randomUUID().toString(), username.ifBlank { "Server" }, message, timestamp))
                }
            }
            "client_audio_setting" -> {
                // microphoneMuted is preferred, with micMuted as the fallback key.
                val micMuted = optBoolean(obj, "microphoneMuted", optBoolean(obj, "micMuted", false))
                val outputMuted = optBoolean(obj, "outputMuted", false)
                // null when the key is absent, so the listener can keep its current volume;
                // otherwise the value is clamped to 0..200.
                val master = if (obj.has("masterVolume")) optInt(obj, "masterVolume", 100).coerceIn(0, 200) else null
                listener.onClientAudioSettingReceived(micMuted, outputMuted, master)
            }
            "admin_mute_setting" -> {
                listener.onAdminMuteChanged(optBoolean(obj, "muted", false))
            }
            "voice_range_setting" -> {
                // Reads "range", then "mode", then defaults to "normal".
                val range = VoiceRangeMode.fromWire(optString(obj, "range", optString(obj, "mode", "normal")))
                listener.onVoiceRangeUpdated(range)
            }
            "web_chat_setting" -> {
                listener.onWebChatEnabledChanged(optBoolean(obj, "enabled", false))
            }
            "network_waiting" -> {
                val target = optString(obj, "targetServer", optString(obj, "server", "")).takeIf { it.isNotBlank() }
                val msg = optString(obj, "message", "").takeIf { it.isNotBlank() }
                // The status shows the message, or the target server when there is no message.
                listener.onPhaseChanged(ConnectionPhase.NETWORK_WAITING, statusMessage = msg ?: target)
                listener.onNetworkWaiting(target, msg)
            }
            "network_handoff" -> {
                // The token comes from auth.token, else handoffToken. The target id comes from
                // targetServerId, targetServer or server; the display name from targetBackend,
                // targetServerName or that id. Without a token the handoff is ignored.
                val auth = optJsonObject(obj, "auth")
                val token = auth?.let { optString(it, "token", "") }.orEmpty().ifBlank { optString(obj, "handoffToken", "") }
                val targetServerId = optString(obj, "targetServerId", optString(obj, "targetServer", optString(obj, "server", ""))).takeIf { it.isNotBlank() }
                val targetServerName = optString(obj, "targetBackend", optString(obj, "targetServerName", targetServerId ?: "")).takeIf { it.isNotBlank() }
                val overridePublicUrl = optString(obj, "publicUrl", "").takeIf { it.isNotBlank() }
                if (token.isNotBlank()) {
                    startCandidateHandoffConnection(token, targetServerId, targetServerName, overridePublicUrl)
                }
            }
            "session_revoked" -> {
                val message = optString(obj, "message", "Device session revoked")
                // Flags are set before disconnect, so the listener gets onSessionInvalidated
                // before the DISCONNECTED phase that disconnect reports.
                manualDisconnect = true
                authenticated = false
                listener.onSessionInvalidated(reasonCode = "SESSION_REVOKED", message = message)
                disconnect(reason = "Session revoked")
            }
            "error" -> handleErrorPacket(webSocket, obj, credentials, isCandidateHandoff)
        }
    }

    /**
     * For a candidate, the check and promotion happen in one locked block. A socket that is no
     * longer the candidate returns without touching any state. The old active socket is then
     * closed with code 1000; once the slot has moved, its close event does not reconnect.
     */
    private fun handleAuthSuccess(webSocket: WebSocket, obj: JsonObject, credentials: JoinCredentials, config: ServerConfigJson, isCandidateHandoff: Boolean) {
        if (isCandidateHandoff) {
            val previousWebSocket = synchronized(stateLock) {
                if (webSocket !== candidateWebSocket) {
                    return
                }
                val old = activeWebSocket
                activeWebSocket = webSocket
                candidateWebSocket = null
                old
            }
            try {
                previousWebSocket?.close(1000, "Velocity network handoff completed")
            } catch (_: Exception) {
            }
        }

        // A successful login restarts both backoff schedules from attempt 0.
        authenticated = true
        reconnectAttempt = 0
        availabilityRetryAttempt = 0

        val player = optJsonObject(obj, "player")
        val relay = optJsonObject(obj, "relay")
        val session = optJsonObject(obj, "session")
        val features = optJsonObject(obj, "features")

        // Each field prefers the nested object, then the top-level key, then the credentials or
        // config, then a fixed default. A blank serverId ends up as null.
        val username = player?.let { optString(it, "name", "") }.orEmpty().ifBlank { optString(obj, "username", "Bedrock Player") }
        val serverId = relay?.let { optString(it, "serverId", "") }.orEmpty().ifBlank { optString(obj, "server", credentials.serverId ?: "") }.ifBlank { null }
        val serverName = relay?.let { optString(it, "serverName", "") }.orEmpty().ifBlank { optString(obj, "serverName", config.serverName.ifBlank { "Bedrock Simple Voice" }) }
        val serverVersion = relay?.let { optString(it, "pluginVersion", "") }.orEmpty().ifBlank { optString(obj, "serverVersion", config.serverVersion.ifBlank { PRODUCT_VERSION_FALLBACK }) }
        // Session token sources, in order: session.token, sessionToken, then the token already
        // held.
        val sessionToken = session?.let { optString(it, "token", "") }.orEmpty().ifBlank { optString(obj, "sessionToken", "") }.ifBlank { credentials.sessionToken.orEmpty() }
        val sessionExpiresAt = optLong(obj, "sessionExpiresAt", 0L)
        // Uses the same priority as buildJoinPacket. The server's authMode is consulted only when
        // none of the three credentials is set, for example on a legacy-password login. Example: a
        // pairing-code login reports "pairing-code".
        val authMode = when {
            !credentials.handoffToken.isNullOrBlank() -> "network-handoff"
            !credentials.pairingCode.isNullOrBlank() -> "pairing-code"
            !credentials.sessionToken.isNullOrBlank() -> "session-token"
            else -> optString(obj, "authMode", "pairing-code")
        }
        val reconnectedWithSession = authMode == "session-token" || optBoolean(obj, "reconnectedWithSession", false)
        // Web chat is toggled only when the features object actually carries the key.
        if (features?.has("webChatEnabled") == true) {
            listener.onWebChatEnabledChanged(optBoolean(features, "webChatEnabled", false))
        }

        val normalizedServerBase = PairingUrlParser.normalizeServerBaseUrl(credentials.serverBaseUrl)
            ?: credentials.serverBaseUrl

        // A session is saved only when a token exists; expiresAtEpochMs is 0 when the server sent
        // no expiry.
        val savedSession = if (sessionToken.isNotBlank()) {
            SavedVoiceSession(
                serverBaseUrl = normalizedServerBase,
                serverId = serverId,
                serverName = serverName,
                username = username,
                sessionToken = sessionToken,
                expiresAtEpochMs = sessionExpiresAt,
            )
        } else {
            null
        }

        if (savedSession != null) {
            // From here on reconnects use only the session token. The pairing code, handoff token
            // and legacy fields are dropped.
            currentCredentials = JoinCredentials(
                serverBaseUrl = normalizedServerBase,
                serverId = serverId,
                sessionToken = sessionToken,
            )
        }

        listener.onParticipantsUpdated(synchronized(stateLock) { LinkedHashMap(participants) })
        // Capabilities go out directly on this socket. The sends after it use sendJson, which
        // reaches the same socket because it is now active.
        webSocket.send(gson.toJson(buildCapabilitiesPacket()))

        // authenticated is already true, so these sends pass their guards. CONNECTED is reported
        // only after status, stored audio prefs and a group request have been queued and the
        // heartbeat has started.
        val status = listener.provideClientStatus()
        val speaking = listener.provideLocalSpeaking()
        sendClientStatus(status.first, status.second, speaking)
        sendAllStoredParticipantAudio(listener.provideParticipantAudioPrefs())
        requestGroupState()
        startHeartbeatLoop()

        listener.onPhaseChanged(ConnectionPhase.CONNECTED, statusMessage = serverName)
        listener.onAuthenticated(username, serverName, serverVersion, authMode, reconnectedWithSession, savedSession)
    }

    /**
     * Checks run in this order: an error on an unpromoted candidate closes that candidate and is
     * otherwise ignored; GROUP_ errors after login become group feedback; then availability,
     * session-invalid and terminal codes. Remaining errors are reported only before login and
     * ignored after it.
     */
    private fun handleErrorPacket(webSocket: WebSocket, obj: JsonObject, credentials: JoinCredentials, isCandidateHandoff: Boolean) {
        val code = optString(obj, "code", "UNKNOWN_ERROR")
        val message = optString(obj, "message", optString(obj, "detail", code))
        val fatal = optBoolean(obj, "fatal", false)

        if (releaseUnpromotedCandidate(webSocket, isCandidateHandoff)) {
            try {
                webSocket.close(1000, "Candidate handoff error")
            } catch (_: Exception) {
            }
            return
        }

        if (authenticated && code.startsWith("GROUP_")) {
            listener.onGroupActionFeedback(false, "error", message)
            return
        }

        if (code in AVAILABILITY_RETRY_ERROR_CODES) {
            authenticated = false
            heartbeatJob?.cancel()
            // Availability retries need a session token or a pairing code. Example: a
            // legacy-password login receiving PLAYER_OFFLINE gets AUTH_FAILED instead of waiting.
            val canAutoReconnect = !credentials.sessionToken.isNullOrBlank() || !credentials.pairingCode.isNullOrBlank()
            if (!autoReconnectEnabled || !canAutoReconnect || manualDisconnect) {
                // Setting this stops the socket close that follows from scheduling a reconnect.
                manualDisconnect = true
                listener.onPhaseChanged(ConnectionPhase.AUTH_FAILED, statusMessage = message, errorCode = code)
                return
            }
            listener.onPhaseChanged(ConnectionPhase.WAITING_FOR_GAME, statusMessage = message, errorCode = code)
            // The socket is not closed here. The retry's openPrimaryConnection cancels it when it
            // runs.
            scheduleReconnect(isAvailabilityWait = true, reasonCode = code)
            return
        }

        if (code in SESSION_INVALID_ERROR_CODES) {
            authenticated = false
            manualDisconnect = true
            heartbeatJob?.cancel()
            listener.onSessionInvalidated(code, message)
            listener.onPhaseChanged(ConnectionPhase.AUTH_FAILED, statusMessage = message, errorCode = code)
            return
        }

        // A fatal flag ends the connection only before login; after login only the listed codes
        // do.
        if (code in PAIRING_CODE_TERMINAL_ERROR_CODES || (fatal && !authenticated)) {
            authenticated = false
            manualDisconnect = true
            heartbeatJob?.cancel()
            listener.onPhaseChanged(ConnectionPhase.AUTH_FAILED, statusMessage = message, errorCode = code)
            return
        }

        if (!authenticated) {
            listener.onPhaseChanged(ConnectionPhase.ERROR, statusMessage = message, errorCode = code)
        }
    }

    /**
     * The protocol comes from selectedMode or selectedProtocol (default "bsv-v3"); the mic
     * protocol defaults to the same value. Opus settings come from a "microphone" or "opus"
     * object. Bitrate is clamped to 6000..128000 (256000 becomes 128000) and loss to 0..100.
     * Without the object, OpusConfig defaults apply.
     */
    private fun handleCapabilitiesAck(obj: JsonObject) {
        val selectedProtocol = optString(obj, "selectedMode", optString(obj, "selectedProtocol", "bsv-v3"))
        val micProtocol = optString(obj, "microphoneProtocol", selectedProtocol)
        val micObj = optJsonObject(obj, "microphone") ?: optJsonObject(obj, "opus")
        val opusConfig = if (micObj != null) {
            OpusConfig(
                bitrate = optInt(micObj, "opusBitrate", optInt(micObj, "bitrate", 32_000)).coerceIn(6_000, 128_000),
                fec = optBoolean(micObj, "inBandFec", optBoolean(micObj, "fec", true)),
                packetLossPercentage = optInt(micObj, "packetLossPercent", optInt(micObj, "packetLossPercentage", 5)).coerceIn(0, 100),
            )
        } else {
            OpusConfig()
        }
        listener.onCapabilitiesNegotiated(selectedProtocol, micProtocol, opusConfig)
    }

    /**
     * Reads the nested "participant" object or the packet itself. The key is the uuid, else
     * playerKey, else the name. Packets with no usable key are ignored.
     */
    private fun handleParticipantPacket(obj: JsonObject) {
        val participantObj = optJsonObject(obj, "participant") ?: obj
        val sourceId = optLong(participantObj, "sourceId", 0L)
        val uuid = optString(participantObj, "uuid", "").takeIf { it.isNotBlank() }
        val name = optString(participantObj, "name", optString(participantObj, "username", ""))
        val fallbackKey = optString(participantObj, "playerKey", if (name.isNotBlank()) name else uuid ?: "")
        val key = uuid ?: fallbackKey
        if (key.isBlank()) return

        val connected = optBoolean(participantObj, "connected", true)
        val speaking = optBoolean(participantObj, "speaking", false)
        val micMuted = optBoolean(participantObj, "micMuted", false)
        val outputMuted = optBoolean(participantObj, "outputMuted", false)
        val groupName = optString(participantObj, "groupName", "").takeIf { it.isNotBlank() }

        val updatedSnapshot: LinkedHashMap<String, VoiceParticipant>
        val prefs = listener.provideParticipantAudioPrefs()
        // Stored prefs are looked up by key first, then under the placeholder key for this source
        // id.
        val speakerPrefs = prefs[key] ?: (if (sourceId > 0L) prefs["speaker-$sourceId"] else null)
        // True when audio arrived less than 900 ms ago. Example: audio 300 ms ago keeps speaking
        // true even if the packet says false.
        val recentlyActive = sourceId > 0L && (System.currentTimeMillis() - (recentSpeakerActivityEpochMs[sourceId] ?: 0L)) < 900L
        var effectiveSpeaking = speaking || recentlyActive

        synchronized(stateLock) {
            // A described participant replaces its speaker placeholder and inherits its state.
            val removedPlaceholder = if (sourceId > 0L && key != "speaker-$sourceId") {
                participants.remove("speaker-$sourceId")
            } else {
                null
            }
            val existing = participants[key] ?: removedPlaceholder
            if (existing != null) {
                // Speaking is never cleared here; only the scheduled reset turns it off.
                effectiveSpeaking = effectiveSpeaking || existing.speaking
            }
            participants[key] = VoiceParticipant(
                playerKey = key,
                username = name.ifBlank { uuid?.take(8) ?: key },
                uuid = uuid ?: existing?.uuid,
                sourceId = if (sourceId > 0L) sourceId else existing?.sourceId ?: 0L,
                connected = connected,
                speaking = effectiveSpeaking,
                micMuted = micMuted,
                outputMuted = outputMuted,
                groupName = groupName ?: existing?.groupName,
                localVolumePercent = speakerPrefs?.volumePercent ?: existing?.localVolumePercent ?: 100,
                localMuted = speakerPrefs?.muted ?: existing?.localMuted ?: false,
            )
            updatedSnapshot = LinkedHashMap(participants)
        }

        listener.onParticipantsUpdated(updatedSnapshot)
        if (effectiveSpeaking) {
            scheduleSpeakerReset(key)
        }

        // When prefs exist, they are re-sent to the server on every participant packet while
        // authenticated.
        if (speakerPrefs != null && authenticated) {
            sendParticipantAudio(key, speakerPrefs.volumePercent, speakerPrefs.muted)
        }
    }

    /**
     * The key comes from uuid, then playerKey, then username. Only when all are blank is the entry
     * found by sourceId; a key that matches nothing does not fall back. A snapshot is sent even
     * when nothing was removed.
     */
    private fun handleParticipantRemoved(obj: JsonObject) {
        val participantObj = optJsonObject(obj, "participant") ?: obj
        val uuid = optString(participantObj, "uuid", optString(participantObj, "playerKey", optString(participantObj, "username", "")))
        val sourceId = optLong(participantObj, "sourceId", 0L)
        val updatedSnapshot = synchronized(stateLock) {
            if (uuid.isNotBlank()) {
                participants.remove(uuid)
                // Cancels any pending speaking reset for the removed key.
                speakerResetJobs.remove(uuid)?.cancel()
            } else if (sourceId > 0L) {
                val entry = participants.entries.firstOrNull { it.value.sourceId == sourceId }
                if (entry != null) {
                    val entryKey = entry.key
                    participants.remove(entryKey)
                    speakerResetJobs.remove(entryKey)?.cancel()
                }
            }
            LinkedHashMap(participants)
        }
        listener.onParticipantsUpdated(updatedSnapshot)
    }

    /**
     * Parses the member list, merges members into participants, builds the current group from the
     * "group" object or from top-level fields when inGroup, parses the group directory and
     * publishes the result.
     */
    private fun handleGroupStatePacket(obj: JsonObject) {
        val available = optBoolean(obj, "available", true)
        val inGroup = optBoolean(obj, "inGroup", false)
        val groupObj = optJsonObject(obj, "group")
        val members = mutableListOf<GroupMember>()

        optJsonArray(obj, "members")?.forEach { element ->
            if (!element.isJsonObject) return@forEach
            val member = element.asJsonObject
            members += GroupMember(
                uuid = optString(member, "uuid", "").takeIf { it.isNotBlank() },
                name = optString(member, "name", optString(member, "username", "Player")),
                self = optBoolean(member, "self", false),
                speaking = optBoolean(member, "speaking", false),
                connected = optBoolean(member, "connected", true),
            )
        }

        val fallbackGroupName = groupObj?.let { optString(it, "name", "") }?.takeIf { it.isNotBlank() }
            ?: optString(obj, "name", "").takeIf { it.isNotBlank() }

        if (members.isNotEmpty()) {
            val prefs = listener.provideParticipantAudioPrefs()
            var hasChanges = false
            val updatedSnapshot = synchronized(stateLock) {
                val activeKeys = mutableSetOf<String>()
                members.forEach { member ->
                    val key = member.uuid ?: member.name
                    if (key.isNullOrBlank()) return@forEach
                    activeKeys += key

                    val existing = participants[key]
                    val pref = prefs[key]
                    val updated = if (existing != null) {
                        // Existing entries only gain speaking. Connected state, sourceId and local
                        // prefs are left as they were.
                        existing.copy(
                            username = member.name.ifBlank { existing.username },
                            uuid = member.uuid ?: existing.uuid,
                            speaking = existing.speaking || member.speaking,
                            groupName = fallbackGroupName ?: existing.groupName,
                        )
                    } else {
                        // New entries start with sourceId 0, so audio activity cannot match them
                        // by source id until a participant packet supplies one.
                        VoiceParticipant(
                            playerKey = key,
                            username = member.name.ifBlank { key },
                            uuid = member.uuid,
                            sourceId = 0L,
                            connected = member.connected,
                            speaking = member.speaking,
                            groupName = fallbackGroupName,
                            localVolumePercent = pref?.volumePercent ?: 100,
                            localMuted = pref?.muted ?: false,
                        )
                    }
                    // Structural equality means unchanged members cause no write.
                    if (existing != updated) {
                        participants[key] = updated
                        hasChanges = true
                    }
                }

                // null means no notification when every member already matched.
                if (hasChanges) LinkedHashMap(participants) else null
            }
            if (updatedSnapshot != null) {
                listener.onParticipantsUpdated(updatedSnapshot)
            }
        }

        val state = when {
            // The group object takes precedence; its memberCount defaults to the number of parsed
            // members.
            groupObj != null -> {
                GroupSummary(
                    id = optString(groupObj, "id", optString(groupObj, "groupId", "")),
                    name = optString(groupObj, "name", ""),
                    hasPassword = optBoolean(groupObj, "protected", optBoolean(groupObj, "hasPassword", optBoolean(groupObj, "password", false))),
                    persistent = optBoolean(groupObj, "persistent", false),
                    hidden = optBoolean(groupObj, "hidden", false),
                    type = GroupType.fromWire(optString(groupObj, "groupType", optString(groupObj, "type", "open"))),
                    memberCount = optInt(groupObj, "memberCount", members.size),
                )
            }
            // Used when the packet says inGroup but has no group object.
            inGroup -> {
                GroupSummary(
                    id = optString(obj, "groupId", ""),
                    name = optString(obj, "name", ""),
                    hasPassword = optBoolean(obj, "protected", optBoolean(obj, "hasPassword", false)),
                    persistent = optBoolean(obj, "persistent", false),
                    hidden = optBoolean(obj, "hidden", false),
                    type = GroupType.fromWire(optString(obj, "groupType", optString(obj, "type", "open"))),
                    memberCount = members.size,
                )
            }
            else -> null
        }

        // Read from "availableGroups", else "groups". A missing id falls back to the name. When no
        // "current" field is present, current is true if the client is in a group of the same
        // name. Example: current group "A" and item "A" give current=true.
        val availableGroups = mutableListOf<GroupDirectoryItem>()
        (optJsonArray(obj, "availableGroups") ?: optJsonArray(obj, "groups"))?.forEach { item ->
            if (!item.isJsonObject) return@forEach
            val groupObjItem = item.asJsonObject
            availableGroups += GroupDirectoryItem(
                id = optString(groupObjItem, "id", optString(groupObjItem, "name", "")),
                name = optString(groupObjItem, "name", ""),
                hasPassword = optBoolean(groupObjItem, "protected", optBoolean(groupObjItem, "hasPassword", optBoolean(groupObjItem, "password", false))),
                persistent = optBoolean(groupObjItem, "persistent", false),
                type = GroupType.fromWire(optString(groupObjItem, "groupType", optString(groupObjItem, "type", "open"))),
                memberCount = optInt(groupObjItem, "memberCount", 0),
                current = optBoolean(groupObjItem, "current", inGroup && state?.name == optString(groupObjItem, "name", "")),
            )
        }

        val groupState = VoiceGroupState(available = available, inGroup = inGroup, currentGroup = state, members = members, availableGroups = availableGroups)
        currentGroupState = groupState
        listener.onGroupStateUpdated(groupState)
    }

    /**
     * success is read from "success", else "ok"; the message from "message", "detail" or "code".
     * An embedded state object is applied directly; otherwise a successful action triggers a fresh
     * group_state request. Feedback is sent after the state update.
     */
    private fun handleGroupActionResultPacket(obj: JsonObject) {
        val ok = optBoolean(obj, "success", optBoolean(obj, "ok", false))
        val action = optString(obj, "action", "")
        val message = optString(obj, "message", optString(obj, "detail", optString(obj, "code", "")))
        if (obj.has("state") && obj.get("state").isJsonObject) {
            handleGroupStatePacket(obj.getAsJsonObject("state"))
        } else if (ok) {
            requestGroupState()
        }
        listener.onGroupActionFeedback(ok, action, message)
    }

    /**
     * True for a handoff candidate that auth_success has not made the active socket; it is then
     * cleared as the candidate. A promoted candidate is handled like any active socket.
     */
    private fun releaseUnpromotedCandidate(webSocket: WebSocket, isCandidateHandoff: Boolean): Boolean {
        if (!isCandidateHandoff) return false
        synchronized(stateLock) {
            // A promoted candidate returns false, so its errors and termination are handled as the
            // active socket's.
            if (webSocket === activeWebSocket) return false
            // A candidate that has already been replaced still returns true, so its events are
            // ignored without touching the current candidate.
            if (webSocket === candidateWebSocket) {
                candidateWebSocket = null
            }
        }
        return true
    }

    /**
     * Only the active socket's end has any effect. The slot is cleared, sending stops, the
     * heartbeat ends, and then the code decides between stopping and reconnecting.
     */
    private fun handleSocketTermination(webSocket: WebSocket, code: Int, reason: String, isCandidateHandoff: Boolean) {
        if (releaseUnpromotedCandidate(webSocket, isCandidateHandoff)) return

        val active = synchronized(stateLock) {
            if (webSocket === activeWebSocket) {
                activeWebSocket = null
                true
            } else {
                false
            }
        }
        if (!active) return

        val wasAuthenticated = authenticated
        authenticated = false
        heartbeatJob?.cancel()

        // disconnect reports its own phase, so DISCONNECTED is sent here only when a logged-in
        // session ends on a no-reconnect code without a manual disconnect.
        if (manualDisconnect || code in NO_RECONNECT_CLOSE_CODES) {
            if (wasAuthenticated && !manualDisconnect) {
                listener.onPhaseChanged(ConnectionPhase.DISCONNECTED, statusMessage = reason)
            }
            return
        }

        val creds = currentCredentials
        // A pairing code alone does not allow reconnecting. After auth_success the credentials
        // hold a session token, so a drop after login can reconnect.
        val canReconnect = creds != null && (!creds.sessionToken.isNullOrBlank() || !creds.handoffToken.isNullOrBlank() || (!creds.legacyUsername.isNullOrBlank() && !creds.legacyPassword.isNullOrBlank()))
        if (!autoReconnectEnabled || !canReconnect) {
            listener.onPhaseChanged(ConnectionPhase.DISCONNECTED, statusMessage = reason)
            return
        }

        // The close reason or failure message is passed on as the reason code; a blank reason
        // becomes null.
        scheduleReconnect(isAvailabilityWait = false, reasonCode = reason.ifBlank { null })
    }

    /**
     * Uses a post-increment, so the first retry uses attempt 0 and is reported as attempt 1.
     * Example: a third ordinary retry without success uses attempt 2, about 4000 ms plus jitter,
     * and is reported as attempt 3.
     */
    private fun scheduleReconnect(isAvailabilityWait: Boolean, reasonCode: String?) {
        val creds = currentCredentials ?: return
        if (manualDisconnect || !autoReconnectEnabled) return

        val attempt = if (isAvailabilityWait) availabilityRetryAttempt++ else reconnectAttempt++
        val delayMs = computeReconnectDelayMs(attempt, isAvailabilityWait)
        listener.onReconnectScheduled(attempt + 1, delayMs, reasonCode)

        // Availability waits keep the WAITING_FOR_GAME phase already reported.
        if (!isAvailabilityWait) {
            listener.onPhaseChanged(ConnectionPhase.RECONNECTING, statusMessage = reasonCode, errorCode = reasonCode)
        }

        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            // Checked again after the delay, so a disconnect during the wait aborts the retry even
            // if the cancel came too late.
            if (manualDisconnect) return@launch
            connect(creds, isReconnect = true)
        }
    }

    /**
     * Sends a ping and a group request at once, then every 5 s a ping, a quality report and a
     * group request. The loop ends when cancelled or when authentication drops.
     */
    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatTickCounter = 0
        heartbeatJob = scope.launch {
            sendPingPacket()
            requestGroupState()
            while (isActive && authenticated) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (!authenticated) break
                heartbeatTickCounter += 1

                sendPingPacket()
                val jitter = listener.provideJitterSnapshot()
                // UNKNOWN, before any pong, is reported as "good".
                val quality = when (lastQualityRating) {
                    ConnectionQualityRating.GOOD -> "good"
                    ConnectionQualityRating.FAIR -> "fair"
                    ConnectionQualityRating.POOR -> "poor"
                    else -> "good"
                }
                // Lost, late and underrun frames are summed and floored at 0.
                val issues = (jitter.lostFrames + jitter.lateFrames + jitter.underruns).coerceAtLeast(0)
                sendJson(JsonObject().apply {
                    addProperty("type", "quality_report")
                    addProperty("rating", quality)
                    addProperty("rttMs", lastRttMs ?: -1L)
                    addProperty("issues", issues)
                })
                requestGroupState()
            }
        }
    }

    /**
     * The send time is stored under a new id for RTT matching. Entries older than 15 s are pruned
     * so lost pongs do not accumulate; at a 5 s interval only a few entries remain. A pong
     * arriving after pruning falls back to its echoed timestamp.
     */
    private fun sendPingPacket() {
        val now = System.currentTimeMillis()
        val pingId = pingSequence.incrementAndGet()
        pendingPings[pingId] = now
        // Drop pings that never got a pong.
        pendingPings.entries.removeIf { now - it.value > 15_000L }
        sendJson(JsonObject().apply {
            addProperty("type", "ping")
            addProperty("id", pingId)
            addProperty("timestamp", now)
        })
    }

    /**
     * Returns false when there is no active socket, when OkHttp refuses the message or when
     * sending throws. The callers in this class ignore the result.
     */
    private fun sendJson(obj: JsonObject): Boolean {
        val ws = synchronized(stateLock) { activeWebSocket } ?: return false
        return try {
            ws.send(gson.toJson(obj))
        } catch (_: Exception) {
            false
        }
    }
}
