package fennevio.apps.undelete.storage.sqlite.tables;

import fennevio.apps.undelete.storage.sqlite.ColumnType;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ColumnDef {
    private int   index;
    @NotNull private  ColumnType type;
    @NotNull private  String       name;
    private boolean   nullable;
    private boolean   haveDefault;

    public final int getIndex() {
        return this.index;
    }

    @NotNull
    public final ColumnType getType() {
        return this.type;
    }

    public final void setType(@NotNull ColumnType type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.type = type;
    }

    @NotNull
    public final String getName() { return this.name; }
    public final void setNullable(boolean nullable) { this.nullable = nullable; }
    public final void setHaveDefault(boolean haveDefault) { this.haveDefault = haveDefault; }

    /**
     * False only for a column that is NOT NULL and has a default; for example, nullable false with
     * haveDefault true gives false, while any nullable column or any column without a default
     * gives true.
     */
    public final boolean isOptional() {
        return !this.haveDefault || this.nullable;
    }

    public ColumnDef(int index, @NotNull ColumnType type, @NotNull String name, boolean nullable, boolean haveDefault) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.index = index;
        this.type = type;
        this.name = name;
        this.nullable = nullable;
        this.haveDefault = haveDefault;
    }

    @Override
    public String toString() {
        return "ColumnDef(index=" + this.index + ", type=" + this.type + ", name=" + this.name + ", nullable=" + this.nullable + ", haveDefault=" + this.haveDefault + ")";
    }

    /**
     * Mixes the five fields with multiplier 31 in declaration order, matching the fields equals
     * compares.
     */
    @Override
    public int hashCode() {
        int result = this.index;
        result = result * 31 + (type != null ? type.hashCode() : 0);
        result = result * 31 + (name != null ? name.hashCode() : 0);
        result = result * 31 + (this.nullable ? 1 : 0);
        result = result * 31 + (this.haveDefault ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof ColumnDef) {
                final ColumnDef that = (ColumnDef) other;
                if (this.index == that.index
                        && Intrinsics.areEqual(this.type, that.type)
                        && Intrinsics.areEqual((Object) this.name, (Object) that.name)
                        && this.nullable == that.nullable
                        && this.haveDefault == that.haveDefault)
                    return true;
                return false;
            }
            return false;
        }
        return true;
    }
}
