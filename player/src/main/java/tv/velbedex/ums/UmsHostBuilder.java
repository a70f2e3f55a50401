/*
 * Holds the host and the content for the UMS URL and formats them on build. The setters return the
 * builder for chaining, and build throws Guava's VerifyException when no content descriptor was
 * set.
 */
package tv.velbedex.ums;

import java.util.Locale;

import javax.annotation.Nullable;

import com.google.common.base.Verify;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;

/**
 * Builds the UMS WebSocket URL of a content: ws://{host}/ums/{live|recorded}/{contentId}.
 */
public final class UmsHostBuilder {
    static final String DEFAULT_UMS_HOST = "ums.velbedex.tv";

    @Nullable private String umsBaseHost;
    @Nullable private ContentDescriptor contentDescriptor;

    /**
     * A host name with an optional port; null means the default UMS host.
     */
    public UmsHostBuilder setUmsBaseHost(@Nullable String umsBaseHost) {
        this.umsBaseHost = umsBaseHost;
        return this;
    }

    public UmsHostBuilder setContentDescriptor(ContentDescriptor contentDescriptor) {
        this.contentDescriptor = contentDescriptor;
        return this;
    }

    public String build() {
        final ContentDescriptor content = Verify.verifyNotNull(contentDescriptor, "No content descriptor set");
        return String.format(Locale.US, "ws://%s/ums/%s/%s",
                umsBaseHost == null ? DEFAULT_UMS_HOST : umsBaseHost,
                content.contentType == ContentType.LIVE ? "live" : "recorded",
                content.contentId);
    }
}
