package tv.velbedex.player.api;

import java.util.Calendar;

import javax.annotation.Nullable;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.plugin.MediaPlayerModule;

/**
 * The main public interface to Velbedex Video Player.<br/>
 * Controls initialization, playback, and stop/pause functions, some information related to the played content,
 * and connects different events, errors and data received from player.<br/>
 */
public interface VelbedexPlayer {

	/**
	 * Start player initialization and content loading with content descriptor
	 * @param contentDescriptor content information needed to setup the player
	 */
	void initWithContent(ContentDescriptor contentDescriptor);

	/**
	 * Extended version of {@link #initWithContent(ContentDescriptor)}, allows player initialization with
     * custom media player.
	 * @param contentDescriptor content information needed to setup the player
	 * @param mediaPlayerModule module supporting given media player to use, can be null
	 */
	void initWithContent(ContentDescriptor contentDescriptor, @Nullable MediaPlayerModule mediaPlayerModule);

	/**
	 * Set the view password to display restricted content.
	 * @param password plain text password
	 */
	void setPassword(@Nullable String password);

	/**
	 * Set the user's date of birth
	 * to display age-locked content.
	 * @param birthDate the date of birth as a calendar data type
	 */
	void setBirthDate(@Nullable Calendar birthDate);

	/**
	 * Set the hash to display hash-locked content.
	 * @param hash the hash string
	 */
	void setHash(@Nullable String hash);

	/**
	 * Set the view for the player surface.
	 * @param playerView the built-in or custom view for player
	 */
	void setPlayerView(@Nullable PlayerView playerView);

	/**
	 * Observe player events
	 * @param listener the listener to player events
	 */
	void setPlayerListener(PlayerListener listener);

	/**
	 * observe player errors
	 * @param listener an error listener, can be used for displaying an error panel to the user.
	 */
	void setErrorListener(ErrorListener listener);

	/**
	 * Observe position updates from player
	 * @param listener the ProgressListener
	 */
	void setProgressListener(ProgressListener listener);

	/**
	 * Observe player's buffering status.
	 * @param listener a buffering listener
	 */
	void setBufferingListener(BufferingListener listener);

	/**
	 * Observe viewer count data
	 * @param listener the ViewerCountListener
	 */
	void setViewerCountListener(ViewerCountListener listener);

	/**
	 * Observe when logo is clicked
	 * @param listener the LogoClickListener
	 */
	void setLogoClickListener(LogoClickListener listener);

	/**
	 * Observe metadata changes
	 * @param listener the MetaDataListener
	 */
	void setMetaDataListener(MetaDataListener listener);

	/**
	 * Listens for any media tracks change, even in adaptive streams
	 * @param mediaTrackChangeListener a media tracks changed listener
	 */
	void setMediaTracksChangeListener(MediaTrackChangeListener mediaTrackChangeListener);

	/**
	 * Gives information about VelbedexPlayer initialization status.
	 * @return initialization status of the player
	 */
	boolean isInitialized();

	/**
	 * Starts player playback.
	 */
	void play();

	/**
	 * Pauses playback.
	 */
	void pause();

	/**
	 * Seek to the given time in the content
	 */
	void seek(long seekTo);

	/**
	 * Stops playback.
	 */
	void stop();

	/**
	 * Connect the player.
	 */
	void connect();

	/**
	 * Disconnect the player.
	 */
	void disconnect();

	/**
	 * When player view resurfaced from background then reattach it with this method.
	 */
	void attach();

	/**
	 * Detaches the player view.
	 */
	void detach();

	/**
	 * Clears resources previously acquired by {@link VelbedexPlayer}.
	 */
	void destroy();

	/**
	 * Clears the previous player error.
	 */
	void clearError();

	/**
	 * Mute audio of media.
	 */
	void mute();
	
	/**
	 * Set audio volume to unmuted.
	 */
	void unMute();
	
	/**
	 * Selects a track for playback.
	 * 
	 * @param mediaTrackGroup A {@link MediaTrack} to be selected for playback.
	 * @param formatTracks An array of formats to be selected for the {@link MediaTrack} group.
	 */
	void selectTrackForRenderer(MediaTrack mediaTrackGroup, @Nullable int[] formatTracks);
	
	/**
	 * Selects the default track for the given track type.
	 */
	void selectDefaultTrack(MediaTrack.TrackType trackType);
	
	/**
	 * Disables all the tracks for a renderer.
	 * @param trackType what track type should be disabled
	 */
	void disableRenderer(MediaTrack.TrackType trackType);
    
    /**
     * Get API for interacting with {@link tv.velbedex.player.plugin.MediaPlayerModule}.
     *
     * @param <T> should be assignable from {@link tv.velbedex.player.plugin.MediaPlayerModule}
     * @return media player plugin specific API object.
     */
    <T extends MediaPlayerModule> T getMediaPlayerPlugin();
}
