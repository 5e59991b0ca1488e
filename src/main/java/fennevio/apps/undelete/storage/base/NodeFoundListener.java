package fennevio.apps.undelete.storage.base;

import tiny.lib.misc.annotations.keep.KeepMembers;
import tiny.lib.misc.annotations.keep.KeepName;

/**
 * Simplistic listener interface notified by
 * filesystem implementations about found nodes.
 */
@KeepMembers
@KeepName
public interface NodeFoundListener {
    /**
     * Called each time a new node is seen.
     * @param type Bitwise-OR combination of node flags.
     * @param path Full path to node, e.g. /mnt/sdcard/DCIM/image.jpg
     * @param fs_data Free node field provided by analyzer.
     * @param sector Node position on disk/partition
     * @param off Node offset from sector start.
     * @param size Size, in bytes of node.
     */
    void onNodeFound(final int type,
                     final String path,
                     final String fs_data,
                     final int sector,
                     final int off,
                     final long size);
}
