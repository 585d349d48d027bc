package com.om.kaltoum2019;

/**
 * A request that waits for the cache service connection. The screen drops it when that connection
 * is lost.
 */
final class PendingRequest {
}
