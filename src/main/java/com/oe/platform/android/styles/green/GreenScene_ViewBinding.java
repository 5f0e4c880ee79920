/*
 * Binds five views of a GreenScene from its root view into that fragment's fields, and releases
 * them again on unbind. The constructor does all lookups at once, so each id from tv_title to
 * iv_ble_state must be present with a matching type or construction fails. unbind may run only
 * once per binder.
 */
package com.oe.platform.android.styles.green;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public class GreenScene_ViewBinding implements Unbinder {
  private GreenScene target;

  public GreenScene_ViewBinding(GreenScene target, View source) {
    this.target = target;

    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mIvAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'mIvAdd'", ImageView.class);
    target.mRlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'mRlTop'", RelativeLayout.class);
    target.mRvScene = Utils.findRequiredViewAsType(source, R.id.rv_scene, "field 'mRvScene'", RecyclerView.class);
    // iv_ble_state must be a TintImageView, not just any ImageView, for the typed lookup to
    // succeed.
    target.mIvBleState = Utils.findRequiredViewAsType(source, R.id.iv_ble_state, "field 'mIvBleState'", TintImageView.class);
  }

  @Override
  public void unbind() {
    GreenScene target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are nulled, so the guard above rejects any later unbind.
    this.target = null;

    target.mTvTitle = null;
    target.mIvAdd = null;
    target.mRlTop = null;
    target.mRvScene = null;
    target.mIvBleState = null;
  }
}
