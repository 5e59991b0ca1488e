/*
 * Runs with an EpubPageFragment as receiver and loads decoded page text into its WebView;
 * PageLoader builds one from a spine resource and hands it to uiThread.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;

final class PageContentLoader extends Lambda implements Function1 {
    final String content;
    final String encoding;
    final String mimeType;

    @Override
    public Object invoke(Object obj) {
        invoke((EpubPreviewFragment.EpubPageFragment) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(EpubPreviewFragment.EpubPageFragment receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Throwable thr = (Throwable) null;
        // The log string is built only when debug logging is enabled, and it records the guessed
        // MIME type next to the encoding.
        if (LogUtils.debugEnabled) Logger.logDebug( receiver, "Loading mime " + this.mimeType + ", encoding " + encoding, thr);
        // The WebView is given the content as text/html in the resource's encoding, with no base
        // URL and no history URL.
        EpubPreviewFragment.EpubPageFragment.accessPageView(receiver).loadDataWithBaseURL(null, this.content, "text/html", this.encoding, null);
    }

    PageContentLoader(String mimeType, String encoding, String content) {
        super(1);
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.content = content;
    }
}
