/*
 * Restyles the inherited add-device screen for the green theme after the base class has set up its
 * views.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.fragment.AddDevice;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.white.neutral.R;

public class GreenAddDeviceFragment extends AddDevice {
    private static String TAG = GreenAddDeviceFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept first so the inherited views exist and the base styling is applied before it is
        // overridden below.
        super.onViewCreated(view, savedInstanceState);

        mRlTop.setBackgroundColor(ThemeColors.getThemeMode());
        // Tinting is switched off so the green back drawable keeps its own colours, while the
        // refresh icon is tinted white instead.
        mIvBack.setTint(false);
        mIvBack.setImageResource(R.drawable.green_back);

        mTvTitle.setTextColor(Color.WHITE);
        mIvRefresh.setTintColor(Color.WHITE);
    }
}
