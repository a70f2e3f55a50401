/*
 * Ignores buffering start and stop, for callers with no buffering listener.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.BufferingListener;

public class NoOpBufferingListener implements BufferingListener {

	@Override
	public void onBufferingStarted() {

	}

	@Override
	public void onBufferingStopped() {

	}
}
