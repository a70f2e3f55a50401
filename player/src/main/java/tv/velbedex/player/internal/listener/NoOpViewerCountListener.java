/*
 * Ignores current and total viewer counts, and the notices that either is disabled.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ViewerCountListener;

public class NoOpViewerCountListener implements ViewerCountListener {
	@Override
	public void onCurrentViewersUpdated(long currentViewers) {

	}

	@Override
	public void onCurrentViewersDisabled() {

	}

	@Override
	public void onTotalViewersUpdated(long totalViewers) {

	}

	@Override
	public void onTotalViewersDisabled() {

	}
}
