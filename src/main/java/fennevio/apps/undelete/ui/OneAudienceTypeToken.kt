package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.ads.oneaudience.AudienceAds

/**
 * A concrete subclass keeps AudienceAds in its generic superclass signature at runtime.
 */
private class OneAudienceTypeToken : l.a.a.a.a_2<AudienceAds>()
