package tv.velbedex.player.internal.streamselect;

import tv.velbedex.player.internal.StreamHolder;

/**
 * Takes a non-null {@link CdnServerHolder}, and assembles a StreamHolder based on the StreamAccess
 * list of the implementation.
 */
public abstract class StreamHolderAssembler
{
    public abstract StreamHolder getStreamHolder(final CdnServerHolder cdnServer);

    public abstract void blackListStream(final StreamHolder failedStreamHolder);

    public abstract boolean needsStreamSelect(final StreamHolder currentStreamHolder);

    /**
     * Any URL containing "playlist.m3u8" anywhere, including the query, is HLS. Every other URL is
     * MP4, including other m3u8 names.
     */
    protected static StreamHolder.StreamType streamTypeForUrl(final String streamUrl)
    {
        if (streamUrl.contains("playlist.m3u8")) {
            return StreamHolder.StreamType.HLS;
        }
        else {
            return StreamHolder.StreamType.MP4;
        }
    }

}
