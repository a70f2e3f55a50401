package tv.velbedex.player.internal.mediaplayer;

import javax.annotation.Nullable;

/**
 * Immutable object. The size of the video in pixels.
 */
public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof VideoSize && width == ((VideoSize) o).width && height == ((VideoSize) o).height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return "VideoSize{" + width + "x" + height + '}';
    }
}
