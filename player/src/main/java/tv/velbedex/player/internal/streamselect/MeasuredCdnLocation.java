/*
 * Records one CDN location together with its average latency and its servers' measurements, and
 * orders locations by latency so that sorting puts the fastest first. CdnSelector walks the server
 * list in order and consults isFallbackEnabled when none of the servers is usable.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.List;

import javax.annotation.Nullable;

import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.ums.InboundUmsMessage.CdnLocation;

final class MeasuredCdnLocation implements Comparable<MeasuredCdnLocation>
{
    final CdnLocation location;

    final int latencyUs;

    final List<MeasuredCdnServer> measuredCdnServers;

    public MeasuredCdnLocation(final CdnLocation location,
                               final int locationLatencyUs, final List<MeasuredCdnServer> measuredCdnServers)
    {
        this.location = verifyNotNull(location);
        this.latencyUs = locationLatencyUs;
        // The list is stored as given, without a null check. CdnSelector assumes it is ordered
        // fastest first, so that ordering must come from whoever builds it.
        this.measuredCdnServers = measuredCdnServers;
    }

    boolean isFallbackEnabled()
    {
        return location.cdnFallbackEnabled;
    }

    @Override
    public boolean equals(final @Nullable Object object)
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        final MeasuredCdnLocation that = (MeasuredCdnLocation) object;

        // Latency, location and server list all take part, so two measurements of the same
        // location with different results are unequal.
        if (latencyUs != that.latencyUs) return false;
        if (!location.equals(that.location)) return false;
        return measuredCdnServers.equals(that.measuredCdnServers);
    }

    @Override
    public int hashCode()
    {
        int result = location.hashCode();
        result = 31 * result + latencyUs;
        result = 31 * result + measuredCdnServers.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "MeasuredCdnLocation{" +
            "location=" + location +
            ", latencyUs=" + latencyUs +
            ", measuredCdnServers=" + measuredCdnServers +
            '}';
    }

    @Override
    public int compareTo(final MeasuredCdnLocation other)
    {
        verifyNotNull(other);
        // Orders by latency difference: 800 against 1200 gives -400, so the 800 us location sorts
        // before the 1200 us one.
        return latencyUs - other.latencyUs;
    }
}
