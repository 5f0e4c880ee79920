/*
 * The green style's scene page: a top bar with its title, an add button and the Bluetooth state,
 * above the scene list. Its views are bound by GreenScene_ViewBinding.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public class GreenScene extends GreenBaseFragment {

    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_add)
    ImageView mIvAdd;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    @BindView(R.id.rv_scene)
    RecyclerView mRvScene;
    @BindView(R.id.iv_ble_state)
    TintImageView mIvBleState;

    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_green_scene, container, false);
        unbinder = bindViews(this, root);
        return root;
    }
}
