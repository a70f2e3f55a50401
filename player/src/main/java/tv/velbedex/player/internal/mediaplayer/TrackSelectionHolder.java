/*
 * Immutable-looking value pairing a media track with the chosen format indices, passed to
 * IMediaPlayer.selectTrack. Equality and hashing cover both fields, so holders made from equal
 * tracks and equal index arrays match.
 */
package tv.velbedex.player.internal.mediaplayer;

import java.util.Arrays;

import javax.annotation.Nullable;

import com.google.common.base.Verify;

import tv.velbedex.player.api.trackselection.MediaTrack;

public final class TrackSelectionHolder {
	public final MediaTrack mediaTrack;
	@Nullable
	public final int[] selectedFormatIndices;

	public TrackSelectionHolder(MediaTrack mediaTrack, @Nullable int[] selectedFormatIndices) {
		// Verify.verifyNotNull throws VerifyException on a null track.
		this.mediaTrack = Verify.verifyNotNull(mediaTrack);
		// Copies the array so later edits to the caller's array don't change this holder; null
		// stays null.
		this.selectedFormatIndices = selectedFormatIndices == null ?
				null :
				Arrays.copyOf(selectedFormatIndices, selectedFormatIndices.length);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TrackSelectionHolder that = (TrackSelectionHolder) o;

		// Arrays.equals counts two null index arrays as equal.
		return mediaTrack.equals(that.mediaTrack) && Arrays.equals(selectedFormatIndices, that.selectedFormatIndices);

	}

	@Override
	public int hashCode() {
		// A null array hashes to 0; for indices [1, 2], Arrays.hashCode gives 31*(31+1)+2 = 994,
		// so the result is 31*h + 994, where h is the track's hash.
		int result = mediaTrack.hashCode();
		result = 31 * result + Arrays.hashCode(selectedFormatIndices);
		return result;
	}

	@Override
	public String toString() {
		return "SelectionHolder{" +
				"mediaTrack=" + mediaTrack +
				", selectedFormatIndices=" + Arrays.toString(selectedFormatIndices) +
				'}';
	}
}
