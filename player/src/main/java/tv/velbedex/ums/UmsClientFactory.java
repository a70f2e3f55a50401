/*
 * Creates the UmsClient for a content from its host builder, config and listener.
 */
package tv.velbedex.ums;

import tv.velbedex.content.ContentDescriptor;

public interface UmsClientFactory {
    UmsClient create(ContentDescriptor contentDescriptor, UmsHostBuilder umsHostBuilder, UmsConfig umsConfig,
                     UmsClient.UmsClientListener umsClientListener);
}
