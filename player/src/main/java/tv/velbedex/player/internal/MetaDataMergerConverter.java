/*
 * Builds MetaData by merging the latest inbound Meta message with the latest broadcast start time.
 * Each apply overload stores its input and recomputes from both stored values. Before any Meta
 * arrives, the stored Meta has every field absent, which yields null strings and adFree false. The
 * media date comes from a field chosen by content type: the broadcast start time for LIVE and the
 * recorded date for RECORDED, both converted from seconds to milliseconds.
 */
package tv.velbedex.player.internal;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Verify;

import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.ums.InboundUmsMessage;

public class MetaDataMergerConverter {

    private final ContentType contentType;
    /**
     * Once the first apply(Optional) call sets this, it stays true, so later Meta messages no
     * longer supply the live start time, even while the stored start time is absent.
     */
    private boolean useBcStartTimeModule;
    private Optional<Long> lastBcStartedAt = Optional.absent();
    private InboundUmsMessage.Meta lastMeta = new InboundUmsMessage.Meta(
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent(),
        Optional.absent()
    );

    public MetaDataMergerConverter(ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * convert either returns a new MetaData or throws, so this never actually returns null.
     */
    @Nullable
    public MetaData apply(Optional<Long> broadcastStartedAt) {
        useBcStartTimeModule = true;
        lastBcStartedAt = broadcastStartedAt;

        return convert(lastMeta, lastBcStartedAt);
    }

    @Nullable
    public MetaData apply(InboundUmsMessage.Meta meta) {
        // A null meta fails with VerifyException before the stored value is replaced.
        lastMeta = Verify.verifyNotNull(meta);

        return convert(lastMeta, lastBcStartedAt);
    }

    private MetaData convert(InboundUmsMessage.Meta meta, Optional<Long> lastBcStartedAt) {
        final  InboundUmsMessage.Meta m = Verify.verifyNotNull(meta);
        final Optional<Long> mediaDate;

        switch (contentType) {
            case LIVE:
                // For example, a start of 1500 seconds becomes 1500000 ms; an absent source gives
                // a null media date.
                Optional<Long> bcStartTime = useBcStartTimeModule ? lastBcStartedAt : m.wentOnlineInUnixTs;

                mediaDate = bcStartTime.transform(new Function<Long, Long>() {
                    @Nullable
                    @Override
                    public Long apply(@Nullable Long onlineUnixTs) {
                        if(onlineUnixTs != null) {
                            // TimeUnit.convert multiplies by 1000 and saturates at Long.MAX_VALUE
                            // instead of wrapping on overflow.
                            return TimeUnit.MILLISECONDS.convert(onlineUnixTs, TimeUnit.SECONDS);
                        }
                        return null;
                    }
                });
                break;

            case RECORDED:
                mediaDate = m.recordedInfo.transform(new Function<InboundUmsMessage.Meta.RecordedInfo, Long>() {
                    @Nullable
                    @Override
                    public Long apply(@Nullable InboundUmsMessage.Meta.RecordedInfo recordedInfo) {
                        if(recordedInfo != null) {
                            // dateUtcTs is taken as seconds and goes through the same
                            // seconds-to-milliseconds conversion as the live start time.
                            return TimeUnit.MILLISECONDS.convert(recordedInfo.dateUtcTs, TimeUnit.SECONDS);
                        }
                        return null;
                    }
                });
                break;

            default:
                // Any other content type throws IllegalStateException naming the type, and does so
                // on every apply call for such an instance.
                throw new IllegalStateException(String.format(Locale.US,"ContentType: %s is not supported", contentType.name()));
        }

        return new MetaData(
            m.title.orNull(),
            m.tagline.orNull(),
            m.userName.orNull(),
            m.url.orNull(),
            mediaDate.orNull(),
            m.adFree.or(false)
        );
    }
}
