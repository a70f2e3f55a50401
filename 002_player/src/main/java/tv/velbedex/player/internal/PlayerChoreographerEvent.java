package tv.velbedex.player.internal;

import java.util.Locale;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.Optional;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.ums.InboundUmsMessage;

/**
 * Every message the PlayerChoreographer's actor hands to its state machine: the app's commands,
 * what the UMS and the media player report, and the steps the state machine schedules for itself.
 */
public interface PlayerChoreographerEvent {

    /**
     * Marks the events that come from the UMS connection.
     */
    interface UmsEvent extends PlayerChoreographerEvent {
    }

    /**
     * Result of a stream URL check, from the HTTP status code of the stream URL.
     */
    enum StreamStatus implements PlayerChoreographerEvent {
        OK(200),
        Retry(503),
        NoContent(404);

        private final int code;

        StreamStatus(int code) {
            this.code = code;
        }

        /**
         * Absent for a code that no status stands for.
         */
        public static Optional<StreamStatus> forCode(int code) {
            for (StreamStatus status : values()) {
                if (status.code == code) {
                    return Optional.of(status);
                }
            }
            return Optional.absent();
        }
    }

    /**
     * Base of the events that carry nothing; they print as their class name.
     */
    abstract class Simple implements PlayerChoreographerEvent {
        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }

    final class Play extends Simple {
    }

    final class Pause extends Simple {
    }

    final class Stop extends Simple {
    }

    final class Connect extends Simple {
    }

    final class Disconnect extends Simple {
    }

    final class Shutdown extends Simple {
    }

    final class ClearError extends Simple {
    }

    final class Mute extends Simple {
    }

    final class UnMute extends Simple {
    }

    final class UmsReconnect extends Simple {
    }

    final class WaitForContentTimedOut extends Simple {
    }

    final class SelectCdnServer extends Simple {
    }

    final class SelectStream extends Simple {
    }

    final class CheckStream extends Simple {
    }

    final class Seek implements PlayerChoreographerEvent {
        public final Duration position;

        public Seek(Duration position) {
            this.position = position;
        }

        @Override
        public String toString() {
            return "Seek{" + position + '}';
        }
    }

    final class SetPassword extends Simple {
        @Nullable public final String password;

        public SetPassword(@Nullable String password) {
            this.password = password;
        }
    }

    final class SetBirthDate extends Simple {
        @Nullable public final LocalDate birthDate;

        public SetBirthDate(@Nullable LocalDate birthDate) {
            this.birthDate = birthDate;
        }
    }

    final class SetHash extends Simple {
        @Nullable public final String hash;

        public SetHash(@Nullable String hash) {
            this.hash = hash;
        }
    }

    final class SetSessionId extends Simple {
        @Nullable public final String sessionId;

        public SetSessionId(@Nullable String sessionId) {
            this.sessionId = sessionId;
        }
    }

    final class SelectTrack implements PlayerChoreographerEvent {
        public final TrackSelectionHolder trackSelection;

        public SelectTrack(TrackSelectionHolder trackSelection) {
            this.trackSelection = trackSelection;
        }

        @Override
        public String toString() {
            return "SelectTrack{" + trackSelection + '}';
        }
    }

    final class SelectDefaultTrack implements PlayerChoreographerEvent {
        public final MediaTrack.TrackType trackType;

        public SelectDefaultTrack(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }

        @Override
        public String toString() {
            return "SelectDefaultTrack{" + trackType + '}';
        }
    }

    final class DisableRenderer implements PlayerChoreographerEvent {
        public final MediaTrack.TrackType trackType;

        public DisableRenderer(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }

        @Override
        public String toString() {
            return "DisableRenderer{" + trackType + '}';
        }
    }

    final class MediaPlayerStateChange implements PlayerChoreographerEvent {
        public final MediaPlayerModuleBase.MediaPlayerState state;

        public MediaPlayerStateChange(MediaPlayerModuleBase.MediaPlayerState state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return "MediaPlayerStateChange{" + state + '}';
        }
    }

    /**
     * The media player's position, and the content's duration when it has one.
     */
    final class Progress implements PlayerChoreographerEvent {
        public final Duration position;
        public final Optional<Duration> duration;

        public Progress(Duration position, Optional<Duration> duration) {
            this.position = position;
            this.duration = duration;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Progress{%s / %s}", position, duration);
        }
    }

    final class UmsConnectionError extends Simple implements UmsEvent {
    }

    final class UmsRejected implements UmsEvent {
        public final InboundUmsMessage.Reject reject;

        public UmsRejected(InboundUmsMessage.Reject reject) {
            this.reject = reject;
        }

        @Override
        public String toString() {
            return "UmsRejected{" + reject + '}';
        }
    }

    final class CdnConfigUpdate implements UmsEvent {
        public final InboundUmsMessage.CdnConfigModule cdnConfigModule;

        public CdnConfigUpdate(InboundUmsMessage.CdnConfigModule cdnConfigModule) {
            this.cdnConfigModule = cdnConfigModule;
        }

        @Override
        public String toString() {
            return "CdnConfigUpdate";
        }
    }

    /**
     * The stream is online with at least one supported format.
     */
    final class Online implements UmsEvent {
        public final InboundUmsMessage.StreamModule module;

        public Online(InboundUmsMessage.StreamModule module) {
            this.module = module;
        }

        @Override
        public String toString() {
            return "Online";
        }
    }

    final class Offline extends Simple implements UmsEvent {
    }

    /**
     * The stream is online, but in none of the supported formats.
     */
    final class ContentNotPlayable extends Simple implements UmsEvent {
    }
}
