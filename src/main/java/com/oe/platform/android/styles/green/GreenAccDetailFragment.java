/*
 * Green variant of the account detail screen: it keeps AccDetail's logic and only answers its
 * three hooks with the green layout and the green login and register fragment classes.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.AccDetail;
import com.oe.platform.android.white.neutral.R;

public class GreenAccDetailFragment extends AccDetail {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_acc_detail;
    }

    @Override
    protected Class<? extends BaseFragment> getLoginClass() {
        return GreenLoginFragment.class;
    }

    @Override
    protected Class<? extends BaseFragment> getRegisterClass() {
        return GreenRegisterFragment.class;
    }

}
