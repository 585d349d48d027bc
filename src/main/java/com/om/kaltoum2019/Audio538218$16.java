package com.om.kaltoum2019;

/**
 * Passes resolved live-stream track info to the activity.
 */
final class Audio538218$16 implements LiveStreamMetadataTask.FetchListener {
    final Audio538218 activity;
    final AudioItem audioItem;

    Audio538218$16(Audio538218 audio538218, AudioItem audioItem) {
        this.activity = audio538218;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onFailed(String result_content, int error_cause) {
        // Only causes -3 and -1 keep the returned content as lastBadHtml. Other failures are
        // dropped here.
        if (error_cause == -3 || error_cause == -1) {
            this.activity.lastBadHtml = result_content;
        }
    }
}
