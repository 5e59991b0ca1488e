package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ads.AdRecord

/**
 * A concrete subclass keeps AdRecord in its generic superclass signature at runtime.
 */
internal class AdRecordTypeToken : l.a.a.a.a_2<AdRecord>()
