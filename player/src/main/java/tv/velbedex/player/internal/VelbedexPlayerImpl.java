/*
 * initWithContent builds a single-thread executor and a PlayerChoreographer, then subscribes to
 * every property of the choreographer's binding and turns each value into calls on the listener
 * fields. Every command then passes through choreographer(), which throws IllegalStateException
 * before initWithContent and after destroy. The listener fields are volatile and are read again at
 * each notification, so a listener set later hears the next change. Showing the display needs both
 * a view and a choreographer, so attach is tried from both setPlayerView and initWithContent and
 * works whichever comes first.
 */
package tv.velbedex.player.internal;

import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.listener.NoOpBufferingListener;
import tv.velbedex.player.internal.listener.NoOpLogoClickListener;
import tv.velbedex.player.internal.listener.NoOpMediaTrackChangeListener;
import tv.velbedex.player.internal.listener.NoOpMetaDataListener;
import tv.velbedex.player.internal.listener.NoOpProgressListener;
import tv.velbedex.player.internal.listener.NoOpViewerCountListener;
import tv.velbedex.player.internal.listener.NotSetErrorListener;
import tv.velbedex.player.internal.listener.NotSetPlayerListener;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.player.internal.util.UserAgent;
import tv.velbedex.player.plugin.MediaPlayerModule;
import tv.velbedex.ums.UmsConfig;

/**
 * The player: commands go to a PlayerChoreographer running on the player's own single thread, and
 * the choreographer's binding is turned into listener calls. Each listener hears the current state
 * when the content is initialized, then every change, on the thread that makes it.
 */
public final class VelbedexPlayerImpl implements PrivateVelbedexPlayer {
    /**
     * Sent as part of the user agent built in the constructor.
     */
    static final String PLAYER_SDK_VERSION = "1.0.0";

    private final UmsConfig umsConfig;
    private final String userAgent;
    private final MediaPlayerModule defaultMediaPlayerModule;
    @Nullable private final String umsHost;

    /**
     * Each listener starts as a default object, so the observers in bind can call it without a
     * null check. The setters replace it, and volatile makes the new one visible to the thread
     * that runs the observers.
     */
    private volatile PlayerListener playerListener = new NotSetPlayerListener();
    private volatile ErrorListener errorListener = new NotSetErrorListener();
    /**
     * This is the only listener that may stay null; the errorState observer in bind then wraps
     * errorListener in a DelegatingPrivatePlayerApiListener.
     */
    @Nullable private volatile PrivatePlayerApiListener privatePlayerApiListener;
    private volatile ProgressListener progressListener = new NoOpProgressListener();
    private volatile BufferingListener bufferingListener = new NoOpBufferingListener();
    private volatile ViewerCountListener viewerCountListener = new NoOpViewerCountListener();
    private volatile LogoClickListener logoClickListener = new NoOpLogoClickListener();
    private volatile MetaDataListener metaDataListener = new NoOpMetaDataListener();
    private volatile MediaTrackChangeListener mediaTrackChangeListener = new NoOpMediaTrackChangeListener();
    /**
     * Read by attach and by the videoSize observer, which may run on a different thread from
     * setPlayerView.
     */
    @Nullable private volatile PlayerView playerView;

    /**
     * Guarded by this object's lock. choreographer is non-null only between initWithContent and
     * destroy, while executor keeps the last one made.
     */
    private MediaPlayerModule mediaPlayerModule;
    @Nullable private PlayerChoreographer choreographer;
    @Nullable private ScheduledThreadPoolExecutor executor;

    /**
     * Maps each PlayState callback to the matching PlayerListener method. It reads playerListener
     * on every call, so whichever listener is set at the time of the change hears it.
     */
    private final PlayStateHandler playStateHandler = new PlayStateHandler() {
        @Override
        public void onInitialized() {
            playerListener.onInitialized();
        }

        @Override
        public void onStopped() {
            playerListener.onStopped();
        }

        @Override
        public void onReady() {
            playerListener.onContentReady();
        }

        @Override
        public void onPaused() {
            playerListener.onPaused();
        }

        @Override
        public void onPlaying() {
            playerListener.onPlaying();
        }

        @Override
        public void onWaitForContent() {
            playerListener.onWaitingForContent();
        }
    };

    public VelbedexPlayerImpl(String apiKey, String applicationId, String applicationVersion,
                              MediaPlayerModule defaultMediaPlayerModule, @Nullable String umsHost) {
        // Built once and reused by every initWithContent; os.name and os.version come from JVM
        // system properties.
        this.umsConfig = new UmsConfig(apiKey, applicationId);
        this.userAgent = UserAgent.build(applicationId, applicationVersion,
                System.getProperty("os.name"), System.getProperty("os.version"), PLAYER_SDK_VERSION);
        this.defaultMediaPlayerModule = defaultMediaPlayerModule;
        // Until initWithContent picks a module, getMediaPlayerPlugin returns the default one.
        this.mediaPlayerModule = defaultMediaPlayerModule;
        this.umsHost = umsHost;
    }

    @Override
    public void initWithContent(ContentDescriptor contentDescriptor) {
        // Null selects the default module.
        initWithContent(contentDescriptor, null);
    }

    /**
     * The module must be a MediaPlayerModuleBase; it plays for this player alone.
     */
    @Override
    public synchronized void initWithContent(ContentDescriptor contentDescriptor, @Nullable MediaPlayerModule mediaPlayerModule) {
        // A player holds at most one choreographer, so a second call before destroy throws
        // IllegalStateException.
        Preconditions.checkState(choreographer == null);
        // The chosen module stays in place, and getMediaPlayerPlugin returns it until the next
        // initWithContent.
        this.mediaPlayerModule = mediaPlayerModule == null ? defaultMediaPlayerModule : mediaPlayerModule;
        // A new executor each time, because destroy shuts the previous one down and a shut-down
        // executor cannot be reused.
        executor = new ScheduledThreadPoolExecutor(1);
        // Timers still pending when the player is destroyed are dropped.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // module() casts, so a module that is not a MediaPlayerModuleBase fails here with
        // ClassCastException.
        choreographer = new PlayerChoreographer(executor, module(), new SimpleUmsClientFactory(userAgent),
                contentDescriptor, umsConfig, umsHost);
        // Covers a view set before initialization, when attach had no choreographer and did
        // nothing.
        attach();
        // Binding comes last, and each observe call first delivers the current value. That replays
        // the whole state to the listeners already set; listeners set afterwards hear only later
        // changes.
        bind(choreographer.binding);
    }

    @Override
    public void setPassword(@Nullable String password) {
        choreographer().setPassword(password);
    }

    @Override
    public void setBirthDate(@Nullable Calendar birthDate) {
        // Joda builds a LocalDate from the calendar's year, month and day fields, so the time of
        // day and the zone are dropped.
        choreographer().setBirthDate(birthDate == null ? null : LocalDate.fromCalendarFields(birthDate));
    }

    @Override
    public void setHash(@Nullable String hash) {
        choreographer().setHash(hash);
    }

    @Override
    public void setSessionId(@Nullable String sessionId) {
        choreographer().setSessionId(sessionId);
    }

    @Override
    public void setPlayerView(@Nullable PlayerView playerView) {
        // Stored even before initialization, so that attach in initWithContent can use it later.
        this.playerView = playerView;
        if (playerView == null) {
            // Null removes the display from the module; a non-null view is shown at once if a
            // choreographer already exists.
            detach();
        } else {
            attach();
        }
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        // The listener setters only swap the field, so the new listener hears the next change, not
        // the current state.
        playerListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setPrivatePlayerApiListener(PrivatePlayerApiListener privatePlayerListener) {
        privatePlayerApiListener = privatePlayerListener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void setBufferingListener(BufferingListener listener) {
        bufferingListener = listener;
    }

    @Override
    public void setViewerCountListener(ViewerCountListener listener) {
        viewerCountListener = listener;
    }

    /**
     * Kept for a view that shows the logos of the binding; no view here does.
     */
    @Override
    public void setLogoClickListener(LogoClickListener listener) {
        logoClickListener = listener;
    }

    @Override
    public void setMetaDataListener(MetaDataListener listener) {
        metaDataListener = listener;
    }

    @Override
    public void setMediaTracksChangeListener(MediaTrackChangeListener mediaTrackChangeListener) {
        this.mediaTrackChangeListener = mediaTrackChangeListener;
    }

    @Override
    public synchronized boolean isInitialized() {
        // True only between initWithContent and destroy.
        return choreographer != null;
    }

    @Override
    public void play() {
        choreographer().startPlayback();
    }

    @Override
    public void pause() {
        choreographer().pausePlayback();
    }

    @Override
    public void seek(long seekTo) {
        choreographer().seek(seekTo);
    }

    @Override
    public void stop() {
        choreographer().stopPlayback();
    }

    @Override
    public void connect() {
        choreographer().connect();
    }

    @Override
    public void disconnect() {
        choreographer().disconnect();
    }

    @Override
    public synchronized void attach() {
        // Reads the volatile field once, so the null check and the call see the same view.
        final PlayerView view = playerView;
        if (choreographer != null && view != null) {
            // Runs only when both a choreographer and a view exist; otherwise it does nothing, and
            // whichever of initWithContent or setPlayerView comes later does the attaching.
            module().setDisplay(view);
        }
    }

    @Override
    public synchronized void detach() {
        // Runs only while a choreographer exists.
        if (choreographer != null) {
            module().removeDisplay();
        }
    }

    /**
     * The choreographer shuts down on the player's thread, and the thread ends after it.
     */
    @Override
    public synchronized void destroy() {
        // choreographer() throws if there is none, so calling destroy before initWithContent, or
        // twice, throws IllegalStateException.
        choreographer().destroy();
        // Clearing it lets initWithContent run again, with a fresh executor.
        choreographer = null;
        final ScheduledThreadPoolExecutor playerExecutor = executor;
        if (playerExecutor != null) {
            // Shutdown is queued as a task on the player's own thread, so it runs after the work
            // already waiting ahead of it, including what the choreographer's destroy queued.
            // After that, new submissions are rejected, and under the policy set in
            // initWithContent any delayed tasks still waiting are dropped.
            playerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    playerExecutor.shutdown();
                }
            });
        }
    }

    @Override
    public void clearError() {
        choreographer().clearError();
    }

    @Override
    public void mute() {
        choreographer().mute();
    }

    @Override
    public void unMute() {
        choreographer().unMute();
    }

    @Override
    public void selectTrackForRenderer(MediaTrack mediaTrackGroup, @Nullable int[] formatTracks) {
        // formatTracks may be null and is passed on unchanged.
        choreographer().selectTrackForRenderer(mediaTrackGroup, formatTracks);
    }

    @Override
    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        choreographer().selectDefaultTrack(trackType);
    }

    @Override
    public void disableRenderer(MediaTrack.TrackType trackType) {
        choreographer().disableRenderer(trackType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends MediaPlayerModule> T getMediaPlayerPlugin() {
        // The cast is unchecked, so a wrong T is not caught here; it fails with ClassCastException
        // where the caller uses the result.
        return (T) mediaPlayerModule;
    }

    private synchronized PlayerChoreographer choreographer() {
        // Every command goes through this check, so one made before initWithContent or after
        // destroy throws IllegalStateException.
        Preconditions.checkState(choreographer != null);
        return choreographer;
    }

    @SuppressWarnings("rawtypes")
    private MediaPlayerModuleBase module() {
        // A raw cast that throws ClassCastException for a module that is not a
        // MediaPlayerModuleBase.
        return (MediaPlayerModuleBase) mediaPlayerModule;
    }

    private void bind(PlayerChoreographer.PlayerChoreographerBinding binding) {
        binding.playState.observe(new ReadonlyProperty.Observer<PlayState>() {
            @Override
            public void onChanged(PlayState playState) {
                playState.apply(playStateHandler);
            }
        });
        binding.errorState.observe(new ReadonlyProperty.Observer<ErrorState>() {
            @Override
            public void onChanged(ErrorState errorState) {
                // Reads the field once, so the null check and the use see the same listener. A new
                // handler is built on each change, so it always uses the listeners set at that
                // moment.
                final PrivatePlayerApiListener privateListener = privatePlayerApiListener;
                errorState.apply(new ErrorStateHandlerImpl(errorListener, privateListener != null ? privateListener
                        : new PrivatePlayerApiListener.DelegatingPrivatePlayerApiListener(errorListener)));
            }
        });
        binding.isBuffering.observe(new ReadonlyProperty.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isBuffering) {
                // Both values produce a call, so the listener hears buffering start and stop.
                if (isBuffering) {
                    bufferingListener.onBufferingStarted();
                } else {
                    bufferingListener.onBufferingStopped();
                }
            }
        });
        binding.isCompleted.observe(new ReadonlyProperty.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isCompleted) {
                // Only true is reported; a return to false calls nothing.
                if (isCompleted) {
                    progressListener.onCompleted();
                }
            }
        });
        binding.currentPosition.observe(new ReadonlyProperty.Observer<Duration>() {
            @Override
            public void onChanged(Duration position) {
                // Converts the Joda Duration to milliseconds, so 1.5 seconds becomes 1500.
                progressListener.onPositionUpdated(position.getMillis());
            }
        });
        binding.mediaDuration.observe(new ReadonlyProperty.Observer<Optional<Duration>>() {
            @Override
            public void onChanged(Optional<Duration> duration) {
                // An absent duration becomes onDurationDisabled, not a zero length.
                if (duration.isPresent()) {
                    progressListener.onDurationUpdated(duration.get().getMillis());
                } else {
                    progressListener.onDurationDisabled();
                }
            }
        });
        binding.viewers.observe(new ReadonlyProperty.Observer<Optional<Long>>() {
            @Override
            public void onChanged(Optional<Long> viewers) {
                // A present count goes out as a number and an absent one disables the display;
                // allViewers below follows the same rule.
                if (viewers.isPresent()) {
                    viewerCountListener.onCurrentViewersUpdated(viewers.get());
                } else {
                    viewerCountListener.onCurrentViewersDisabled();
                }
            }
        });
        binding.allViewers.observe(new ReadonlyProperty.Observer<Optional<Long>>() {
            @Override
            public void onChanged(Optional<Long> allViewers) {
                if (allViewers.isPresent()) {
                    viewerCountListener.onTotalViewersUpdated(allViewers.get());
                } else {
                    viewerCountListener.onTotalViewersDisabled();
                }
            }
        });
        binding.metaData.observe(new ReadonlyProperty.Observer<Optional<MetaData>>() {
            @Override
            public void onChanged(Optional<MetaData> metaData) {
                // Absent metadata is not reported, so the listener keeps the last value it heard.
                if (metaData.isPresent()) {
                    metaDataListener.onMetaData(metaData.get());
                }
            }
        });
        binding.chatAndSocialStreamData.observe(new ReadonlyProperty.Observer<Optional<ChatAndSocialStreamData>>() {
            @Override
            public void onChanged(Optional<ChatAndSocialStreamData> data) {
                // Unlike metadata, an absent value is reported here, as disabled.
                if (data.isPresent()) {
                    metaDataListener.onChatAndSocialStreamData(data.get());
                } else {
                    metaDataListener.onChatAndSocialStreamDisabled();
                }
            }
        });
        binding.videoSize.observe(new ReadonlyProperty.Observer<Optional<VideoSize>>() {
            @Override
            public void onChanged(Optional<VideoSize> videoSize) {
                final PlayerView view = playerView;
                // With no view, the change is simply dropped and is not kept for a view set later.
                if (view == null) {
                    return;
                }
                // The height check guards the division. For example, 1920 by 1080 gives about
                // 1.778, while a height of 0 or an absent size resets the ratio.
                if (videoSize.isPresent() && videoSize.get().height > 0) {
                    view.setAspectRatio(videoSize.get().width / (double) videoSize.get().height);
                } else {
                    view.resetAspectRatio();
                }
            }
        });
        binding.mediaTrackGroups.observe(new ReadonlyProperty.Observer<Optional<MediaTrackGroupHolder>>() {
            @Override
            public void onChanged(Optional<MediaTrackGroupHolder> tracks) {
                // Absent track groups are not reported.
                if (tracks.isPresent()) {
                    mediaTrackChangeListener.onMediaTracksChanged(tracks.get());
                }
            }
        });
        binding.selectedVideoTrack.observe(new ReadonlyProperty.Observer<Optional<MediaTrackSelection>>() {
            @Override
            public void onChanged(Optional<MediaTrackSelection> selection) {
                // orNull turns an absent selection into null, so the listener receives null when
                // no video track is selected.
                mediaTrackChangeListener.onVideoTrackSelectionChanged(selection.orNull());
            }
        });
        binding.selectedAudioTrack.observe(new ReadonlyProperty.Observer<Optional<MediaTrackSelection>>() {
            @Override
            public void onChanged(Optional<MediaTrackSelection> selection) {
                mediaTrackChangeListener.onAudioTrackSelectionChanged(selection.orNull());
            }
        });
        binding.selectedTextTrack.observe(new ReadonlyProperty.Observer<Optional<MediaTrackSelection>>() {
            @Override
            public void onChanged(Optional<MediaTrackSelection> selection) {
                mediaTrackChangeListener.onTextTrackSelectionChanged(selection.orNull());
            }
        });
        binding.selectedVideoFormat.observe(new ReadonlyProperty.Observer<Optional<MediaFormat>>() {
            @Override
            public void onChanged(Optional<MediaFormat> format) {
                // Only a present format is reported; an absent one calls nothing.
                if (format.isPresent()) {
                    mediaTrackChangeListener.onVideoFormatChanged(format.get());
                }
            }
        });
    }
}
