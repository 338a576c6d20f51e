/*
 * The OkHttpClient subclass hands out a single RecordedSocket and keeps the WebSocketListener it
 * was given, so each test feeds server messages, failures and closes straight into that listener.
 * Listener callbacks are logged through a dynamic proxy into calls. Private fields and the private
 * handoff method are reached by reflection, so their names and parameter types must stay as
 * written here.
 */
package xyz.garririo.bedrocksimplevoice.android.network

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.garririo.bedrocksimplevoice.android.protocol.ConnectionPhase
import xyz.garririo.bedrocksimplevoice.android.protocol.JitterBufferSnapshot
import xyz.garririo.bedrocksimplevoice.android.protocol.JoinCredentials

/**
 * Drives a network handoff: the server's handoff packet opens a candidate socket, whose
 * auth_success makes it the active connection. Sockets are recorded instead of opened.
 */
@RunWith(RobolectricTestRunner::class)
class BsvWebSocketClientTest {
    /**
     * Every send succeeds and nothing goes over the network; close only records its code, which
     * shows whether the client closed the socket.
     */
    private class RecordedSocket : WebSocket {
        val closeCodes = CopyOnWriteArrayList<Int>()
        override fun request() = Request.Builder().url("http://localhost/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = true
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = closeCodes.add(code)
        override fun cancel() {}
    }

    /**
     * A thread-safe list, since the client gets an IO-dispatcher scope and may call the listener
     * from its threads.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * Methods without arguments pass null args, hence orEmpty. The provide* queries get fixed
     * answers and every other call gets null; a new Listener method returning a primitive would
     * turn that null into a NullPointerException.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BsvWebSocketClient.Listener::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        when (method.name) {
            "provideClientStatus" -> false to false
            "provideLocalSpeaking" -> false
            "provideParticipantAudioPrefs" -> emptyMap<String, Any>()
            "provideJitterSnapshot" -> JitterBufferSnapshot()
            else -> null
        }
    } as BsvWebSocketClient.Listener
    private val socket = RecordedSocket()
    /**
     * Set only when the client calls newWebSocket; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socketListener: WebSocketListener
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = BsvWebSocketClient(
        httpClient = object : OkHttpClient() {
            override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
                socketListener = listener
                return socket
            }
        },
        scope = scope,
        listener = listener,
    )

    @After
    fun stop() = scope.cancel()

    private fun setField(name: String, value: Any) =
        BsvWebSocketClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(client, value)

    /** Starts a handoff from a connected session and lets the candidate authenticate. */
    private fun promotedHandoffSocket() {
        setField("currentCredentials", JoinCredentials(serverBaseUrl = "http://localhost", sessionToken = "session"))
        setField("resolvedWsUrl", "ws://localhost/")
        // Four String arguments in this order, the last one null; the client then calls
        // newWebSocket, which fills socketListener.
        BsvWebSocketClient::class.java.getDeclaredMethod("startCandidateHandoffConnection", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(client, "handoff", "lobby", "Lobby", null)
        // Every newWebSocket returns the same RecordedSocket, so this auth_success and all later
        // messages arrive on the promoted candidate.
        socketListener.onMessage(socket, """{"type":"auth_success","player":{"name":"Steve"}}""")
        // Cleared so the tests see only the calls made after promotion.
        calls.clear()
    }

    private fun phases() = calls.filter { it.first == "onPhaseChanged" }.map { it.second[0] }

    @Test
    fun promotedSocketKeepsGroupErrorsAndReconnectsWhenItDrops() {
        promotedHandoffSocket()
        // A GROUP_FULL error leaves the socket open and reaches onGroupActionFeedback as false,
        // "error" and the message.
        socketListener.onMessage(socket, """{"type":"error","code":"GROUP_FULL","message":"Group is full"}""")
        assertTrue(socket.closeCodes.isEmpty())
        assertEquals(listOf(false, "error", "Group is full"), calls.single { it.first == "onGroupActionFeedback" }.second)

        // A failure of the promoted socket yields exactly one phase change, RECONNECTING, plus a
        // scheduled reconnect.
        socketListener.onFailure(socket, java.io.IOException("connection reset"), null)
        assertEquals(listOf(ConnectionPhase.RECONNECTING), phases())
        assertTrue(calls.any { it.first == "onReconnectScheduled" })
    }

    @Test
    fun normalCloseWhileConnectedShowsDisconnected() {
        promotedHandoffSocket()
        // 1000 is the WebSocket normal-closure code; while connected it gives exactly one phase
        // change, to DISCONNECTED, with no reconnect phase.
        socketListener.onClosed(socket, 1000, "Server closed")
        assertEquals(listOf(ConnectionPhase.DISCONNECTED), phases())
    }
}
