/*
 * Carries the MainActivity together with the item, task, network, profile and dialog of one
 * connect dialog, so that a single click can hand them all back at once. It has no logic of its
 * own, and every field is final and set once in the constructor.
 */
package com.oe.platform.android.activity;

import android.app.Dialog;
import android.view.View;

import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.UserProfile;
import com.ws.utils.UnsignedConversions;

public final class ConnectDialogClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final UnsignedConversions.ObjectRef item;
    private final PermissionTable task;
    private final GlobalNetwork globalNetwork;
    private final UserProfile callback;
    private final Dialog dialog;

    public ConnectDialogClickListener(MainActivity activity, UnsignedConversions.ObjectRef item, PermissionTable task, GlobalNetwork globalNetwork, UserProfile callback, Dialog dialog) {
        this.activity = activity;
        this.item = item;
        this.task = task;
        this.globalNetwork = globalNetwork;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Forwards the stored values, in constructor order, plus the clicked view to
        // MainActivity.applyNetworkPermission.
        this.activity.applyNetworkPermission(item, task, globalNetwork, callback, dialog, v);
    }
}
