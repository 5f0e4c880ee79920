/*
 * Carries the MainActivity together with the term, permissions, network, profile and dialog of one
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
    private final UnsignedConversions.ObjectRef termRef;
    private final PermissionTable permissionTable;
    private final GlobalNetwork globalNetwork;
    private final UserProfile userProfile;
    private final Dialog dialog;

    public ConnectDialogClickListener(MainActivity activity, UnsignedConversions.ObjectRef termRef, PermissionTable permissionTable, GlobalNetwork globalNetwork, UserProfile userProfile, Dialog dialog) {
        this.activity = activity;
        this.termRef = termRef;
        this.permissionTable = permissionTable;
        this.globalNetwork = globalNetwork;
        this.userProfile = userProfile;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Forwards the stored values, in constructor order, plus the clicked view to
        // MainActivity.applyNetworkPermission.
        this.activity.applyNetworkPermission(termRef, permissionTable, globalNetwork, userProfile, dialog, v);
    }
}
