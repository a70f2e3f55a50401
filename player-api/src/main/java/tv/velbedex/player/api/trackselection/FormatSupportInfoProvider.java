package tv.velbedex.player.api.trackselection;

/**
 * Interface for the determination of the format support for a given {@link MediaFormat}
 */
public interface FormatSupportInfoProvider {
    /**
     * Retrieves the support state for the given {@code mediaFormat}.
     *
     * @return true if the format is supported for a device, false otherwise.
     */
    boolean isSupported(MediaFormat mediaFormat);
}
