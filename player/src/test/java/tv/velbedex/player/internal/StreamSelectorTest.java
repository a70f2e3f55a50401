/*
 * Checks which stream the StreamSelector picks. Each case builds a stream module from a JSON list
 * of formats, hands it to one selector and inspects the StreamHolder returned. The cases cover the
 * order of preference among formats, rewriting an APPEND URL for a CDN server, and stepping past
 * blacklisted URLs in a DIRECT access list.
 */
package tv.velbedex.player.internal;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import tv.velbedex.player.internal.streamselect.CdnServerHolder;
import tv.velbedex.ums.ModuleInfoType;

public class StreamSelectorTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with a fresh
     * selector. Within one test, state such as the blacklist carries over from one selection to
     * the next.
     */
    private final StreamSelector selector = new StreamSelector();

    /**
     * Builds one JSON member: a format with DIRECT access and a single URL. org.json accepts
     * single-quoted strings, so the URL only needs to contain no quote.
     */
    private static String direct(String format, String url) {
        return "'" + format + "':{'accessMode':'DIRECT','accessList':[{'url':'" + url + "'}]}";
    }

    private StreamHolder select(String formats, CdnServerHolder cdnServer) {
        // Sets the module on every call, so the selector sees only the formats given here.
        selector.setStreamModule(ModuleInfoType.stream.parse(new JSONObject("{'online':true,'streamFormats':{" + formats + "}}")));
        return selector.selectProviderAndStream(cdnServer);
    }

    @Test
    public void prefersHlsImprovedThenHlsRfcThenMp4() {
        String improved = direct("hlsImproved", "http://example.invalid/i/playlist.m3u8");
        String rfc = direct("hlsRfc", "http://example.invalid/r/playlist.m3u8");
        String mp4 = direct("mp4", "http://example.invalid/v.mp4");
        // The formats are listed worst first in the JSON, so the result shows that the choice
        // follows the format kind, not the order given.
        assertEquals("http://example.invalid/i/playlist.m3u8", select(mp4 + "," + rfc + "," + improved, null).url);
        assertEquals("http://example.invalid/r/playlist.m3u8", select(mp4 + "," + rfc, null).url);
        assertEquals("http://example.invalid/v.mp4", select(mp4, null).url);
    }

    @Test
    public void appendSetsTheParameterToTheCdnServer() {
        CdnServerHolder server = new CdnServerHolder(ModuleInfoType.cdnConfig.parse(new JSONObject("{'protocol':'http',"
                + "'cdnProviders':[{'name':'p','cdnLocations':[{'cdnServers':[{'host':'a.cdn','path':'/x'}]}]}]}"))
                .cdnConfig.cdnProviders.get(0).cdnLocations.get(0).cdnServers.get(0), "p");
        StreamHolder stream = select("'hlsRfc':{'accessMode':'APPEND','accessList':"
                + "[{'url':'http://example.invalid/playlist.m3u8?cdn=old&k=1','parameter':'cdn'}]}", server);
        // The expected URL drops the old cdn value, keeps k=1 and appends cdn as host plus path,
        // with the slash encoded as %2F.
        assertEquals("http://example.invalid/playlist.m3u8?k=1&cdn=a.cdn%2Fx", stream.url);
        assertEquals(StreamHolder.StreamType.HLS, stream.streamType);
        assertSame(server, stream.cdnServer);
        assertTrue(selector.needsCdnServer());
    }

    @Test
    public void directBlacklistMovesToTheNextUrlAndCyclesWhenAllAreBlacklisted() {
        StreamHolder first = select("'mp4':{'accessMode':'DIRECT','accessList':"
                + "[{'url':'http://example.invalid/playlist.m3u8'},{'url':'http://example.invalid/v.mp4'}]}", null);
        assertFalse(selector.needsCdnServer());
        // The type follows the URL's extension, so .m3u8 gives HLS even under the mp4 key.
        assertEquals(StreamHolder.StreamType.HLS, first.streamType);
        assertFalse(selector.needsStreamSelect());
        selector.blackListStream(first);
        assertTrue(selector.needsStreamSelect());
        StreamHolder second = selector.selectProviderAndStream(null);
        assertEquals("http://example.invalid/v.mp4", second.url);
        assertEquals(StreamHolder.StreamType.MP4, second.streamType);
        selector.blackListStream(second);
        // Once both URLs are blacklisted the selector starts over at the first one, and
        // needsStreamSelect turns false again.
        assertEquals(first.url, selector.selectProviderAndStream(null).url);
        assertFalse(selector.needsStreamSelect());
    }
}
