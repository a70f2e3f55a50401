/*
 * Abstracts the media engine that the choreographer drives: give it a resource, buffer, start,
 * pause, seek, stop, and destroy it at the end. It also attaches and detaches a display of type T,
 * mutes, and picks or disables tracks. NoMediaPlayer is a null object: each of its fourteen
 * methods throws IllegalStateException, so any call made before a real player is installed fails
 * right away instead of being ignored.
 */
package tv.velbedex.player.internal.mediaplayer;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.StreamHolder;

/**
 * @param <T> type of the display the player renders to
 */
public interface IMediaPlayer<T> {

	void start();

	void pause();

	void seek(long position);

	void stop();

	/**
	 * Takes the stream chosen by stream selection; startBuffering and start work on this resource.
	 */
	void setResource(StreamHolder streamHolder);

	void startBuffering();

	void destroy();

	void setDisplay(T display);

	void removeDisplay();

	void mute();

	void unMute();

	void selectTrack(TrackSelectionHolder selectionHolder);

	void selectDefaultTrack(MediaTrack.TrackType trackType);

	void disableRenderer(MediaTrack.TrackType trackType);

	final class NoMediaPlayer<T> implements IMediaPlayer<T> {

		/**
		 * Shared failure path, so every method fails with the same message.
		 */
		private void noMediaPlayer() {
			throw new IllegalStateException("No media player was set.");
		}

		@Override
		public void start() {
			noMediaPlayer();
		}

		@Override
		public void pause() {
			noMediaPlayer();
		}

		@Override
		public void seek(long position) {
			noMediaPlayer();
		}

		@Override
		public void stop() {
			noMediaPlayer();
		}

		@Override
		public void setResource(StreamHolder streamHolder) {
			noMediaPlayer();
		}

		@Override
		public void startBuffering() {
			noMediaPlayer();
		}

		@Override
		public void destroy() {
			noMediaPlayer();
		}

		@Override
		public void setDisplay(T display) {
			noMediaPlayer();
		}

		@Override
		public void removeDisplay() {
			noMediaPlayer();
		}

		@Override
		public void mute() {
			noMediaPlayer();
		}

		@Override
		public void unMute() {
			noMediaPlayer();
		}

		@Override
		public void selectTrack(TrackSelectionHolder selectionHolder) {
			noMediaPlayer();
		}

		@Override
		public void selectDefaultTrack(MediaTrack.TrackType trackType) {
			noMediaPlayer();
		}

		@Override
		public void disableRenderer(MediaTrack.TrackType trackType) {
			noMediaPlayer();
		}
	}
}
