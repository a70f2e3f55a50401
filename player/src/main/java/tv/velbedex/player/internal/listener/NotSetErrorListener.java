/*
 * Placeholder error listener whose every callback, from onNoSuchContent through onUnknownError,
 * throws IllegalStateException with one shared message. A player that reports an error before
 * setErrorListener has been called fails at once rather than dropping the error. Once a real
 * listener is set, this object receives nothing more.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ErrorListener;

public final class NotSetErrorListener implements ErrorListener {

	/**
	 * Names setErrorListener so the exception says which call was missing.
	 */
	private static final String MESSAGE = "ErrorListener should have been set by now. Call setErrorListener first!";

	@Override
	public void onNoSuchContent() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onContentNotPlayable() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onPasswordLock() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onAgeLock() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onHashLock() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onGeoLock() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onRestricted() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onInvalidApiKey() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onViewerHourLimitLock() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onConnectionError() {
		throw new IllegalStateException(MESSAGE);
	}

	@Override
	public void onUnknownError() {
		throw new IllegalStateException(MESSAGE);
	}
}
