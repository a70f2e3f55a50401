/*
 * Tests two converters that turn parsed UMS modules into player API data. Each input is parsed by
 * ModuleInfoType from single-quoted JSON, which org.json accepts, so the tests go through the same
 * parse the UmsClient uses.
 */
package tv.velbedex.player.internal;

import org.json.JSONObject;
import org.junit.Test;

import com.google.common.base.Optional;

import static org.junit.Assert.assertEquals;

import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;

public class ConvertersTest {
    private static InboundUmsMessage.Meta meta(String json) {
        return ModuleInfoType.meta.parse(new JSONObject(json)).meta;
    }

    private static ChatAndSocialStreamData chat(String json) {
        return new ChatAndSocialStreamDataConverter().apply(ModuleInfoType.chat.parse(new JSONObject(json)).chat);
    }

    @Test
    public void liveMediaDateComesFromWentOnlineUntilABroadcastStartTimeArrives() {
        MetaDataMergerConverter converter = new MetaDataMergerConverter(ContentType.LIVE);
        // wentOnlineInUnixTs is in seconds and mediaDate in milliseconds: 1500000000 becomes
        // 1500000000000.
        assertEquals(new MetaData("T", null, "U", null, 1500000000000L, false),
                converter.apply(meta("{'title':'T','tagline':null,'userName':'U','wentOnlineInUnixTs':1500000000}")));
        // A broadcast start time replaces the date, also converted from seconds to milliseconds.
        assertEquals(new MetaData("T", null, "U", null, 1600000000000L, false),
                converter.apply(Optional.of(1600000000L)));
        // Once a start time has come, a later meta's wentOnline no longer changes the date.
        assertEquals(Long.valueOf(1600000000000L), converter.apply(meta("{'wentOnlineInUnixTs':1500000000}")).mediaDate);
        // An absent start time clears the date rather than falling back to wentOnline.
        assertEquals(null, converter.apply(Optional.<Long>absent()).mediaDate);
    }

    @Test
    public void settingsAreKeptOnlyForAnEnabledFeature() {
        String settings = "'chatSettings':{'server':'irc','roomName':'r'},'socialStreamSettings':{'prefix':'<','suffix':'>'}";
        // Settings of a disabled feature are dropped even though the JSON has them.
        assertEquals(new ChatAndSocialStreamData(true, false, new ChatAndSocialStreamData.ChatSettings("irc", "r"), null),
                chat("{'chatEnabled':true,'socialStreamEnabled':false," + settings + "}"));
        // A missing chatEnabled reads as false, so the chat settings are dropped here.
        assertEquals(new ChatAndSocialStreamData(false, true, null, new ChatAndSocialStreamData.SocialStreamSettings("<", ">")),
                chat("{'socialStreamEnabled':true," + settings + "}"));
    }
}
