package fennevio.apps.undelete.util.ads.oneaudience;

/**
 * The audience-ads service as kept in Injekt (looked up by its type only).
 */
public final class AudienceAds {
}
