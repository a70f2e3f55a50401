/*
 * Pairs a CDN server with the name of the provider it came from; this is what CdnSelector hands
 * out and what StreamHolderAssembler receives. Both parts are required, and equality and hashing
 * use both.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.ums.InboundUmsMessage.CdnServer;

public class CdnServerHolder
{
    public final String providerName;

    public final CdnServer cdnServer;

    public CdnServerHolder(final CdnServer cdnServer, final String providerName)
    {
        // The null checks here let equals, hashCode and toString dereference both fields without
        // checks of their own.
        this.cdnServer = verifyNotNull(cdnServer);
        this.providerName = verifyNotNull(providerName);
    }

    @Override
    public boolean equals(final @Nullable Object object)
    {
        if (this == object) return true;
        // The exact class comparison makes a holder unequal to a MeasuredCdnServer with the same
        // server and provider, which keeps equals symmetric with the subclass.
        if (object == null || getClass() != object.getClass()) return false;

        final CdnServerHolder that = (CdnServerHolder) object;

        if (!cdnServer.equals(that.cdnServer)) return false;
        return providerName.equals(that.providerName);
    }

    @Override
    public int hashCode()
    {
        int result = cdnServer.hashCode();
        result = 31 * result + providerName.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "CdnServerHolder{" +
            "cdnServer=" + cdnServer +
            ", providerName='" + providerName + '\'' +
            '}';
    }
}
