/*
 * Runs a media player session as a state machine. Events passed to handle go through a tree of
 * nested states, and the tree's shape depends on whether the content is live or recorded. A Play,
 * Pause or Connect while stopped opens a Ums state, which connects the message client, waits for
 * an Online stream module, picks a CDN server and stream, checks the stream and starts the media
 * player. Fixed-delay retry strategies cover failures, and the machine falls back to Stopped with
 * an error once they run out. Side effects go through the actions object, and many steps are
 * chained by scheduling follow-up events back into this machine. Callers watch the result through
 * read-only play-state, error, buffering and completion properties.
 */
package tv.velbedex.player.internal;

import java.util.Locale;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.content.ContentType;
import tv.velbedex.hfsm.HFSM;
import tv.velbedex.hfsm.State;
import tv.velbedex.hfsm.StateTransition;
import tv.velbedex.hfsm.Tree;
import tv.velbedex.player.internal.streamselect.CdnSelector;
import tv.velbedex.player.internal.streamselect.CdnSelectorResult;
import tv.velbedex.player.internal.streamselect.CdnServerHolder;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.RetryStrategy;

/**
 * Inner state classes are created with goTo from inside other state instances, so each one is
 * bound to the enclosing BaseState and Ums instances. Fields kept there, such as the saved
 * progress and the requested target event, are shared by every state reached from them.
 */
class PlayerChoreographerStateMachine {
    /**
     * How long WaitForSupportedContent waits for playable content before the session is stopped
     * with a ContentNotPlayable error.
     */
    private static final Duration WaitingForSupportedContentTimeout = Duration.standardSeconds(60);

    private final ContentType contentType;
    private final PlayerChoreographerActions actions;
    private final StreamSelector streamSelector;
    private final CdnSelector cdnSelector;

    /**
     * Starts as Initialized, the same value the Initialized state sets on entry, so readers see a
     * defined value before any event arrives.
     */
    private final Property<PlayState> playState = SimpleProperty.create(new PlayState.Initialized());
    private final Property<ErrorState> errorState = SimpleProperty.create(new ErrorState.NoError());
    private final Property<Boolean> isBuffering = SimpleProperty.create(false);
    private final Property<Boolean> isCompleted = SimpleProperty.create(false);
    private final HFSM<PlayerChoreographerEvent> hfsm;

    /**
     * These read-only views are the same property objects as the private writable ones, so
     * observers see every change the states make, but they cannot set values themselves.
     */
    final ReadonlyProperty<PlayState> readPlayState = this.playState;
    final ReadonlyProperty<ErrorState> readErrorState = this.errorState;
    final ReadonlyProperty<Boolean> readIsBuffering = this.isBuffering;
    final ReadonlyProperty<Boolean> readIsCompleted = this.isCompleted;

    /**
     * All four collaborators are assigned before the machine is built, because the state objects
     * created in createHFSM call into them through the enclosing instance.
     */
    PlayerChoreographerStateMachine(final ContentType contentType,
                                    final PlayerChoreographerActions actions,
                                    final StreamSelector streamSelector,
	                                final CdnSelector cdnSelector ) {
        this.contentType = contentType;
        this.actions = actions;
        this.streamSelector = streamSelector;
        this.cdnSelector = cdnSelector;
        hfsm = createHFSM(contentType);
    }

    /**
     * Each event goes straight to the state machine. Several states schedule further events
     * through actions.scheduleEvent, and those come back into the machine later through this same
     * entry point.
     */
    void handle(final PlayerChoreographerEvent event) {
        hfsm.handle(event);
    }

    /**
     * Only LIVE and RECORDED have a state tree. Any other content type fails the constructor with
     * IllegalArgumentException, so an instance never exists without a machine.
     */
    private HFSM<PlayerChoreographerEvent> createHFSM(final ContentType contentType) {
        switch (contentType) {
            case LIVE:
                return createLiveHFSM();
            case RECORDED:
                return createRecordedHFSM();
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Unknown content type: %s", contentType));
        }
    }

    /**
     * The live tree has PausedLive and WaitForOnline, so a live stream can stay connected while
     * paused or while the source is offline. The initial list passes the BaseState instance and an
     * Initialized instance bound to that same BaseState.
     */
    private HFSM<PlayerChoreographerEvent> createLiveHFSM() {
        final BaseState baseState = new BaseState();
        final BaseState.Initialized initialized = baseState.new Initialized();
        return new HFSM<>("PlayerChoreographer",
                ImmutableSet.<Tree>of(Tree.tree(BaseState.class, ImmutableSet.of(
                        Tree.tree(BaseState.Stopped.class),
                        Tree.tree(BaseState.Initialized.class),
                        Tree.tree(BaseState.Ums.class, ImmutableSet.of(
                                Tree.tree(BaseState.Ums.Ready.class, ImmutableSet.of(
                                        Tree.tree(BaseState.Ums.PausedLive.class),
                                        Tree.tree(BaseState.Ums.MediaPlayerLive.class, ImmutableSet.of(
                                                Tree.tree(BaseState.Ums.MediaPlayerLive.PlayingLive.class)
                                        )),
                                        Tree.tree(BaseState.Ums.WaitForStream.class)
                                )),
                                Tree.tree(BaseState.Ums.WaitForOnline.class),
                                Tree.tree(BaseState.Ums.WaitForSupportedContent.class)
                        ))
                ))
        ), ImmutableList.<State<PlayerChoreographerEvent>>of(baseState, initialized));
    }

    /**
     * The recorded tree has no WaitForOnline or PausedLive. Instead it nests separate Playing,
     * Paused and Completed states under MediaPlayerRecorded, because a recorded stream can be
     * paused, resumed and seeked in place.
     */
    private HFSM<PlayerChoreographerEvent> createRecordedHFSM() {
        final BaseState baseState = new BaseState();
        final BaseState.Initialized initialized = baseState.new Initialized();
        return new HFSM<>("PlayerChoreographer",
                ImmutableSet.<Tree>of(Tree.tree(BaseState.class, ImmutableSet.of(
                        Tree.tree(BaseState.Stopped.class),
                        Tree.tree(BaseState.Initialized.class),
                        Tree.tree(BaseState.Ums.class, ImmutableSet.of(
                                Tree.tree(BaseState.Ums.Ready.class, ImmutableSet.of(
                                        Tree.tree(BaseState.Ums.MediaPlayerRecorded.class, ImmutableSet.of(
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.PlayingRecorded.class),
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.PausedRecorded.class),
                                                Tree.tree(BaseState.Ums.MediaPlayerRecorded.CompletedRecorded.class)
                                        )),
                                        Tree.tree(BaseState.Ums.WaitForStream.class)
                                )),
                                Tree.tree(BaseState.Ums.WaitForSupportedContent.class)
                        ))
                ))
        ), ImmutableList.<State<PlayerChoreographerEvent>>of(baseState, initialized));
    }

    /**
     * The root state. It owns the playback position that must outlive individual Ums sessions, and
     * it handles Shutdown and ClearError for every nested state that leaves them unhandled.
     */
    private class BaseState extends State<PlayerChoreographerEvent> {
        /**
         * Last Progress event reported while recorded content played. MediaPlayerRecorded uses it
         * to seek back to that point after a reconnect or stream reselect. It stays null until the
         * first Progress and is cleared by Stop and by completion.
         */
        @Nullable private PlayerChoreographerEvent.Progress progress;

        /**
         * Leaving the root ends the session, so both the media player and the message client are
         * shut down here, not just paused or disconnected.
         */
        @Override protected void onExit() {
            actions.shutdownMediaPlayer();
            actions.shutdownUmsClient();
        }

        private void resetProgress() {
            this.progress = null;
        }

        private void clearError() {
            errorState.set(new ErrorState.NoError());
        }

        @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
            if (event instanceof PlayerChoreographerEvent.Shutdown) {
                // Shutdown ends the machine through die, which leaves the root and triggers the
                // shutdown in onExit.
                return die;
            } else if (event instanceof PlayerChoreographerEvent.ClearError) {
                clearError();
                return stay;
            } else {
                return unhandled;
            }
        }

        /**
         * The idle state after a session ends or fails. Credential setters are accepted only here,
         * so they take effect before the next connect.
         */
        private class Stopped extends State<PlayerChoreographerEvent> {
            @Override protected void onEnter() {
                playState.set(new PlayState.Stopped());
            }

            @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                if (event instanceof PlayerChoreographerEvent.Play
                        || event instanceof PlayerChoreographerEvent.Pause
                        || event instanceof PlayerChoreographerEvent.Connect) {
                    // The triggering event becomes the Ums target, so a Pause sent while stopped
                    // still connects, but it ends in a paused state once a stream module arrives
                    // instead of starting playback.
                    return goTo(new Ums(event));
                } else if (event instanceof PlayerChoreographerEvent.SetPassword) {
                    return setPassword(((PlayerChoreographerEvent.SetPassword) event).password);
                } else if (event instanceof PlayerChoreographerEvent.SetBirthDate) {
                    return setBirthDate(((PlayerChoreographerEvent.SetBirthDate) event).birthDate);
                } else if (event instanceof PlayerChoreographerEvent.SetHash) {
                    return setHash(((PlayerChoreographerEvent.SetHash) event).hash);
                } else if (event instanceof PlayerChoreographerEvent.SetSessionId) {
                    return setSessionId(((PlayerChoreographerEvent.SetSessionId) event).sessionId);
                } else if (event instanceof PlayerChoreographerEvent.Stop) {
                    // Stop while already stopped clears the saved position, so the next recorded
                    // session starts from the beginning instead of resuming.
                    resetProgress();
                    return stay;
                } else {
                    return unhandled;
                }
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setPassword(final @Nullable String password) {
                actions.setPassword(password);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setBirthDate(final @Nullable LocalDate birthDate) {
                actions.setBirthDate(birthDate);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setHash(final @Nullable String hash) {
                actions.setHash(hash);
                return stay;
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setSessionId(final @Nullable String sessionId) {
                actions.setSessionId(sessionId);
                return stay;
            }
        }

        /**
         * Handles events exactly as Stopped does. It differs only in the play state it reports,
         * which lets callers tell a fresh machine from one that has been stopped.
         */
        private final class Initialized extends Stopped {
            @Override protected void onEnter() {
                playState.set(new PlayState.Initialized());
            }
        }

        /**
         * One connection attempt from connect to stop. Each new Ums instance gets fresh retry
         * strategies. The requested Play, Pause or Connect lives in targetState, which nested
         * states read and update to decide whether to play or pause once the stream is ready.
         */
        private final class Ums extends State<PlayerChoreographerEvent> {
            private PlayerChoreographerEvent targetState;
            /**
             * Used until the first Online arrives: a constant 1 second delay with a limit of 5.
             * After the first Online the longer 5 second strategy with a limit of 8 takes over,
             * for reconnects during an established session.
             */
            private final RetryStrategy umsFirstConnectRetry = new RetryStrategy.LimitedConstant(Duration.standardSeconds(1), 5);
            private final RetryStrategy umsLaterConnectRetry = new RetryStrategy.LimitedConstant(Duration.standardSeconds(5), 8);
            /**
             * Holds whichever of the two connect strategies applies now. online switches it for
             * this Ums instance, and it is not switched back.
             */
            private RetryStrategy umsReconnectStrategy = umsFirstConnectRetry;
            /**
             * Shared by CDN selection in WaitForStream and by media player errors: a constant 500
             * ms delay with a limit of 5. It is reset on each Online and after more than 5 seconds
             * of steady playback.
             */
            private final RetryStrategy playbackRetry = new RetryStrategy.LimitedConstant(Duration.millis(500), 5);

            public Ums(final PlayerChoreographerEvent targetState) {
                this.targetState = targetState;
            }

            /**
             * Any earlier error is cleared here. Buffering is shown from the moment the connect
             * starts until Ready clears it.
             */
            @Override protected void onEnter() {
                errorState.set(new ErrorState.NoError());
                isBuffering.set(true);
                actions.umsConnect();
            }

            @Override protected void onExit() {
                isBuffering.set(false);
                actions.umsDisconnect();
                // CDN measuring is stopped when the session ends, so a later Ums session starts
                // measuring afresh.
                cdnSelector.stopMeasuring();
            }

            @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                // Any message-client event other than a connection error shows the connection is
                // alive, so the current reconnect strategy starts counting from zero again.
                // Example: two failures, then a message, then a failure gives that failure the
                // first delay again.
                if (event instanceof PlayerChoreographerEvent.UmsEvent && !(event instanceof PlayerChoreographerEvent.UmsConnectionError)) {
                    umsReconnectStrategy.reset();
                }

                if (event instanceof PlayerChoreographerEvent.Online) {
                    return online(((PlayerChoreographerEvent.Online) event).module);
                } else if (event instanceof PlayerChoreographerEvent.CdnConfigUpdate) {
                    return handleCdnConfig((PlayerChoreographerEvent.CdnConfigUpdate) event);
                } else if (isStopEvent(event)) {
                    return stop(event);
                } else if (event instanceof PlayerChoreographerEvent.Offline) {
                    return offline();
                } else if (event instanceof PlayerChoreographerEvent.ContentNotPlayable) {
                    return contentNotPlayable();
                } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                    return setTargetStateEvent(event);
                } else if (event instanceof PlayerChoreographerEvent.UmsConnectionError) {
                    return connectionError();
                } else if (event instanceof PlayerChoreographerEvent.UmsReconnect) {
                    return reconnectToUms();
                } else if (event instanceof PlayerChoreographerEvent.WaitForContentTimedOut) {
                    return stay;
                } else if (event instanceof PlayerChoreographerEvent.Connect) {
                    return stay;
                } else {
                    return unhandled;
                }
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> setTargetStateEvent(final PlayerChoreographerEvent target) {
                targetState = target;
                return stay;
            }

            /**
             * The first Online moves reconnects to the longer strategy and gives playback a full
             * set of retries. Ready takes the stream module when it is constructed, before it is
             * entered.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> online(final InboundUmsMessage.StreamModule streamModule) {
                umsReconnectStrategy = umsLaterConnectRetry;
                playbackRetry.reset();

                return goTo(new Ready(streamModule));
            }

            private boolean isStopEvent(final PlayerChoreographerEvent event) {
                return event instanceof PlayerChoreographerEvent.UmsRejected
                        || event instanceof PlayerChoreographerEvent.Stop
                        || event instanceof PlayerChoreographerEvent.Disconnect;
            }

            /**
             * UmsRejected keeps the rejection as the error. Stop also drops the saved position.
             * Disconnect keeps the position, so a later Play on recorded content resumes where it
             * left off.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> stop(final PlayerChoreographerEvent event) {
                if (event instanceof PlayerChoreographerEvent.UmsRejected) {
                    errorState.set(new ErrorState.Rejected(((PlayerChoreographerEvent.UmsRejected) event).reject));
                } else if (event instanceof PlayerChoreographerEvent.Stop) {
                    resetProgress();
                }
                return goTo(new Stopped());
            }

            /**
             * Live content may come back, so the connection is kept and the machine waits.
             * Recorded content cannot continue, so the session ends with a connection error.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> offline() {
                switch (contentType) {
                    case LIVE:
                        return goTo(new WaitForOnline());
                    case RECORDED:
                        errorState.set(new ErrorState.ConnectionError());
                        return goTo(new Stopped());
                    default:
                        throw new IllegalStateException(String.format(Locale.US, "Unexpected content type: %s", contentType));
                }
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> contentNotPlayable() {
                return goTo(new WaitForSupportedContent());
            }

            /**
             * With a delay left, a UmsReconnect event is scheduled after that delay and handled by
             * reconnectToUms. Once the strategy is exhausted, the session stops with a connection
             * error. Example: the first strategy allows 5 reconnects, each 1 second apart.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> connectionError() {
                final Optional<Duration> delay = umsReconnectStrategy.nextDelay();
                if (delay.isPresent()) {
                    actions.scheduleEvent(new PlayerChoreographerEvent.UmsReconnect(), delay.get());
                    return stay;
                } else {
                    errorState.set(new ErrorState.ConnectionError());
                    return goTo(new Stopped());
                }
            }

            private Optional<? extends StateTransition<PlayerChoreographerEvent>> reconnectToUms() {
                actions.umsReconnect();
                return stay;
            }

            /**
             * CDN configuration updates are accepted at any point in the session, so the selector
             * has the newest config the next time WaitForStream asks it for a server.
             */
            private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleCdnConfig(final PlayerChoreographerEvent.CdnConfigUpdate cdnConfig) {
                cdnSelector.setCdnConfigModule(cdnConfig.cdnConfigModule);
                return stay;
            }

            /**
             * Live only. It keeps the message connection open and shows WaitForContent until an
             * Online, handled by Ums, moves the machine to Ready.
             */
            private class WaitForOnline extends State<PlayerChoreographerEvent> {
                @Override protected void onEnter() {
                    playState.set(new PlayState.WaitForContent());
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    // Repeated Offline events are absorbed here. Otherwise Ums would handle each
                    // one by re-entering WaitForOnline.
                    if (event instanceof PlayerChoreographerEvent.Offline) {
                        return stay;
                    } else {
                        return unhandled;
                    }
                }
            }

            /**
             * Entered when the server reports content that cannot be played. A single timeout is
             * scheduled on entry. If no Online arrives first to move the machine to Ready, the
             * session stops when it fires.
             */
            private class WaitForSupportedContent extends State<PlayerChoreographerEvent> {
                @Override protected void onEnter() {
                    isBuffering.set(true);
                    actions.scheduleEvent(new PlayerChoreographerEvent.WaitForContentTimedOut(), WaitingForSupportedContentTimeout);
                }

                @Override protected void onExit() {
                    isBuffering.set(false);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.WaitForContentTimedOut) {
                        return handleWaitForContentTimedOut();
                    } else if (event instanceof PlayerChoreographerEvent.ContentNotPlayable) {
                        return stay;
                    } else {
                        return unhandled;
                    }
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleWaitForContentTimedOut() {
                    errorState.set(new ErrorState.ContentNotPlayable());
                    return goTo(new Stopped());
                }
            }

            /**
             * The connected state with a known stream module. Every stream selection and media
             * player state sits under it, so Play, Pause, mute and stream module updates from any
             * of them end up here unless handled lower down.
             */
            private class Ready extends State<PlayerChoreographerEvent> {
                public Ready(final InboundUmsMessage.StreamModule streamModule) {
                    streamSelector.setStreamModule(streamModule);
                }

                @Override protected void onEnter() {
                    isBuffering.set(false);
                    playState.set(new PlayState.Ready());

                    // Replays the stored target event with zero delay, so the Play or Pause that
                    // started or updated the session is handled by this state's handlePlayPause
                    // once entry is done.
                    actions.scheduleEvent(targetState, Duration.ZERO);
                }

                /**
                 * Leaving Ready means the machine is going back to waiting for the connection or
                 * content, so buffering is shown again.
                 */
                @Override protected void onExit() {
                    isBuffering.set(true);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Play
                            || event instanceof PlayerChoreographerEvent.Pause) {
                        return handlePlayPause(event);
                    } else if (event instanceof PlayerChoreographerEvent.Online) {
                        return updateStreamModule(((PlayerChoreographerEvent.Online) event).module);
                    } else if (event instanceof PlayerChoreographerEvent.Mute) {
                        return handleMute();
                    } else if (event instanceof PlayerChoreographerEvent.UnMute) {
                        return handleUnMute();
                    } else {
                        return unhandled;
                    }
                }

                public Optional<? extends StateTransition<PlayerChoreographerEvent>> handleMute() {
                    actions.mute();
                    return stay;
                }

                public Optional<? extends StateTransition<PlayerChoreographerEvent>> handleUnMute() {
                    actions.unMute();
                    return stay;
                }

                /**
                 * A new module is always stored. The machine moves only when the selector says the
                 * current stream must be reselected, and the move depends on the current target.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> updateStreamModule(final InboundUmsMessage.StreamModule streamModule) {
                    streamSelector.setStreamModule(streamModule);
                    if (streamSelector.needsStreamSelect()) {
                        return transitionAfterStreamUpdate(targetState);
                    } else {
                        return stay;
                    }
                }

                /**
                 * The new target is stored before it is used, so stream selection and the media
                 * player states see the latest request.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlayPause(final PlayerChoreographerEvent event) {
                    targetState = event;
                    return transitionForEvent(targetState);
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> transitionForEvent(final PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Connect) {
                        return stay;
                    }

                    // A live Pause needs no stream and goes straight to PausedLive. A recorded
                    // Pause still selects a stream, so the player can be prepared paused at the
                    // saved position.
                    if (contentType.equals(ContentType.LIVE) && event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new PausedLive());
                    } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new WaitForStream());
                    } else {
                        throw new IllegalStateException("Only Connect, Play, Pause events accepted here.");
                    }
                }

                /**
                 * Same rules as transitionForEvent, except that a live Pause stays where it is,
                 * since a paused live session does not need the new stream until Play arrives.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> transitionAfterStreamUpdate(PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Connect) {
                        return stay;
                    }
                    if (contentType.equals(ContentType.LIVE) && event instanceof PlayerChoreographerEvent.Pause) {
                        return stay;
                    } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return goTo(new WaitForStream());
                    } else {
                        throw new IllegalStateException("Only Connect, Play, Pause events accepted here.");
                    }
                }
            }

            /**
             * Live paused state, with no media player running. A later Play is left to Ready,
             * which moves to WaitForStream, so resuming selects a fresh stream.
             */
            final class PausedLive extends State<PlayerChoreographerEvent> {
                @Override protected void onEnter() {
                    isBuffering.set(false);
                    playState.set(new PlayState.Paused());
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    if (event instanceof PlayerChoreographerEvent.Pause) {
                        return stay;
                    } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                        return stay;
                    } else {
                        return unhandled;
                    }
                }
            }

            /**
             * Picks a CDN server when the selector needs one, then a stream, then checks the
             * stream, and starts the media player once the check reports OK. Each step is a
             * scheduled event to this state.
             */
            final class WaitForStream extends State<PlayerChoreographerEvent> {
                /**
                 * Zero on a fresh selection. After a media player error it is the playback retry
                 * delay, which spaces out repeated attempts.
                 */
                private final Duration streamSelectDelay;
                private StreamHolder selectedStream;
                /**
                 * Null until the CDN selector returns a server, and stays null when the selector
                 * does not need one. It is then passed as is to stream selection.
                 */
                private @Nullable CdnServerHolder cdnServer;

                WaitForStream() {
                    this(Duration.ZERO);
                }

                WaitForStream(final Duration streamSelectDelay) {
                    this.streamSelectDelay = streamSelectDelay;
                }

                @Override protected void onEnter() {
                    isBuffering.set(true);
                    if (streamSelector.needsCdnServer()) {
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), streamSelectDelay);
                    } else {
                        actions.scheduleEvent(new PlayerChoreographerEvent.SelectStream(), streamSelectDelay);
                    }
                }

                @Override protected void onExit() {
                    isBuffering.set(false);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                    // Stream status results are compared by identity, so they must be the shared
                    // StreamStatus values themselves.
                    if (event == PlayerChoreographerEvent.StreamStatus.OK) {
                        return start();
                    } else if (event == PlayerChoreographerEvent.StreamStatus.Retry) {
                        return scheduleCheckStream();
                    } else if (event == PlayerChoreographerEvent.StreamStatus.NoContent) {
                        return error();
                    } else if (event instanceof PlayerChoreographerEvent.SelectStream) {
                        return selectStream();
                    } else if (event instanceof PlayerChoreographerEvent.SelectCdnServer) {
                        return selectCdnServer();
                    } else if (event instanceof PlayerChoreographerEvent.CheckStream) {
                        return checkStream();
                    } else if (event instanceof PlayerChoreographerEvent.Play) {
                        return play(event);
                    } else if (event instanceof PlayerChoreographerEvent.Pause) {
                        return pause(event);
                    } else if (event instanceof PlayerChoreographerEvent.Online) {
                        return stay;
                    } else {
                        return unhandled;
                    }
                }

                /**
                 * A live Pause leaves this state for PausedLive before the check completes, so a
                 * live start expects the target to still be Play and fails fast otherwise.
                 * Recorded content starts the player in either case, and MediaPlayerRecorded
                 * decides on PREPARED whether to play or stay paused.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> start() {
                    switch (contentType) {
                        case LIVE:
                            Preconditions.checkState(targetState instanceof PlayerChoreographerEvent.Play);
                            return goTo(new MediaPlayerLive(selectedStream));
                        case RECORDED:
                            return goTo(new MediaPlayerRecorded(selectedStream));
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected contentType: %s", contentType));
                    }
                }

                /**
                 * The stream is picked from the current module using the chosen CDN server, or
                 * null. The check is scheduled rather than run at once, and its result comes back
                 * as a StreamStatus event.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> selectStream() {
                    selectedStream = streamSelector.selectProviderAndStream(cdnServer);
                    actions.scheduleEvent(new PlayerChoreographerEvent.CheckStream(), Duration.ZERO);
                    return stay;
                }

                /**
                 * While the selector is still starting or measuring, it is asked again every 100
                 * ms with no limit. A selected server is stored and stream selection follows at
                 * once. Exhausted and NoneAvailable each take a playbackRetry delay, so with the
                 * 500 ms limit of 5 there are five more attempts before the session stops.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> selectCdnServer() {
	                final CdnSelectorResult cdnServer = cdnSelector.getCdnServer();
	                switch (cdnServer.resultReason) {
		                case Initializing: // fall-through intentional
		                case Measuring: {
			                actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), Duration.millis(100));
			                return stay;
		                }
		                case Selected: {
			                this.cdnServer = cdnServer.cdnServer;
			                actions.scheduleEvent(new PlayerChoreographerEvent.SelectStream(), Duration.ZERO);
			                return stay;
		                }
		                case Exhausted: // fall-through intentional
		                case NoneAvailable: {
			                final Optional<Duration> delay = playbackRetry.nextDelay();
			                if (delay.isPresent()) {
				                actions.scheduleEvent(new PlayerChoreographerEvent.SelectCdnServer(), delay.get());
				                return stay;
			                } else {
				                return error();
			                }
		                }
		                default: {
			                throw new IllegalStateException(String.format(Locale.US, "Unsupported CdnResultReason: %s", cdnServer.resultReason));
		                }
	                }
                }

                /**
                 * A Retry status asks for the same selected stream to be checked again after 1
                 * second. No new stream is chosen, and no retry count applies here.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> scheduleCheckStream() {
                    actions.scheduleEvent(new PlayerChoreographerEvent.CheckStream(), Duration.standardSeconds(1));
                    return stay;
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> checkStream() {
                    actions.checkStream(selectedStream);
                    return stay;
                }

                /**
                 * Play while selection is in progress only updates the target. The running
                 * selection goes on and starts playback when it finishes.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> play(final PlayerChoreographerEvent event) {
                    targetState = event;
                    return stay;
                }

                /**
                 * Pause on live content drops the selection and goes to PausedLive. On recorded
                 * content selection goes on, and the player is later prepared paused because the
                 * target is now Pause.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> pause(final PlayerChoreographerEvent event) {
                    targetState = event;
                    switch (contentType) {
                        case LIVE:
                            return goTo(new PausedLive());
                        case RECORDED:
                            return stay;
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected contentType: %s", contentType));
                    }
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> error() {
                    errorState.set(new ErrorState.ConnectionError());
                    return goTo(new Stopped());
                }
            }

            /**
             * Shared base for the live and recorded player states. The player is initialized with
             * the selected stream on entry and stopped on exit, so any move out of a subtree under
             * it releases the player.
             */
            private abstract class MediaPlayer extends State<PlayerChoreographerEvent> {
                protected final StreamHolder streamHolder;
                /**
                 * The first position reported in this player instance, used as the baseline for
                 * how long playback has run steadily. It is null until the first Progress.
                 */
                @Nullable private Duration startPosition;

                public MediaPlayer(final StreamHolder streamHolder) {
                    this.streamHolder = streamHolder;
                }

                @Override protected void onEnter() {
                    isBuffering.set(true);
                    actions.initMediaPlayer(streamHolder);
                }

                @Override protected void onExit() {
                    isBuffering.set(false);
                    actions.stopMediaPlayer();
                }

                /**
                 * Once playback runs more than 5 seconds past the first reported position, the
                 * retry budget is reset. Example: the first Progress at 12 s sets the baseline,
                 * and a Progress at 17.5 s is 5.5 s later, so it resets. Every later Progress past
                 * that point resets it again.
                 */
                protected final Optional<? extends StateTransition<PlayerChoreographerEvent>> handleProgress(PlayerChoreographerEvent.Progress event) {
                    final Duration position = event.position;
                    if (startPosition == null) {
                        startPosition = position;
                    }
                    if (position.minus(startPosition).isLongerThan(Duration.standardSeconds(5))) {
                        playbackRetry.reset();
                    }
                    return stay;
                }

                /**
                 * A retry delay is taken first, and the failing CDN server or stream is
                 * blacklisted even when none is left, so selection avoids it. With a delay,
                 * selection is retried after that delay. Without one, the session stops with a
                 * connection error.
                 */
                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleError() {
                    final Optional<Duration> delay = playbackRetry.nextDelay();

                    if (streamSelector.needsCdnServer()) {
	                    cdnSelector.blackListCdnServer(streamHolder.cdnServer);
                    } else {
	                    streamSelector.blackListStream(streamHolder);
                    }

                    if (delay.isPresent()) {
                        return goTo(new WaitForStream(delay.get()));
                    } else {
                        errorState.set(new ErrorState.ConnectionError());
                        return goTo(new Stopped());
                    }
                }

                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleSelectTrack(final PlayerChoreographerEvent.SelectTrack event) {
                    actions.selectTrack(event.trackSelection);
                    return stay;
                }

                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleSelectDefaultTrack(final PlayerChoreographerEvent.SelectDefaultTrack event) {
                    actions.selectDefaultTrack(event.trackType);
                    return stay;
                }

                Optional<? extends StateTransition<PlayerChoreographerEvent>> handleDisableRenderer(final PlayerChoreographerEvent.DisableRenderer event) {
                    actions.disableRenderer(event.trackType);
                    return stay;
                }
            }

            /**
             * Live player state. A PREPARED report starts live playback, and an Offline notice is
             * remembered until the player itself fails or completes.
             */
            private final class MediaPlayerLive extends MediaPlayer {
                /**
                 * Set when Offline arrives during playback. The player keeps running on what it
                 * has, and this decides whether its later end counts as the source going offline
                 * or as a stream failure.
                 */
                private boolean offlineEventArrived;

                public MediaPlayerLive(final StreamHolder streamHolder) {
                    super(streamHolder);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PREPARED)) {
                        return goTo(new PlayingLive());
                    } else if (isMediaPlayerError(event)) {
                        // For live content both COMPLETED and ERROR count as failures, because a
                        // live stream should not end on its own.
                        return handlePlaybackError();
                    } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                        return handleInternalPause();
                    } else if (event instanceof PlayerChoreographerEvent.Play) {
                        return stay;
                    } else if (event instanceof PlayerChoreographerEvent.Progress) {
                        return handleProgress((PlayerChoreographerEvent.Progress) event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectTrack) {
                        return handleSelectTrack((PlayerChoreographerEvent.SelectTrack) event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectDefaultTrack) {
                        return handleSelectDefaultTrack((PlayerChoreographerEvent.SelectDefaultTrack) event);
                    } else if (event instanceof PlayerChoreographerEvent.DisableRenderer) {
                        return handleDisableRenderer((PlayerChoreographerEvent.DisableRenderer) event);
                    } else if (event instanceof PlayerChoreographerEvent.Offline) {
	                    return offlineEvent();
                    } else {
                        return unhandled;
                    }
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlaybackError() {
                    // If the source was reported offline, the end of playback moves to
                    // WaitForOnline through offline, without using a playback retry or
                    // blacklisting anything. Otherwise the stream is treated as broken.
                    if (offlineEventArrived) {
                        return offline();
                    } else {
                        return handleError();
                    }
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> offlineEvent() {
                    offlineEventArrived = true;
                    return stay;
                }

                /**
                 * A pause from the player itself becomes the user's target too, so the machine
                 * stays paused and does not start again through a replayed Play.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleInternalPause() {
                    targetState = new PlayerChoreographerEvent.Pause();
                    return goTo(new PausedLive());
                }

                private boolean isMediaPlayerError(final PlayerChoreographerEvent event) {
                    return isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.COMPLETED, MediaPlayerModuleBase.MediaPlayerState.ERROR);
                }

                /**
                 * Adds only buffering tracking on top of Playing. Every other event is left to
                 * MediaPlayerLive and the states above it.
                 */
                private final class PlayingLive extends Playing {
                    @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(PlayerChoreographerEvent event) {
                        if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.BUFFERING, MediaPlayerModuleBase.MediaPlayerState.STARTED)) {
                            return updateBufferingState(event);
                        } else {
                            return unhandled;
                        }
                    }
                }
            }

            /**
             * Recorded player state. Before PREPARED, Play and Pause only change the target, and
             * PREPARED then decides whether to start playing or stay paused. Completion, errors
             * and progress are handled here for every nested recorded state.
             */
            private final class MediaPlayerRecorded extends MediaPlayer {
                public MediaPlayerRecorded(final StreamHolder streamHolder) {
                    super(streamHolder);
                }

                @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                    if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PREPARED)) {
                        return handlePrepared();
                    } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.ERROR)) {
                        return handleError();
                    } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.COMPLETED)) {
                        return goTo(new CompletedRecorded());
                    } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                        return handleInternalPause();
                    } else if (event instanceof PlayerChoreographerEvent.Play || event instanceof PlayerChoreographerEvent.Pause) {
                        return setTargetStateEvent(event);
                    } else if (event instanceof PlayerChoreographerEvent.Progress) {
                        return handleAndUpdateProgress((PlayerChoreographerEvent.Progress) event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectTrack) {
                        return handleSelectTrack((PlayerChoreographerEvent.SelectTrack) event);
                    } else if (event instanceof PlayerChoreographerEvent.SelectDefaultTrack) {
                        return handleSelectDefaultTrack((PlayerChoreographerEvent.SelectDefaultTrack) event);
                    } else if (event instanceof PlayerChoreographerEvent.DisableRenderer) {
                        return handleDisableRenderer((PlayerChoreographerEvent.DisableRenderer) event);
                    } else {
                        return unhandled;
                    }
                }

                private boolean isStartPlaying() {
                    return targetState instanceof PlayerChoreographerEvent.Play;
                }

                /**
                 * Resumes at the saved position when one exists. Example: after an error at 42 s,
                 * the new player is prepared and opens at 42 s, playing or paused as the current
                 * target says. With no saved position, no seek is made.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePrepared() {
                    final Duration initialSeek;
                    if (progress == null) {
                        initialSeek = null;
                    } else {
                        initialSeek = progress.position;
                    }
                    return goTo(isStartPlaying() ? new PlayingRecorded(initialSeek) : new PausedRecorded(initialSeek));
                }

                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleInternalPause() {
                    return setTargetStateEvent(new PlayerChoreographerEvent.Pause());
                }

                /**
                 * The position is stored on BaseState, not on this player, so it outlives this
                 * player and its Ums session and can be used by the next PREPARED.
                 */
                private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleAndUpdateProgress(final PlayerChoreographerEvent.Progress progress) {
                    handleProgress(progress);
                    BaseState.this.progress = progress;
                    return stay;
                }

                /**
                 * Recorded playing state. On entry it starts the player through Playing and then
                 * seeks to the resume position, if any. Leaving it pauses the player.
                 */
                private final class PlayingRecorded extends Playing {
                    private @Nullable final Duration initialSeek;

                    PlayingRecorded(final @Nullable Duration initialSeek) {
                        this.initialSeek = initialSeek;
                    }

                    @Override protected void onEnter() {
                        super.onEnter();
                        if (initialSeek != null) {
                            seek(initialSeek);
                        }
                    }

                    @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                        if (event instanceof PlayerChoreographerEvent.Play) {
                            return stay;
                        } else if (event instanceof PlayerChoreographerEvent.Pause) {
                            return handlePause(event);
                        } else if (event instanceof PlayerChoreographerEvent.Seek) {
                            return seek(((PlayerChoreographerEvent.Seek) event).position);
                        } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                            // A pause started by the player is treated like a user Pause, so the
                            // target becomes Pause and the machine moves to PausedRecorded.
                            return handleInternalPause();
                        } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.BUFFERING, MediaPlayerModuleBase.MediaPlayerState.STARTED)) {
                            return updateBufferingState(event);
                        } else {
                            return unhandled;
                        }
                    }

                    /**
                     * Leaving this state runs Playing.onExit, which pauses the media player. The
                     * paused state is entered with no seek, so it holds the current position.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePause(final PlayerChoreographerEvent event) {
                        targetState = event;
                        return goTo(new PausedRecorded(null));
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handleInternalPause() {
                        return handlePause(new PlayerChoreographerEvent.Pause());
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(final Duration position) {
                        actions.seekMediaPlayer(position);
                        return stay;
                    }
                }

                /**
                 * Recorded paused state with the player kept loaded. A seek on entry lets a
                 * session prepared while paused open at the saved position.
                 */
                private final class PausedRecorded extends State<PlayerChoreographerEvent> {
                    private @Nullable final Duration initialSeek;

                    PausedRecorded(final @Nullable Duration initialSeek) {
                        this.initialSeek = initialSeek;
                    }

                    @Override protected void onEnter() {
                        super.onEnter();
                        // Buffering is cleared here because a paused player shows no buffering,
                        // even when entered straight from preparation.
                        isBuffering.set(false);
                        playState.set(new PlayState.Paused());
                        if (initialSeek != null) {
                            seek(initialSeek);
                        }
                    }

                    @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                        if (event instanceof PlayerChoreographerEvent.Play) {
                            return handlePlay(event);
                        } else if (event instanceof PlayerChoreographerEvent.Pause) {
                            return stay;
                        } else if (event instanceof PlayerChoreographerEvent.Seek) {
                            return seek(((PlayerChoreographerEvent.Seek) event).position);
                        } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                            return stay;
                        } else {
                            return unhandled;
                        }
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlay(final PlayerChoreographerEvent event) {
                        targetState = event;
                        return goTo(new PlayingRecorded(null));
                    }

                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(final Duration position) {
                        actions.seekMediaPlayer(position);
                        return stay;
                    }
                }

                /**
                 * End of recorded content. The player stays loaded and is shown as paused, and the
                 * completion flag is raised until the state is left.
                 */
                private final class CompletedRecorded extends State<PlayerChoreographerEvent> {
                    @Override protected void onEnter() {
                        super.onEnter();
                        isBuffering.set(false);
                        playState.set(new PlayState.Paused());
                        // The saved position is cleared so a later re-prepare, for example after a
                        // reconnect, starts from the beginning and not at the end.
                        resetProgress();
                        isCompleted.set(true);
                    }

                    @Override protected void onExit() {
                        super.onExit();
                        isCompleted.set(false);
                    }

                    @Override protected Optional<? extends StateTransition<PlayerChoreographerEvent>> onEvent(final PlayerChoreographerEvent event) {
                        if (event instanceof PlayerChoreographerEvent.Play) {
                            return handlePlay(event);
                        } else if (event instanceof PlayerChoreographerEvent.Pause) {
                            return stay;
                        } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.PAUSED)) {
                            return stay;
                        } else if (isMediaPlayerStateChange(event, MediaPlayerModuleBase.MediaPlayerState.COMPLETED)) {
                            return stay;
                        } else if (event instanceof PlayerChoreographerEvent.Seek) {
                            return seek(((PlayerChoreographerEvent.Seek) event).position);
                        } else {
                            return unhandled;
                        }
                    }

                    /**
                     * The completion flag was raised on entry and is cleared only on exit, so Play
                     * here rewinds to zero first and then plays from the start.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> handlePlay(final PlayerChoreographerEvent event) {
                        targetState = event;
                        if (isCompleted.get()) {
                            actions.seekMediaPlayer(Duration.ZERO);
                        }
                        return goTo(new PlayingRecorded(null));
                    }

                    /**
                     * Seeking after completion pauses at the new position instead of playing, and
                     * leaving this state clears the completion flag.
                     */
                    private Optional<? extends StateTransition<PlayerChoreographerEvent>> seek(final Duration position) {
                        actions.seekMediaPlayer(position);
                        return goTo(new PausedRecorded(null));
                    }
                }
            }

            /**
             * Shared by the live and recorded playing states. The player is started on entry and
             * paused on exit, so every move to a paused or waiting state stops output.
             */
            private abstract class Playing extends State<PlayerChoreographerEvent> {
                @Override protected void onEnter() {
                    playState.set(new PlayState.Playing());
                    actions.startMediaPlayer();
                }

                @Override protected void onExit() {
                    actions.pauseMediaPlayer();
                }

                /**
                 * Expects a MediaPlayerStateChange carrying BUFFERING or STARTED. Callers check
                 * this with isMediaPlayerStateChange first, so any other state is a programming
                 * error and throws.
                 */
                Optional<? extends StateTransition<PlayerChoreographerEvent>> updateBufferingState(final PlayerChoreographerEvent event) {
                    final MediaPlayerModuleBase.MediaPlayerState state = ((PlayerChoreographerEvent.MediaPlayerStateChange) event).state;
                    switch (state) {
                        case BUFFERING:
                            isBuffering.set(true);
                            break;
                        case STARTED:
                            isBuffering.set(false);
                            break;
                        default:
                            throw new IllegalStateException(String.format(Locale.US, "Unexpected state: %s", state));
                    }

                    return stay;
                }
            }
        }
    }

    /**
     * True only for a MediaPlayerStateChange whose state is one of those given. Example: an ERROR
     * change tested against COMPLETED and ERROR matches. Other event types return false before any
     * cast, and with no states given nothing matches.
     */
    private static boolean isMediaPlayerStateChange(final PlayerChoreographerEvent event, MediaPlayerModuleBase.MediaPlayerState... states) {
        return event instanceof PlayerChoreographerEvent.MediaPlayerStateChange
                && ImmutableSet.copyOf(states).contains(((PlayerChoreographerEvent.MediaPlayerStateChange) event).state);
    }
}
