package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import com.google.common.base.Optional;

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
     * Base of the event classes; they print as their class name.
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

    final class Seek extends Simple {
        public final Duration position;

        public Seek(Duration position) {
            this.position = position;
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

    final class SelectTrack extends Simple {
        public final TrackSelectionHolder trackSelection;

        public SelectTrack(TrackSelectionHolder trackSelection) {
            this.trackSelection = trackSelection;
        }
    }

    final class SelectDefaultTrack extends Simple {
        public final MediaTrack.TrackType trackType;

        public SelectDefaultTrack(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }
    }

    final class DisableRenderer extends Simple {
        public final MediaTrack.TrackType trackType;

        public DisableRenderer(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }
    }

    final class MediaPlayerStateChange extends Simple {
        public final MediaPlayerModuleBase.MediaPlayerState state;

        public MediaPlayerStateChange(MediaPlayerModuleBase.MediaPlayerState state) {
            this.state = state;
        }
    }

    /**
     * The media player's position, and the content's duration when it has one.
     */
    final class Progress extends Simple {
        public final Duration position;
        public final Optional<Duration> duration;

        public Progress(Duration position, Optional<Duration> duration) {
            this.position = position;
            this.duration = duration;
        }
    }

    final class UmsConnectionError extends Simple implements UmsEvent {
    }

    final class UmsRejected extends Simple implements UmsEvent {
        public final InboundUmsMessage.Reject reject;

        public UmsRejected(InboundUmsMessage.Reject reject) {
            this.reject = reject;
        }
    }

    final class CdnConfigUpdate extends Simple implements UmsEvent {
        public final InboundUmsMessage.CdnConfigModule cdnConfigModule;

        public CdnConfigUpdate(InboundUmsMessage.CdnConfigModule cdnConfigModule) {
            this.cdnConfigModule = cdnConfigModule;
        }
    }

    /**
     * The stream is online with at least one supported format.
     */
    final class Online extends Simple implements UmsEvent {
        public final InboundUmsMessage.StreamModule module;

        public Online(InboundUmsMessage.StreamModule module) {
            this.module = module;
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
