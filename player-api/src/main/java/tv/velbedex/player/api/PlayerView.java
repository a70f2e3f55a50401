package tv.velbedex.player.api;

/**
 * View used by the player to display the content.
 */
public interface PlayerView
{
    /**
     * The new aspect ratio to be applied.
     *
     * @param aspectRatio the new aspect ratio as a positive double value.
     */
    void setAspectRatio(double aspectRatio);

    /**
     * Reset the aspect ratio to the original size.
     */
    void resetAspectRatio();
}
