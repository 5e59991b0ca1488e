/*
 * Looks up the context's PackageManager once, at construction, and keeps it in a final field.
 */
package tiny.lib.root;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The package manager of a context, held for later use.
 */
public final class PackageManagerRef {

    private final PackageManager packageManager;

    public PackageManagerRef(Context context) {
        this.packageManager = context.getPackageManager();
    }
}
