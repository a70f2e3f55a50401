/*
 * Ignores every media track notification: group changes, video, audio and text selection changes,
 * which may carry a null selection, and video format changes. It stands in where no track listener
 * was supplied, so callbacks need no null checks.
 */
package tv.velbedex.player.internal.listener;

import javax.annotation.Nullable;

import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public final class NoOpMediaTrackChangeListener implements MediaTrackChangeListener {

	@Override
	public void onMediaTracksChanged(MediaTrackGroupHolder mediaTrackGroups) {

	}

	@Override
	public void onVideoTrackSelectionChanged(@Nullable MediaTrackSelection trackSelection) {

	}

	@Override
	public void onAudioTrackSelectionChanged(@Nullable MediaTrackSelection trackSelection) {

	}

	@Override
	public void onTextTrackSelectionChanged(@Nullable MediaTrackSelection trackSelection) {

	}

	@Override
	public void onVideoFormatChanged(MediaFormat videoFormat) {

	}
}
