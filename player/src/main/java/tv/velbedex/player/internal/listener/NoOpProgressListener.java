/*
 * Ignores position and duration updates, duration disabling and completion.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ProgressListener;

public class NoOpProgressListener implements ProgressListener {
	@Override
	public void onPositionUpdated(long positionMs) {

	}

	@Override
	public void onDurationUpdated(long durationMs) {

	}

	@Override
	public void onDurationDisabled() {

	}

	@Override
	public void onCompleted() {

	}
}
