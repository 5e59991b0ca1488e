package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ads.AdRecord
import uy.kohesive.injekt.Injekt

// Resolves the registered instance for the type described by the token
private fun getConfig() = Injekt.getInstance<AdRecord>(AdRecordTypeToken().type)
