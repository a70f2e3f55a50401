/*
 * Chooses the CDN server a stream should use by combining one latency-measured provider with
 * unmeasured providers taken in configured order. setCdnConfigModule clears the blacklist, stops
 * measuring and splits the configured providers. getCdnServer is then polled: it starts the
 * measurer on demand and answers Measuring until that completes. A non-blacklisted server of the
 * measured location is preferred. Unmeasured providers are tried when no location was selected or
 * the selected one allows fallback. Failing servers come back through blackListCdnServer, so later
 * polls move on to other servers until the result becomes Exhausted.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.ImmutableList;

import static com.google.common.collect.ImmutableList.of;
import static com.google.common.base.Verify.verifyNotNull;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Exhausted;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Initializing;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Measuring;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.NoneAvailable;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Selected;

import tv.velbedex.ums.InboundUmsMessage.CdnConfig;
import tv.velbedex.ums.InboundUmsMessage.CdnConfigModule;
import tv.velbedex.ums.InboundUmsMessage.CdnLocation;
import tv.velbedex.ums.InboundUmsMessage.CdnProvider;
import tv.velbedex.ums.InboundUmsMessage.CdnServer;

/**
 * Selects a CDN server from the configured CDN providers, skipping blacklisted servers.
 */
public class CdnSelector
{
    private final static Logger logger = LoggerFactory.getLogger(CdnSelector.class);

    private final CdnLatencyMeasure cdnLatencyMeasure;

    /**
     * Holds the bare CdnServer rather than the holder, so a server is skipped whether it was
     * offered from a measured location or from an unmeasured provider.
     */
    private final Set<CdnServer> blackListedCdnServers = new HashSet<>();

    /**
     * Null until the first setCdnConfigModule; while it is null, getCdnServer answers
     * Initializing.
     */
    private @Nullable CdnConfig cdnConfig;

    /**
     * The first provider flagged useBestServer, or null when none is flagged.
     */
    private @Nullable CdnProvider measuredCdnProvider;

    /**
     * Non-flagged providers in configured order; the fallback search walks them in this order.
     */
    private List<CdnProvider> unmeasuredCdnProviders = of();

    public CdnSelector(final CdnLatencyMeasure cdnLatencyMeasure)
    {
        this.cdnLatencyMeasure = cdnLatencyMeasure;
    }

    public void setCdnConfigModule(final CdnConfigModule cdnConfigModule)
    {
        // Measurement and blacklist entries for the previous config are discarded before the
        // config is replaced.
        stopMeasuring();
        clearBlacklist();

        // A module without a config fails here with VerifyException after the old state has
        // already been cleared.
        cdnConfig = verifyNotNull(cdnConfigModule.cdnConfig);
        measuredCdnProvider = null;
        final ImmutableList.Builder<CdnProvider> unmeasuredProvidersBuilder = new ImmutableList.Builder<>();
        // Example: providers A(useBestServer), B and C(useBestServer) make A the measured provider
        // and B the only unmeasured one. C only triggers a warning and appears in neither.
        for (CdnProvider cdnProvider : cdnConfig.cdnProviders) {
            if (cdnProvider.useBestServer) {
                if (null != measuredCdnProvider) {
                    logger.warn("WTF! More than one measuredCdnProvider found. Original one was: {}, "
                        + "the other found is: {}. Ignoring this one, using original.",
                        measuredCdnProvider, cdnProvider);
                }
                else {
                    measuredCdnProvider = cdnProvider;
                }
            }
            else {
                unmeasuredProvidersBuilder.add(cdnProvider);
            }
        }

        unmeasuredCdnProviders = unmeasuredProvidersBuilder.build();
    }

    /**
     * Gets a CDN server. Measures the measured provider first, and selects the fastest available
     * server of its fastest location. Unless that location has cdnFallback disabled, it will then
     * select the first available CDN server from an unmeasured Cdn provider.
     *
     * @return a CdnSelectorResult providing the reason (Initializing, Measuring, Selected, Exhausted,
     * or NoneAvailable), and the CdnServerHolder if there was one available, otherwise null.
     */
    public CdnSelectorResult getCdnServer()
    {
        if (null == cdnConfig) {
            return new CdnSelectorResult(Initializing, null);
        }

        if (null != measuredCdnProvider) {
            // The start call is skipped on repeated polls while a run is in progress.
            if (!cdnLatencyMeasure.isRunning()) {
                cdnLatencyMeasure.startMeasuring(measuredCdnProvider, cdnConfig.protocol);
            }
            // Until the measurer reports completion, no server is offered, not even from
            // unmeasured providers.
            if (!cdnLatencyMeasure.hasCompletedMeasurement()) {
                return new CdnSelectorResult(Measuring, null);
            }
        }

        // This is also queried when no provider is flagged; a null result sends selection straight
        // to the unmeasured providers.
        final MeasuredCdnLocation bestCdnLocation = cdnLatencyMeasure.getSelectedCdnLocation();
        if (null != bestCdnLocation) {
            // The measured servers are already sorted by latency, fastest first.
            for (MeasuredCdnServer measuredCdnServer : bestCdnLocation.measuredCdnServers) {
                if (!blackListedCdnServers.contains(measuredCdnServer.cdnServer)) {
                    return new CdnSelectorResult(Selected, measuredCdnServer);
                }
            }
        }
        // Reached when no location was selected or all of its servers are blacklisted. If the
        // location has fallback disabled, the search ends here and the result is Exhausted or
        // NoneAvailable.
        if (null == bestCdnLocation || bestCdnLocation.isFallbackEnabled()) {

            providers:
            for (CdnProvider unmeasuredCdnProvider : unmeasuredCdnProviders) {
                for (CdnLocation cdnLocation : unmeasuredCdnProvider.cdnLocations) {
                    for (CdnServer cdnServer : cdnLocation.cdnServers) {
                        if (!blackListedCdnServers.contains(cdnServer)) {
                            logger.trace("Selecting unmeasured cdn server: {}, from provider: {}, at location: {}",
                                cdnServer, unmeasuredCdnProvider.name, cdnLocation.location);
                            return new CdnSelectorResult(Selected, new CdnServerHolder(cdnServer, unmeasuredCdnProvider.name));
                        }
                    }
                    // Checked only after every server of this location is blacklisted. Disabled
                    // fallback stops the search across all remaining providers, not just this one.
                    if (!cdnLocation.cdnFallbackEnabled) {
                        logger.trace("CdnLocation {} of provider {} has disabled cdnFallback, and has no usable servers.",
                            cdnLocation.location, unmeasuredCdnProvider.name);
                        break providers;
                    }
                }
            }
        }

        // A non-empty blacklist reports Exhausted and an empty one NoneAvailable. For example, one
        // unmeasured server blacklisted once gives Exhausted, while a config with no servers gives
        // NoneAvailable.
        if (!blackListedCdnServers.isEmpty()) {
            logger.trace("All available streams are exhausted.");
            return new CdnSelectorResult(Exhausted, null);
        }
        else {
            logger.trace("There are no available streams.");
            return new CdnSelectorResult(NoneAvailable, null);
        }
    }

    /**
     * Takes effect on the next getCdnServer call, and the set absorbs duplicates. The provider
     * name in the holder is not kept.
     */
    public void blackListCdnServer(CdnServerHolder cdnServer)
    {
        blackListedCdnServers.add(cdnServer.cdnServer);
    }

    public void clearBlacklist()
    {
        blackListedCdnServers.clear();
    }

    public void stopMeasuring()
    {
        cdnLatencyMeasure.stopMeasuring();
    }
}
