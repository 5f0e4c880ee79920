/*
 * Connects SimAboutDevice's eight view fields to the views with matching IDs and clears them
 * again. The constructor looks each one up in source with ButterKnife's findRequiredViewAsType,
 * which fails if a view is absent or of another type. unbind nulls every field and the stored
 * target, so a second unbind throws.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.RoundImageView;
import com.oe.platform.android.widget.TintImageView;

public class SimAboutDevice_ViewBinding implements Unbinder {
    private SimAboutDevice target;

    public SimAboutDevice_ViewBinding(SimAboutDevice target, View source) {
        this.target = target;

        // The quoted field name only labels the error raised when the ID is missing or mistyped.
        target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", TintImageView.class);
        target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mIvLogo'", RoundImageView.class);
        target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_product_name, "field 'mTvName'", TextView.class);
        target.mTvInfo = Utils.findRequiredViewAsType(source, R.id.tv_product_info, "field 'mTvInfo'", TextView.class);
        target.mTvBrand = Utils.findRequiredViewAsType(source, R.id.tv_product_brand, "field 'mTvBrand'", TextView.class);
        target.mTvModelName = Utils.findRequiredViewAsType(source, R.id.tv_model_name, "field 'mTvModelName'", TextView.class);
        target.mTvProductType = Utils.findRequiredViewAsType(source, R.id.tv_product_type, "field 'mTvProductType'", TextView.class);
        target.mIvProductBrand = Utils.findRequiredViewAsType(source, R.id.iv_product_brand, "field 'mIvProductBrand'", ImageView.class);
    }

    @Override
    public void unbind() {
        SimAboutDevice target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target before the fields is what makes any later unbind reach the exception
        // above.
        this.target = null;

        target.mIvBack = null;
        target.mIvLogo = null;
        target.mTvName = null;
        target.mTvInfo = null;
        target.mTvBrand = null;
        target.mTvModelName = null;
        target.mTvProductType = null;
        target.mIvProductBrand = null;
    }
}
