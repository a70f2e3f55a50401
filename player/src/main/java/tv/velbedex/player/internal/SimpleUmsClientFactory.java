/*
 * Builds UMS clients that all share the one user agent string given at construction. create passes
 * that agent along with its own arguments, reordered to fit the UmsClient constructor.
 */
package tv.velbedex.player.internal;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

public class SimpleUmsClientFactory implements UmsClientFactory {

	private final String userAgent;

	public SimpleUmsClientFactory(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public UmsClient create(ContentDescriptor contentDescriptor, UmsHostBuilder umsHostBuilder, UmsConfig umsConfig, UmsClient.UmsClientListener umsClientListener) {
		return new UmsClient(umsHostBuilder, umsConfig, contentDescriptor, userAgent, umsClientListener);
	}
}
