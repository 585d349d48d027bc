/*
 * Interface through which tags read from a track are delivered.
 */
package com.om.kaltoum2019;

/**
 * Receives the tags read from a track.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
