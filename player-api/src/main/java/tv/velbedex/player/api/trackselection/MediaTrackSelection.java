/*
 * Pairs one MediaTrack with its chosen formats and an index naming the active one;
 * getSelectedFormat resolves that index against mediaFormats. Equality, hashing and toString cover
 * all three fields.
 */
package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Immutable object. Describes the selected formats of a {@link MediaTrack}.
 */
public final class MediaTrackSelection {

    public final MediaTrack trackGroup;
    public final List<MediaFormat> mediaFormats;
    /**
     * Must lie in 0..mediaFormats.size()-1 for getSelectedFormat to work; with two formats, index
     * 2 makes List.get throw IndexOutOfBoundsException.
     */
    private final int selectedFormatIndex;

    public MediaTrackSelection(MediaTrack trackGroup, List<MediaFormat> mediaFormats, int selectedFormatIndex) {
        // Only the two references are checked, so an empty mediaFormats list or any index value is
        // accepted here.
        if (trackGroup == null || mediaFormats == null) {
            throw new IllegalArgumentException("Parameters trackGroup and mediaFormats can not be null.");
        }
        this.trackGroup = trackGroup;
        this.mediaFormats = mediaFormats;
        this.selectedFormatIndex = selectedFormatIndex;
    }

    /**
     * Returns the currently selected {@link MediaFormat} from the {@link MediaTrackSelection#mediaFormats}.
     *
     * @return returns the currently selected {@link MediaFormat} from the {@link MediaTrackSelection#mediaFormats}.
     */
    public MediaFormat getSelectedFormat() {
        return mediaFormats.get(selectedFormatIndex);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MediaTrackSelection that = (MediaTrackSelection)o;

        // The int comparison runs first, so selections with different indexes return false before
        // either list is compared.
        if (selectedFormatIndex != that.selectedFormatIndex) {
            return false;
        }
        if (!trackGroup.equals(that.trackGroup)) {
            return false;
        }
        return mediaFormats.equals(that.mediaFormats);
    }

    @Override
    public int hashCode() {
        int result = trackGroup.hashCode();
        result = 31 * result + mediaFormats.hashCode();
        // Hashes the same three fields that equals compares, so equal selections get equal hash
        // codes.
        result = 31 * result + selectedFormatIndex;
        return result;
    }

    @Override
    public String toString() {
        return "MediaTrackSelection{" +
                "trackGroup=" + trackGroup +
                ", mediaFormats=" + mediaFormats +
                ", selectedFormatIndex=" + selectedFormatIndex +
                '}';
    }
}
