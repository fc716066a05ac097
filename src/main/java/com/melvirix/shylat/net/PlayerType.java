/*
 * Player kinds the screens can choose; STREAM is the sole value.
 */
package com.melvirix.shylat.net;

/** The kind of player the screens use; streaming is the only one. */
public enum PlayerType {
    STREAM
}
