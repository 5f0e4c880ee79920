/*
 * Green restyle for titled screens: once TitledFragment has built the view, the back and confirm
 * icons, the top bar and the title are looked up by id and recoloured.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.fragment.TitledFragment;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public class GreenTitledFragment extends TitledFragment {

    private static final String TAG = GreenTitledFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each lookup is cast without a null check, so any layout used here must contain iv_back,
        // iv_confirm, rl_top and title, with both icons being TintImageView.
        TintImageView iv=(TintImageView)view.findViewById(R.id.iv_back);
        iv.setImageResource(R.drawable.green_back);
        iv.setTintColor(Color.WHITE);
        iv=(TintImageView)view.findViewById(R.id.iv_confirm);
        // Back stays tinted white, while confirm has tinting switched off so the green_confirm
        // drawable keeps its own colours.
        iv.setTint(false);
        iv.setImageResource(R.drawable.green_confirm);

        view.findViewById(R.id.rl_top).setBackgroundColor(getResources().getColor(R.color.greenDefault));
        ((TextView)view.findViewById(R.id.title)).setTextColor(Color.WHITE);
    }

}
