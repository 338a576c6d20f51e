/*
 * Waits delayMs, then reopens the primary connection with the given credentials, unless the
 * coroutine was cancelled or a manual disconnect was flagged during the wait.
 */
package xyz.garririo.bedrocksimplevoice.android.network

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import xyz.garririo.bedrocksimplevoice.android.protocol.JoinCredentials

internal suspend fun BsvWebSocketClient.scheduleReconnectBody(delayMs: Long, credentials: JoinCredentials) {
    delay(delayMs)
    if (!currentCoroutineContext().isActive || manualDisconnect) {
        return
    }
    openPrimaryConnection(credentials, true)
}
