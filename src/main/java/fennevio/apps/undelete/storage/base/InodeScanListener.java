/*
 * Receives inode scan progress as total and done counts, tagged with a phase code such as the
 * three defined here.
 */
package fennevio.apps.undelete.storage.base;

import tiny.lib.misc.annotations.keep.KeepMembers;
import tiny.lib.misc.annotations.keep.KeepName;

@KeepMembers
@KeepName
public interface InodeScanListener
{
	int EXT_INODE_PASS_1 = 1;
	int EXT_INODE_PASS_2 = 2;
	int EXT_INODE_EXAMINE = 3;
	void onProgress(long total, long done, int what, long who);
	
}
