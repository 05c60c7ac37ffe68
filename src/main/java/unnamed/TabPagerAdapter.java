/*
 * Ties action bar tabs to ViewPager pages by list position. addTab records each tab's fragment
 * class and arguments in a list and stores the same TabInfo as the tab's tag. Selecting a tab
 * searches the list for its tag and moves the pager there. Swiping to a page selects the tab at
 * that index. The pager builds each page's fragment from the stored class name and arguments.
 */
package unnamed;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Keeps the action bar's tabs and a ViewPager's pages in step.
 */
public class TabPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * The order of this list is the page order, and each tab's tag points to its entry here.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    private static final class TabInfo {
        final Class<?> clss;
        final Bundle args;

        TabInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }
    }

    public TabPagerAdapter(FragmentActivity activity, ViewPager pager) {
        // Fragments are managed by the activity's support fragment manager, while the tabs belong
        // to the framework action bar.
        super(activity.getSupportFragmentManager());
        context = activity;
        actionBar = activity.getActionBar();
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args);
        // The tag is what onTabSelected later matches by identity to find the page index.
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        actionBar.addTab(tab);
        // Notifying after each add makes the pager pick up the new count.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        // A new fragment is created from the class name and arguments each time the pager asks for
        // this position.
        return Fragment.instantiate(context, info.clss.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A tab selected this way calls back into onTabSelected, which sets the page the pager
        // already shows.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        Object tag = tab.getTag();
        for (int i = 0; i < tabs.size(); i++) {
            // Tags are compared by reference, so only the TabInfo that addTab stored matches.
            if (tabs.get(i) == tag) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }
}
