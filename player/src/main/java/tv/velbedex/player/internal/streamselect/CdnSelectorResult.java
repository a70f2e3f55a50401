/*
 * Holds the outcome of a CDN selection as a reason plus an optional server holder, and compares
 * and hashes both fields together so that equal results can be matched.
 */
package tv.velbedex.player.internal.streamselect;

import javax.annotation.Nullable;

import static com.google.common.base.Verify.verifyNotNull;

/**
 * Immutable selection outcome with value equality.
 */
public final class CdnSelectorResult
{
    public final CdnSelectorResultReason resultReason;

    /**
     * In CdnSelector this is non-null only when the reason is Selected.
     */
    public final @Nullable CdnServerHolder cdnServer;

    public CdnSelectorResult(final CdnSelectorResultReason resultReason, final @Nullable CdnServerHolder cdnServer)
    {
        // A null reason is rejected because hashCode dereferences it.
        this.resultReason = verifyNotNull(resultReason);
        this.cdnServer = cdnServer;
    }

    @Override
    public boolean equals(final @Nullable Object object)
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        final CdnSelectorResult that = (CdnSelectorResult) object;

        if (resultReason != that.resultReason) return false;
        // Two null servers are equal. A non-null server defers to CdnServerHolder.equals, so a
        // MeasuredCdnServer never equals a plain holder for the same server.
        return cdnServer != null ? cdnServer.equals(that.cdnServer) : that.cdnServer == null;
    }

    @Override
    public int hashCode()
    {
        int result = resultReason.hashCode();
        // A null server adds 0, so a reason with no server hashes to 31 times the reason's hash.
        result = 31 * result + (cdnServer != null ? cdnServer.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "CdnSelectorResult{" +
            "resultReason=" + resultReason +
            ", cdnServer=" + cdnServer +
            '}';
    }
}
