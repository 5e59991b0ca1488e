/*
 * Keeps an ordered list of page descriptions, each a fragment class with its arguments and a
 * title. Fragments are built from these on demand in the activity's support fragment manager.
 * addPage appends a page and notifies the pager, so a page's position is its insertion order.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages made from fragment classes and arguments, with titles; pages are added with addPage.
 */
public class ExPagerAdapter extends FragmentPagerAdapter {
    private final FragmentActivity activity;
    private final List<Page> pages = new ArrayList<>();

    /**
     * This is an immutable description of a page; the fragment itself is made only when the pager
     * asks for it.
     */
    private static final class Page {
        final Class<? extends Fragment> fragmentClass;
        final Bundle args;
        final CharSequence title;

        Page(Class<? extends Fragment> fragmentClass, Bundle args, CharSequence title) {
            this.fragmentClass = fragmentClass;
            this.args = args;
            this.title = title;
        }
    }

    /** The listener, when given, follows the pager's page changes. */
    public ExPagerAdapter(FragmentActivity activity, ViewPager pager, ViewPager.OnPageChangeListener listener) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        if (listener != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public void addPage(Class<? extends Fragment> fragmentClass, Bundle args, CharSequence title) {
        pages.add(new Page(fragmentClass, args, title));
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        final Page page = pages.get(position);
        // Makes a new fragment with page.args as its arguments. FragmentPagerAdapter calls this
        // only when the manager does not already hold a fragment for the position.
        return Fragment.instantiate(activity, page.fragmentClass.getName(), page.args);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }
}
