/*
 * Holds the fragment instances themselves, in insertion order, and the pager takes each page from
 * this list. FragmentStatePagerAdapter saves the state of pages that leave the window and then
 * removes them.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages that are fragments added with addFragment; pages out of sight keep only their state.
 */
public class ExStatePagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    /** The listener, when given, follows the pager's page changes. */
    public ExStatePagerAdapter(FragmentManager manager, Context context, ViewPager pager, ViewPager.OnPageChangeListener listener) {
        super(manager);
        if (listener != null) {
            pager.addOnPageChangeListener(listener);
        }
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The same instance comes back every time, so a page that scrolls back into view reuses
        // that fragment.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
