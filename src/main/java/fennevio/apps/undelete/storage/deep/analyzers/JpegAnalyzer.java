/*
 * Adds JPG to the types found through ImageAnalyzer, whose detection and analysis it uses
 * unchanged. The context goes straight to ImageAnalyzer.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import tiny.lib.misc.annotations.keep.KeepClass;

/**
 * JPEG images: ImageAnalyzer's detection and analysis as they are.
 */
@ProvidesTypes(FileType.JPG)
@KeepClass
public class JpegAnalyzer extends ImageAnalyzer
{
    public JpegAnalyzer(Context context)
    {
        super(context);
    }
}
