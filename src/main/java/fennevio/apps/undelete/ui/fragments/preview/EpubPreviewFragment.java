package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.util.FileUtils;

import g.e.a.b_2;
import g.e.b.l_2;
import g.e.b.m;
import g.e.b.p;
import g.e.b.s;
import g.e.b.u;
import g.f.c_2;
import g.f.d_2;
import g.h.g_2;

import h.a.a.a.h_2;
import h.a.a.a.k_2;

import java.io.Closeable;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.Future;

import tiny.lib.kt.util.AsyncContext;
import tiny.lib.kt.util.AsyncKt;
import tiny.lib.kt.ext.Logger;
import tiny.lib.log.LogUtils;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.ExStatePagerAdapter;
import tiny.lib.misc.app.ViewBuildersKt;

/**
 * Previews an EPUB book in a ViewPager: an optional cover page first, then one fragment per
 * numbered page.
 */
@ContentView(layout = "R.layout.preview_fragment_epub")
public final class EpubPreviewFragment extends PreviewFragment {

    private final c_2 viewPagerDelegate = ViewBuildersKt.createView(this, null, 1, null);
    /**
     * Set in showPreview before loading starts. Both the loader and the onLoaded handler read it.
     */
    private final d_2 adapterDelegate = g.f.a_2.a.a();
    /**
     * Index 0 is viewPager and index 1 is adapter. The getters and setter pass these entries, so
     * the order must match.
     */
    static final g_2[] delegatedProperties = {(g_2) u.a(new s(u.a(EpubPreviewFragment.class), "viewPager", "getViewPager()Landroid/support/v4/view/ViewPager;")), (g_2) u.a(new p(u.a(EpubPreviewFragment.class), "adapter", "getAdapter()Ltiny/lib/misc/app/ExStatePagerAdapter;"))};

    public static final int accessScreenWidth(EpubPreviewFragment fragment) {
        return fragment.getScreenWidth();
    }

    public static final int accessScreenHeight(EpubPreviewFragment fragment) {
        return fragment.getScreenHeight();
    }

    public static final ExStatePagerAdapter accessAdapter(EpubPreviewFragment fragment) {
        return fragment.getAdapter();
    }

    public static final ViewPager accessViewPager(EpubPreviewFragment fragment) {
        return fragment.getViewPager();
    }

    /**
     * Page that shows the cover bitmap. setImage must be called before the view is created,
     * because onViewCreated reads the image.
     */
    @ContentView(layout = "R.layout.preview_fragment_epub_image")
    public static final class EpubCoverFragment extends ExKtFragment {
        static final g_2[] delegatedProperties = {(g_2) u.a(new s(u.a(EpubCoverFragment.class), "imageView", "getImageView()Landroid/widget/ImageView;")), (g_2) u.a(new p(u.a(EpubCoverFragment.class), "image", "getImage()Landroid/graphics/Bitmap;"))};
        private final c_2 imageViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
        private final d_2 imageDelegate = g.f.a_2.a.a();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            l_2.b(view, "view");
            super.onViewCreated(view, savedInstanceState);
            getImageView().setImageBitmap(getImage());
        }

        private final ImageView getImageView() {
            return (ImageView) imageViewDelegate.a(this, delegatedProperties[0]);
        }

        public final Bitmap getImage() {
            return (Bitmap) imageDelegate.a(this, delegatedProperties[1]);
        }

        public final void setImage(Bitmap image) {
            l_2.b(image, "<set-?>");
            imageDelegate.a( this, delegatedProperties[1], image);
        }
    }

    /**
     * Page that renders one book resource in a WebView. Book and page must be set before the view
     * is created. The resource is decoded off the UI thread and loaded on it.
     */
    @ContentView(layout = "R.layout.preview_fragment_epub_page")
    public static final class EpubPageFragment extends ExKtFragment {
        static final g_2[] delegatedProperties = {(g_2) u.a(new s(u.a(EpubPageFragment.class), "pageView", "getPageView()Landroid/webkit/WebView;")), (g_2) u.a(new p(u.a(EpubPageFragment.class), "book", "getBook()Lnl/siegmann/epublib/domain/Book;"))};
        private final c_2 pageViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
        private final d_2 bookDelegate = g.f.a_2.a.a();
        private int page;

        public static final WebView accessPageView(EpubPageFragment fragment) {
            return fragment.getPageView();
        }

        public final void setPage(int value) {
            this.page = value;
        }

        public final int getPage() {
            return this.page;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            l_2.b(view, "view");
            super.onViewCreated(view, savedInstanceState);
            final class PageLoader extends m
                    implements b_2<AsyncContext<EpubPageFragment>, Future<Object>> {
                @Override
                public final Future<Object> a(AsyncContext<EpubPageFragment> receiver) {
                    try {
                        l_2.b(receiver, "$receiver");
                        // Looks up the resource for this fragment's page number, which the loader
                        // sets from 1 upwards.
                        k_2 resource = EpubPageFragment.this.getBook().c().a(EpubPageFragment.this.getPage());
                        l_2.a(resource, "res");
                        String encoding = resource.f();
                        byte[] data = resource.b();
                        l_2.a(data, "res.data");
                        // A null or unsupported encoding makes forName throw, and the exception
                        // leaves through rethrow.
                        Charset charset = Charset.forName(encoding);
                        l_2.a(charset, "Charset.forName(encoding)");
                        String content = new String(data, charset);
                        h_2 mediaType = resource.h();
                        l_2.a(mediaType, "res.mediaType");
                        // guessContentTypeFromName looks only at the name, so a dummy base is
                        // joined to mediaType.b(). For example, "some.html" maps to "text/html". A
                        // null result falls back to text/html.
                        String guessedMime = URLConnection.guessContentTypeFromName("some." + mediaType.b());
                        String mimeType = guessedMime == null ? "text/html" : guessedMime;
                        // Only decoding happens here. The WebView is touched in the UI-thread
                        // step.
                        return receiver.uiThread((b_2) new PageContentLoader(mimeType, encoding, content));
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }

                PageLoader() {
                    super(1);
                }

                // Throws a checked exception without declaring it
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }
            // The page resource is read off the UI thread.
            AsyncKt.doAsync(this, null, (b_2) new PageLoader());
        }

        private final WebView getPageView() {
            return (WebView) pageViewDelegate.a(this, delegatedProperties[0]);
        }

        public final h.a.a.a.b_2 getBook() {
            return (h.a.a.a.b_2) bookDelegate.a(this, delegatedProperties[1]);
        }

        public final void setBook(h.a.a.a.b_2 book) {
            l_2.b(book, "<set-?>");
            bookDelegate.a(this, delegatedProperties[1], book);
        }
    }

    /**
     * Used to size the cover decode. 600 px is the fallback when resources or display metrics are
     * unavailable.
     */
    private final int getScreenWidth() {
        Resources resources = getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.widthPixels;
            }
        }
        return 600;
    }

    private final int getScreenHeight() {
        Resources resources = getResources();
        if (resources != null) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            if (displayMetrics != null) {
                return displayMetrics.heightPixels;
            }
        }
        return 600;
    }

    @Override
    protected void showPreview(FileObject file) {
        l_2.b(file, "file");
        // Each preview gets a fresh adapter. Pages are added to it during the load and bound to
        // the pager only in the onLoaded handler.
        setAdapter(new ExStatePagerAdapter(getChildFragmentManager(), (Context) getActivity(), getViewPager(), null));
        final class BookLoadSetup extends m implements b_2 {
            @Override
            public Object a(Object o) {
                invoke((PreviewFragment.LoadRequest) o);
                return g.s.a;
            }

            public final void invoke(PreviewFragment.LoadRequest<g.s> request) {
                l_2.b(request, "$receiver");
                request.setManualProgress(false);
                final class BookReader extends m implements b_2 {
                    @Override
                    public Object a(Object o) {
                        invoke((FileObject) o);
                        return g.s.a;
                    }

                    public final void invoke(FileObject it) {
                        try {
                            l_2.b(it, "it");
                            h.a.a.b.d_2 reader = new h.a.a.b.d_2();
                            Closeable closeable = (Closeable) it.openStream();
                            Throwable error = (Throwable) null;
                            try {
                                // The whole book is parsed here. Page fragments use the parsed
                                // book after this stream has been closed.
                                h.a.a.a.b_2 book = reader.a((InputStream) closeable);
                                PreviewFragment.LoadRequest owner = request;
                                // A missing or undecodable cover is logged at debug level and
                                // skipped. Pages are still added.
                                try {
                                    l_2.a(book, "b");
                                    k_2 cover = book.e();
                                    l_2.a(cover, "b.coverImage");
                                    // Decode options come from the cover bytes and the screen
                                    // size, so the cover is decoded for the display.
                                    BitmapFactory.Options options = FileUtils.getScaledOptions(cover.a(),
                                            EpubPreviewFragment.accessScreenWidth(EpubPreviewFragment.this),
                                            EpubPreviewFragment.accessScreenHeight(EpubPreviewFragment.this));
                                    k_2 coverResource = book.e();
                                    l_2.a(coverResource, "b.coverImage");
                                    Bitmap bitmap = FileUtils.decodeBitmap(coverResource.a(), options);
                                    // When the decode gives null, no cover page is added and the
                                    // first text page comes first in the pager.
                                    if (bitmap != null) {
                                        ExStatePagerAdapter adapter = EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this);
                                        EpubCoverFragment fragment = new EpubCoverFragment();
                                        fragment.setImage(bitmap);
                                        adapter.addFragment((Fragment) fragment);
                                    }
                                } catch (Exception e) {
                                    Logger.logDebug(owner, "Error", (Throwable) e);
                                }
                                l_2.a(book, "b");
                                // Pages are numbered from 1; one fragment is added for each
                                int count = book.c().a() - 1;
                                // Example: a count of 5 from a() gives count 4, and fragments for
                                // pages 1 to 4.
                                int index = 0;
                                while (index < count) {
                                    PreviewFragment.LoadRequest pageOwner = request;
                                    Throwable noError = (Throwable) null;
                                    // The guard skips building the log string when debug logging
                                    // is off.
                                    if (LogUtils.debugEnabled) {
                                        Logger.logDebug(pageOwner, "Adding page " + (index + 1), noError);
                                    }
                                    ExStatePagerAdapter adapter = EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this);
                                    EpubPageFragment fragment = new EpubPageFragment();
                                    fragment.setBook(book);
                                    // index is incremented before setPage, so the page numbers
                                    // start at 1 and match the log line.
                                    index++;
                                    fragment.setPage(index);
                                    adapter.addFragment((Fragment) fragment);
                                }
                                g.s unit = g.s.a;
                            } catch (Throwable e) {
                                error = e;
                                throw error;
                            } finally {
                                // Closes the stream, attaching a close failure to the original error if any
                                g.d.c_2.a(closeable, error);
                            }
                        } catch (Throwable undeclared) {
                            throw rethrow(undeclared);
                        }
                    }

                    BookReader() {
                        super(1);
                    }

                    // Throws a checked exception without declaring it
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                }
                request.load((b_2) new BookReader());
                final class AdapterBinder extends m implements b_2 {
                    @Override
                    public Object a(Object o) {
                        invoke((g.s) o);
                        return g.s.a;
                    }

                    public final void invoke(g.s it) {
                        l_2.b(it, "it");
                        // The adapter is bound only after all fragments are added, so the pager
                        // sees the full page list at once.
                        EpubPreviewFragment.accessViewPager(EpubPreviewFragment.this)
                                .setAdapter((PagerAdapter) EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this));
                    }

                    AdapterBinder() {
                        super(1);
                    }
                }
                request.onLoaded((b_2) new AdapterBinder());
            }

            BookLoadSetup() {
                super(1);
            }
        }
        startLoading(file, (b_2) new BookLoadSetup());
    }

    private final void setAdapter(ExStatePagerAdapter adapter) {
        adapterDelegate.a( this, delegatedProperties[1], adapter);
    }

    private final ExStatePagerAdapter getAdapter() {
        return (ExStatePagerAdapter) adapterDelegate.a( this, delegatedProperties[1]);
    }

    private final ViewPager getViewPager() {
        return (ViewPager) viewPagerDelegate.a(this, delegatedProperties[0]);
    }
}
