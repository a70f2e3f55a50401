/*
 * Declares the commands that the choreographer issues as side effects: scheduling a delayed event,
 * connecting, reconnecting, disconnecting and shutting down the UMS client, storing access
 * credentials, and checking, preparing, driving and releasing the media player, including mute and
 * track choice.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;

interface PlayerChoreographerActions {

	void scheduleEvent(PlayerChoreographerEvent event, Duration time);

	void umsDisconnect();

	/**
	 * Each credential setter takes null, as does setSessionId, so a value can be cleared as well
	 * as set.
	 */
	void setPassword(@Nullable String password);

	void setBirthDate(@Nullable LocalDate birthDate);

	void setHash(@Nullable String hash);

	void setSessionId(@Nullable String sessionId);

	void umsConnect();

	void umsReconnect();

	void shutdownUmsClient();

	void checkStream(StreamHolder streamHolder);

	void initMediaPlayer(StreamHolder streamHolder);

	void startMediaPlayer();

	void pauseMediaPlayer();

	void seekMediaPlayer(Duration position);

	void stopMediaPlayer();

	void shutdownMediaPlayer();

	void mute();

	void unMute();

	void selectTrack(TrackSelectionHolder trackSelectionHolder);

	void selectDefaultTrack(MediaTrack.TrackType trackType);

	void disableRenderer(MediaTrack.TrackType trackType);
}
