/*
 * Plugin contract through which a media player names the PlayerView type it supports.
 */
package tv.velbedex.player.plugin;

import tv.velbedex.player.api.PlayerView;

public interface MediaPlayerModule {
	
	Class<? extends PlayerView> getSupportedPlayerViewType();
}
