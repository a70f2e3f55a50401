// Stand-in for the renderer: a media player that fetches the HLS playlists and a segment, then plays on a clock.
package tv.velbedex.stub.mediaplayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;

import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.api.trackselection.FormatSupportInfoProvider;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.ums.StreamStatClient;

/**
 * Loads the master playlist, the first variant's media playlist and its first segment, reports one
 * video track with a format per variant, then plays on a 1 s clock. Commands may come from any
 * thread; the work and every callback run on one daemon thread.
 */
public final class StandInMediaPlayer implements IMediaPlayer<PlayerView> {
    private static final Logger logger = LoggerFactory.getLogger(StandInMediaPlayer.class);
    private static final long TICK_MS = 1000;
    private static final String MIME_TYPE = "video/avc";
    private static final FormatSupportInfoProvider ALL_SUPPORTED = new FormatSupportInfoProvider() {
        @Override
        public boolean isSupported(MediaFormat mediaFormat) {
            return true;
        }
    };

    private final OkHttpClient httpClient = new OkHttpClient();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "stand-in media player");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final StreamStatClient streamStatClient;
    private final MediaPlayerCallback callback;
    /** Counts setResource calls, so that a load that a newer one replaced reports nothing. */
    private final AtomicInteger resourceCount = new AtomicInteger();

    /** Read by the module. */
    volatile boolean muted;
    @Nullable volatile PlayerView display;

    // Used on the executor thread only.
    @Nullable private MediaTrack videoTrack;
    private List<String> variantUrls = new ArrayList<>();
    @Nullable private String currentVariantUrl;
    private Optional<Long> duration = Optional.absent();
    private long position;
    @Nullable private ScheduledFuture<?> clock;

    public StandInMediaPlayer(StreamStatClient streamStatClient, MediaPlayerCallback callback) {
        this.streamStatClient = streamStatClient;
        this.callback = callback;
    }

    @Override
    public void setResource(final StreamHolder streamHolder) {
        final int resource = resourceCount.incrementAndGet();
        execute(new Runnable() {
            @Override
            public void run() {
                load(resource, streamHolder.url);
            }
        });
    }

    @Override
    public void startBuffering() {
        execute(new Runnable() {
            @Override
            public void run() {
                callback.onBufferingStarted();
                callback.onBufferingUpdated(100);
                callback.onBufferingFinished();
                callback.onReadyToPlay();
            }
        });
    }

    @Override
    public void start() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (clock == null && currentVariantUrl != null) {
                    clock = executor.scheduleAtFixedRate(guarded(new Runnable() {
                        @Override
                        public void run() {
                            tick();
                        }
                    }), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void stop() {
        execute(new Runnable() {
            @Override
            public void run() {
                stopClock();
            }
        });
    }

    @Override
    public void seek(final long positionMs) {
        execute(new Runnable() {
            @Override
            public void run() {
                position = Math.max(0, duration.isPresent() ? Math.min(positionMs, duration.get()) : positionMs);
                callback.onSeekCompleted();
                callback.onProgressChanged(position, duration);
            }
        });
    }

    @Override
    public void selectTrack(final TrackSelectionHolder selectionHolder) {
        execute(new Runnable() {
            @Override
            public void run() {
                List<MediaFormat> formats = selectionHolder.mediaTrack.mediaFormats;
                List<MediaFormat> selected = new ArrayList<>(formats);
                if (selectionHolder.selectedFormatIndices != null) {
                    selected.clear();
                    for (int index : selectionHolder.selectedFormatIndices) {
                        if (index >= 0 && index < formats.size()) {
                            selected.add(formats.get(index));
                        }
                    }
                }
                select(selectionHolder.mediaTrack, selected);
            }
        });
    }

    @Override
    public void selectDefaultTrack(final MediaTrack.TrackType trackType) {
        execute(new Runnable() {
            @Override
            public void run() {
                MediaTrack track = videoTrack;
                if (trackType == MediaTrack.TrackType.Video && track != null) {
                    select(track, track.mediaFormats);
                } else {
                    callback.onTrackSelected(trackType, null);
                }
            }
        });
    }

    @Override
    public void disableRenderer(final MediaTrack.TrackType trackType) {
        execute(new Runnable() {
            @Override
            public void run() {
                callback.onTrackSelected(trackType, null);
            }
        });
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void unMute() {
        muted = false;
    }

    @Override
    public void setDisplay(PlayerView display) {
        this.display = display;
    }

    @Override
    public void removeDisplay() {
        display = null;
    }

    /**
     * Cancels the clock and any request in flight; commands after this are ignored.
     */
    @Override
    public void destroy() {
        executor.shutdownNow();
        httpClient.dispatcher().cancelAll();
    }

    private void load(int resource, String masterUrl) {
        stopClock();
        videoTrack = null;
        currentVariantUrl = null;
        duration = Optional.absent();
        position = 0;
        List<MediaFormat> formats = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        try {
            parseMaster(masterUrl, fetch(masterUrl), formats, urls);
            if (urls.isEmpty()) {
                throw new IOException("No variants in " + masterUrl);
            }
            String segmentUrl = fetchMediaPlaylist(urls.get(0));
            long startMs = System.currentTimeMillis();
            long bytes = fetch(segmentUrl).length;
            if (isCurrent(resource)) {
                streamStatClient.bandwidthReport(bytes, System.currentTimeMillis() - startMs);
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Cannot load {}: {}", masterUrl, e.toString());
            if (isCurrent(resource)) {
                callback.onError();
            }
            return;
        }
        if (!isCurrent(resource)) {
            return;
        }
        MediaTrack track = new MediaTrack(Collections.unmodifiableList(formats), MediaTrack.TrackType.Video);
        videoTrack = track;
        variantUrls = urls;
        currentVariantUrl = urls.get(0);
        callback.onTracksChanged(new MediaTrackGroupHolder(Collections.singletonList(track),
                Collections.<MediaTrack>emptyList(), Collections.<MediaTrack>emptyList(), ALL_SUPPORTED));
        select(track, track.mediaFormats);
        callback.onInitialized();
    }

    /**
     * Reports the selection; for video also its first format, whose variant the live clock follows.
     * An empty selection disables the renderer.
     */
    private void select(MediaTrack track, List<MediaFormat> selected) {
        if (selected.isEmpty()) {
            callback.onTrackSelected(track.trackType, null);
            return;
        }
        callback.onTrackSelected(track.trackType, new MediaTrackSelection(track, selected, 0));
        if (track.trackType == MediaTrack.TrackType.Video) {
            MediaFormat format = selected.get(0);
            int index = videoTrack == null ? -1 : videoTrack.mediaFormats.indexOf(format);
            if (index >= 0) {
                currentVariantUrl = variantUrls.get(index);
            }
            callback.formatSelected(MediaTrack.TrackType.Video, format);
            if (format.width > 0 && format.height > 0) {
                callback.onVideoSizeChanged(format.width, format.height);
            }
        }
    }

    private void tick() {
        position += TICK_MS;
        if (duration.isPresent()) {
            boolean ended = position >= duration.get();
            position = Math.min(position, duration.get());
            callback.onProgressChanged(position, duration);
            if (ended) {
                stopClock();
                callback.onPlaybackCompleted();
            }
            return;
        }
        try {
            // A live stream that went offline stops answering its playlist.
            fetchMediaPlaylist(String.valueOf(currentVariantUrl));
        } catch (IOException | IllegalArgumentException e) {
            logger.info("Live playlist lost: {}", e.toString());
            stopClock();
            callback.onError();
            return;
        }
        callback.onProgressChanged(position, duration);
    }

    private boolean isCurrent(int resource) {
        return resource == resourceCount.get() && !executor.isShutdown();
    }

    private void stopClock() {
        if (clock != null) {
            clock.cancel(false);
            clock = null;
        }
    }

    private void execute(Runnable task) {
        try {
            executor.execute(guarded(task));
        } catch (RejectedExecutionException e) {
            logger.debug("Destroyed, command ignored");
        }
    }

    /** Logs what a task throws, which the executor would otherwise swallow. */
    private static Runnable guarded(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logger.error("Stand-in media player task failed", e);
                }
            }
        };
    }

    private byte[] fetch(String url) throws IOException {
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return body.bytes();
        }
    }

    private static String resolve(String base, String uri) throws IOException {
        HttpUrl url = HttpUrl.get(base).resolve(uri);
        if (url == null) {
            throw new IOException("Bad URI " + uri + " in " + base);
        }
        return url.toString();
    }

    /** Adds a format and a URL per #EXT-X-STREAM-INF entry. */
    private static void parseMaster(String masterUrl, byte[] text, List<MediaFormat> formats, List<String> urls)
            throws IOException {
        String attributes = null;
        for (String line : new String(text, StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                attributes = line.substring("#EXT-X-STREAM-INF:".length());
            } else if (attributes != null && !line.isEmpty() && !line.startsWith("#")) {
                String url = resolve(masterUrl, line);
                List<String> path = HttpUrl.get(url).pathSegments();
                String id = attribute(attributes, "NAME", path.get(path.size() - 1).replaceFirst("\\.m3u8$", ""));
                String[] size = attribute(attributes, "RESOLUTION", "0x0").split("x");
                formats.add(new MediaFormat(id, Integer.parseInt(attribute(attributes, "BANDWIDTH", "0")),
                        Integer.parseInt(size[0]), Integer.parseInt(size[size.length - 1]), MIME_TYPE));
                urls.add(url);
                attributes = null;
            }
        }
    }

    /** The value of an attribute of an #EXT-X-STREAM-INF line, quotes removed. */
    private static String attribute(String attributes, String name, String absent) {
        Matcher matcher = Pattern.compile("(?:^|,)" + name + "=\"?([^\",]*)").matcher(attributes);
        return matcher.find() ? matcher.group(1) : absent;
    }

    /**
     * Returns the first segment's URL and sets the duration: the sum of the #EXTINFs when the
     * playlist ends, else none (live).
     */
    private String fetchMediaPlaylist(String url) throws IOException {
        List<String> segments = new ArrayList<>();
        double seconds = 0;
        boolean ended = false;
        for (String line : new String(fetch(url), StandardCharsets.UTF_8).split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(resolve(url, line));
            }
        }
        if (segments.isEmpty()) {
            throw new IOException("No segments in " + url);
        }
        duration = ended ? Optional.of(Math.round(seconds * 1000)) : Optional.<Long>absent();
        return segments.get(0);
    }
}
