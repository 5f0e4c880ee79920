/*
 * Binder for GreenSceneIconPic: the constructor fills the back button and icon list fields from
 * the given view, and unbind clears them, which is allowed once.
 */
package com.oe.platform.android.styles.green;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.white.neutral.R;

public class GreenSceneIconPic_ViewBinding implements Unbinder {
  private GreenSceneIconPic target;

  public GreenSceneIconPic_ViewBinding(GreenSceneIconPic target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so the
    // layout must hold both ids.
    target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
    target.mRvIconPic = Utils.findRequiredViewAsType(source, R.id.rv_icon_pic, "field 'mRvIconPic'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GreenSceneIconPic target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvBack = null;
    target.mRvIconPic = null;
  }
}
