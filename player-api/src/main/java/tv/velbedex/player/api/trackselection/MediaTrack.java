package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Immutable object. Contains data for a group of media formats for a certain {@link MediaTrack.TrackType}.
 */
public class MediaTrack {

    /**
     * The type of this {@link MediaTrack}.
     */
    public final MediaTrack.TrackType trackType;

    /**
     * A List of {@link MediaFormat} for this {@link MediaTrack}. <br/>
     */
    public final List<MediaFormat> mediaFormats;

    /**
     * These three values also choose the renderer that selectDefaultTrack and disableRenderer act
     * on.
     */
    public enum TrackType {
        Video,
        Audio,
        Text
    }

    /**
     * Constructor that creates the object. Neither
     * {@link MediaTrack#mediaFormats} nor {@link MediaTrack#trackType} may be {@code null}.
     *
     * @param mediaFormats a List&lt;MediaFormat&gt; object containing {@link MediaFormat} elements.
     * @param trackType the type of the track.
     * @throws IllegalArgumentException when the rules specified above are not respected.
     */
    public MediaTrack(List<MediaFormat> mediaFormats, MediaTrack.TrackType trackType) {
        // Null is rejected with IllegalArgumentException, but an empty format list is accepted.
        if (mediaFormats == null || trackType == null) {
            throw new IllegalArgumentException("Parameters mediaFormats and trackType can not be null.");
        }
        this.mediaFormats = mediaFormats;
        this.trackType = trackType;
    }

    /**
     * Check if the current object is equal with the supplied argument.
     * The check is done for the two fields of this object: mediaFormats and trackType.
     *
     * @param o the object to check with.
     * @return a boolean value to represent equality.
     */
    @Override
    public boolean equals (@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Classes are compared exactly rather than with instanceof, so a subclass instance never
        // equals a plain MediaTrack. This keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaTrack that = (MediaTrack)o;
        if (trackType != that.trackType) {
            return false;
        }
        return mediaFormats.equals(that.mediaFormats);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tracks hash alike. For example, a type hash
        // of 7 and a list hash of 3 give 7*31+3 = 220.
        int result = trackType.hashCode();
        result = 31 * result + mediaFormats.hashCode();
        return result;
    }

    /**
     * Shows a textual representation of this object.
     * The result is in the format <code>MediaTrack{trackType=%s, mediaFormats=%s}</code>.
     */
    @Override
    public String toString () {
        return "MediaTrack{" +
                "trackType=" + trackType +
                ", mediaFormats=" + mediaFormats +
                '}';
    }
}
