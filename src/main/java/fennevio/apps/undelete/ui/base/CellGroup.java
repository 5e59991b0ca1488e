/*
 * Holds one named group of ValueSource items for a list, with a mutable timestamp, an expanded
 * flag and a map of checked flags. Equality, hash and text form use only key and displayName, so
 * two groups with the same key and name are equal even when their items, timestamp, checked states
 * or expansion differ.
 */
package fennevio.apps.undelete.ui.base;

import fennevio.apps.undelete.storage.sqlite.ValueSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CellGroup {
   public CellGroup(String key, String displayName) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Intrinsics.checkParameterIsNotNull(displayName, "displayName");
      this.key = key;
      this.displayName = displayName;
      this.items = (List)(new ArrayList());
      this.checkedStates = new HashMap();
   }

   public final String getKey() {
      return this.key;
   }

   public final String getDisplayName() {
      return this.displayName;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   /**
    * Returns the live list, not a copy; callers add items to it directly, and it starts empty.
    */
   public final List<ValueSource> getItems() {
      return this.items;
   }

   /**
    * Returns the live map, which starts empty; get on a key never set returns null rather than
    * false, so readers must handle null.
    */
   public final HashMap<Integer, Boolean> getCheckedStates() {
      return this.checkedStates;
   }

   public final void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   public final boolean getExpanded() {
      return this.expanded;
   }

   @Override
   public boolean equals(Object other) {
      boolean result;
      if(this != other) {
         if(other instanceof CellGroup) {
            CellGroup group = (CellGroup)other;
            if(Intrinsics.areEqual(this.key, group.key) && Intrinsics.areEqual(this.displayName, group.displayName)) {
               result = true;
               return result;
            }
         }

         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // Standard 31-based combination: for example, key "a" (hash 97) and displayName "b" (hash
      // 98) give 31*97+98 = 3105. The null branches cannot be reached through the constructor,
      // which rejects nulls.
      String keyValue = this.key;
      int hash;
      if(keyValue != null) {
         hash = keyValue.hashCode();
      } else {
         hash = 0;
      }

      int keyHash = 31 * hash;
      String name = this.displayName;
      if(name != null) {
         hash = name.hashCode();
      } else {
         hash = 0;
      }

      return keyHash + hash;
   }

   @Override
   public String toString() {
      return "CellGroup(key=" + this.key + ", displayName=" + this.displayName + ")";
   }

   private final String key;
   private final String displayName;
   private long timestamp;
   private final List<ValueSource> items;
   private HashMap<Integer, Boolean> checkedStates;
   private boolean expanded;
}
