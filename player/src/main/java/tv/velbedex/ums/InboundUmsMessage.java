/*
 * Maps JSON sent by the UMS onto Java values, with one nested static type per kind of message
 * part. Each module type's constructor takes the module's JSON object and builds its children from
 * it in turn, such as CdnConfig to providers, locations and servers, or StreamModule to formats,
 * ContentAccess and its access entries. Required fields are read with the org.json getters, so a
 * missing one makes parsing throw JSONException. Optional fields become Guava Optionals through
 * the private helpers at the end. Reject.forReason picks a Reject subclass from the reason string.
 */
package tv.velbedex.ums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.common.base.Optional;

/**
 * The messages the UMS sends: the reject reasons and the module objects of moduleInfo messages,
 * read from their JSON with the field names of the wire protocol.
 */
public final class InboundUmsMessage {

    /**
     * Private, so the class serves only as a namespace for its nested types.
     */
    private InboundUmsMessage() {
    }

    /* ===== rejects ===== */

    /**
     * The UMS refused the connection. A reason the player has no type for stays a plain Reject.
     */
    public static class Reject {
        public final String reason;

        public Reject(String reason) {
            this.reason = reason;
        }

        /**
         * Each known wire reason maps to its subclass, whose constructor passes the same string
         * back up, so forReason("geoLock").reason is still "geoLock". An unmatched string such as
         * "fooLock" is kept unchanged in the plain Reject.
         */
        static Reject forReason(String reason) {
            switch (reason) {
                case "passwordLock": return new PasswordLock();
                case "ageLock": return new AgeLock();
                case "hashLock": return new HashLock();
                case "nonexistent": return new Nonexistent();
                case "referrerLock": return new ReferrerLock();
                case "geoLock": return new GeoLock();
                case "playerSdkLock": return new PlayerSdkLock();
                case "viewerHourLimitLock": return new ViewerHourLimitLock();
                case "invalidApplication": return new InvalidApplicationReject();
                default: return new Reject(reason);
            }
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            // Comparing classes rather than using instanceof means a plain Reject holding
            // "geoLock" is not equal to a GeoLock, even though both hold the same reason.
            // forReason never builds the former for a matched reason.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Reject that = (Reject) o;
            return reason.equals(that.reason);
        }

        @Override
        public int hashCode() {
            return reason.hashCode();
        }

        @Override
        public String toString() {
            // Prints the runtime class name, so forReason("geoLock") shows as GeoLock{geoLock} and
            // an unmatched reason as Reject{...}.
            return getClass().getSimpleName() + "{" + reason + '}';
        }
    }

    /**
     * Each subclass fixes its reason to the string forReason matches on, so callers can branch on
     * type instead of comparing text.
     */
    public static final class PasswordLock extends Reject {
        public PasswordLock() {
            super("passwordLock");
        }
    }

    public static final class AgeLock extends Reject {
        public AgeLock() {
            super("ageLock");
        }
    }

    public static final class HashLock extends Reject {
        public HashLock() {
            super("hashLock");
        }
    }

    public static final class Nonexistent extends Reject {
        public Nonexistent() {
            super("nonexistent");
        }
    }

    public static final class ReferrerLock extends Reject {
        public ReferrerLock() {
            super("referrerLock");
        }
    }

    public static final class GeoLock extends Reject {
        public GeoLock() {
            super("geoLock");
        }
    }

    public static final class PlayerSdkLock extends Reject {
        public PlayerSdkLock() {
            super("playerSdkLock");
        }
    }

    public static final class ViewerHourLimitLock extends Reject {
        public ViewerHourLimitLock() {
            super("viewerHourLimitLock");
        }
    }

    public static final class InvalidApplicationReject extends Reject {
        public InvalidApplicationReject() {
            super("invalidApplication");
        }
    }

    /* ===== cdnConfig ===== */

    public static final class CdnConfigModule {
        public final CdnConfig cdnConfig;

        /**
         * The config fields sit directly in the module object, so CdnConfig reads the same JSON
         * rather than a nested key.
         */
        CdnConfigModule(JSONObject json) {
            cdnConfig = new CdnConfig(json);
        }
    }

    public static final class CdnConfig {
        /** The protocol of the CDN servers' URLs, like "http". */
        public final String protocol;
        public final List<CdnProvider> cdnProviders = new ArrayList<>();

        CdnConfig(JSONObject json) {
            // protocol and cdnProviders are required: a missing one throws JSONException and no
            // CdnConfig is built. Providers keep the order of the JSON array.
            protocol = json.getString("protocol");
            final JSONArray providers = json.getJSONArray("cdnProviders");
            for (int i = 0; i < providers.length(); i++) {
                cdnProviders.add(new CdnProvider(providers.getJSONObject(i)));
            }
        }
    }

    public static final class CdnProvider {
        public final String name;
        /** The servers of this provider are measured and the fastest location is used. */
        public final boolean useBestServer;
        public final List<CdnLocation> cdnLocations = new ArrayList<>();

        CdnProvider(JSONObject json) {
            name = json.getString("name");
            // optBoolean yields false when the key is missing, so providers default to not being
            // measured. The same default holds for cdnFallbackEnabled below.
            useBestServer = json.optBoolean("useBestServer");
            final JSONArray locations = json.getJSONArray("cdnLocations");
            for (int i = 0; i < locations.length(); i++) {
                cdnLocations.add(new CdnLocation(locations.getJSONObject(i)));
            }
        }

        @Override
        public String toString() {
            return "CdnProvider{" + name + '}';
        }
    }

    public static final class CdnLocation {
        public final Optional<String> location;
        /** Servers of other providers may be used when this location has none left. */
        public final boolean cdnFallbackEnabled;
        public final List<CdnServer> cdnServers = new ArrayList<>();

        CdnLocation(JSONObject json) {
            // Unlike the provider name, a location may be missing or JSON null, and it is then
            // absent.
            location = optString(json, "location");
            cdnFallbackEnabled = json.optBoolean("cdnFallbackEnabled");
            final JSONArray servers = json.getJSONArray("cdnServers");
            for (int i = 0; i < servers.length(); i++) {
                cdnServers.add(new CdnServer(servers.getJSONObject(i)));
            }
        }

        @Override
        public String toString() {
            return "CdnLocation{" + location.orNull() + '}';
        }
    }

    public static final class CdnServer {
        public final String host;
        public final String path;

        CdnServer(JSONObject json) {
            host = json.getString("host");
            // optString gives an empty string when path is missing, so equals, hashCode and
            // toString can use path directly. Host "cdn1" with path "/live" prints as cdn1/live,
            // and with no path as cdn1.
            path = json.optString("path");
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CdnServer that = (CdnServer) o;
            // Equality depends only on host and path, not on which location or provider the server
            // came from.
            if (!host.equals(that.host)) {
                return false;
            }
            return path.equals(that.path);
        }

        @Override
        public int hashCode() {
            int result = host.hashCode();
            result = 31 * result + path.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return host + path;
        }
    }

    /* ===== stream ===== */

    public static final class StreamModule {
        private final boolean online;
        public final StreamOutline streamOutline;

        StreamModule(JSONObject json) {
            // A missing online flag reads as false, so such a stream counts as offline.
            online = json.optBoolean("online");
            // The outline is read from the module object itself, not from a nested key.
            streamOutline = new StreamOutline(json);
        }

        public boolean isOnline() {
            return online;
        }
    }

    public static final class StreamOutline {
        public final StreamFormatHolder streamFormats;

        StreamOutline(JSONObject json) {
            // Without streamFormats an empty object is used, so the holder is still built and all
            // three formats come out absent instead of throwing.
            streamFormats = new StreamFormatHolder(json.optJSONObject("streamFormats", new JSONObject()));
        }
    }

    /**
     * The formats the player can play; any of them may be missing.
     */
    public static final class StreamFormatHolder {
        public final Optional<SimpleStreamFormat> hlsImproved;
        public final Optional<SimpleStreamFormat> hlsRfc;
        public final Optional<SimpleStreamFormat> mp4;

        StreamFormatHolder(JSONObject json) {
            hlsImproved = SimpleStreamFormat.opt(json, "hlsImproved");
            hlsRfc = SimpleStreamFormat.opt(json, "hlsRfc");
            mp4 = SimpleStreamFormat.opt(json, "mp4");
        }
    }

    public static final class SimpleStreamFormat {
        public final ContentAccess contentAccess;

        SimpleStreamFormat(JSONObject json) {
            contentAccess = new ContentAccess(json);
        }

        static Optional<SimpleStreamFormat> opt(JSONObject json, String key) {
            final JSONObject format = json.optJSONObject(key);
            // optJSONObject returns null both when the key is missing and when its value is not an
            // object, so either case gives an absent format.
            return format == null ? Optional.<SimpleStreamFormat>absent() : Optional.of(new SimpleStreamFormat(format));
        }
    }

    /**
     * How the stream URL is made: APPEND adds the CDN server to the one access URL, DIRECT takes
     * the access URLs as they are.
     */
    public static final class ContentAccess {
        public enum AccessMode {
            APPEND,
            DIRECT
        }

        public final AccessMode accessMode;
        /**
         * Each entry's runtime type follows accessMode: every entry is a StreamAccessAppend under
         * APPEND and a StreamAccessDirect under DIRECT, so callers can cast after checking the
         * mode.
         */
        public final List<? extends StreamAccess> accessList;

        ContentAccess(JSONObject json) {
            // valueOf matches constant names exactly, so the string must be APPEND or DIRECT in
            // capitals. Anything else throws IllegalArgumentException, which is not a
            // JSONException.
            accessMode = AccessMode.valueOf(json.getString("accessMode"));
            final JSONArray array = json.getJSONArray("accessList");
            final List<StreamAccess> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject access = array.getJSONObject(i);
                // The mode is fixed before the loop, so one ContentAccess never mixes the two
                // access kinds.
                list.add(accessMode == AccessMode.APPEND ? new StreamAccessAppend(access) : new StreamAccessDirect(access));
            }
            // Callers cannot add or remove entries once parsing is done.
            accessList = Collections.unmodifiableList(list);
        }
    }

    /**
     * ContentAccess chooses between the two subclasses below according to the access mode.
     */
    public abstract static class StreamAccess {
        public final String url;

        StreamAccess(JSONObject json) {
            // url is required for both access kinds, and a missing one throws JSONException.
            url = json.getString("url");
        }
    }

    public static final class StreamAccessAppend extends StreamAccess {
        /** The query parameter that carries the CDN server. */
        public final String parameter;

        StreamAccessAppend(JSONObject json) {
            super(json);
            // Required in APPEND mode: a missing parameter throws JSONException and fails the
            // whole ContentAccess.
            parameter = json.getString("parameter");
        }
    }

    public static final class StreamAccessDirect extends StreamAccess {
        StreamAccessDirect(JSONObject json) {
            super(json);
        }
    }

    /* ===== meta, broadcastStartTime ===== */

    public static final class MetaModule {
        public final Meta meta;

        MetaModule(JSONObject json) {
            meta = Meta.fromJson(json);
        }

        @Override
        public String toString() {
            // Shows only the title, or null when it is absent.
            return "MetaModule{" + meta.title.orNull() + '}';
        }
    }

    /**
     * Times are in seconds since the epoch.
     */
    public static final class Meta {
        public final Optional<String> title;
        public final Optional<String> tagline;
        public final Optional<String> userName;
        public final Optional<String> url;
        public final Optional<Long> wentOnlineInUnixTs;
        public final Optional<RecordedInfo> recordedInfo;
        public final Optional<Boolean> adFree;
        public final Optional<String> channelId;
        public final Optional<String> description;
        public final Optional<String> category;
        public final Optional<String> language;
        public final Optional<String> thumbnailUrl;
        public final Optional<Long> createdAtUnixTs;
        public final Optional<Boolean> mature;

        /**
         * Public, unlike most constructors here, so a Meta can be built without JSON. fromJson
         * passes absent for every missing field.
         */
        public Meta(Optional<String> title, Optional<String> tagline, Optional<String> userName, Optional<String> url,
                    Optional<Long> wentOnlineInUnixTs, Optional<RecordedInfo> recordedInfo, Optional<Boolean> adFree,
                    Optional<String> channelId, Optional<String> description, Optional<String> category,
                    Optional<String> language, Optional<String> thumbnailUrl, Optional<Long> createdAtUnixTs,
                    Optional<Boolean> mature) {
            this.title = title;
            this.tagline = tagline;
            this.userName = userName;
            this.url = url;
            this.wentOnlineInUnixTs = wentOnlineInUnixTs;
            this.recordedInfo = recordedInfo;
            this.adFree = adFree;
            this.channelId = channelId;
            this.description = description;
            this.category = category;
            this.language = language;
            this.thumbnailUrl = thumbnailUrl;
            this.createdAtUnixTs = createdAtUnixTs;
            this.mature = mature;
        }

        static Meta fromJson(JSONObject json) {
            // recordedInfo is parsed only when it is a JSON object. Its dateUtcTs is then
            // required, and a missing one throws JSONException for the whole Meta.
            final JSONObject recorded = json.optJSONObject("recordedInfo");
            // Every other field goes through the helpers, so a missing key and an explicit JSON
            // null both become absent rather than failing.
            return new Meta(optString(json, "title"), optString(json, "tagline"), optString(json, "userName"),
                    optString(json, "url"), optLong(json, "wentOnlineInUnixTs"),
                    recorded == null ? Optional.<RecordedInfo>absent() : Optional.of(new RecordedInfo(recorded.getLong("dateUtcTs"))),
                    optBoolean(json, "adFree"), optString(json, "channelId"), optString(json, "description"),
                    optString(json, "category"), optString(json, "language"), optString(json, "thumbnailUrl"),
                    optLong(json, "createdAtUnixTs"), optBoolean(json, "mature"));
        }

        public static final class RecordedInfo {
            public final long dateUtcTs;

            public RecordedInfo(long dateUtcTs) {
                this.dateUtcTs = dateUtcTs;
            }
        }
    }

    public static final class BroadcastStartTimeModule {
        /** In seconds since the epoch. */
        public final long broadcastStartedAtUnixTs;

        BroadcastStartTimeModule(JSONObject json) {
            // Required: without broadcastStartedAtUnixTs the module cannot be built.
            broadcastStartedAtUnixTs = json.getLong("broadcastStartedAtUnixTs");
        }
    }

    /* ===== chat ===== */

    public static final class ChatModule {
        public final Chat chat;

        ChatModule(JSONObject json) {
            chat = new Chat(json);
        }
    }

    public static final class Chat {
        public final Optional<Boolean> chatEnabled;
        public final Optional<Boolean> socialStreamEnabled;
        public final Optional<ChatSettings> chatSettings;
        public final Optional<SocialStreamSettings> socialStreamSettings;

        Chat(JSONObject json) {
            chatEnabled = optBoolean(json, "chatEnabled");
            socialStreamEnabled = optBoolean(json, "socialStreamEnabled");
            // Both settings objects are optional, and a missing or non-object value leaves one
            // absent. The two flags are read independently of them.
            final JSONObject chat = json.optJSONObject("chatSettings");
            chatSettings = chat == null ? Optional.<ChatSettings>absent() : Optional.of(new ChatSettings(chat));
            final JSONObject social = json.optJSONObject("socialStreamSettings");
            socialStreamSettings = social == null ? Optional.<SocialStreamSettings>absent() : Optional.of(new SocialStreamSettings(social));
        }
    }

    public static final class ChatSettings {
        public final Optional<String> server;
        public final Optional<String> roomName;

        ChatSettings(JSONObject json) {
            server = optString(json, "server");
            roomName = optString(json, "roomName");
        }
    }

    public static final class SocialStreamSettings {
        public final Optional<String> prefix;
        public final Optional<String> suffix;

        SocialStreamSettings(JSONObject json) {
            prefix = optString(json, "prefix");
            suffix = optString(json, "suffix");
        }
    }

    /* ===== viewers, allViewers, logo ===== */

    public static final class ViewersModule {
        public final long count;

        ViewersModule(JSONObject json) {
            // count is required here and in AllViewersModule, and getLong throws JSONException
            // when it is missing.
            count = json.getLong("count");
        }
    }

    public static final class AllViewersModule {
        public final long count;

        AllViewersModule(JSONObject json) {
            count = json.getLong("count");
        }
    }

    public static final class LogoModule {
        public final List<Logo> logos = new ArrayList<>();

        LogoModule(JSONObject json) {
            // The logos key must be present. An empty array gives an empty list, and logos keep
            // the JSON order.
            final JSONArray array = json.getJSONArray("logos");
            for (int i = 0; i < array.length(); i++) {
                logos.add(new Logo(array.getJSONObject(i)));
            }
        }
    }

    /**
     * A logo to show over the content: its image, and where a click on it leads.
     */
    public static final class Logo {
        public final Optional<String> url;
        public final Optional<String> link;

        /**
         * Both fields are optional, so a logo may have an image without a link or the reverse.
         */
        Logo(JSONObject json) {
            url = optString(json, "url");
            link = optString(json, "link");
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Logo that = (Logo) o;
            // Optional equality compares contents, so two logos that both lack a url still compare
            // equal when their links match.
            if (!url.equals(that.url)) {
                return false;
            }
            return link.equals(that.link);
        }

        @Override
        public int hashCode() {
            // Built from the same two Optionals as equals, so equal logos hash alike.
            int result = url.hashCode();
            result = 31 * result + link.hashCode();
            return result;
        }
    }

    /* ===== JSON helpers: a missing or null field is absent ===== */

    private static Optional<String> optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so either one gives absent. Any
        // other value goes to the typed getter, which throws JSONException when it cannot read
        // that type.
        return json.isNull(key) ? Optional.<String>absent() : Optional.of(json.getString(key));
    }

    private static Optional<Long> optLong(JSONObject json, String key) {
        return json.isNull(key) ? Optional.<Long>absent() : Optional.of(json.getLong(key));
    }

    private static Optional<Boolean> optBoolean(JSONObject json, String key) {
        return json.isNull(key) ? Optional.<Boolean>absent() : Optional.of(json.getBoolean(key));
    }
}
