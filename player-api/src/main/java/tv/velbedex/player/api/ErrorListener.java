package tv.velbedex.player.api;

/**
 * Each callback reports one distinct reason playback cannot go on. The password, age and hash
 * locks match setPassword, setBirthDate and setHash on VelbedexPlayer, which supply what the
 * content asks for.
 */
public interface ErrorListener{
	
	/**
	 * At the found stream URL the content is not any playable content,
	 * like application, text, or image, so the Velbedex Player cannot use it.
	 * */
	void onContentNotPlayable();
	/**
	 * There is no such content on the Velbedex. The user entered a wrong channel ID, or
	 * the content was banned on Velbedex.
	 * */
	void onNoSuchContent();
	/**
	 * This content is password protected, insert the password!
	 * */
	void onPasswordLock();
	/** 
	 * The content is not suitable for the users age group, enter a correct age!
	 * */
	void onAgeLock();
	/**
	 * The authentication hash is not valid, insert a new one to access this content!
	 * */
	void onHashLock();
	/**
	 * Geo restrictions rules the content, which cant be viewed from the user's country!
	 * */
	void onGeoLock();
	/**
	 * This content is restricted
	 * */
	void onRestricted();
	/**
	 * The user API key is not a valid API key! Insert a new one!
	 * */
	void onInvalidApiKey();
	/**
	 * limit for viewing this content reached
	 * */
	void onViewerHourLimitLock();
	/**
	 * There was some error during the connection or, view was removed
	 * */
	void onConnectionError();
	
	/**
	 * There was an unspecified error
	 * */
	void onUnknownError();
	
}
