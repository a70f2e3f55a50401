/*
 * Receives what a MediaPlayerModuleBase reports about its player: state changes, video size,
 * playback and buffering progress, seek completion and track events. NoListener is a shared
 * do-nothing implementation that MediaPlayerModuleBase uses to mean that no listener is attached.
 * setListener compares against INSTANCE by identity, so it must be the only instance.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import com.google.common.base.Optional;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.mediaplayer.VideoSize;

public interface MediaPlayerModuleListener {
    void onStateChange(MediaPlayerModuleBase.MediaPlayerState newState);
    void onVideoSizeChange(VideoSize videoSize);
    void onProgressChanged(long positionMs, Optional<Long> totalMs);
    void onBufferingProgress(int percent);
    void onSeekCompleted();
    void onTracksChanged(MediaTrackGroupHolder mediaTrackGroupHolder);
    void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection mediaTrackSelection);
    void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat);

    final class NoListener implements MediaPlayerModuleListener {
        static final MediaPlayerModuleListener INSTANCE = new NoListener();

        /**
         * Private so that INSTANCE stays the only NoListener; the identity check in setListener
         * depends on that.
         */
        private NoListener() {}

        @Override
        public void onStateChange(MediaPlayerModuleBase.MediaPlayerState newState) {}

        @Override
        public void onVideoSizeChange(VideoSize videoSize) {}

        @Override
        public void onProgressChanged(long positionMs, Optional<Long> totalMs) {}

        @Override
        public void onBufferingProgress(int percent) {}

        @Override
        public void onSeekCompleted() {}

        @Override
        public void onTracksChanged(MediaTrackGroupHolder mediaTrackGroupHolder) {}

        @Override
        public void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection selectedTrack) {}

        @Override
        public void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat) {}
    }
}
