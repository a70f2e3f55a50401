package tv.velbedex.player.api;

import javax.annotation.Nullable;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

/**
 * Interface to listen for changes in the media tracks.
 */
public interface MediaTrackChangeListener {
	/**
	 * Called when new media tracks becomes available.
	 * @param mediaTrackGroupHolder a {@link MediaTrackGroupHolder} object that contains all the available tracks information.
	 */
	void onMediaTracksChanged(MediaTrackGroupHolder mediaTrackGroupHolder);

	/**
	 * Called when the video track selection changed going from one to another.
	 * @param mediaTrackSelection a {@link MediaTrackSelection} object that contains the available tracks information for video source.
	 */
	void onVideoTrackSelectionChanged(@Nullable MediaTrackSelection mediaTrackSelection);

	/**
	 * Called when the audio track selection changed going from one to another.
	 * @param mediaTrackSelection a {@link MediaTrackSelection} object that contains the available tracks information for audio source.
	 */
	void onAudioTrackSelectionChanged(@Nullable MediaTrackSelection mediaTrackSelection);

	/**
	 * Called when the text track selection changed going from one to another.
	 * @param mediaTrackSelection a {@link MediaTrackSelection} object that contains the available tracks information for closed captions.
	 */
	void onTextTrackSelectionChanged(@Nullable MediaTrackSelection mediaTrackSelection);

	/**
	 * <p>Called when ever a new piece of video/audio is selected during adaptive playback.</p>
	 * @param mediaFormat a {@link tv.velbedex.player.api.trackselection.MediaFormat} with the newly selected video information.
	 */
	void onVideoFormatChanged(MediaFormat mediaFormat);
}
