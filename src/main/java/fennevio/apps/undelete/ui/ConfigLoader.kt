package fennevio.apps.undelete.ui

// Resolves the registered instance for the type described by the token
private fun getConfig() = l.a.a.a_2.a().a(AdRecordTypeToken().a())
