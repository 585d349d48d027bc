package com.om.kaltoum2019;

/**
 * Passes resolved live-stream track info to the activity.
 */
final class Audio538218$16 implements LiveStreamMetadataTask.FetchListener {
    final Audio538218 activity;
    final AudioItem audioItem;

    Audio538218$16(Audio538218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onFailed(String stream, int errorCause) {
        // Only a page that isn't a stats page and an unreachable server keep the stream as
        // lastBadHtml. Other failures are dropped here.
        if (errorCause == LiveStreamMetadataTask.ERROR_BAD_HTML || errorCause == LiveStreamMetadataTask.ERROR_UNREACHABLE) {
            this.activity.lastBadHtml = stream;
        }
    }
}
