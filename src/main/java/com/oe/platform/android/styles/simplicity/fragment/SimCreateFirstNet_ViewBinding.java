/*
 * Connects SimCreateFirstNet's confirm button and name field to their views by ID and clears both
 * on unbind. A missing or mistyped view fails the lookup, and a second unbind throws because
 * target is already null.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;

public class SimCreateFirstNet_ViewBinding implements Unbinder {
    private SimCreateFirstNet target;

    public SimCreateFirstNet_ViewBinding(SimCreateFirstNet target, View source) {
        this.target = target;

        target.mIvConfirm = Utils.findRequiredViewAsType(source, R.id.iv_confirm, "field 'mIvConfirm'", ImageView.class);
        target.mEtNewName = Utils.findRequiredViewAsType(source, R.id.et_new_name, "field 'mEtNewName'", EditText.class);
    }

    @Override
    public void unbind() {
        SimCreateFirstNet target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIvConfirm = null;
        target.mEtNewName = null;
    }
}
