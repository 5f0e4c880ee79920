/*
 * Binder for GreenSetting's eight annotated views: the constructor assigns each field from
 * Utils.a, called with the root view, the view id, a field description and the expected class, and
 * unbind nulls them all again.
 */
package com.oe.platform.android.styles.green;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;

public class GreenSetting_ViewBinding implements Unbinder {
  private GreenSetting target;

  public GreenSetting_ViewBinding(GreenSetting target, View source) {
    this.target = target;

    // The ids and classes here mirror the @BindView annotations in GreenSetting, so adding or
    // renaming a bound view there needs the same change here.
    target.mLlShare = Utils.a(source, R.id.ll_share, "field 'mLlShare'", LinearLayout.class);
    target.mLlReceiveNet = Utils.a(source, R.id.ll_receive_net, "field 'mLlReceiveNet'", LinearLayout.class);
    target.mTvCurrNet = Utils.a(source, R.id.tv_curr_net, "field 'mTvCurrNet'", TextView.class);
    target.mLlCurrNet = Utils.a(source, R.id.ll_curr_net, "field 'mLlCurrNet'", LinearLayout.class);
    target.mTvAccount = Utils.a(source, R.id.tv_account, "field 'mTvAccount'", TextView.class);
    target.mLlAccount = Utils.a(source, R.id.ll_account, "field 'mLlAccount'", LinearLayout.class);
    target.mLlAbout = Utils.a(source, R.id.ll_about, "field 'mLlAbout'", LinearLayout.class);
    target.mtvAbout = Utils.a(source, R.id.tv_about, "field 'mtvAbout'", TextView.class);
  }

  @Override
  public void unbind() {
    GreenSetting target = this.target;
    // A second unbind throws, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the fragment's references to the views, so they can't be used
    // after unbind.
    target.mLlShare = null;
    target.mLlReceiveNet = null;
    target.mTvCurrNet = null;
    target.mLlCurrNet = null;
    target.mTvAccount = null;
    target.mLlAccount = null;
    target.mLlAbout = null;
    target.mtvAbout = null;
  }
}
