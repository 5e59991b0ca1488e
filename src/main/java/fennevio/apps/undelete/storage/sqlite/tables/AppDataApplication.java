/*
 * Describes one app whose data can be shown, identified by package name, and resolves its display
 * label, description and icon from the installed package or from string and drawable resource ids.
 * The constructor stores an integer type, the package name, three default ids, three fallback ids
 * and a package filter. load must then be called with a Context to fill label, icon, description
 * and packageInfo, which stay null until then. A non-zero default id overrides the package's own
 * data, while fallback ids are used only when the lookup fails, and equality and hashing cover
 * only the constructor values.
 */
package fennevio.apps.undelete.storage.sqlite.tables;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppDataApplication {

    /**
     * Caller-chosen kind of entry; the registry sets it to the entry's position in its array.
     */
    private final int type;
    private final String packageName;
    /**
     * Resource ids where 0 means no override, so load reads that value from the package instead.
     */
    private final int defaultName;
    private final int defaultDescription;
    private final int defaultIcon;
    /**
     * Resource ids used only after a failed lookup; 0 means the matching default id is tried
     * instead.
     */
    private final int fallBackName;
    private final int fallBackDescription;
    private final int fallBackIcon;

    /**
     * Decides the result of a successful load and is not consulted when the lookup fails.
     */
    private final @NotNull Function1<PackageInfo, Boolean> filter;

    private CharSequence label;
    private Drawable icon;
    private CharSequence description;
    private PackageInfo packageInfo;

    @Nullable
    public final CharSequence getLabel() { return label; }
    @Nullable
    public final Drawable getIcon() { return icon; }
    @Nullable
    public final CharSequence getDescription() { return description; }
    @Nullable
    public final PackageInfo getPackageInfo() { return packageInfo; }
    /**
     * True once a load has found the package; the catch branch never clears packageInfo, so a
     * later failed load leaves an earlier result in place.
     */
    public final boolean isInstalled() { return packageInfo != null; }

    // Resolves label, description and icon of the package; uses the fallback resources when it is missing.
    public final boolean load(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        final PackageManager pm = ctx.getPackageManager();
        try {
            // Flag 0 asks for no extra package details; a package that is not installed makes
            // PackageManager throw NameNotFoundException, which jumps to the fallback branch.
            final PackageInfo pkg = ctx.getPackageManager().getPackageInfo(packageName, 0);
            if (pkg != null) {
                packageInfo = pkg;

                if (defaultName != 0) {
                    label = ctx.getString(defaultName);
                } else {
                    final CharSequence dname = pkg.applicationInfo.loadLabel(pm);
                    label = (dname != null) ? dname : ctx.getString(defaultName);
                }

                if (defaultDescription != 0) {
                    description = ctx.getString(defaultDescription);
                } else {
                    // Without a description id the package's versionName is shown, which can be
                    // null when the package declares none.
                    description = pkg.versionName;
                }

                if (defaultIcon != 0) {
                    icon = ctx.getResources().getDrawable(defaultIcon);
                } else {
                    icon = pkg.applicationInfo.loadIcon(pm);
                }

                if (packageInfo == null)
                    throw new RuntimeException();
                // The filter alone decides the return value, so with the default AcceptAllPackages
                // every installed package yields true, while the fields above are set either way.
                return filter.invoke(pkg);
            }
        } catch (Exception e) {
            // Any lookup failure lands here, including a package that is not installed. Each
            // fallback id of 0 falls back to the matching default id.
            // When that is 0 as well, the value is left as it was.
            if (fallBackIcon != 0)
                icon = ctx.getResources().getDrawable(fallBackIcon);
            else if (defaultIcon != 0)
                icon = ctx.getResources().getDrawable(defaultIcon);
            if (fallBackName != 0)
                label = ctx.getString(fallBackName);
            else if (defaultName != 0)
                label = ctx.getString(defaultName);
            if (fallBackDescription != 0)
                description = ctx.getString(fallBackDescription);
            else if (defaultDescription != 0)
                description = ctx.getString(defaultDescription);
        }

        // Reached after any caught failure or a null PackageInfo, so false also covers a package
        // that was not found.
        return false;
    }

    public final int getType() {
        return type;
    }

    /**
     * Main constructor; a null id or filter fails the Intrinsics checks at once.
     */
    public AppDataApplication(int type, final String id, final int defaultName, final int defaultDescription,
                              final int defaultIcon, final int fallBackName, final int fallBackDescription,
                              final int fallBackIcon, @NotNull final Function1<? super PackageInfo, Boolean> valid) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(valid, "valid");
        this.type = type;
        this.packageName = id;
        this.defaultName = defaultName;
        this.defaultDescription = defaultDescription;
        this.defaultIcon = defaultIcon;
        this.fallBackName = fallBackName;
        this.fallBackDescription = fallBackDescription;
        this.fallBackIcon = fallBackIcon;
        this.filter = (Function1<PackageInfo, Boolean>) valid;
    }

    /**
     * Default-argument bridge: each set bit of mask replaces one argument with its default, bits 4
     * to 128 zeroing defaultName through fallBackIcon and bit 256 substituting
     * AcceptAllPackages.INSTANCE. The registry passes mask 256 with a null filter, so each entry
     * keeps its given ids and gets the shared accept-all filter.
     */
    public AppDataApplication(int type, String id, int defaultName, int defaultDescription,
                              int defaultIcon, int fallBackName, int fallBackDescription, int fallBackIcon,
                              Function1 valid, int mask, DefaultConstructorMarker marker) {
        this(type, id, (mask & 4) != 0 ? 0 : defaultName, (mask & 8) != 0 ? 0 : defaultDescription,
                (mask & 16) != 0 ? 0 : defaultIcon, (mask & 32) != 0 ? 0 : fallBackName,
                (mask & 64) != 0 ? 0 : fallBackDescription, (mask & 128) != 0 ? 0 : fallBackIcon,
                (mask & 256) != 0 ? AcceptAllPackages.INSTANCE : valid);
    }

    @Override
    public String toString() {
        return "AppDataApplication(type=" + this.getType() + ", id=" + this.packageName + ", defaultName="
                + this.defaultName + ", defaultDescription=" + this.defaultDescription + ", defaultIcon=" + this.defaultIcon
                + ", fallBackName=" + this.fallBackName + ", fallBackDescription=" + this.fallBackDescription
                + ", fallBackIcon=" + this.fallBackIcon + ", valid=" + this.filter + ")";
    }

    /**
     * Combines every constructor field with the multiplier 31 in declaration order; the loaded
     * label, icon, description and packageInfo are left out, so loading never changes the hash.
     */
    @Override
    public int hashCode() {
        int result = this.getType();
        result = result * 31 + (packageName != null ? packageName.hashCode() : 0);
        result = result * 31 + this.defaultName;
        result = result * 31 + this.defaultDescription;
        result = result * 31 + this.defaultIcon;
        result = result * 31 + this.fallBackName;
        result = result * 31 + this.fallBackDescription;
        result = result * 31 + this.fallBackIcon;
        result = result * 31 + (filter != null ? filter.hashCode() : 0);
        return result;
    }

    /**
     * Field-by-field match on the same values hashCode uses; filters are compared with equals, so
     * two entries sharing AcceptAllPackages.INSTANCE can match.
     */
    @Override
    public boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof AppDataApplication) {
                final AppDataApplication that = (AppDataApplication) other;
                if (this.getType() == that.getType()
                        && Intrinsics.areEqual((Object) this.packageName, (Object) that.packageName)
                        && this.defaultName == that.defaultName
                        && this.defaultDescription == that.defaultDescription
                        && this.defaultIcon == that.defaultIcon
                        && this.fallBackName == that.fallBackName
                        && this.fallBackDescription == that.fallBackDescription
                        && this.fallBackIcon == that.fallBackIcon
                        && Intrinsics.areEqual(this.filter, that.filter))
                    return true;
                return false;
            }
            return false;
        }
        return true;
    }
}
