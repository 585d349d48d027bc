/*
 * Runnable that shows the track info dialog for an audio item without fetched metadata. It clears
 * the progress UI, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, then refreshes the track info and shows the dialog.
 */
package com.om.kaltoum2019;

final class Audio538218$18 implements Runnable {
    final Audio538218 activity;
    final AudioItem audioItem;

    Audio538218$18(Audio538218 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio538218.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshIndicator();
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio538218.DIALOG_TRACK_INFO);
    }
}
