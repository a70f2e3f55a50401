package tv.velbedex.ums;

/**
 * What the player tells the UMS about the application it plays in.
 */
public final class UmsConfig {
    public final String apiKey;
    public final String applicationId;

    public UmsConfig(String apiKey, String applicationId) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
    }
}
