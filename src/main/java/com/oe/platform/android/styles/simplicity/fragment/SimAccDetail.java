/*
 * Account screen: shows the signed-in account name, opens the profile editor, and logs out after a
 * confirmation dialog. Logout shows a non-cancellable progress dialog and starts the session's
 * logout. logoutListener is registered in onStart and removed in onStop. It closes that dialog and
 * then either replaces this screen with the login screen or shows the failure reason. A result
 * that arrives while the fragment is stopped is not seen by this screen.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintedProgressDialog;
import com.oe.platform.android.widget.TintImageView;
import app.account.AccountManager;
import app.cloud.session.SessionManager;
import com.ws.account.callback.AccountListener;

public class SimAccDetail extends com.oe.platform.android.base.BaseFragment {
    @BindView(R.id.iv_back)
    TintImageView mIvBack;
    @BindView(R.id.tv_account)
    TextView mTvAccount;
    @BindView(R.id.ll_modify)
    LinearLayout mLlModify;
    @BindView(R.id.tv_logout)
    TextView mTvLogout;
    private TintedProgressDialog logoutDialog;

    /**
     * Does nothing when no dialog exists or it is not showing; a dismissed instance is left
     * cancellable.
     */
    private void dismissLogoutDialog() {

        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.setCancelable(true);
            logoutDialog.dismiss();
        }

    }


    @Override
    public LinearLayout onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acc_detail, container, false);
        unbinder = bindViews(this, view);
        //返回点击
        mIvBack.setOnClickListener(v -> {
            goBack();
        });
        mTvAccount.setText(AccountManager.getInstance().accountName);
        //编辑个人信息
        mLlModify.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isRegister", false);
            startFragment(SimAccountInfo.class, bundle);
        });
        //注销登录
        mTvLogout.setOnClickListener(v -> {
            //填充对话框
            new AlertDialog.Builder(getActivity())
                    .a(R.string.confirm_logout)
                    .a(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        // The progress dialog is created once and reused for later logouts.
                        if (logoutDialog == null) {
                            logoutDialog = new TintedProgressDialog(getContext());
                        }
                        logoutDialog.setMessage(getString(R.string.logging_out));
                        //不可取消
                        logoutDialog.setCancelable(false);
                        logoutDialog.show();
                        // The result arrives through logoutListener. SessionManager.onLogout runs
                        // right after the request, without waiting for it.
                        AccountManager.getInstance().session().logout();
                        SessionManager.getInstance().onLogout(getContext());

                    })
                    .b(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .c();
        });

        return (LinearLayout) view;
    }

    @Override
    public void onHidden() {
        super.onHidden();
    }

    private AccountListener logoutListener = new AccountListener() {
        @Override
        public void onLoginSuccess() {
        }

        @Override
        public void onLogoutSuccess() {
            dismissLogoutDialog();
            // The login screen replaces this one only after the dialog has closed.
            replaceFragment(SimLogin.class, null, false, true);
            UiUtils.showToastWithDuration(getString(R.string.logout_success), 0);
        }

        @Override
        public void onLogoutFailed(int code, String info) {
            dismissLogoutDialog();
            // The info text from the callback is appended directly after the logout_failed text.
            UiUtils.showToastWithDuration(getString(R.string.logout_failed) + info, 0);
        }

        @Override
        public void onRegisterSuccess() {

        }

        @Override
        public void onProfileUpdated() {

        }

        @Override
        public void onPasswordChanged() {

        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; onStop removes this same listener instance.
        AccountManager.getInstance().session().callbacks.add(logoutListener);
    }


    @Override
    public void onStop() {
        super.onStop();
        AccountManager.getInstance().session().callbacks.remove(logoutListener);
    }
}
