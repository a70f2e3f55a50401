package tv.velbedex.player.api;

/**
 * Listener for progress information.
 */
public interface ProgressListener {
	/**
	 * Position of the player's current stream time.
	 * @param position elapsed playback time
	 */
	void onPositionUpdated(long position);

	/**
	 * Duration of the content.
	 * @param duration total duration for content
	 */
	void onDurationUpdated(long duration);
	
	/**
	 * When the duration becomes unavailable then inform the user as well.
	 */
	void onDurationDisabled();
	
	/**
	 * When the current media's player reaches the end of stream.
	 */
	void onCompleted();
}
