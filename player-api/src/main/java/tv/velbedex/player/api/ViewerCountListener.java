package tv.velbedex.player.api;

/**
 * Current and total viewer counts are reported separately, and each has its own callback for when
 * that value is disabled.
 */
public interface ViewerCountListener {

	/**
	 * Current viewer count message was received and the count value is enabled
	 */
	void onCurrentViewersUpdated(long currentViewers);

	/**
	 * Current viewer count value is disabled
	 */
	void onCurrentViewersDisabled();
	
	/**
	 * Total viewer count message was received and the count value is enabled
	 */
	void onTotalViewersUpdated(long totalViewers);
	
	/**
	 * Total viewer count value is disabled
	 */
	void onTotalViewersDisabled();
}
