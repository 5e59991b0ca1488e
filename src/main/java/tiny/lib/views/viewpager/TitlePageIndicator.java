/*
 * Listens to the attached ViewPager's page changes and stores the page and scroll offset that
 * onDraw uses to slide the titles. Every event is also passed on to an optional second listener.
 * setViewPager() must run first; until then nothing is drawn and touches are not consumed.
 */
package tiny.lib.views.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the titles of a ViewPager's pages: the current one in the middle, its neighbours at the
 * sides. Tapping a side goes to that page. The titles are read again on each draw.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int current;
    private float offset;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15sp converted to pixels, so the text follows the user's font scale.
        final float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xaaffffff);
        currentPaint.set(paint);
        currentPaint.setColor(0xffffffff);
        currentPaint.setFakeBoldText(true);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        // Read now, because no scroll event may arrive before the first draw.
        current = pager.getCurrentItem();
        invalidate();
    }

    /** The listener also gets the pager's page changes. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height plus padding plus two thirds of the text size. For example, 40px text with a
        // 47px line height and no padding gives 47 + 80/3 = 47 + 26 = 73. The width takes whatever
        // the parent offers.
        final int height = (int) Math.ceil(fm.bottom - fm.top) + getPaddingTop() + getPaddingBottom() + 2 * (int) paint.getTextSize() / 3;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        final float half = getWidth() / 2f;
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle.
        final float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = current - 1; i <= current + 1; i++) {
            if (i < 0 || i >= adapter.getCount()) {
                continue;
            }
            final CharSequence title = adapter.getPageTitle(i);
            if (title == null) {
                continue;
            }
            // Titles sit 0.8 of half the width apart and slide left as the offset grows. For
            // example, with width 1000, current 2 and offset 0.25, page 2 is at 500 - 100 = 400
            // and page 3 is at 500 + 300 = 800.
            final float x = half + (i - current - offset) * half * 0.8f;
            // Once the offset reaches 0.5 no title is highlighted, until onPageScrolled reports
            // the next position.
            canvas.drawText(title.toString(), x, y, i == current && offset < 0.5f ? currentPaint : paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pager == null || pager.getAdapter() == null) {
            return false;
        }
        // Acts only when the finger lifts; returning true for every event keeps the whole gesture
        // coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final float third = getWidth() / 3f;
            // The left third goes back and the right third goes forward, each only if that page
            // exists; the middle third does nothing.
            if (event.getX() < third && current > 0) {
                pager.setCurrentItem(current - 1);
            } else if (event.getX() > 2 * third && current < pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(current + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        current = position;
        offset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        offset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
