/*
 * Connects SimAccDetail's four view fields to views by ID and clears them on unbind. Each lookup
 * fails if the ID is missing or the view has another type, and a second unbind throws because the
 * first one nulls target.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public class SimAccDetail_ViewBinding implements Unbinder {
    private SimAccDetail target;

    public SimAccDetail_ViewBinding(SimAccDetail target, View source) {
        this.target = target;

        target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", TintImageView.class);
        target.mTvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
        target.mLlModify = Utils.findRequiredViewAsType(source, R.id.ll_modify, "field 'mLlModify'", LinearLayout.class);
        target.mTvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'mTvLogout'", TextView.class);
    }

    @Override
    public void unbind() {
        SimAccDetail target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling target before the fields is what makes any later unbind call fail.
        this.target = null;

        target.mIvBack = null;
        target.mTvAccount = null;
        target.mLlModify = null;
        target.mTvLogout = null;
    }
}
