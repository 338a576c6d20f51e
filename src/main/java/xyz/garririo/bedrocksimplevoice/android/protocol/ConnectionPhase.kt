/*
 * Enumerates ten connection states, among them waiting, handoff, reconnect and two failure states.
 */
package xyz.garririo.bedrocksimplevoice.android.protocol

enum class ConnectionPhase {
    DISCONNECTED,
    CONNECTING,
    AUTHENTICATING,
    CONNECTED,
    HANDOFF_IN_PROGRESS,
    NETWORK_WAITING,
    WAITING_FOR_GAME,
    RECONNECTING,
    AUTH_FAILED,
    ERROR
}
