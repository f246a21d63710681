/*
 * Supplies a ViewPager with one fragment per tab, each described by a TabFragmentHolder holding
 * the tab title and a string resource whose text names the fragment class. The constructor
 * attaches the adapter to the pager, so pages can be requested as soon as it returns. getItem
 * builds fragments from that resource text, and instantiateItem writes each created page's
 * FragmentManager tag back into its holder so callers can find the live fragment later.
 */
package com.lorbevan.alcarerapp.app.User.Helper;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class DashboardTabHelper extends FragmentPagerAdapter {
    private List<TabFragmentHolder> tabFragmentHolders;
    private FragmentManager fragmentManager;
    private ViewPager viewPager;

    public DashboardTabHelper(FragmentManager fragmentManager, List<TabFragmentHolder> tabFragmentHolders, ViewPager viewPager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.tabFragmentHolders = tabFragmentHolders;
        this.viewPager = viewPager;
        // Setup the adapter with fragments in the view pager
        viewPager.setAdapter(this);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call creates a new fragment instance, and the pager's context resolves the class
        // name from the holder's string resource.
        return tabFragmentHolders.get(position).getFragment(viewPager.getContext());
    }

    /**
     * Computing the id calls getItem, so a fragment is instantiated only to read its class name.
     */
    @Override
    public long getItemId(int position) {
        // The item id is derived from the fragment class name, so a different fragment class yields a different id
        return getItem(position).getClass().getName().hashCode();
    }

    @Override
    public int getCount() {
        return tabFragmentHolders.size();
    }

    public String getPageTitle(int position) {
        return tabFragmentHolders.get(position).getTabName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses an attached fragment with this page's id or else creates one
        // through getItem; its tag is stored so the holder can locate it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        tabFragmentHolders.get(position).setTag(fragment.getTag());
        return fragment;
    }

    public static class TabFragmentHolder {
        private String tabName;
        private String tag;
        private int fragmentId;

        public TabFragmentHolder(String tabName, int fragmentId) {
            this.tabName = tabName;
            this.fragmentId = fragmentId;
        }

        public String getTabName() {
            return tabName;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getId() {
            return fragmentId;
        }

        public Fragment getFragment(Context context) {
            // The resource text must be a fully qualified Fragment class name, because
            // Fragment.instantiate loads the class by that name.
            return Fragment.instantiate(context, context.getString(fragmentId));
        }
    }
}
