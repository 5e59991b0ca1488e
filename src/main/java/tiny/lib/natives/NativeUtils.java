/*
 * Forwards chmod and chown by path to FileNativeUtils, which turns errno failures into
 * IOException.
 */
package tiny.lib.natives;

import java.io.IOException;

/**
 * Mode and owner of a file by path.
 */
public final class NativeUtils
{
    private NativeUtils()
    {
    }

    public static void chmodFile(final String path, final int mode) throws IOException
    {
        FileNativeUtils.setMode(path, mode);
    }

    public static void chownFile(final String path, final int uid, final int gid) throws IOException
    {
        FileNativeUtils.setOwner(path, uid, gid);
    }
}
