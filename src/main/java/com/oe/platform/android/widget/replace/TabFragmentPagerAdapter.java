/*
 * The pager adapter behind the app's tabbed pages: each page is a BaseFragment that the subclass
 * builds in getItem, kept by the fragment manager under its item id. notifyPagesChanged tells the
 * pager that the pages changed.
 */
package com.oe.platform.android.widget.replace;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.oe.platform.android.base.BaseFragment;

public abstract class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public abstract BaseFragment getItem(int position);

    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }
}
