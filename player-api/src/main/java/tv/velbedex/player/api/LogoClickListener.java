package tv.velbedex.player.api;

import java.net.URI;

/**
 * Listener for clicks on a logo shown over the content.
 */
public interface LogoClickListener {
	/**
	 * A logo was clicked.
	 * @param url the address the logo links to
	 */
	void onLogoClick(URI url);
}
