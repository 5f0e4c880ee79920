/*
 * Green variant of the place screen, answering Place's hooks with the green layout and
 * GreenLoginFragment as its login class.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Place;
import com.oe.platform.android.white.neutral.R;

public class GreenPlaceFragment extends Place {
    private static final String TAG = GreenPlaceFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_place;
    }

    @Override
    protected Class<? extends BaseFragment> getLoginClass() {
        return GreenLoginFragment.class;
    }
}
