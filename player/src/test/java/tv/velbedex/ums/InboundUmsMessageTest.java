/*
 * Checks the parsing of inbound UMS messages. Reject reasons map to their Reject subclasses, and
 * ModuleInfoType builds the stream and CDN config modules from JSON. The JSON uses single quotes,
 * which org.json accepts, and each test checks the parsed fields, including the defaults for
 * members left out.
 */
package tv.velbedex.ums;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.google.common.base.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tv.velbedex.ums.InboundUmsMessage.CdnConfig;
import tv.velbedex.ums.InboundUmsMessage.CdnLocation;
import tv.velbedex.ums.InboundUmsMessage.CdnProvider;
import tv.velbedex.ums.InboundUmsMessage.CdnServer;
import tv.velbedex.ums.InboundUmsMessage.ContentAccess;
import tv.velbedex.ums.InboundUmsMessage.Reject;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessAppend;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessDirect;
import tv.velbedex.ums.InboundUmsMessage.StreamFormatHolder;
import tv.velbedex.ums.InboundUmsMessage.StreamModule;

public class InboundUmsMessageTest {
    @Test
    public void everyProtocolReasonGetsItsRejectTypeAndAnyOtherAPlainReject() {
        // Matches rejects index by index. The last reason is unknown and must give a plain Reject
        // that carries it.
        String[] reasons = {"passwordLock", "ageLock", "hashLock", "nonexistent", "referrerLock", "geoLock",
                "playerSdkLock", "viewerHourLimitLock", "invalidApplication", "somethingNew"};
        Reject[] rejects = {new InboundUmsMessage.PasswordLock(), new InboundUmsMessage.AgeLock(),
                new InboundUmsMessage.HashLock(), new InboundUmsMessage.Nonexistent(),
                new InboundUmsMessage.ReferrerLock(), new InboundUmsMessage.GeoLock(),
                new InboundUmsMessage.PlayerSdkLock(), new InboundUmsMessage.ViewerHourLimitLock(),
                new InboundUmsMessage.InvalidApplicationReject(), new Reject("somethingNew")};
        for (int i = 0; i < reasons.length; i++) {
            // equals compares the class and the reason.
            assertEquals(rejects[i], Reject.forReason(reasons[i]));
        }
    }

    @Test
    public void streamModuleParsesItsFormatsAndAccessLists() {
        // hlsImproved uses APPEND with a parameter, mp4 uses DIRECT with two URLs, and hlsRfc is
        // left out.
        StreamModule stream = ModuleInfoType.stream.parse(new JSONObject("{'online':true,'streamFormats':{"
                + "'hlsImproved':{'accessMode':'APPEND','accessList':[{'url':'http://example.invalid/playlist.m3u8','parameter':'cdn'}]},"
                + "'mp4':{'accessMode':'DIRECT','accessList':[{'url':'http://example.invalid/a.mp4'},{'url':'http://example.invalid/b.mp4'}]}}}"));
        assertTrue(stream.isOnline());
        StreamFormatHolder formats = stream.streamOutline.streamFormats;
        // A format missing from the JSON is an absent Optional, not null.
        assertFalse(formats.hlsRfc.isPresent());
        ContentAccess append = formats.hlsImproved.get().contentAccess;
        assertEquals(ContentAccess.AccessMode.APPEND, append.accessMode);
        assertEquals("http://example.invalid/playlist.m3u8", append.accessList.get(0).url);
        // APPEND entries are StreamAccessAppend and carry the name of the query parameter; the
        // cast fails if they are not.
        assertEquals("cdn", ((StreamAccessAppend) append.accessList.get(0)).parameter);
        ContentAccess direct = formats.mp4.get().contentAccess;
        assertEquals(ContentAccess.AccessMode.DIRECT, direct.accessMode);
        assertEquals(2, direct.accessList.size());
        assertTrue(direct.accessList.get(1) instanceof StreamAccessDirect);
        assertEquals("http://example.invalid/b.mp4", direct.accessList.get(1).url);
        // An empty object still parses: online defaults to false and every format is absent.
        StreamModule empty = ModuleInfoType.stream.parse(new JSONObject("{}"));
        assertFalse(empty.isOnline());
        assertFalse(empty.streamOutline.streamFormats.mp4.isPresent());
    }

    @Test
    public void cdnConfigParsesProvidersLocationsAndServers() {
        CdnConfig config = ModuleInfoType.cdnConfig.parse(new JSONObject("{'protocol':'http','cdnProviders':["
                + "{'name':'best','useBestServer':true,'cdnLocations':[{'location':'eu','cdnFallbackEnabled':true,"
                + "'cdnServers':[{'host':'a.cdn','path':'/x'},{'host':'b.cdn'}]}]},"
                + "{'name':'plain','cdnLocations':[{'cdnServers':[]}]}]}")).cdnConfig;
        assertEquals("http", config.protocol);
        CdnProvider best = config.cdnProviders.get(0);
        assertEquals("best", best.name);
        assertTrue(best.useBestServer);
        CdnLocation eu = best.cdnLocations.get(0);
        // location is a Guava Optional that holds the name when present.
        assertEquals(Optional.of("eu"), eu.location);
        assertTrue(eu.cdnFallbackEnabled);
        List<CdnServer> servers = eu.cdnServers;
        // A server's toString joins host and path; with no path it is the host alone.
        assertEquals("a.cdn/x b.cdn", servers.get(0) + " " + servers.get(1));
        CdnProvider plain = config.cdnProviders.get(1);
        assertFalse(plain.useBestServer);
        assertFalse(plain.cdnLocations.get(0).location.isPresent());
        // A missing cdnFallbackEnabled, like a missing useBestServer, reads as false.
        assertFalse(plain.cdnLocations.get(0).cdnFallbackEnabled);
        // An empty server array parses as an empty list, not as absent.
        assertTrue(plain.cdnLocations.get(0).cdnServers.isEmpty());
    }
}
