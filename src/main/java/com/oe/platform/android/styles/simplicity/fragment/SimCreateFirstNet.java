/*
 * Lets the user create a network by name. A confirm tap trims the entered name, rejects an empty
 * one with a toast, shows a progress dialog and asks userHome to create the network. The callback
 * closes the dialog. On result code 0 it selects the newest network, starts a sync and replaces
 * this screen with SimMain; any other code shows the failure info.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;

public class SimCreateFirstNet extends com.oe.platform.android.base.BaseFragment {
    @BindView(R.id.iv_confirm)
    ImageView mIvConfirm;
    @BindView(R.id.et_new_name)
    EditText mEtNewName;
    private ProgressDialog progressDialog;


    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_first_net, container, false);
        unbinder = bindViews(this, view);
        // create a network with the entered name
        mIvConfirm.setOnClickListener(v -> {
            String trim = mEtNewName.getText().toString().trim();
            if (TextUtils.isEmpty(trim)) {
                UiUtils.showToastResWithDuration(R.string.inputNameToAddNetwork, Toast.LENGTH_SHORT);
                return;
            }
            // A new dialog is made for each tap and stored in the field, so the callback closes
            // the one shown last.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.creating));
            progressDialog.show();
            CoreData platform = CoreData.getInstance();
            platform.userHome.createNetwork(trim, (i, info, network) -> {
                UiUtils.post(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                });
                switch (i) {
                    case 0:
                        UiUtils.showToastWithDuration(getString(R.string.create_network_success), Toast.LENGTH_SHORT);
                        // The newest network from AppConfig becomes the selection before the sync
                        // starts.
                        AppConfig.selectNetwork(AppConfig.latestNetwork());
                        CoreData.getInstance().syncManager.sync();
                        runSafely(() -> replaceFragment(SimMain.class, null, false, false));
                        break;
                    default:
                        UiUtils.showToastWithDuration(getString(R.string.create_network_failed) + ":" + info, Toast.LENGTH_SHORT);
                        break;
                }
            });
            // The keyboard is hidden right after the request is sent, without waiting for its
            // result.
            UiUtils.hideKeyboard(mEtNewName.getWindowToken());
        });
        return (LinearLayout) view;
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }
}
