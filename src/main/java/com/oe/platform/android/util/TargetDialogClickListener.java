/*
 * Carries the nine values that a target dialog click needs and passes them, with the clicked view,
 * to SdkUtil.onTargetDialogClick on each click. All behaviour lives there. This class only fixes
 * the arguments at construction, so a dialog can register a single listener object.
 */
package com.oe.platform.android.util;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.w.BooleanCallback;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.w.StringCallback;
import com.ws.up.frame.UniId;

public final class TargetDialogClickListener implements View.OnClickListener {
   private final Dialog dialog;
   private final TextView messageView;
   private final Target target;
   private final StringCallback nameCallback;
   private final IntCallback iconCallback;
   private final TextView statusView;
   private final BaseFragment owner;
   private final UniId uniId;
   private final BooleanCallback deleteCallback;

   /**
    * Arguments are stored as given and passed on in the same order, so any change to the
    * parameters of SdkUtil.onTargetDialogClick must be mirrored in this constructor, in its
    * callers and in onClick.
    */
   public TargetDialogClickListener(Dialog dialog, TextView messageView, Target target, StringCallback nameCallback, IntCallback iconCallback, TextView statusView, BaseFragment owner, UniId uniId, BooleanCallback deleteCallback) {
      this.dialog = dialog;
      this.messageView = messageView;
      this.target = target;
      this.nameCallback = nameCallback;
      this.iconCallback = iconCallback;
      this.statusView = statusView;
      this.owner = owner;
      this.uniId = uniId;
      this.deleteCallback = deleteCallback;
   }

   @Override
   public final void onClick(View it) {
      SdkUtil.onTargetDialogClick(dialog, messageView, target, nameCallback, iconCallback, statusView, owner, uniId, deleteCallback, it);
   }
}
