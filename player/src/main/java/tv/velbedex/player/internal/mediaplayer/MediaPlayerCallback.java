/*
 * Reports events from the media engine back to its owner: lifecycle, readiness, buffering start,
 * end and percent, completion, internal pauses, video size, progress, seek completion, track
 * groups, selections and formats. onProgressChanged carries a position with an optional duration,
 * which may be absent.
 */
package tv.velbedex.player.internal.mediaplayer;

import javax.annotation.Nullable;

import com.google.common.base.Optional;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public interface MediaPlayerCallback {

	void onInitialized();

	void onReadyToPlay();

	void onBufferingStarted();

	void onBufferingFinished();

	void onPlaybackCompleted();

	void onInternalPause();

	void onVideoSizeChanged(int width, int height);

	void onProgressChanged(long position, Optional<Long> duration);

	void onBufferingUpdated(int percent);

	void onSeekCompleted();

	void onTracksChanged(MediaTrackGroupHolder mediaTrackGroups);

	/**
	 * A null selection is allowed for the given track type.
	 */
	void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection trackSelection);

	void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat);

	/**
	 * Returns a boolean result to the engine after an error.
	 */
	boolean onError();
}
