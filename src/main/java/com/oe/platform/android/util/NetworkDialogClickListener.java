/*
 * Binds a network dialog's dialog, network, uniId, label, owner and type at construction. On each
 * click it forwards them, with the clicked view, to SdkUtil.onNetworkDialogClick. The listener
 * holds no logic of its own and never changes its fields.
 */
package com.oe.platform.android.util;

import android.app.Dialog;
import android.view.View;

import com.oe.platform.android.base.BaseFragment;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;

public final class NetworkDialogClickListener implements View.OnClickListener {
   private final Dialog dialog;
   private final GlobalNetwork network;
   private final UniId uniId;
   private final String label;
   private final BaseFragment owner;
   private final Class type;

   public NetworkDialogClickListener(Dialog dialog, GlobalNetwork network, UniId uniId, String label, BaseFragment owner, Class type) {
      this.dialog = dialog;
      this.network = network;
      this.uniId = uniId;
      this.label = label;
      this.owner = owner;
      this.type = type;
   }

   @Override
   public final void onClick(View it) {
      SdkUtil.onNetworkDialogClick(dialog, network, uniId, label, owner, type, it);
   }
}
