/*
 * Puts speaking participants ahead of silent ones, and any two participants with the same speaking
 * flag compare as 0.
 */
package xyz.garririo.bedrocksimplevoice.android.service

import java.util.Comparator

import kotlin.comparisons.compareValues

import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant

class ParticipantSpeakingComparator : Comparator<VoiceParticipant> {
    override fun compare(
        o1: VoiceParticipant,
        o2: VoiceParticipant,
    ): Int {
        // The arguments are reversed: if o1 is speaking and o2 is silent, the result is negative.
        return compareValues(o2.speaking, o1.speaking)
    }
}
