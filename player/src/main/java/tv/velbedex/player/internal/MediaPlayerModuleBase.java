/*
 * Base for a media player module that wraps an IMediaPlayer and also acts as its callback. It
 * turns player callbacks into MediaPlayerState changes and other events for a single
 * MediaPlayerModuleListener, and it reports stream start and stop, buffering and video size to a
 * stream statistics client. initialize must run before setContentToPlay, stopPlayback and the
 * buffering and video size callbacks, because those verify that the stat helper exists. Until
 * initialize the player is a do-nothing NoMediaPlayer, and until setListener the listener is
 * NoListener. The mute flag is kept so that a newly initialized player receives the last requested
 * mute state.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.player.plugin.MediaPlayerModule;
import tv.velbedex.ums.StreamStatClient;

public abstract class MediaPlayerModuleBase<M> implements MediaPlayerModule, MediaPlayerCallback {
    private static final Logger logger = LoggerFactory.getLogger(MediaPlayerModuleBase.class);

    /**
     * Null until initialize; each method that uses it verifies it and throws VerifyException if
     * called earlier.
     */
    @Nullable
    protected StreamStatHelper statClient;

    /**
     * Survives player re-creation; onInitialized reapplies it to the player.
     */
    private boolean isMuted;

    public enum MediaPlayerState {
        IDLE, INITIALIZED, BUFFERING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR
    }

    /**
     * Thin wrapper that forwards each call unchanged to the StreamStatClient; bandwidthReport is
     * public, while the others are package-private.
     */
    public static class StreamStatHelper {
        private final StreamStatClient streamStatClient;

        public StreamStatHelper(StreamStatClient streamStatClient) {
            this.streamStatClient = streamStatClient;
        }

        void startClient(String streamUrl, @Nullable String provider) {
            streamStatClient.startClient(streamUrl, provider);
        }

        void stopClient() {
            streamStatClient.stopClient();
        }

        void bufferEmpty() {
            streamStatClient.bufferEmpty();
        }

        void bufferFilled() {
            streamStatClient.bufferFilled();
        }

        public void bandwidthReport(long downloadedBytes, long downloadTimeMillis) {
            streamStatClient.bandwidthReport(downloadedBytes, downloadTimeMillis);
        }

        void videoSizeChanged(int width, int height) {
            streamStatClient.videoSizeChanged(width, height);
        }
    }

    /**
     * Null-object defaults let calls made before initialize or setListener run without null
     * checks.
     */
    private IMediaPlayer<M> mediaPlayer = new IMediaPlayer.NoMediaPlayer<>();
    private MediaPlayerModuleListener listener = MediaPlayerModuleListener.NoListener.INSTANCE;

    protected MediaPlayerModuleBase() {
    }

    /**
     * The same StreamStatClient instance is handed both to the subclass player and to the helper.
     */
    protected abstract IMediaPlayer<M> createPlayer(StreamStatClient streamStatClient);

    void initialize(StreamStatClient streamStatClient) {
        // The helper is created before the player, so it exists by the time the new player can
        // call back.
        statClient = new StreamStatHelper(streamStatClient);
        mediaPlayer = createPlayer(streamStatClient);
    }

    void startPlayback() {
        // Listeners are told of the state before the underlying player acts; pausePlayback and
        // stopPlayback use the same order.
        listener.onStateChange(MediaPlayerState.STARTED);

        mediaPlayer.start();
    }

    void pausePlayback() {
        listener.onStateChange(MediaPlayerState.PAUSED);

        mediaPlayer.pause();
    }

    void seek(long positionMs) {
        mediaPlayer.seek(positionMs);
    }

    void stopPlayback() {
        listener.onStateChange(MediaPlayerState.STOPPED);

        mediaPlayer.stop();
        // Ends the statistics session that setContentToPlay opened.
        Verify.verifyNotNull(statClient).stopClient();
    }

    void setContentToPlay(StreamHolder streamHolder) {
        // The stats session starts before the resource reaches the player; the provider is null
        // when the stream has no CDN server.
        Verify.verifyNotNull(statClient).startClient(
                streamHolder.url,
                streamHolder.cdnServer == null ? null : streamHolder.cdnServer.providerName
        );

        mediaPlayer.setResource(streamHolder);
    }

    public void setDisplay(M display) {
        mediaPlayer.setDisplay(display);
    }

    public void removeDisplay() {
        mediaPlayer.removeDisplay();
    }

    void setListener(MediaPlayerModuleListener listener) {
        // Only one listener may be attached; a second call fails with IllegalStateException until
        // destroy resets the listener to NoListener.
        Preconditions.checkState(this.listener == MediaPlayerModuleListener.NoListener.INSTANCE);
        this.listener = Preconditions.checkNotNull(listener);
    }

    private void unsubscribeFromEvents() {
        listener = MediaPlayerModuleListener.NoListener.INSTANCE;
    }

    void destroy() {
        // The listener is detached before the player is destroyed, so callbacks fired during
        // destruction reach no one.
        unsubscribeFromEvents();
        mediaPlayer.destroy();
    }

    void mute() {
        mediaPlayer.mute();
        // Recorded so that onInitialized can reapply it to a later player.
        isMuted = true;
    }

    void unMute() {
        mediaPlayer.unMute();
        isMuted = false;
    }

    void selectTrack(TrackSelectionHolder trackSelection) {
        mediaPlayer.selectTrack(trackSelection);
    }

    void selectDefaultTrack(MediaTrack.TrackType trackType) {
        mediaPlayer.selectDefaultTrack(trackType);
    }

    void disableRenderer(MediaTrack.TrackType trackType) {
        mediaPlayer.disableRenderer(trackType);
    }

    /*===== MediaPlayerCallback implementation =======*/
    @Override
    public void onInitialized() {
        logger.debug("onInitialized");

        listener.onStateChange(MediaPlayerState.INITIALIZED);

        // The stored mute state is applied before buffering begins, so a mute requested before the
        // player was ready still takes effect.
        if(isMuted) {
            mediaPlayer.mute();
        } else {
            mediaPlayer.unMute();
        }
        mediaPlayer.startBuffering();
    }

    @Override
    public void onReadyToPlay() {
        logger.debug("onReadyToPlay");

        listener.onStateChange(MediaPlayerState.PREPARED);
    }

    @Override
    public void onBufferingStarted() {
        logger.debug("onBufferingStarted");

        listener.onStateChange(MediaPlayerState.BUFFERING);

        // Buffering start and end reach the stat client as bufferEmpty and bufferFilled.
        Verify.verifyNotNull(statClient).bufferEmpty();
    }

    @Override
    public void onBufferingFinished() {
        logger.debug("onBufferingFinished");

        // The end of buffering is reported as STARTED, the same state that startPlayback
        // announces.
        listener.onStateChange(MediaPlayerState.STARTED);

        Verify.verifyNotNull(statClient).bufferFilled();
    }

    @Override
    public void onPlaybackCompleted() {
        logger.debug("onPlaybackCompleted");

        listener.onStateChange(MediaPlayerState.COMPLETED);
    }

    @Override
    public void onInternalPause() {
        logger.trace("onInternalPause");

        listener.onStateChange(MediaPlayerState.PAUSED);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        logger.debug("onVideoSizeChanged w: {}  h: {}", width, height);

        listener.onVideoSizeChange(new VideoSize(width, height));

        // Like the buffering callbacks, this requires initialize to have run.
        Verify.verifyNotNull(statClient).videoSizeChanged(width, height);
    }

    @Override
    public void onProgressChanged(long currentPositionMs, Optional<Long> totalMs) {
        logger.trace("onProgressChanged current:{} total:{}", currentPositionMs, totalMs);

        listener.onProgressChanged(currentPositionMs, totalMs);
    }

    @Override
    public void onBufferingUpdated(int percent) {
        logger.trace("onBufferingUpdated {}%", percent);

        listener.onBufferingProgress(percent);
    }

    @Override
    public void onSeekCompleted() {
        logger.trace("onSeekCompleted");
        
        listener.onSeekCompleted();
    }

    @Override
    public void onTracksChanged(MediaTrackGroupHolder mediaTrackGroupHolder) {
        listener.onTracksChanged(mediaTrackGroupHolder);
    }

    @Override
    public void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection mediaTrackSelection) {
        listener.onTrackSelected(trackType, mediaTrackSelection);
    }

    @Override
    public void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat) {
        listener.formatSelected(trackType, mediaFormat);
    }

    @Override
    public boolean onError() {
        logger.debug("onError");

        listener.onStateChange(MediaPlayerState.ERROR);

        // Always returns false; reporting ERROR to the listener is the only handling done here.
        return false;
    }
}
