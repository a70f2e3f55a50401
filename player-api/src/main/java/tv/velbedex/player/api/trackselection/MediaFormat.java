/*
 * Holds one track format's five values and compares them by value. Unlike the nullable fields of
 * MetaData, id and mimeType are dereferenced directly in equals and hashCode, so both must be
 * non-null or those methods throw NullPointerException.
 */
package tv.velbedex.player.api.trackselection;

import javax.annotation.Nullable;

/**
 * Immutable object. One format of a {@link MediaTrack}: its id, bitrate in bits per second, video
 * size in pixels (zero for audio and text) and mime type.
 */
public final class MediaFormat {
    public final String id;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String mimeType;

    /**
     * Nothing is checked here: a null id or mimeType is stored as given and only fails later, in
     * equals or hashCode.
     */
    public MediaFormat(String id, int bitrate, int width, int height, String mimeType) {
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaFormat that = (MediaFormat) o;
        // All five fields must match; two formats with the same id but a different bitrate or size
        // are still unequal.
        if (!id.equals(that.id)) {
            return false;
        }
        if (bitrate != that.bitrate) {
            return false;
        }
        if (width != that.width) {
            return false;
        }
        if (height != that.height) {
            return false;
        }
        return mimeType.equals(that.mimeType);
    }

    @Override
    public int hashCode() {
        // Worked case: id hash h, bitrate 1000, width 0, height 0 and mimeType hash m give
        // 923521*h + 29791000 + m, wrapping on int overflow.
        int result = id.hashCode();
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + mimeType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MediaFormat{" +
                "id='" + id + '\'' +
                ", bitrate=" + bitrate +
                ", width=" + width +
                ", height=" + height +
                ", mimeType='" + mimeType + '\'' +
                '}';
    }
}
