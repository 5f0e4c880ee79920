/*
 * Green login screen: Login's logic is reused, and the three hooks point it to the green layout,
 * GreenRegisterFragment for registration and GreenMain as the main screen class.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Login;
import com.oe.platform.android.white.neutral.R;

public class GreenLoginFragment extends Login {
    private static final String TAG = GreenLoginFragment.class.getSimpleName();

    @Override
    protected Class<? extends BaseFragment> getRegisterClass() {
        return GreenRegisterFragment.class;
    }

    @Override
    protected Class<? extends BaseFragment> getMainClass() {
        return GreenMain.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_login;
    }

}
