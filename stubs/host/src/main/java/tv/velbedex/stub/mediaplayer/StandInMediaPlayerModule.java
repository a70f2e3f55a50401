// Stand-in for the default media player module: it renders into any PlayerView through a StandInMediaPlayer.
package tv.velbedex.stub.mediaplayer;

import javax.annotation.Nullable;

import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.internal.MediaPlayerModuleBase;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.ums.StreamStatClient;

/**
 * A media player module whose players fetch the HLS playlists and play on a clock. It is also the
 * callback of the players it creates. isMuted and getDisplay read the state of the last player
 * created, so tests can see what mute/unMute and attach/detach reached.
 */
public class StandInMediaPlayerModule extends MediaPlayerModuleBase<PlayerView> {

    @Nullable
    private volatile StandInMediaPlayer player;

    public StandInMediaPlayerModule() {
    }

    @Override
    public Class<? extends PlayerView> getSupportedPlayerViewType() {
        return PlayerView.class;
    }

    @Override
    protected IMediaPlayer<PlayerView> createPlayer(StreamStatClient streamStatClient) {
        StandInMediaPlayer created = new StandInMediaPlayer(streamStatClient, this);
        player = created;
        return created;
    }

    /**
     * False while no player was created.
     */
    public boolean isMuted() {
        StandInMediaPlayer current = player;
        return current != null && current.muted;
    }

    /**
     * Null while no player was created or no display is set.
     */
    @Nullable
    public PlayerView getDisplay() {
        StandInMediaPlayer current = player;
        return current == null ? null : current.display;
    }
}
