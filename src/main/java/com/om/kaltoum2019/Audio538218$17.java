/*
 * Callback for a metadata lookup on one audio item. It clears the progress UI first, then sets all
 * six track-info fields on the activity before calling refreshTrackInfo and showing the dialog, so
 * each field holds this item's values.
 */
package com.om.kaltoum2019;

/**
 * Fills the activity's track info from fetched metadata, dismisses the getting-track-info dialog,
 * then shows the track info dialog.
 */
final class Audio538218$17 implements MetadataCallback {
    final Audio538218 activity;
    final AudioItem audioItem;

    Audio538218$17(Audio538218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(Audio538218.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshIndicator();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Null metadata still shows the dialog, with artist, album and year blank instead of
        // failing.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blanked here, whatever the metadata holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.stopTitleBlink();
        this.activity.showDialog(Audio538218.DIALOG_TRACK_INFO);
    }
}
