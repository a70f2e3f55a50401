/*
 * Picks stream URLs from a list of complete access URLs, ignoring the CDN server, and rotates
 * through them as failures are reported. blackListStream records a failed URL, and getStreamHolder
 * returns the first URL not recorded. Once every URL is recorded, the record is cleared and the
 * list starts over. needsStreamSelect tells whether the current stream is still a listed URL that
 * has not failed.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Verify.verify;
import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.ums.InboundUmsMessage.StreamAccess;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessDirect;

public final class StreamHolderAssemblerDirect extends StreamHolderAssembler
{
    private final static Logger logger = LoggerFactory.getLogger(StreamHolderAssemblerDirect.class);

    private final List<StreamAccessDirect> accessList;

    /**
     * Grows with each reported failure and is emptied only when no access URL is left
     * unblacklisted.
     */
    private final Set<String> blackListedStreamUrls = new HashSet<>();

    public StreamHolderAssemblerDirect(final List<? extends StreamAccess> accessList)
    {
        for (StreamAccess streamAccess : accessList) {
            verify(streamAccess instanceof StreamAccessDirect);
        }
        this.accessList = (List) verifyNotNull(accessList);
    }

    @Override
    public StreamHolder getStreamHolder(final CdnServerHolder cdnServer)
    {
        // Example: with U1 blacklisted, URLs U1 and U2 yield U2; once both are blacklisted, the
        // loop falls through.
        for (StreamAccessDirect streamAccess : accessList) {
            if (!blackListedStreamUrls.contains(streamAccess.url)) {
                return createStreamHolder(streamAccess.url);
            }
        }

        logger.debug("Streams exhausted, clearing blacklist and trying again.");

        blackListedStreamUrls.clear();
        // After the clear, the first URL is offered again; an empty access list throws
        // IndexOutOfBoundsException here.
        return createStreamHolder(accessList.get(0).url);
    }

    @Override
    public void blackListStream(final StreamHolder failedStreamHolder)
    {
        // Any URL is recorded, even one not in the list; it only affects entries with an equal
        // URL.
        blackListedStreamUrls.add(failedStreamHolder.url);
    }

    @Override
    public boolean needsStreamSelect(final StreamHolder currentStreamHolder)
    {
        for (StreamAccessDirect streamAccess : accessList) {
            // Exact equality is required, and a listed URL that is blacklisted still asks for a
            // new selection.
            if (currentStreamHolder.url.equals(streamAccess.url) &&
                !blackListedStreamUrls.contains(currentStreamHolder.url)) {
                return false;
            }
        }
        return true;
    }

    private StreamHolder createStreamHolder(final String streamUrl)
    {
        return new StreamHolder(streamTypeForUrl(streamUrl), streamUrl);
    }

}
