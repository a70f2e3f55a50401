/*
 * Holds a video's pixel size as a value: equals and hashCode use only width and height, so two
 * sizes with the same numbers are equal and can serve as the same map key.
 */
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
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VideoSize that = (VideoSize) o;
        if (width != that.width) {
            return false;
        }
        return height == that.height;
    }

    @Override
    public int hashCode() {
        // Combines the fields as 31 * width + height, so 1920x1080 hashes to 31 * 1920 + 1080 =
        // 60600.
        int result = width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "VideoSize{" + width + "x" + height + '}';
    }
}
