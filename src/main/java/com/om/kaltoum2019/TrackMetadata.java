package com.om.kaltoum2019;

/**
 * Tags read from a track.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
