package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.player.internal.streamselect.CdnServerHolder;

/**
 * Immutable object. A stream to play: its type, its URL, and the CDN server the URL was built for,
 * which is null when the stream was taken directly.
 */
public final class StreamHolder {
    public enum StreamType {
        HLS,
        MP4
    }

    public final StreamType streamType;
    public final String url;
    @Nullable public final CdnServerHolder cdnServer;

    public StreamHolder(StreamType streamType, String url) {
        this(streamType, url, null);
    }

    public StreamHolder(StreamType streamType, String url, @Nullable CdnServerHolder cdnServer) {
        this.streamType = streamType;
        this.url = url;
        this.cdnServer = cdnServer;
    }

    @Override
    public String toString() {
        return "StreamHolder{" +
                "streamType=" + streamType +
                ", url='" + url + '\'' +
                ", cdnServer=" + cdnServer +
                '}';
    }
}
