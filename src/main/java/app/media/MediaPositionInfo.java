/*
 * An immutable record that pairs the position an event refers to (event time, timeline, window
 * index, period id, position) with the player's current timeline, window, period, position and
 * content position. It has ten fields, and all ten take part in equality and hashing, so two
 * records match only when every field matches. Timelines and period ids are compared with
 * Objects.equals, which also treats two nulls as equal.
 */
package app.media;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;

import java.util.Objects;

public final class MediaPositionInfo {
    public final long contentPositionMs;
    public final Timeline currentTimeline;
    public final MediaPeriodId currentMediaPeriodId;
    public final long currentPositionMs;
    public final long eventPositionMs;
    public final Timeline timeline;
    public final MediaPeriodId mediaPeriodId;
    public final long eventTimeMs;
    public final int windowIndex;
    public final int currentWindowIndex;

    public MediaPositionInfo(long eventTimeMs, Timeline timeline, int windowIndex, MediaPeriodId mediaPeriodId, long eventPositionMs, Timeline currentTimeline, int currentWindowIndex, MediaPeriodId currentMediaPeriodId, long currentPositionMs, long contentPositionMs) {
        this.eventTimeMs = eventTimeMs;
        this.timeline = timeline;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
        this.eventPositionMs = eventPositionMs;
        this.currentTimeline = currentTimeline;
        this.currentWindowIndex = currentWindowIndex;
        this.currentMediaPeriodId = currentMediaPeriodId;
        this.currentPositionMs = currentPositionMs;
        this.contentPositionMs = contentPositionMs;
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // An exact class comparison is used instead of instanceof; because the class is final,
        // both give the same result.
        if (MediaPositionInfo.class != o.getClass()) {
            return false;
        }
        MediaPositionInfo mediaPositionInfo = (MediaPositionInfo) o;
        // The primitive fields are compared first, so a difference there returns false before any
        // Objects.equals call on timelines or period ids.
        return this.eventTimeMs == mediaPositionInfo.eventTimeMs && this.windowIndex == mediaPositionInfo.windowIndex && this.eventPositionMs == mediaPositionInfo.eventPositionMs && this.currentWindowIndex == mediaPositionInfo.currentWindowIndex && this.currentPositionMs == mediaPositionInfo.currentPositionMs && this.contentPositionMs == mediaPositionInfo.contentPositionMs && Objects.equals(this.timeline, mediaPositionInfo.timeline) && Objects.equals(this.mediaPeriodId, mediaPositionInfo.mediaPeriodId) && Objects.equals(this.currentTimeline, mediaPositionInfo.currentTimeline) && Objects.equals(this.currentMediaPeriodId, mediaPositionInfo.currentMediaPeriodId);
    }

    @Override // java.lang.Object
    public int hashCode() {
        long j = this.eventTimeMs;
        int i = this.windowIndex;
        long j2 = this.eventPositionMs;
        int i2 = this.currentWindowIndex;
        // Hashes the same ten fields that equals compares, in constructor order, so equal records
        // always get equal hashes; the locals j, i, j2 and i2 only hold four of those fields.
        return Objects.hash(new Object[]{Long.valueOf(j), this.timeline, Integer.valueOf(i), this.mediaPeriodId, Long.valueOf(j2), this.currentTimeline, Integer.valueOf(i2), this.currentMediaPeriodId, Long.valueOf(this.currentPositionMs), Long.valueOf(this.contentPositionMs)});
    }

}
