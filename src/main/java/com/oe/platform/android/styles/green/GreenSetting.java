/*
 * Green-style settings screen: it shows the current network and the account, and routes taps to
 * the place, account, share, scan and about actions. onCreateContent binds the views and installs
 * one click handler per row. The share and account rows pick their target from login state and
 * user id at tap time, while the account name and network name are set only once, when the content
 * is built. The receive path returns through handleActivityResult, which accepts the share through
 * the cloud share service and checks the outcome later.
 */
package com.oe.platform.android.styles.green;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.google.zxing.BarcodeFormat;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import app.account.AccountManager;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.Prompt;

public class GreenSetting extends GreenBaseFragment {

    private static final String TAG = GreenSetting.class.getSimpleName();
    @BindView(R.id.ll_share)
    LinearLayout mLlShare;
    @BindView(R.id.ll_receive_net)
    LinearLayout mLlReceiveNet;
    @BindView(R.id.tv_curr_net)
    TextView mTvCurrNet;
    @BindView(R.id.ll_curr_net)
    LinearLayout mLlCurrNet;
    @BindView(R.id.tv_account)
    TextView mTvAccount; // 账户名
    @BindView(R.id.ll_account)
    LinearLayout mLlAccount; // 账户详情
    @BindView(R.id.ll_about)
    LinearLayout mLlAbout;
    @BindView(R.id.tv_about)
    TextView mtvAbout;

    /**
     * Hands the address to any activity that can view it via an ACTION_VIEW intent; getActivity()
     * must be attached when this runs.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(it);
    }

    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_mine, container, false);
        unbinder = bindViews(this, root);

        AccountManager account = AccountManager.getInstance();

        // currentNet comes from the base class; when there is none, the row shows an empty name.
        mTvCurrNet.setText(currentNet != null ? currentNet.getName() : "");
        mLlCurrNet.setOnClickListener(v -> startFragment(GreenPlaceFragment.class, null));

        String name = account.isLoggedIn() ? account.userName : getResources().getString(R.string.not_login);
        mTvAccount.setText(name);
        // The target is chosen on each tap: a logged-in user whose id differs from the fixed id
        // string opens account details, and any other case opens login, started with a delay value
        // of 100.
        mLlAccount.setOnClickListener(v ->
                startFragmentDelayed(AccountManager.getInstance().isLoggedIn() &&
                        !"00000000-7F00-0000-0000-000100000000".equals(AccountManager.getInstance().getUserId()) ?
                        GreenAccDetailFragment.class : GreenLoginFragment.class, 100L));

        // 分享网络
        mLlShare.setOnClickListener(v -> {
            // Without a current network there is nothing to share, so the tap is ignored.
            if (currentNet==null)
                return;
            // For the fixed user id, a dialog offers login instead of sharing.
            if ("00000000-7F00-0000-0000-000100000000".equals(AccountManager.getInstance().getUserId())) {
                AlertDialog.Builder builder=new AlertDialog.Builder(getContext())
                        .a(R.string.need_login)
                        .b(R.string.cancel, (di, id) -> {
                            di.dismiss();
                        })
                        .a(R.string.confirm, (di, id) -> {
                        di.dismiss();

                        // 调至登录界面
                        Bundle bundle = new Bundle();
                        // The bundle carries fromShare and the id of currentNet as read when
                        // confirm is pressed, not when the row was tapped.
                        bundle.putBoolean("fromShare", true);
                        bundle.putString("shareId", currentNet.getId().toString());
                        startFragment(GreenLoginFragment.class, bundle);
                    });
                builder.c();
                return;
            }
            // Only admins of the current network reach the detail screen; everyone else gets a
            // not_admin toast.
            if (currentNet.isAdmin())
                startFragment(GreenDetailFragment.class, null);
            else
                UiUtils.showToastWithDuration(getString(R.string.not_admin), 1);
        });

        // 接收分享进入
        mLlReceiveNet.setOnClickListener(v -> {
            SdkUtil.openCameraScanner(this, GreenLoginFragment.class);
        });

        mtvAbout.setText("https://www.company.example");
        mLlAbout.setOnClickListener(view -> openUrl("https://www.company.example"));

        return root;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code is handled here, and it is consumed with true whatever the
        // result; every other code goes to the base class.
        if (requestCode == 49374) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Prompt.show(R.string.share_failed, true);
            }
            else if (resultCode == Activity.RESULT_OK) {
                // res_text holds the scanned text that is passed to accept; res_format defaults to
                // 0 and indexes BarcodeFormat.values().
                String result = data.getStringExtra("res_text");
                int iFormat = data.getIntExtra("res_format", 0);
                final BarcodeFormat codeFormat = BarcodeFormat.values()[iFormat];

                // The callback counts only code 0 as success; info.netId is then shown and checked
                // again later.
                CoreData.getInstance().cloud.share.accept(result, "Let me in", SdkUtil.getPackageName(), (code, key, info) -> {
                    Prompt.show(code == 0 ? R.string.operate_success : R.string.share_failed, false);
                    if (code == 0) {
                        Prompt.show("Get shared network: " + info.netId, false);

                        // 守护一下加入的结果
                        runDelayed(() -> {
                            // After the delay value of 3000, the network manager is asked for the
                            // net; null means the join has not taken effect even though the code
                            // was 0.
                            if (CoreData.getInstance().netManager.getNet(info.netId) == null) {
                                UiUtils.showToastWithDuration(getString(R.string.get_share_net_failed), 0);
                            }
                            else {
                                UiUtils.showToastWithDuration(getString(R.string.get_share_net_success), 1);
                            }
                        }, 3000L);
                    }
                    else {
                        UiUtils.showToastWithDuration(getString(R.string.get_share_net_failed), 0);
                    }
                });
            }
            else {
                // Result codes other than OK or cancelled are also reported as share failures.
                Prompt.show(R.string.share_failed, true);
            }
            return true;
        }
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

}
