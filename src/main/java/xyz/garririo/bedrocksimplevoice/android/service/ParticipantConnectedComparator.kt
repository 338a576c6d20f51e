/*
 * Adds a tiebreak to a wrapped participant ordering that puts connected participants before
 * disconnected ones.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import java.util.Comparator

import kotlin.comparisons.compareValues

import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant

class ParticipantConnectedComparator(
    private val comparator: Comparator<VoiceParticipant>,
) : Comparator<VoiceParticipant> {
    override fun compare(
        o1: VoiceParticipant,
        o2: VoiceParticipant,
    ): Int {
        val comparison = comparator.compare(o1, o2)
        if (comparison != 0) return comparison
        // The arguments are swapped to reverse Boolean's false-before-true order, so a connected
        // o1 against a disconnected o2 returns a negative result and sorts first.
        return compareValues(o2.connected, o1.connected)
    }
}
