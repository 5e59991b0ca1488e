/*
 * An immutable value that AdsManager builds once and passes, through AdsConfigProvider, to each
 * AdsController: the on switch, one list of network ids per ad kind, and four timing numbers. The
 * id lists are kept as the references passed in, not copied, so a list changed by its owner
 * changes here too. enabled is a Lazy, so its Boolean is computed on the first getValue() call,
 * such as the one IsRewardedVideoEnabledFilter makes, not at construction.
 */
package fennevio.apps.undelete.util.ads;

import java.util.List;

import kotlin.Lazy;

/**
 * Which ad network ids serve each kind of ad (in the order they are tried), the one switch for all
 * ads, and the intervals and timeouts, all in seconds.
 */
public final class AdsConfig {
    private final Lazy<Boolean> enabled;
    private final List<String> bannerIds;
    private final List<String> interstitialIds;
    private final List<String> rewardedVideoIds;
    private final List<String> nativeIds;
    private final long minInterval;
    private final long minLoadInterval;
    private final long interstitialTimeout;
    private final long bannerTimeout;

    /**
     * Arguments are positional: after enabled come the banner, interstitial, rewarded video and
     * native id lists, then minInterval, minLoadInterval, interstitialTimeout and bannerTimeout,
     * which AdsManager passes as 60, 0, 10 and 10.
     */
    public AdsConfig(Lazy<Boolean> enabled, List<String> bannerIds, List<String> interstitialIds,
            List<String> rewardedVideoIds, List<String> nativeIds, long minInterval, long minLoadInterval,
            long interstitialTimeout, long bannerTimeout) {
        this.enabled = enabled;
        this.bannerIds = bannerIds;
        this.interstitialIds = interstitialIds;
        this.rewardedVideoIds = rewardedVideoIds;
        this.nativeIds = nativeIds;
        this.minInterval = minInterval;
        this.minLoadInterval = minLoadInterval;
        this.interstitialTimeout = interstitialTimeout;
        this.bannerTimeout = bannerTimeout;
    }

    public Lazy<Boolean> getEnabled() {
        return enabled;
    }

    public List<String> getBannerIds() {
        return bannerIds;
    }

    public List<String> getInterstitialIds() {
        return interstitialIds;
    }

    /** The networks asked for a rewarded video. */
    public List<String> getRewardedVideoIds() {
        return rewardedVideoIds;
    }

    /** The networks asked for native ads shown in lists. */
    public List<String> getNativeIds() {
        return nativeIds;
    }

    public long getMinInterval() {
        return minInterval;
    }

    public long getMinLoadInterval() {
        return minLoadInterval;
    }

    public long getInterstitialTimeout() {
        return interstitialTimeout;
    }

    public long getBannerTimeout() {
        return bannerTimeout;
    }
}
