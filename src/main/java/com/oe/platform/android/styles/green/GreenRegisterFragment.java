/*
 * Green register screen that reuses Register, supplies the green layout and GreenLoginFragment,
 * and strips the captcha button's background.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.Register;
import com.oe.platform.android.white.neutral.R;

public class GreenRegisterFragment extends Register {
    private static final String TAG = GreenRegisterFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Colour 0 is fully transparent in ARGB, replacing whatever background the base class gave
        // the button.
        mBtnCaptcha.setBackgroundColor(0);
    }

    @Override
    protected Class<? extends BaseFragment> getLoginClass() {
        return GreenLoginFragment.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_green_register;
    }

}
