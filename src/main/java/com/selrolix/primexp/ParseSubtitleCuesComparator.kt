/*
 * Compares subtitle cues only by startMs, so equal starts tie.
 */
package com.selrolix.primexp

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders subtitle cues by their start time.
class ParseSubtitleCuesComparator : Comparator<PlayerActivity.SubtitleCue> {
    override fun compare(
        a: PlayerActivity.SubtitleCue,
        b: PlayerActivity.SubtitleCue
    ): Int {
        // E.g. startMs 500 versus 1200 gives a negative value, sorting a first.
        return compareValues(a.startMs, b.startMs)
    }
}
