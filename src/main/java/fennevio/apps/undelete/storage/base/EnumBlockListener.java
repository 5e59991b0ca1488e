package fennevio.apps.undelete.storage.base;

import tiny.lib.misc.annotations.keep.KeepMembers;
import tiny.lib.misc.annotations.keep.KeepName;

/**
 * Listener interface that gets
 * notified when free or used blocks found.
 */
@KeepMembers
@KeepName
public interface EnumBlockListener {
    /**
     * Called when free or used block discovered.
     * @param startOffset Absolute block start offset
     * @param size size in bytes
     */
    void onEnumBlock(final long startOffset, final long size);
}
