package tv.velbedex.player.api;

/**
 * Listener interface for player events: initialization; playing; pause and stop
 */
public interface PlayerListener {
    /**
     * The ({@link VelbedexPlayer#initWithContent(tv.velbedex.content.ContentDescriptor)} method had already finished successfully
     */
    void onInitialized();

    /**
     * The VelbedexPlayer is waiting for the content to become available
     */
    void onWaitingForContent();

    /**
     * The VelbedexPlayer received content data, thus ready to start playback.
     *
     * @see #onPlaying()
     */
    void onContentReady();

    /**
     * The VelbedexPlayer started actually playing the video / audio.
     *
     * @see #onContentReady()
     */
    void onPlaying();

    /**
     * Called when the {@link VelbedexPlayer} pauses the video / audio playback.
     */
    void onPaused();

    /**
     * The player stopped its playback.
     */
    void onStopped();
}
