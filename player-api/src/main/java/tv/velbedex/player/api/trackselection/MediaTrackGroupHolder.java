package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Immutable object. It offers access to:
 *
 * An object for track format support queries and 3 lists, of type {@link MediaTrack}
 */
public final class MediaTrackGroupHolder {

    /**
     * There is one list per track type. Any of them may be empty, but none may be null.
     */
    public final List<MediaTrack> videoTracks;
    public final List<MediaTrack> audioTracks;
    public final List<MediaTrack> textTracks;

    /**
     * Object to be used for format support info for a given format.
     */
    public final FormatSupportInfoProvider formatSupportInfo;

    /**
     * Constructor that creates this object with parameters <br/>
     * {@link MediaTrackGroupHolder#videoTracks}, {@link MediaTrackGroupHolder#audioTracks},
     * {@link MediaTrackGroupHolder#textTracks} and {@link MediaTrackGroupHolder#formatSupportInfo}.<br/>
     *
     * This constructor does NOT support the {@code null} value for any of the parameters.
     *
     * @param videoTracks a List&lt;MediaTrack&gt; object containing {@link MediaTrack} elements for the video track type.
     * @param audioTracks a List&lt;MediaTrack&gt; object containing {@link MediaTrack} elements for the audio track type.
     * @param textTracks a List&lt;MediaTrack&gt; object containing {@link MediaTrack} elements for the text track type.
     * @param formatSupportInfo the object used for format support queries.
     * @throws IllegalArgumentException when the rules specified above are not respected.
     */
    public MediaTrackGroupHolder(List<MediaTrack> videoTracks,
                                 List<MediaTrack> audioTracks,
                                 List<MediaTrack> textTracks,
                                 FormatSupportInfoProvider formatSupportInfo) {
        // All four arguments are checked here, formatSupportInfo included. Empty lists pass.
        if (videoTracks == null || audioTracks == null || textTracks == null || formatSupportInfo == null) {
            throw new IllegalArgumentException("Parameters videoTracks, audioTracks and textTracks can not be null.");
        }
        // The lists are stored as passed in. If the caller later changes one of them, the change
        // shows up here and alters equals and hashCode.
        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
        this.formatSupportInfo = formatSupportInfo;
    }

    /**
     * Check if the current object is equal with the supplied argument.
     * The check is done for comparisons on all the fields in an object of this type.
     *
     * @param o the object to check with.
     * @return a boolean value to represent equality.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaTrackGroupHolder that = (MediaTrackGroupHolder)o;
        // Fields are compared in declaration order, and the method returns at the first mismatch.
        if (!videoTracks.equals(that.videoTracks)) {
            return false;
        }
        if (!audioTracks.equals(that.audioTracks)) {
            return false;
        }
        if (!textTracks.equals(that.textTracks)) {
            return false;
        }
        // Equality here depends on the provider's own equals, so two holders with equal lists can
        // still differ.
        return formatSupportInfo.equals(that.formatSupportInfo);
    }

    @Override
    public int hashCode() {
        // This is the standard 31-multiplier combination and may overflow int silently. With field
        // hashes 1, 2, 3 and 4 it gives ((1*31+2)*31+3)*31+4 = 31810. An empty list hashes to 1
        // under the List contract.
        int result = videoTracks.hashCode();
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + textTracks.hashCode();
        result = 31 * result + formatSupportInfo.hashCode();
        return result;
    }

    /**
     * Shows a textual representation of this object.
     * The result is in the format:
     * <code>MediaTrackGroupHolder{videoTracks=%s, audioTracks=%s, textTracks=%s, formatSupportInfo=%s}</code>
     */
    @Override
    public String toString() {
        return "MediaTrackGroupHolder{" +
                "videoTracks=" + videoTracks +
                ", audioTracks=" + audioTracks +
                ", textTracks=" + textTracks +
                ", formatSupportInfo=" + formatSupportInfo +
                '}';
    }
}
