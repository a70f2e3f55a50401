/*
 * Turns application commands, UMS server messages and media player callbacks into events for one
 * state machine, and publishes the data those sources report as observable properties. Commands
 * and callbacks that affect playback are posted as events to an actor, which passes each one to
 * PlayerChoreographerStateMachine. The machine acts back on the UmsClient and the player module
 * through PlayerChoreographerActionsImpl, and some actions post further events (delayed events,
 * stream check results). Viewer counts, metadata, chat data, logos, video size, position and track
 * data skip the actor. Listeners write them straight into properties that
 * PlayerChoreographerBinding exposes read-only.
 */
package tv.velbedex.player.internal;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;
import com.google.common.base.Verify;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import tv.velbedex.actor.Actor;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.player.internal.streamselect.CdnSelector;
import tv.velbedex.player.internal.streamselect.ThreadedCdnLatencyMeasure;
import tv.velbedex.ums.ChannelInfoClient;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoListener;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.StreamStatClient;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

/**
 * An internal player context class that communicates with an UmsClient,
 * a MediaPlayer, the application, and has an internal state machine
 * that orchestrate the interplay between these components.
 * <p>
 * This class uses the Actor class to manage concurrency.
 */
public class PlayerChoreographer {
    private static final Logger logger = LoggerFactory.getLogger(PlayerChoreographer.class);
    /**
     * The only entry point to the state machine. The fsm is local to the constructor and is
     * reached only from the behavior created there, so every command and callback must be posted
     * here as a PlayerChoreographerEvent.
     */
    private final Actor.AddressT<PlayerChoreographerEvent> actor;
    /**
     * Runs delayed events for scheduleEvent and is shared with the stream stat client and the
     * channel info client.
     */
    private final ScheduledExecutorService scheduledExecutor;

    /**
     * Sends playing, pausing and seek notices over the same UmsClient whenever the media player
     * actions run.
     */
    private final ChannelInfoClient channelInfoClient;
    /**
     * Checks a stream URL before playback, and its result is posted back to the actor as a
     * StreamStatus event.
     */
    private final ContentUrlChecker urlChecker;

    /**
     * Each of these properties starts absent and is written directly by a UMS module listener or a
     * media player callback. They are not written by the state machine, so they change on whatever
     * thread delivers that callback.
     */
    private final Property<Optional<Long>> viewers = SimpleProperty.create(Optional.<Long>absent());
    private final Property<Optional<Long>> allViewers = SimpleProperty.create(Optional.<Long>absent());
    private final Property<Optional<MetaData>> metaData = SimpleProperty.create(Optional.<MetaData>absent());
    private final Property<Optional<ChatAndSocialStreamData>> chatAndSocialStreamData
            = SimpleProperty.create(Optional.<ChatAndSocialStreamData>absent());
    private final Property<Optional<List<InboundUmsMessage.Logo>>> logos
            = SimpleProperty.create(Optional.<List<InboundUmsMessage.Logo>>absent());
    private final Property<Optional<VideoSize>> videoSizeChange = SimpleProperty.create(Optional.<VideoSize>absent());
    /**
     * Starts at zero, not absent, and is updated on each progress callback; seekMediaPlayer reads
     * it as the position being seeked from.
     */
    private final Property<Duration> currentPosition = SimpleProperty.create(Duration.ZERO);
    private final Property<Optional<Duration>> mediaDuration = SimpleProperty.create(Optional.<Duration>absent());

    private final Property<Optional<MediaTrackGroupHolder>> mediaTrackGroups =
            SimpleProperty.create(Optional.<MediaTrackGroupHolder>absent());
    private final Property<Optional<MediaTrackSelection>> selectedVideoTrack
            = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaTrackSelection>> selectedAudioTrack
            = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaTrackSelection>> selectedTextTrack
            = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaFormat>> selectedVideoFormat
            = SimpleProperty.create(Optional.<MediaFormat>absent());

    // umsClientListener needs a reference to PlayerChoreographer to post events to it
    // so it is private class.
    private class UmsClientListener implements UmsClient.UmsClientListener {
        /**
         * Only logs. The isReconnect flag is not used, and no event is posted, so the state
         * machine learns nothing when a connection comes up.
         */
        @Override
        public void onConnected(boolean isReconnect) {
            logger.debug("onConnected");
        }

        /**
         * A disconnect is posted as the same UmsConnectionError event as a connection error, so
         * the state machine cannot tell the two apart.
         */
        @Override
        public void onDisconnected() {
            logger.warn("onDisconnected");
            actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
        }

        @Override
        public void onConnectionError() {
            logger.warn("onConnectionError");
            actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
        }

        /**
         * Unlike the other callbacks, the reject message is kept in the event, so the state
         * machine can act on the reason.
         */
        @Override
        public void onReject(InboundUmsMessage.Reject reject) {
            logger.warn("UmsRejectReason : {}", reject);
            actor.tell(new PlayerChoreographerEvent.UmsRejected(reject));
        }
    }

    // Read-only view of the state machine's state and of the properties fed by UMS and the media player.
    public final PlayerChoreographerBinding binding;
    /**
     * The four state properties come from the state machine through the constructor. The rest are
     * initialized from the outer fields, so they are the same property objects typed as
     * ReadonlyProperty, and a set on the outer field is seen by anyone observing the binding.
     */
    public final class PlayerChoreographerBinding {
        // internal state
        public final ReadonlyProperty<PlayState> playState;
        public final ReadonlyProperty<ErrorState> errorState;
        public final ReadonlyProperty<Boolean> isBuffering;
        public final ReadonlyProperty<Boolean> isCompleted;

        private PlayerChoreographerBinding(
                ReadonlyProperty<PlayState> playState,
                ReadonlyProperty<ErrorState> errorState,
                ReadonlyProperty<Boolean> isBuffering,
                ReadonlyProperty<Boolean> isCompleted) {
            this.playState = playState;
            this.errorState = errorState;
            this.isBuffering = isBuffering;
            this.isCompleted = isCompleted;
        }

        // api surface
        public final ReadonlyProperty<Optional<Long>> viewers = PlayerChoreographer.this.viewers;
        public final ReadonlyProperty<Optional<Long>> allViewers = PlayerChoreographer.this.allViewers;
        public final ReadonlyProperty<Optional<List<InboundUmsMessage.Logo>>> logos = PlayerChoreographer.this.logos;
        public final ReadonlyProperty<Optional<MetaData>> metaData = PlayerChoreographer.this.metaData;
        public final ReadonlyProperty<Optional<ChatAndSocialStreamData>> chatAndSocialStreamData =
                PlayerChoreographer.this.chatAndSocialStreamData;
        public final ReadonlyProperty<Optional<VideoSize>> videoSize = PlayerChoreographer.this.videoSizeChange;
        public final ReadonlyProperty<Duration> currentPosition = PlayerChoreographer.this.currentPosition;
        public final ReadonlyProperty<Optional<Duration>> mediaDuration = PlayerChoreographer.this.mediaDuration;
        public final ReadonlyProperty<Optional<MediaTrackGroupHolder>> mediaTrackGroups =
                PlayerChoreographer.this.mediaTrackGroups;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedVideoTrack =
                PlayerChoreographer.this.selectedVideoTrack;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedAudioTrack =
                PlayerChoreographer.this.selectedAudioTrack;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedTextTrack =
                PlayerChoreographer.this.selectedTextTrack;
        public final ReadonlyProperty<Optional<MediaFormat>> selectedVideoFormat =
                PlayerChoreographer.this.selectedVideoFormat;
    }

    /**
     * Uses one executor both to run the actor and to schedule delayed events and client timers.
     */
    public PlayerChoreographer(
            ScheduledExecutorService executor,
            MediaPlayerModuleBase playerModule,
            UmsClientFactory umsClientFactory,
            ContentDescriptor contentDescriptor,
            UmsConfig umsConfig,
            @Nullable String umsHost) {
        this(executor, executor,
                playerModule,
                umsClientFactory,
                contentDescriptor,
                umsConfig,
                umsHost);
    }

    /**
     * Uses ContentUrlCheckerOkHttp as the URL checker; the next constructor lets a caller supply
     * another one.
     */
    public PlayerChoreographer(
            Executor actorExecutor,
            ScheduledExecutorService scheduledExecutor,
            MediaPlayerModuleBase playerModule,
            UmsClientFactory umsClientFactory,
            ContentDescriptor contentDescriptor,
            UmsConfig umsConfig,
            @Nullable String umsHost) {

        this(actorExecutor, scheduledExecutor,
                playerModule,
                umsClientFactory,
                contentDescriptor,
                umsConfig,
                new ContentUrlCheckerOkHttp(),
                umsHost);
    }

    // opportunity to set the ContentUrlChecker
    public PlayerChoreographer(
            Executor actorExecutor,
            ScheduledExecutorService scheduledExecutor,
            MediaPlayerModuleBase playerModule,
            UmsClientFactory umsClientFactory,
            ContentDescriptor contentDescriptor,
            UmsConfig umsConfig,
            ContentUrlChecker urlChecker,
            @Nullable String umsHost) {

        // A null umsHost is passed on unchanged; the builder pairs the host with the content
        // descriptor for the UMS connection.
        UmsHostBuilder umsHostBuilder = new UmsHostBuilder()
                .setUmsBaseHost(umsHost)
                .setContentDescriptor(contentDescriptor);

        this.urlChecker = urlChecker;

        this.scheduledExecutor = scheduledExecutor;

        // The UmsClient listener posts to actor, so connection callbacks reach the state machine
        // only as events.
        final UmsClient umsClient = umsClientFactory.create(contentDescriptor, umsHostBuilder, umsConfig, new UmsClientListener());

        // The player module gets a stream stat client built on the same UmsClient and scheduler.
        // This happens before its listener is set, and before the state machine exists.
        playerModule.initialize(new StreamStatClient(umsClient, scheduledExecutor));

        // The state machine receives the content type, the actions that drive UMS and the player,
        // and selectors for the stream and the CDN. Only the actor's behavior keeps a reference to
        // it.
        final PlayerChoreographerStateMachine fsm = new PlayerChoreographerStateMachine(
                contentDescriptor.contentType,
                new PlayerChoreographerActionsImpl(umsClient, playerModule),
                new StreamSelector(),
                new CdnSelector(new ThreadedCdnLatencyMeasure()));

        // The binding exposes the state machine's own state properties, so the application reads
        // play, error, buffering and completed state without going through the actor.
        binding = new PlayerChoreographerBinding(
                fsm.readPlayState,
                fsm.readErrorState,
                fsm.readIsBuffering,
                fsm.readIsCompleted);

        // UMS module listeners are registered here. Those that post events and the
        // UmsClientListener dereference actor, which is assigned only at the end of this
        // constructor.
        subscribeToModuleInfoUpdates(umsClient, contentDescriptor.contentType);
        // From here on, player state changes and progress are posted as events, and video size and
        // track data go to the properties.
        playerModule.setListener(new MediaPlayerModuleListenerImpl());
        channelInfoClient = new ChannelInfoClient(umsClient, scheduledExecutor);
        // The behavior casts each message to PlayerChoreographerEvent, hands it to fsm.handle, and
        // returns Actor.stay for every event. A RuntimeException, including a ClassCastException
        // from the cast, is logged with the message and rethrown.
        actor = Actor.typed(Actor.create(new Actor.Behavior() {
            @Override
            public Actor.Effect apply(Object msg) {
                try {
                    PlayerChoreographerEvent event = (PlayerChoreographerEvent) msg;
                    fsm.handle(event);
                    return Actor.stay;
                } catch (RuntimeException e) {
                    logger.error("Exception while handling message {} ", msg, e);
                    throw e;
                }
            }
        }, actorExecutor));
    }

    /**
     * Registers one listener per UMS module type. Only cdnConfig and stream post events. The other
     * modules write their properties directly, and when a module is disabled they clear that
     * property or reset it to absent. Broadcast start time is the exception, as noted below.
     */
    private void subscribeToModuleInfoUpdates(UmsClient umsClient, ContentType contentType) {
        umsClient.subscribe(ModuleInfoType.cdnConfig, new ModuleInfoListener<InboundUmsMessage.CdnConfigModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.CdnConfigModule module) {
                actor.tell(new PlayerChoreographerEvent.CdnConfigUpdate(module));
            }

            // A disabled CDN config is treated as a lost UMS connection rather than ignored.
            @Override
            public void onModuleDisabled() {
                logger.warn("CdnConfig disabled. WTF!? This should never happen.");
                actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
            }
        });

        umsClient.subscribe(ModuleInfoType.stream, new ModuleInfoListener<InboundUmsMessage.StreamModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.StreamModule module) {
                final PlayerChoreographerEvent event;
                // An online stream is playable only if at least one of the three formats is
                // present. Guava's or returns the first present Optional in hlsImproved, hlsRfc,
                // mp4. For example, with only mp4 present the chain yields mp4 and Online is
                // posted; with all three absent, ContentNotPlayable is posted.
                if (module.isOnline()) {
                    InboundUmsMessage.StreamFormatHolder formats = module.streamOutline.streamFormats;
                    if (formats.hlsImproved.or(formats.hlsRfc.or(formats.mp4)).isPresent()) {
                        event = new PlayerChoreographerEvent.Online(module);
                    } else {
                        event = new PlayerChoreographerEvent.ContentNotPlayable();
                    }
                } else {
                    event = new PlayerChoreographerEvent.Offline();
                }
                actor.tell(event);
            }

            // Disabling the stream module is reported as Offline, the same as an offline stream.
            @Override
            public void onModuleDisabled() {
                logger.warn("StreamModule disabled. WTF?");
                actor.tell(new PlayerChoreographerEvent.Offline());
            }
        });

        // One converter instance serves both the meta listener and the broadcast start time
        // listener, so both paths that write metaData go through the same object.
        final MetaDataMergerConverter metaDataConverter = new MetaDataMergerConverter(contentType);
        umsClient.subscribe(ModuleInfoType.meta, new ModuleInfoListener<InboundUmsMessage.MetaModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.MetaModule module) {
                logger.debug(module.toString());
                // A null result from the converter is stored as absent rather than as a null
                // inside Optional.
                metaData.set(Optional.<MetaData>fromNullable(metaDataConverter.apply(module.meta)));
            }

            @Override
            public void onModuleDisabled() {
                metaData.set(Optional.<MetaData>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.broadcastStartTime,
                new ModuleInfoListener<InboundUmsMessage.BroadcastStartTimeModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.BroadcastStartTimeModule module) {
                metaData.set(Optional.<MetaData>fromNullable(
                        metaDataConverter.apply(Optional.of(module.broadcastStartedAtUnixTs))));
            }

            @Override
            public void onModuleDisabled() {
                // Unlike the other modules, disabling broadcast start time does not clear
                // metaData. It converts an absent timestamp and stores whatever the converter
                // returns.
                metaData.set(Optional.<MetaData>fromNullable(metaDataConverter.apply(Optional.<Long>absent())));
            }
        });

        umsClient.subscribe(ModuleInfoType.chat, new ModuleInfoListener<InboundUmsMessage.ChatModule>() {
            // Each chat listener has its own converter; a null result becomes an absent property
            // value.
            private final ChatAndSocialStreamDataConverter converter = new ChatAndSocialStreamDataConverter();

            @Override
            public void onModuleInfo(InboundUmsMessage.ChatModule module) {
                chatAndSocialStreamData.set(Optional.<ChatAndSocialStreamData>fromNullable(
                        converter.apply(module.chat)));
            }

            @Override
            public void onModuleDisabled() {
                chatAndSocialStreamData.set(Optional.<ChatAndSocialStreamData>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.viewers, new ModuleInfoListener<InboundUmsMessage.ViewersModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.ViewersModule module) {
                // The count is stored as is; the property becomes absent only when the module is
                // disabled.
                viewers.set(Optional.of(module.count));
            }

            @Override
            public void onModuleDisabled() {
                viewers.set(Optional.<Long>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.allViewers, new ModuleInfoListener<InboundUmsMessage.AllViewersModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.AllViewersModule module) {
                allViewers.set(Optional.of(module.count));
            }

            @Override
            public void onModuleDisabled() {
                allViewers.set(Optional.<Long>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.logo, new ModuleInfoListener<InboundUmsMessage.LogoModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.LogoModule module) {
                logos.set(Optional.of(module.logos));
            }

            @Override
            public void onModuleDisabled() {
                logos.set(Optional.<List<InboundUmsMessage.Logo>>absent());
            }
        });
    }

    /**
     * Only posts Shutdown and returns; teardown of the UMS client and player happens when the
     * state machine handles that event. Each public method below likewise just posts one event and
     * does no work on the caller's thread.
     */
    public void destroy() {
        actor.tell(new PlayerChoreographerEvent.Shutdown());
    }

    public void setPassword(@Nullable String password) {
        actor.tell(new PlayerChoreographerEvent.SetPassword(password));
    }

    public void setBirthDate(@Nullable LocalDate birthDate) {
        actor.tell(new PlayerChoreographerEvent.SetBirthDate(birthDate));
    }

    public void setHash(@Nullable String hash) {
        actor.tell(new PlayerChoreographerEvent.SetHash(hash));
    }

    public void setSessionId(@Nullable String sessionId) {
        actor.tell(new PlayerChoreographerEvent.SetSessionId(sessionId));
    }

    public void startPlayback() {
        actor.tell(new PlayerChoreographerEvent.Play());
    }

    public void pausePlayback() {
        actor.tell(new PlayerChoreographerEvent.Pause());
    }

    /**
     * The position is wrapped as a Duration; for example 90000 becomes a seek to 90 seconds.
     */
    public void seek(long positionMs) {
        actor.tell(new PlayerChoreographerEvent.Seek(Duration.millis(positionMs)));
    }

    public void stopPlayback() {
        actor.tell(new PlayerChoreographerEvent.Stop());
    }

    public void connect() {
        actor.tell(new PlayerChoreographerEvent.Connect());
    }

    public void disconnect() {
        actor.tell(new PlayerChoreographerEvent.Disconnect());
    }

    public void clearError() {
        actor.tell(new PlayerChoreographerEvent.ClearError());
    }

    public void mute() {
        actor.tell(new PlayerChoreographerEvent.Mute());
    }

    public void unMute() {
        actor.tell(new PlayerChoreographerEvent.UnMute());
    }

    /**
     * A null index array is passed through in the holder unchanged; the player module decides what
     * it means.
     */
    public void selectTrackForRenderer(MediaTrack mediaTrack, @Nullable int[] selectedFormatIndices) {
        actor.tell(new PlayerChoreographerEvent.SelectTrack(new TrackSelectionHolder(mediaTrack, selectedFormatIndices)));
    }

    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        actor.tell(new PlayerChoreographerEvent.SelectDefaultTrack(trackType));
    }

    public void disableRenderer(MediaTrack.TrackType trackType) {
        actor.tell(new PlayerChoreographerEvent.DisableRenderer(trackType));
    }

    // Carries out the state machine's actions on the UmsClient and the media player.
    private class PlayerChoreographerActionsImpl implements PlayerChoreographerActions {
        private final UmsClient umsClient;
        private final MediaPlayerModuleBase playerModule;

        public PlayerChoreographerActionsImpl(UmsClient umsClient, MediaPlayerModuleBase playerModule) {
            this.umsClient = umsClient;
            this.playerModule = playerModule;
        }

        /**
         * The delayed event is posted through the actor like any other, so the state machine sees
         * it in order with events that arrive in the meantime. The ScheduledFuture is discarded,
         * so nothing in this class can cancel a scheduled event.
         */
        @Override
        public void scheduleEvent(final PlayerChoreographerEvent event, Duration delay) {
            logger.debug("Scheduling event {} in {}", event, delay);
            scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    actor.tell(event);
                }
            }, delay.getMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void umsDisconnect() {
            umsClient.disconnect();
        }

        @Override
        public void setPassword(@Nullable String password) {
            umsClient.setPassword(password);
        }

        @Override
        public void setBirthDate(@Nullable LocalDate birthDate) {
            umsClient.setBirthDate(birthDate);
        }

        @Override
        public void setHash(@Nullable String hash) {
            umsClient.setHash(hash);
        }

        @Override
        public void setSessionId(@Nullable String sessionId) {
            umsClient.setSessionId(sessionId);
        }

        @Override
        public void umsConnect() {
            umsClient.connect();
        }

        @Override
        public void umsReconnect() {
            umsClient.reconnect();
        }

        @Override
        public void shutdownUmsClient() {
            umsClient.destroy();
        }

        /**
         * The URL check runs asynchronously. Its outcome always comes back to the state machine as
         * a StreamStatus event, and a failed check is posted as NoContent rather than reported as
         * an error.
         */
        @Override
        public void checkStream(final StreamHolder streamHolder) {
            ListenableFuture<PlayerChoreographerEvent.StreamStatus> streamStatus = checkStreamStatus(streamHolder);

            Futures.addCallback(streamStatus, new FutureCallback<PlayerChoreographerEvent.StreamStatus>() {
                @Override
                public void onSuccess(@Nullable PlayerChoreographerEvent.StreamStatus result) {
                    // A null result fails Verify.verifyNotNull with a VerifyException instead of
                    // posting null to the actor.
                    actor.tell(Verify.verifyNotNull(result));
                }

                @Override
                public void onFailure(Throwable t) {
                    logger.error("Exception while trying to check stream: {}: ", streamHolder, t);
                    actor.tell(PlayerChoreographerEvent.StreamStatus.NoContent);
                }
            });
        }

        private ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkStreamStatus(StreamHolder streamHolder) {
            return urlChecker.checkUrl(streamHolder.url);
        }

        /**
         * The content is handed to the player before the playing notice goes out over UMS.
         */
        @Override
        public void initMediaPlayer(StreamHolder streamHolder) {
            playerModule.setContentToPlay(streamHolder);
            channelInfoClient.channelInfoSendPlaying();
        }

        /**
         * startMediaPlayer sends the playing notice before starting the player, and
         * pauseMediaPlayer sends the pausing notice before pausing it.
         */
        @Override
        public void startMediaPlayer() {
            channelInfoClient.channelInfoSendPlaying();
            playerModule.startPlayback();
        }

        @Override
        public void pauseMediaPlayer() {
            channelInfoClient.channelInfoSendPausing();
            playerModule.pausePlayback();
        }

        @Override
        public void seekMediaPlayer(Duration position) {
            // The from position is the last value reported by onProgressChanged, not one read from
            // the player, so it can lag behind the real position.
            channelInfoClient.channelInfoSendSeek(currentPosition.get(), position);
            playerModule.seek(position.getMillis());
        }

        /**
         * Stopping sends the same pausing notice as pausing; the server is not sent a distinct
         * stop.
         */
        @Override
        public void stopMediaPlayer() {
            channelInfoClient.channelInfoSendPausing();
            playerModule.stopPlayback();
        }

        @Override
        public void shutdownMediaPlayer() {
            playerModule.destroy();
        }

        @Override
        public void mute() {
            playerModule.mute();
        }

        @Override
        public void unMute() {
            playerModule.unMute();
        }

        @Override
        public void selectTrack(TrackSelectionHolder trackSelection) {
            playerModule.selectTrack(trackSelection);
        }

        @Override
        public void selectDefaultTrack(MediaTrack.TrackType trackType) {
            playerModule.selectDefaultTrack(trackType);
        }

        @Override
        public void disableRenderer(MediaTrack.TrackType trackType) {
            playerModule.disableRenderer(trackType);
        }
    }

    // Forwards media player events to the actor and updates the bound properties.
    private class MediaPlayerModuleListenerImpl implements MediaPlayerModuleListener {
        /**
         * Only state changes and progress are posted to the actor. The other callbacks just log or
         * write properties.
         */
        @Override
        public void onStateChange(final MediaPlayerModuleBase.MediaPlayerState state) {
            logger.debug("MediaPlayerState onChange: {}", state);
            actor.tell(new PlayerChoreographerEvent.MediaPlayerStateChange(state));
        }

        @Override
        public void onVideoSizeChange(VideoSize videoSize) {
            logger.debug("Video Size changed event fired {}", videoSize);
            videoSizeChange.set(Optional.of(videoSize));
        }

        /**
         * Converts milliseconds to Durations and posts the Progress event before updating the
         * properties. For example, 1500 ms with no total posts Progress(1.5 s, absent), clears
         * mediaDuration and sets currentPosition to 1.5 s.
         */
        @Override
        public void onProgressChanged(long currentPositionMs, Optional<Long> totalMs) {
            logger.debug("onProgressChanged current:{} total:{}", currentPositionMs, totalMs);
            Duration currentPos = Duration.millis(currentPositionMs);
            Optional<Duration> totalDur = totalMs.isPresent() ? Optional.of(Duration.millis(totalMs.get())) : Optional.<Duration>absent();
            actor.tell(new PlayerChoreographerEvent.Progress(currentPos, totalDur));
            mediaDuration.set(totalDur);
            currentPosition.set(currentPos);
        }

        @Override
        public void onBufferingProgress(int percent) {
            logger.debug("Buffering update event fired: {}", percent);
        }

        @Override
        public void onSeekCompleted() {
            logger.debug("Seek Completed Event fired");
        }

        /**
         * Replaces the whole group holder each time; earlier groups are not merged in.
         */
        @Override
        public void onTracksChanged(MediaTrackGroupHolder mediaTrackGroupHolder) {
            mediaTrackGroups.set(Optional.of(mediaTrackGroupHolder));
        }

        /**
         * A null selection clears the matching property to absent. Any track type other than
         * Video, Audio or Text throws IllegalStateException on the player's callback thread.
         */
        @Override
        public void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection mediaTrackSelection) {
            switch (trackType) {
                case Video:
                    selectedVideoTrack.set(Optional.fromNullable(mediaTrackSelection));
                    break;

                case Audio:
                    selectedAudioTrack.set(Optional.fromNullable(mediaTrackSelection));
                    break;

                case Text:
                    selectedTextTrack.set(Optional.fromNullable(mediaTrackSelection));
                    break;

                default:
                    throw new IllegalStateException(String.format(Locale.US, "Unsupported type: %s", trackType.name()));
            }
        }

        /**
         * Only video formats are accepted; any other track type fails Verify.verify with a
         * VerifyException before the property is touched.
         */
        @Override
        public void formatSelected(MediaTrack.TrackType trackType, MediaFormat mediaFormat) {
            Verify.verify(trackType == MediaTrack.TrackType.Video,
                    "Internal ERROR: Adaptive format change reporting is only available for video tracks! Trying: %s",
                    trackType.name());

            selectedVideoFormat.set(Optional.of(mediaFormat));
        }
    }
}
