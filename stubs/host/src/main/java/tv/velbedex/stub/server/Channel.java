// Stand-in for one channel as the Velbedex backend keeps it: its settings from the channel file and its live state.
package tv.velbedex.stub.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One channel of the channel file. All state is guarded by the server's lock.
 */
final class Channel {
    /** Modules that the file keeps as they are; stream and the viewer counts are built here. */
    private static final String[] FILE_MODULES = {"cdnConfig", "meta", "broadcastStartTime", "chat", "logo"};

    final String id;
    final JSONObject config;
    final boolean live;
    final int segmentSeconds;
    final int segments;
    boolean online;
    /** Playing time of the intervals that have ended, summed over all connections. */
    long closedPlayingMs;
    final Set<String> sessionsThatPlayed = new HashSet<>();
    final List<UmsConnection> connections = new ArrayList<>();

    Channel(String id, JSONObject config) {
        this.id = id;
        this.config = config;
        this.live = "live".equals(config.optString("type", "recorded"));
        this.segmentSeconds = config.optInt("segmentSeconds", 2);
        this.segments = config.optInt("segments", 3);
        this.online = !live || config.optBoolean("online", true);
    }

    @Nullable JSONObject variant(String name) {
        JSONArray variants = config.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            if (name.equals(variant.getString("name"))) {
                return variant;
            }
        }
        return null;
    }

    int playingCount() {
        int count = 0;
        for (UmsConnection connection : connections) {
            if (connection.isPlaying()) {
                count++;
            }
        }
        return count;
    }

    /** Closed intervals plus the ongoing ones, up to now. */
    long playedMs(long nowMs) {
        long sum = closedPlayingMs;
        for (UmsConnection connection : connections) {
            sum += connection.ongoingPlayingMs(nowMs);
        }
        return sum;
    }

    /** A key that changes whenever either viewer count changes. */
    String viewerCounts() {
        return playingCount() + "/" + sessionsThatPlayed.size();
    }

    /** Every module of the channel, as sent after an accepted connect. */
    JSONObject modules() {
        JSONObject modules = new JSONObject();
        for (String name : FILE_MODULES) {
            if (config.has(name)) {
                modules.put(name, config.get(name));
            }
        }
        modules.put("stream", streamModule());
        if (config.has("viewers")) {
            putViewers(modules);
        }
        return modules;
    }

    void pushStream() {
        push(new JSONObject().put("stream", streamModule()));
    }

    void pushViewers() {
        if (config.optBoolean("viewers", false)) {
            JSONObject modules = new JSONObject();
            putViewers(modules);
            push(modules);
        }
    }

    private Object streamModule() {
        if (config.has("stream") && config.isNull("stream")) {
            return JSONObject.NULL;
        }
        JSONObject formats = config.optJSONObject("streamFormats");
        return new JSONObject()
                .put("online", online)
                .put("streamFormats", formats != null ? formats : new JSONObject());
    }

    private void putViewers(JSONObject modules) {
        if (config.optBoolean("viewers", false)) {
            modules.put("viewers", new JSONObject().put("count", playingCount()));
            modules.put("allViewers", new JSONObject().put("count", sessionsThatPlayed.size()));
        } else {
            modules.put("viewers", JSONObject.NULL);
            modules.put("allViewers", JSONObject.NULL);
        }
    }

    private void push(JSONObject modules) {
        JSONObject message = new JSONObject().put("cmd", "moduleInfo").put("modules", modules);
        for (UmsConnection connection : connections) {
            connection.send(message);
        }
    }
}
