package tv.velbedex.player.api;

/**
 * Carries stream metadata and the chat and social feed, including the notice that the feed is
 * disabled.
 */
public interface MetaDataListener {

	/**
	 * A metadata object was instantiated and fired.
	 */
	void onMetaData(MetaData metaData);

	/**
	 * Called when new metadata is received for Chat and Social stream.
	 */
	void onChatAndSocialStreamData(ChatAndSocialStreamData chatAndSocialStreamData);
	
	/**
	 * Called when the player receives the message that C&S is disabled
	 */
	void onChatAndSocialStreamDisabled();

}
