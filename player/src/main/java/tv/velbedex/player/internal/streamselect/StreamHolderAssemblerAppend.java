/*
 * Builds stream URLs in the mode where the CDN address is passed as a query parameter of a fixed
 * access URL. getStreamHolder uses the first access entry. needsStreamSelect tells whether the
 * current stream still matches one of the entries. Stream blacklisting is ignored, so only the CDN
 * server changes between attempts.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.List;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Verify.verify;
import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.ums.InboundUmsMessage.StreamAccess;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessAppend;

public final class StreamHolderAssemblerAppend extends StreamHolderAssembler
{
    private final static Logger logger = LoggerFactory.getLogger(StreamHolderAssemblerAppend.class);

    private final List<StreamAccessAppend> accessList;

    public StreamHolderAssemblerAppend(final List<? extends StreamAccess> accessList)
    {
        // Every entry must be a StreamAccessAppend for the unchecked cast below to hold; any other
        // type fails with VerifyException at construction.
        for (StreamAccess streamAccess : accessList) {
            verify(streamAccess instanceof StreamAccessAppend);
        }
        this.accessList = (List) verifyNotNull(accessList);
    }

    @Override
    public StreamHolder getStreamHolder(final CdnServerHolder cdnServer)
    {
        if (accessList.size() > 1) {
            logger.warn("AccessMode.APPEND contains more than one StreamAccess!");
        }
        // Only the first entry is used; an empty list throws IndexOutOfBoundsException here.
        final StreamAccessAppend streamAccessAppend = accessList.get(0);
        // Host and path are concatenated as they are, so host "h" and path "/p" give "h/p".
        final String cdnUrl = cdnServer.cdnServer.host + cdnServer.cdnServer.path;

        // setQueryParameter replaces any existing value of that parameter, and HttpUrl
        // percent-encodes the CDN string in the query.
        final HttpUrl.Builder builder =
            HttpUrl.parse(streamAccessAppend.url)
                   .newBuilder()
                   .setQueryParameter(streamAccessAppend.parameter, cdnUrl);

        // The stream type comes from the access URL, not from the assembled one, and the holder
        // also carries the CDN server.
        return new StreamHolder(streamTypeForUrl(streamAccessAppend.url), builder.toString(), cdnServer);
    }

    @Override
    public void blackListStream(final StreamHolder failedStreamHolder)
    {
        // No-op
    }

    @Override
    public boolean needsStreamSelect(final StreamHolder currentStreamHolder)
    {
        for (StreamAccessAppend streamAccess : accessList) {
            // A substring match, so a URL that extends an access URL with extra query text still
            // counts as current.
            if (currentStreamHolder.url.contains(streamAccess.url)) {
                return false;
            }
        }
        return true;
    }

}
