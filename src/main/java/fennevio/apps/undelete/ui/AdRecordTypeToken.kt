/*
 * Injekt type token that keeps the full generic type of AdRecord for lookups.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ads.AdRecord
import uy.kohesive.injekt.api.FullTypeReference

internal class AdRecordTypeToken : FullTypeReference<AdRecord>()
