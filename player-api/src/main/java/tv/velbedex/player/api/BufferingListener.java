package tv.velbedex.player.api;

/**
 * Listener for the player's buffering status.
 */
public interface BufferingListener {
	/**
	 * The player started buffering; playback waits for data.
	 */
	void onBufferingStarted();

	/**
	 * The player stopped buffering.
	 */
	void onBufferingStopped();
}
