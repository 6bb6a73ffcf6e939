package com.renrilin.phamquynhanhofflinemusic;

/**
 * The name Audio472457's callback knows TrackInfoListener by.
 */
interface TrackInfoCallback extends TrackInfoListener {
}
