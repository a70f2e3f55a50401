/*
 * Placeholder player listener whose six state callbacks, from onInitialized to
 * onWaitingForContent, all throw IllegalStateException. A state change reported before
 * setPlayerListener runs therefore fails at once.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.PlayerListener;

public final class NotSetPlayerListener implements PlayerListener {

	private static final String MESSAGE = "PlayerListener should have been set by now. Call setPlayerListener first!";

	@Override
	public void onInitialized() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onStopped() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onContentReady() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onPlaying() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onPaused() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onWaitingForContent() {
		throw new IllegalStateException(MESSAGE);
	}
}
