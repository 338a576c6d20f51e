/*
 * Adds a case-insensitive username tiebreak after a wrapped participant comparator, giving
 * alphabetical order among participants that the wrapped ordering treats as equal.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import java.util.Comparator

import kotlin.comparisons.compareValues

import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant

class ParticipantUsernameComparator(
    private val comparator: Comparator<VoiceParticipant>,
) : Comparator<VoiceParticipant> {
    override fun compare(
        o1: VoiceParticipant,
        o2: VoiceParticipant,
    ): Int {
        val comparison = comparator.compare(o1, o2)
        if (comparison != 0) return comparison
        // With both names lowercased, "bob" and "Bob" compare as 0 and "alice" sorts before "Bob".
        return compareValues(o1.username.lowercase(), o2.username.lowercase())
    }
}
