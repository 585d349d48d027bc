/*
 * Lists how the screen plays tracks; streaming is the only mode.
 */
package com.om.kaltoum2019;

/**
 * How the screen plays its tracks: streamed through AudioService.
 */
enum PlayerType {
    STREAM
}
