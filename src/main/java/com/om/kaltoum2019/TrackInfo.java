package com.om.kaltoum2019;

import android.text.Html;

/**
 * What was found about a track: a song title, and for a live stream its server's statistics.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The shared info that stands for nothing found.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast server's 7.html: current listeners, stream status, peak listeners, maximum
     * listeners, unique listeners, bitrate and song title, separated by commas. Returns null when
     * the page doesn't hold them.
     */
    static TrackInfo fromShoutcast7(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
