package tv.velbedex.player;

import javax.annotation.Nullable;

import tv.velbedex.player.api.VelbedexPlayer;
import tv.velbedex.player.internal.VelbedexPlayerImpl;
import tv.velbedex.player.plugin.MediaPlayerModule;

/**
 * The public way to make a {@link VelbedexPlayer}.
 */
public final class VelbedexPlayerFactory {

    private VelbedexPlayerFactory() {
    }

    /**
     * @param apiKey the application's Velbedex API key
     * @param applicationId the application's id, as registered at Velbedex
     * @param applicationVersion the application's version, sent in the user agent
     * @param defaultMediaPlayerModule the module that plays when initWithContent names none
     * @param umsHost the UMS host (and port) to connect to; null for Velbedex's own
     */
    public static VelbedexPlayer createPlayer(String apiKey, String applicationId, String applicationVersion,
                                              MediaPlayerModule defaultMediaPlayerModule, @Nullable String umsHost) {
        return new VelbedexPlayerImpl(apiKey, applicationId, applicationVersion, defaultMediaPlayerModule, umsHost);
    }
}
