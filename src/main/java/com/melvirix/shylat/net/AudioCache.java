package com.melvirix.shylat.net;

// Marker of the audio cache service
public interface AudioCache {
}
