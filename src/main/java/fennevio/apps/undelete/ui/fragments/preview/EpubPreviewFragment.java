/*
 * Previews an EPUB book in a ViewPager. loadPreview creates the pager adapter, then registers a
 * load closure and an on-show handler on the PreviewLoader. The closure reads the book with
 * epublib, adds a cover page if the cover decodes and adds one page fragment per spine entry after
 * the first. The handler binds the adapter to the pager. Each EpubPageFragment holds the shared
 * Book and a spine index; when its view is created it decodes that resource through doAsync and
 * hands the text to PageContentLoader, which loads it into the WebView.
 */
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

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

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

@ContentView(layout = "R.layout.preview_fragment_epub")
public final class EpubPreviewFragment extends PreviewFragment {

    /**
     * Supplies the ViewPager; read with delegatedProperties[0].
     */
    private final ReadOnlyProperty viewPagerDelegate = ViewBuildersKt.createView(this, null, 1, null);
    /**
     * notNull delegate: reading adapter before setAdapter throws, so loadPreview sets it before
     * any callback is registered.
     */
    private final ReadWriteProperty adapterDelegate = Delegates.INSTANCE.notNull();
    /**
     * Index 0 is viewPager and index 1 is adapter; the getters and setter depend on these
     * positions.
     */
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "viewPager", "getViewPager()Landroid/support/v4/view/ViewPager;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "adapter", "getAdapter()Ltiny/lib/misc/app/ExStatePagerAdapter;"))};

    /**
     * Static accessors let the nested lambda classes reach private members of this fragment.
     */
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

    @ContentView(layout = "R.layout.preview_fragment_epub_image")
    public static final class EpubCoverFragment extends ExKtFragment {
        static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "imageView", "getImageView()Landroid/widget/ImageView;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "image", "getImage()Landroid/graphics/Bitmap;"))};
        private final ReadOnlyProperty imageViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
        private final ReadWriteProperty imageDelegate = Delegates.INSTANCE.notNull();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Intrinsics.checkParameterIsNotNull(view, "view");
            super.onViewCreated(view, savedInstanceState);
            // Throws here if setImage was never called.
            getImageView().setImageBitmap(getImage());
        }

        private final ImageView getImageView() {
            return (ImageView) imageViewDelegate.getValue(this, delegatedProperties[0]);
        }

        public final Bitmap getImage() {
            return (Bitmap) imageDelegate.getValue(this, delegatedProperties[1]);
        }

        public final void setImage(Bitmap image) {
            Intrinsics.checkParameterIsNotNull(image, "<set-?>");
            imageDelegate.setValue(this, delegatedProperties[1], image);
        }
    }

    @ContentView(layout = "R.layout.preview_fragment_epub_page")
    public static final class EpubPageFragment extends ExKtFragment {
        static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "pageView", "getPageView()Landroid/webkit/WebView;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "book", "getBook()Lnl/siegmann/epublib/domain/Book;"))};
        private final ReadOnlyProperty pageViewDelegate = ViewBuildersKt.createView(this, null, 1, null);
        private final ReadWriteProperty bookDelegate = Delegates.INSTANCE.notNull();
        /**
         * Spine index shown by this page; the load closure sets it to 1 up to spine size minus 1,
         * and it stays 0 if never set.
         */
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
            Intrinsics.checkParameterIsNotNull(view, "view");
            super.onViewCreated(view, savedInstanceState);
            // Background work: decodes the spine resource at index page as text, then passes it
            // with its encoding and a guessed MIME type to uiThread.
            final class PageLoader extends Lambda<Future<Object>>
                    implements Function1<AsyncContext<EpubPageFragment>, Future<Object>> {
                @Override
                public final Future<Object> invoke(AsyncContext<EpubPageFragment> receiver) {
                    try {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        // Looks up the spine entry at index page, so page 1 is the second spine
                        // entry.
                        Resource resource = EpubPageFragment.this.getBook().getSpine().getResource(EpubPageFragment.this.getPage());
                        // A null resource throws here, inside the async task.
                        Intrinsics.checkExpressionValueIsNotNull(resource, "res");
                        String encoding = resource.getInputEncoding();
                        byte[] data = resource.getData();
                        Intrinsics.checkExpressionValueIsNotNull(data, "res.data");
                        // A null or unknown encoding name makes forName throw, and the failure
                        // leaves through rethrow.
                        Charset charset = Charset.forName(encoding);
                        Intrinsics.checkExpressionValueIsNotNull(charset, "Charset.forName(encoding)");
                        String content = new String(data, charset);
                        MediaType mediaType = resource.getMediaType();
                        Intrinsics.checkExpressionValueIsNotNull(mediaType, "res.mediaType");
                        // Guesses a MIME type from a dummy file name built from the media type's
                        // default extension; for example html gives some.html. A null guess falls
                        // back to text/html.
                        String guessedMime = URLConnection.guessContentTypeFromName("some." + mediaType.getDefaultExtension());
                        String mimeType = guessedMime == null ? "text/html" : guessedMime;
                        // uiThread receives the PageContentLoader, which is invoked with this
                        // fragment as its receiver.
                        return receiver.uiThread(new PageContentLoader(mimeType, encoding, content));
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
            // Started on every view creation, so a page whose view the pager recreates decodes its
            // resource again.
            AsyncKt.doAsync(this, null, (Function1) new PageLoader());
        }

        private final WebView getPageView() {
            return (WebView) pageViewDelegate.getValue(this, delegatedProperties[0]);
        }

        public final Book getBook() {
            return (Book) bookDelegate.getValue(this, delegatedProperties[1]);
        }

        public final void setBook(Book book) {
            Intrinsics.checkParameterIsNotNull(book, "<set-?>");
            bookDelegate.setValue(this, delegatedProperties[1], book);
        }
    }

    /**
     * Pixel width from the display metrics, or 600 when resources or metrics are null; passed to
     * readBounds to size the cover.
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

    /**
     * Pixel height, with the same 600 fallback as the width.
     */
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
    protected void loadPreview(FileObject file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        // Created before startPreview because the load closure adds fragments to it and the
        // on-show handler binds it to the pager.
        setAdapter(new ExStatePagerAdapter(getChildFragmentManager(), (Context) getActivity(), getViewPager(), null));
        final class BookLoadSetup extends Lambda implements Function1 {
            @Override
            public Object invoke(Object o) {
                invoke((PreviewFragment.PreviewLoader) o);
                return Unit.INSTANCE;
            }

            public final void invoke(PreviewFragment.PreviewLoader<Unit> request) {
                Intrinsics.checkParameterIsNotNull(request, "$receiver");
                // Unlike the audio preview, this loader is set with setLoading(false), and nothing
                // here switches it back on.
                request.setLoading(false);
                // Load closure: reads the whole book from the file's stream and fills the adapter.
                // It returns Unit, which is what the on-show handler receives.
                final class BookReader extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object o) {
                        invoke((FileObject) o);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(FileObject it) {
                        try {
                            Intrinsics.checkParameterIsNotNull(it, "it");
                            EpubReader reader = new EpubReader();
                            // Cast to Closeable so closeFinally closes the stream however the
                            // block ends.
                            Closeable closeable = it.openStream();
                            Throwable error = (Throwable) null;
                            try {
                                Book book = reader.readEpub((InputStream) closeable);
                                PreviewFragment.PreviewLoader owner = request;
                                // Cover work has its own try. A book with no cover image fails the
                                // null check, and any other cover Exception is treated the same
                                // way: it is logged at debug level and the pages are still added.
                                try {
                                    Intrinsics.checkExpressionValueIsNotNull(book, "b");
                                    Resource cover = book.getCoverImage();
                                    Intrinsics.checkExpressionValueIsNotNull(cover, "b.coverImage");
                                    // The cover is read twice: readBounds derives BitmapFactory
                                    // options from a first stream and the screen width and height,
                                    // then a second stream from getCoverImage is decoded with
                                    // those options.
                                    BitmapFactory.Options options = FileUtils.readBounds(cover.getInputStream(),
                                            EpubPreviewFragment.accessScreenWidth(EpubPreviewFragment.this),
                                            EpubPreviewFragment.accessScreenHeight(EpubPreviewFragment.this));
                                    Resource coverResource = book.getCoverImage();
                                    Intrinsics.checkExpressionValueIsNotNull(coverResource, "b.coverImage");
                                    Bitmap bitmap = FileUtils.decodeStream(coverResource.getInputStream(), options);
                                    // The cover page is added only when decoding yields a bitmap,
                                    // and it goes in ahead of the page fragments.
                                    if (bitmap != null) {
                                        ExStatePagerAdapter adapter = EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this);
                                        EpubCoverFragment fragment = new EpubCoverFragment();
                                        fragment.setImage(bitmap);
                                        adapter.addFragment((Fragment) fragment);
                                    }
                                } catch (Exception e) {
                                    Logger.logDebug(owner, "Error", e);
                                }
                                Intrinsics.checkExpressionValueIsNotNull(book, "b");
                                // Pages are numbered from 1; one fragment is added for each
                                int count = book.getSpine().size() - 1;
                                // Example: a spine of 5 entries gives count 4 and pages 1 to 4,
                                // with entry 0 getting no fragment. A spine of 0 or 1 entries
                                // makes count -1 or 0 and adds no pages.
                                int index = 0;
                                while (index < count) {
                                    PreviewFragment.PreviewLoader pageOwner = request;
                                    Throwable noError = (Throwable) null;
                                    // The debug message is built only when debug logging is on.
                                    if (LogUtils.debugEnabled) {
                                        Logger.logDebug(pageOwner, "Adding page " + (index + 1), noError);
                                    }
                                    ExStatePagerAdapter adapter = EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this);
                                    EpubPageFragment fragment = new EpubPageFragment();
                                    fragment.setBook(book);
                                    // index is incremented before setPage, so pages run from 1 to
                                    // count while the loop test uses 0 to count minus 1.
                                    index++;
                                    fragment.setPage(index);
                                    adapter.addFragment((Fragment) fragment);
                                }
                                Unit unit = Unit.INSTANCE;
                            } catch (Throwable e) {
                                error = e;
                                // Rethrown so closeFinally sees it and the failure reaches the
                                // loader.
                                throw error;
                            } finally {
                                // Closes the stream, attaching a close failure to the original error if any
                                CloseableKt.closeFinally(closeable, error);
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
                request.setLoadClosure(new BookReader());
                // On-show handler: binds the adapter, already filled by the load closure, to the
                // ViewPager.
                final class AdapterBinder extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object o) {
                        invoke((Unit) o);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Unit it) {
                        Intrinsics.checkParameterIsNotNull(it, "it");
                        EpubPreviewFragment.accessViewPager(EpubPreviewFragment.this)
                                .setAdapter((PagerAdapter) EpubPreviewFragment.accessAdapter(EpubPreviewFragment.this));
                    }

                    AdapterBinder() {
                        super(1);
                    }
                }
                request.setOnShow(new AdapterBinder());
            }

            BookLoadSetup() {
                super(1);
            }
        }
        startPreview(file, new BookLoadSetup());
    }

    /**
     * Writes through the notNull delegate at delegatedProperties[1].
     */
    private final void setAdapter(ExStatePagerAdapter adapter) {
        adapterDelegate.setValue(this, delegatedProperties[1], adapter);
    }

    private final ExStatePagerAdapter getAdapter() {
        return (ExStatePagerAdapter) adapterDelegate.getValue(this, delegatedProperties[1]);
    }

    private final ViewPager getViewPager() {
        return (ViewPager) viewPagerDelegate.getValue(this, delegatedProperties[0]);
    }
}
