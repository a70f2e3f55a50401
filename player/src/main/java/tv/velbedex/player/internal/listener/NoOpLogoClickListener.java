/*
 * Ignores logo clicks, dropping the URI it gets.
 */
package tv.velbedex.player.internal.listener;

import java.net.URI;

import tv.velbedex.player.api.LogoClickListener;

public class NoOpLogoClickListener implements LogoClickListener {
	@Override
	public void onLogoClick(URI url) {

	}
}
