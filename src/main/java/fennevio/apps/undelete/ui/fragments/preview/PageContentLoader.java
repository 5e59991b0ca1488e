package fennevio.apps.undelete.ui.fragments.preview;

import g.e.a.b_2;
import g.e.b.l_2;
import g.e.b.m;
import g.s;

import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;

/**
 * UI-thread step that loads a decoded page into the receiver's WebView.
 */
final class PageContentLoader extends m implements b_2 {
    final String content;
    final String encoding;
    final String mimeType;

    @Override
    public Object a(Object obj) {
        invoke((EpubPreviewFragment.EpubPageFragment) obj);
        return s.a;
    }

    public final void invoke(EpubPreviewFragment.EpubPageFragment receiver) {
        l_2.b(receiver, "$receiver");
        Throwable thr = (Throwable) null;
        if (LogUtils.debugEnabled) Logger.logDebug( receiver, "Loading mime " + this.mimeType + ", encoding " + encoding, thr);
        // The content is always passed as text/html. mimeType appears only in the debug log.
        EpubPreviewFragment.EpubPageFragment.accessPageView(receiver).loadData(this.content, "text/html", this.encoding);
    }

    PageContentLoader(String mimeType, String encoding, String content) {
        super(1);
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.content = content;
    }
}
