package com.melvirix.shylat.net;

/**
 * Callback of AudioPlayer for the metadata requested for an audio item.
 * Errors with code -3 or -1 keep the item's stream URL as the last error text.
 */
final class AudioPlayer$16 implements RemoteMetadataTask.DownloadCallback
{
    /**
     * The enclosing AudioPlayer.
     */
    final AudioPlayer              outer;
    
    /**
     * The AudioItem the metadata was requested for.
     */
    final AudioItem                 item;
    
    
    AudioPlayer$16(AudioPlayer player, AudioItem audioItem)
    {
        outer = player;
        item  = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(ShoutcastMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Any other error code is ignored and lastErrorText keeps its earlier value. The metadata
        // result is handed on with the item it was requested for.
        if(i == -3)
            outer.lastErrorText = item.uri;
        if(i == -1)
            outer.lastErrorText = item.uri;
    }
}
