/*
 * Green restyle of the detail screen: after DetailFragment sets up its views, the back icon, top
 * bar and title are recoloured; the declared View.OnClickListener is met by inherited code, as no
 * onClick is defined here.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.oe.platform.android.fragment.DetailFragment;
import com.oe.platform.android.white.neutral.R;

public class GreenDetailFragment extends DetailFragment implements View.OnClickListener {
    private static final String TAG = GreenDetailFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        backView.setTint(false);
        backView.setImageResource(R.drawable.green_back);
        // The top bar colour comes from the greenDefault colour resource, not from ThemeColors as
        // on the add-device screen.
        topBar.setBackgroundColor(getResources().getColor(R.color.greenDefault));
        titleView.setTextColor(Color.WHITE);
    }
}
