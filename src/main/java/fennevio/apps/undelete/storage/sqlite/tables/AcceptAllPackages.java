/*
 * Supplies the shared default package filter for AppDataApplication: a one-argument function
 * object whose invoke rejects a null argument and otherwise returns true for every PackageInfo.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.content.pm.PackageInfo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

// Default filter: every installed package is accepted.
final class AcceptAllPackages extends Lambda implements Function1 {
    public static final AcceptAllPackages INSTANCE = new AcceptAllPackages();

    /**
     * Generic entry point; it casts the argument to PackageInfo, so an argument of any other type
     * throws ClassCastException.
     */
    @Override
    public Object invoke(Object o) {
        return invoke((PackageInfo) o);
    }

    public final boolean invoke(@NotNull PackageInfo it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        return true;
    }

    AcceptAllPackages() {
        super(1);
    }
}
