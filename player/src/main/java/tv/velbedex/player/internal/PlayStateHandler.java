/*
 * Callbacks that PlayState.apply invokes, one for each concrete play state.
 */
package tv.velbedex.player.internal;

public interface PlayStateHandler {
    void onInitialized();

    void onStopped();

    void onReady();

    void onPaused();

    void onPlaying();

    void onWaitForContent();
}
