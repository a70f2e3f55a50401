package tv.velbedex.player.internal.util;

import java.util.Locale;

import javax.annotation.Nullable;

import com.google.common.base.Strings;

public final class UserAgent {

    private UserAgent() {
    }

    // applicationId/applicationVersion (osName/osVersion) VelbedexPlayerSDK/playerSdkVersion mediaPlayerAndVersion
    private static final String userAgentPattern = "%s/%s (%s/%s) VelbedexPlayerSDK/%s %s";

    /**
     * Builds the string with no media player part.
     */
    public static String build(String applicationId, String applicationVersion, String osName, String osVersion, String playerSdkVersion) {
        return build(applicationId, applicationVersion, osName, osVersion, playerSdkVersion, null);
    }

    public static String build(String applicationId, String applicationVersion, String osName, String osVersion, String playerSdkVersion, @Nullable String mediaPlayerAndVersion) {
        // A null media player leaves a trailing space that trim removes. For example,
        // ("app","1.0","Android","9","2.0") gives "app/1.0 (Android/9) VelbedexPlayerSDK/2.0".
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, userAgentPattern, applicationId, applicationVersion, osName, osVersion, playerSdkVersion, Strings.nullToEmpty(mediaPlayerAndVersion)).trim();
    }
}
