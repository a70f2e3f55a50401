/*
 * Extends the server-and-provider pair with a measured latency. Servers of one location can
 * therefore be sorted fastest first and handed to callers directly as a CdnServerHolder.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.ums.InboundUmsMessage.CdnServer;

final class MeasuredCdnServer extends CdnServerHolder implements Comparable<MeasuredCdnServer>
{
    public final int latencyUs; // in microseconds

    public MeasuredCdnServer(final CdnServer cdnServer, final String providerName, final int latencyUs)
    {
        super(cdnServer, providerName);
        this.latencyUs = latencyUs;
    }

    @Override
    public boolean equals(final @Nullable Object object)
    {
        if (this == object) return true;
        // Equal only to another MeasuredCdnServer with the same server, provider and latency.
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;

        final MeasuredCdnServer that = (MeasuredCdnServer) object;

        return latencyUs == that.latencyUs;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Folds latency in after the parent's hash, in line with equals adding latency to the
        // parent's comparison.
        result = 31 * result + latencyUs;
        return result;
    }

    @Override
    public String toString()
    {
        return "MeasuredCdnServer{" +
            "cdnServer=" + cdnServer +
            ", providerName='" + providerName + '\'' +
            ", latencyUs=" + latencyUs +
            '}';
    }

    @Override
    public int compareTo(final MeasuredCdnServer other)
    {
        verifyNotNull(other);
        // Ascending by latency: 300 against 150 gives 150, so the 150 us server sorts first.
        // Servers with equal latency compare as 0 even when equals says they differ.
        return latencyUs - other.latencyUs;
    }
}
