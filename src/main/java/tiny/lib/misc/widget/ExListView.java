/*
 * ListView that keeps the scroll callback for itself so it can pause the adapter's renderer while
 * scrolling and resume it and redraw when scrolling stops, forwarding every scroll event to a
 * listener the caller sets. The renderer comes from the adapter when it is a RendererAdapter whose
 * getRenderer returns a ListRenderers.Renderer; setAdapter attaches it to this view. Exceptions
 * from layout and measure are swallowed.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import tiny.lib.misc.app.RendererAdapter;
import tiny.lib.misc.app.renderer.ListRenderers;

public class ExListView extends ListView implements AbsListView.OnScrollListener, ListRenderers.RendererAware {
    private AbsListView.OnScrollListener scrollListener;
    private ListAdapter adapter;
    private int lastScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public ExListView(@NonNull Context context) {
        super(context);
        // Registered with the superclass directly, because the overridden setOnScrollListener only
        // stores the caller's listener and so cannot displace this one.
        super.setOnScrollListener(this);
        setDrawingCacheEnabled(true);
    }

    public ExListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
        setDrawingCacheEnabled(true);
    }

    @Override
    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void setAdapter(@NonNull ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);

        final ListRenderers.Renderer renderer = getRenderer();
        if (renderer != null) {
            renderer.attach(this);
        }
    }

    @Override
    public void invalidateViews() {
        super.invalidateViews();
    }

    @Nullable
    protected ListRenderers.Renderer getRenderer() {
        ListRenderers.Renderer renderer = null;
        // Looked up on every call rather than cached, so a new adapter takes effect at once; any
        // other adapter yields null.
        if (adapter != null && adapter instanceof RendererAdapter) {
            final Object candidate = ((RendererAdapter) adapter).getRenderer();
            if (candidate instanceof ListRenderers.Renderer) {
                renderer = (ListRenderers.Renderer) candidate;
            }
        }
        return renderer;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ListRenderers.Renderer renderer = getRenderer();

        // On idle, visible rows are rebound and the drawing cache rebuilt; this runs even when
        // idle repeats.
        if (OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
            if (renderer != null) {
                invalidateViews();
                buildDrawingCache(true);
            }
        }

        // Only a change acts: fling or touch scroll pauses, anything else resumes; TOUCH_SCROLL
        // then FLING pauses twice, then IDLE resumes once.
        if (lastScrollState != scrollState) {
            if ((OnScrollListener.SCROLL_STATE_FLING == scrollState) || (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)) {
                if (renderer != null) {
                    renderer.pause();
                }
            } else {
                if (renderer != null) {
                    renderer.resume();
                }
            }
        }

        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }

        lastScrollState = scrollState;
    }

    @Override
    public void onScroll(@NonNull AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected void layoutChildren() {
        try {
            // Any Exception ends the pass quietly; Errors still propagate.
            super.layoutChildren();
        } catch (Exception e) {
            // Layout failures are deliberately ignored
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            // Measure failures are deliberately ignored
        }
    }
}
