/*
 * Hands out one fixed AdsConfig: each getAds call returns Maybe.just of it, which emits that
 * config and completes. Maybe.just throws on a null config.
 */
package fennevio.apps.undelete.util.ads;

import io.reactivex.Maybe;

/**
 * Hands the ads configuration to the per-activity AdsControllers.
 */
public final class AdsConfigProvider {
    private final AdsConfig config;

    public AdsConfigProvider(AdsConfig config) {
        this.config = config;
    }

    public Maybe<AdsConfig> getAds() {
        return Maybe.just(config);
    }
}
