/*
 * Extends the public player with a private rejection listener and a nullable session id.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.player.api.VelbedexPlayer;

public interface PrivateVelbedexPlayer extends VelbedexPlayer {

	void setPrivatePlayerApiListener(PrivatePlayerApiListener privatePlayerListener);

	void setSessionId(@Nullable String sessionId);
}
