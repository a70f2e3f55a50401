package tv.velbedex.player.internal.streamselect;

/**
 * Why CdnSelector gave the result it gave.
 */
public enum CdnSelectorResultReason {
    /** No CDN config has arrived yet. */
    Initializing,
    /** The measured provider is being measured; no round has completed yet. */
    Measuring,
    /** A server was selected. */
    Selected,
    /** Every usable server is blacklisted. */
    Exhausted,
    /** No server is usable, even with an empty blacklist. */
    NoneAvailable
}
