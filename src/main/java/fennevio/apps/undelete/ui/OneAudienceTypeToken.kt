/*
 * Injekt type token that keeps the full AudienceAds type for lookups.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.ads.oneaudience.AudienceAds
import uy.kohesive.injekt.api.FullTypeReference

private class OneAudienceTypeToken : FullTypeReference<AudienceAds>()
