/*
 * Ignores metadata and chat and social stream data, and also the disabled notice.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;

public class NoOpMetaDataListener implements MetaDataListener {
	@Override
	public void onMetaData(MetaData metaData) {

	}

	@Override
	public void onChatAndSocialStreamData(ChatAndSocialStreamData chatAndSocialStream) {

	}

	@Override
	public void onChatAndSocialStreamDisabled() {

	}
}
