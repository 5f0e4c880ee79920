/*
 * Drives the join-by-QR flow after a scan screen returns. handleActivityResult reads the scanned
 * code, shows a wait dialog and asks the cloud sharing service to join the shared network the code
 * names. The result goes first to the caller's callback. It is then mapped to a toast and to one
 * of the three methods of an internal share listener, and each of those rewrites the same dialog's
 * texts and buttons on the UI thread. The dialog field is the state these paths share: it is set
 * when the dialog is built and cleared on dismissal, so any later update finds null and does
 * nothing. setListening adds or removes that same listener in CoreData's listener collection, and
 * setAction supplies an optional step that an extra button offers once joining succeeds.
 */
package com.oe.platform.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.account.AccountManager;
import base.common.cloud.session.SessionUtil;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.ViewIds;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkSharing;
import com.ws.utils.logging.Logger;
import com.ws.utils.http.HttpCallback;
import com.ws.utils.http.HttpResponse;
import com.ws.utils.BodyParamParser;
import com.ws.utils.ErrorCodes;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Holds one activity, at most one live wait dialog and one share listener; each scan result that
 * starts a join replaces the dialog field with a newly built dialog.
 */
public final class QrShareJoinController {

    /**
     * Log tag for every Logger call in this class, taken from the class's simple name.
     */
    private final String tag = QrShareJoinController.class.getSimpleName();
    /**
     * The wait dialog currently on screen. It is null before the first join starts and again after
     * dismissal; every listener update reads it afresh and skips its step when it is null.
     */
    private Dialog dialog;
    /**
     * Host activity used to build the dialog and to reach the UI thread; each path that needs it
     * returns quietly when it is null.
     */
    private Activity activity;
    /**
     * Optional step run from the btn_now button after a successful join; when it is null, this
     * code never makes that button visible or wires it.
     */
    private Runnable action;
    /**
     * Receives every raw share result before this class reacts to it; when it is null, forwarding
     * is skipped.
     */
    private final ProcCodes.ResultCallback<NetworkSharing.SharedNetwork> callback;

    /**
     * Turns share outcomes into dialog updates. Each method posts its view work through the
     * activity's runOnUiThread, so it can be invoked from any thread. The same instance is called
     * directly by the request handler below and is also the one setListening registers with
     * CoreData.
     */
    private final NetworkSharing.ShareListener listener = new NetworkSharing.ShareListener() {
        @Override
        public void onSuccess(final GlobalNetwork gn) {
            // Runs the base listener's own onSuccess before the dialog is touched.
            super.onSuccess(gn);

            // Without a network there is nothing to show, so the dialog keeps its waiting state.
            if (gn == null) {
                return;
            }

            // Read into a local so that the null check and the runOnUiThread call see the same
            // activity.
            final Activity activity = QrShareJoinController.this.activity;
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Dialog dialog;
                        Window window;
                        TextView tvDes;
                        // Each step re-reads the dialog field, its window and decor view, and
                        // skips on any null, so a dialog dismissed part way through leaves the
                        // remaining steps as no-ops.
                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View contentView = window.getDecorView();
                                if (contentView != null) {
                                    // tv_des, the main message line, switches from the auth prompt
                                    // to the operate_success text.
                                    tvDes = (TextView) contentView.findViewById(ViewIds.tv_des);
                                    if (tvDes != null) {
                                        tvDes.setText(R.string.operate_success);
                                    }
                                }
                            }
                        }

                        // The waiting line becomes the join_network text plus the network name;
                        // for a network named Home it reads that text followed by ": Home".
                        String title = "";
                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    tvDes = (TextView) decorView.findViewById(ViewIds.tv_waiting);
                                    if (tvDes != null) {
                                        title = UiUtils.getStringRes(R.string.join_network) + ": " + gn.getNetworkName();
                                        tvDes.setText(title);
                                    }
                                }
                            }
                        }

                        // Looks up the current cloud user's role in the joined network; without a
                        // role the expiry line is neither filled nor shown.
                        final NetworkConfig.DeviceRootConfig.UserRole role = gn.getRoleInfo(CoreData.getInstance().account.getUserId());
                        if (role != null) {
                            String expire = "";
                            if ((dialog = QrShareJoinController.this.dialog) != null) {
                                if ((window = dialog.getWindow()) != null) {
                                    View decorView = window.getDecorView();
                                    if (decorView != null) {
                                        final String format;
                                        tvDes = (TextView) decorView.findViewById(ViewIds.tv_expire);
                                        if (tvDes != null) {
                                            // An unset share end is shown with the long_term text;
                                            // otherwise the end time from getShareEndUtc is
                                            // formatted as a date and time.
                                            if (role.isShareUnset()) {
                                                format = UiUtils.getStringRes(R.string.long_term);
                                            } else {
                                                format = UiUtils.formatDateTime(role.getShareEndUtc());
                                            }
                                            // The chosen text fills the single placeholder of the
                                            // valid_until string.
                                            expire = UiUtils.formatString(R.string.valid_until, new Object[]{format});
                                            tvDes.setText(expire);
                                        }
                                    }
                                }
                            }

                            // tv_expire is made visible only in this role branch, after its text
                            // has been set.
                            if ((dialog = QrShareJoinController.this.dialog) != null) {
                                window = dialog.getWindow();
                                if (window != null) {
                                    View decorView = window.getDecorView();
                                    if (decorView != null)
                                        if ((tvDes = decorView.findViewById(ViewIds.tv_expire)) != null) {
                                            tvDes.setVisibility(View.VISIBLE);
                                        }
                                }
                            }
                        }

                        // The sync tip is shown on every successful join, whether or not a role
                        // was found.
                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    tvDes = decorView.findViewById(ViewIds.tv_sync_tip);
                                    if (tvDes != null) {
                                        tvDes.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }

                        // The cancel button keeps the click listener set in onShow, which only
                        // dismisses, so relabelling it OK turns it into a close button.
                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    Button btn = (Button) decorView.findViewById(ViewIds.btn_cancel);
                                    if (btn != null) {
                                        btn.setText(UiUtils.getStringRes(android.R.string.ok));
                                    }
                                }
                            }
                        }

                        // The extra button is offered only when an action was set before this
                        // update ran; clearing action later does not hide a button already shown.
                        if (action != null) {
                            if ((dialog = QrShareJoinController.this.dialog) != null) {
                                if ((window = dialog.getWindow()) != null) {
                                    View decorView = window.getDecorView();
                                    if (decorView != null) {
                                        final Button btn;
                                        // btn_now is looked up twice, once to show it and once to
                                        // wire it; each lookup is skipped if the dialog went away
                                        // in between.
                                        if ((btn = decorView.findViewById(ViewIds.btn_now) ) != null) {
                                            btn.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }

                            if ((dialog = QrShareJoinController.this.dialog) != null) {
                                if ((window = dialog.getWindow()) != null) {
                                    View decorView = window.getDecorView();
                                    if (decorView != null) {
                                        final Button btn;
                                        if ((btn = decorView.findViewById(ViewIds.btn_now) ) != null) {
                                            btn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View v) {
                                                    // The action is read at click time, not when the
                                                    // button was wired, and it runs before the dialog is
                                                    // closed.
                                                    Runnable action = QrShareJoinController.this.action;
                                                    if (action != null) {
                                                        action.run();
                                                    }
                                                    Dialog dialog = QrShareJoinController.this.dialog;
                                                    if (dialog != null) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        }

        @Override
        public void onError(final String msg) {
            // The message is logged at once, while the dialog update is postponed by 300 through
            // UiUtils.runDelayed.
            Logger.error(tag, msg);
            UiUtils.runDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            Activity activity = QrShareJoinController.this.activity;
                            if (activity != null)
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Dialog dialog;
                                        Window window;
                                        // Logs whether the dialog is already gone; when it is, all
                                        // three steps below are skipped.
                                        Logger.debug(tag, "Update dialog, dialog == null? " + (QrShareJoinController.this.dialog == null));

                                        final String des = msg;
                                        TextView tvDes;
                                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                                            if ((window = dialog.getWindow()) != null) {
                                                View contentView = window.getDecorView();
                                                if (contentView != null) {
                                                    tvDes = (TextView) contentView.findViewById(ViewIds.tv_des);
                                                    if (tvDes != null) {
                                                        tvDes.setText(des);
                                                    }
                                                }
                                            }
                                        }

                                        // Failure is reported on two lines: tv_des carries the
                                        // specific message and tv_waiting the generic
                                        // operate_failed text.
                                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                                            if ((window = dialog.getWindow()) != null) {
                                                View decorView = window.getDecorView();
                                                if (decorView != null) {
                                                    tvDes = (TextView) decorView.findViewById(ViewIds.tv_waiting);
                                                    if (tvDes != null) {
                                                        tvDes.setText(UiUtils.getStringRes(R.string.operate_failed));
                                                    }
                                                }
                                            }
                                        }

                                        // As on success, the cancel button becomes an OK button
                                        // whose click only dismisses the dialog.
                                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                                            if ((window = dialog.getWindow()) != null) {
                                                View decorView = window.getDecorView();
                                                if (decorView != null) {
                                                    Button btn = (Button) decorView.findViewById(ViewIds.btn_cancel);
                                                    if (btn != null) {
                                                        btn.setText(UiUtils.getStringRes(android.R.string.ok));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                        }
                    },
                    300L);
        }

        @Override
        public void onRejected() {
            // Unlike onError, a rejection is applied without a delay and uses a fixed message
            // instead of one passed in.
            final Activity activity = QrShareJoinController.this.activity;
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Dialog dialog;
                        Window window;
                        // Apart from this request_rejected text, the steps below match those of
                        // onError.
                        final String des = UiUtils.getStringRes(R.string.request_rejected);
                        TextView tvDes;
                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View contentView = window.getDecorView();
                                if (contentView != null) {
                                    tvDes = (TextView) contentView.findViewById(ViewIds.tv_des);
                                    if (tvDes != null) {
                                        tvDes.setText(des);
                                    }
                                }
                            }
                        }

                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    tvDes = (TextView) decorView.findViewById(ViewIds.tv_waiting);
                                    if (tvDes != null) {
                                        tvDes.setText(UiUtils.getStringRes(R.string.operate_failed));
                                    }
                                }
                            }
                        }

                        if ((dialog = QrShareJoinController.this.dialog) != null) {
                            if ((window = dialog.getWindow()) != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    Button btn = (Button) decorView.findViewById(ViewIds.btn_cancel);
                                    if (btn != null) {
                                        btn.setText(UiUtils.getStringRes(android.R.string.ok));
                                    }
                                }
                            }
                        }
                    }
                });
        }
    };


    /**
     * Keeps the activity and callback only; the listener is not added to CoreData's listener
     * collection here, which takes a separate setListening(true) call.
     */
    public QrShareJoinController(Activity activity, ProcCodes.ResultCallback<NetworkSharing.SharedNetwork> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Returns the step offered after a successful join, or null when none was set.
     */
    public final Runnable getAction() {
        return action;
    }

    /**
     * A value set after onSuccess has run is still used by an already wired button, since the
     * click reads this field, but it does not make a hidden button appear.
     */
    public final void setAction(Runnable r) {
        action = r;
    }

    /**
     * Takes the parameters of an activity result; only request code 49374 is handled, and any
     * other request code returns without a toast or log.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 49374) {
            final int messageRes;
            // resultCode 0 is Activity.RESULT_CANCELED and leads to the cancel toast; -1 is
            // RESULT_OK, which starts a join when data is present; any other code, or RESULT_OK
            // without data, leads to the share_failed toast.
            if (resultCode != 0) {
                if (resultCode == -1 && data != null) {
                    // The scanned text comes from the qrcode_result extra and is passed on as
                    // read, both to body parsing and to requestShare.
                    final String qrCode = data.getStringExtra("qrcode_result");
                    final Activity act = activity;
                    if (act != null)
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Built on the UI thread and stored in the field before anything
                                // else, because every listener and button below reaches the dialog
                                // only through that field.
                                dialog = new AlertDialog.Builder(act).setView(R.layout.dialog_wait_for_auth).create();
                                Dialog dialog = QrShareJoinController.this.dialog;
                                // AlertDialog installs its custom layout when first shown, so the
                                // labels and the cancel button are set in the show listener and
                                // not right after create.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public final void onShow(DialogInterface dialogInterface) {
                                        // isHW stays false unless the QR body parses as JSON whose
                                        // authType value, passed with "hw" and true to StringsKt.contains, yields
                                        // true; a missing body, bad JSON or a missing key all lead
                                        // to the waiting_net_auth text.
                                        boolean isHW = false;
                                        final String qrBody = BodyParamParser.extractBody(qrCode);
                                        if (qrBody != null) {
                                            // Any parse failure is swallowed, so the dialog still
                                            // opens with the default prompt.
                                            try {
                                                isHW = StringsKt.contains((CharSequence) new JSONObject(qrBody).optString("authType", ""), (CharSequence) "hw", true);
                                            } catch (final Throwable ignore) {
                                            }
                                        }

                                        if (isHW) {
                                            Dialog dialog = QrShareJoinController.this.dialog;
                                            Window dialogWindow = dialog.getWindow();
                                            View view = dialogWindow.getDecorView();
                                            ((TextView) view.findViewById(ViewIds.tv_des)).setText(R.string.press_auth);
                                        } else {
                                            Dialog dialog = QrShareJoinController.this.dialog;
                                            Window dialogWindow = dialog.getWindow();
                                            View view = dialogWindow.getDecorView();
                                            ((TextView) view.findViewById(ViewIds.tv_des)).setText(R.string.waiting_net_auth);

                                        }

                                        // Whatever the auth type, the waiting line shows the plain
                                        // waiting text.
                                        Dialog dialog = QrShareJoinController.this.dialog;
                                        Window dialogWindow = dialog.getWindow();
                                        View view = dialogWindow.getDecorView();

                                        ((TextView) view.findViewById(ViewIds.tv_waiting)).setText(R.string.waiting);

                                        // While waiting, the cancel button is labelled
                                        // wait_in_background: its click only closes the dialog and
                                        // leaves the request running.
                                        Dialog dialog2 = QrShareJoinController.this.dialog;
                                        Window dialogWindow2 = dialog2.getWindow();
                                        View view2 = dialogWindow2.getDecorView();

                                        ((Button) view2.findViewById(ViewIds.btn_cancel)).setText(R.string.wait_in_background);
                                        Dialog dialog3 = QrShareJoinController.this.dialog;
                                        Window dialogWindow3 = dialog3.getWindow();
                                        View view3 = dialogWindow3.getDecorView();
                                        ((Button) view3.findViewById(ViewIds.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View v) {
                                                // Dismissing fires the dismiss listener below, which
                                                // clears the field.
                                                Dialog dialog = QrShareJoinController.this.dialog;
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                });
                                // Clearing the field on dismissal is what makes later listener
                                // updates skip their steps instead of touching a closed dialog.
                                Dialog dialog2 = QrShareJoinController.this.dialog;
                                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public final void onDismiss(DialogInterface dialogInterface) {
                                        QrShareJoinController.this.dialog = null;
                                    }
                                });
                                // Shown before the request is sent, so the waiting state is on
                                // screen for the whole call.
                                Dialog dialog3 = QrShareJoinController.this.dialog;
                                dialog3.show();
                                // keepAlive gets the account's user ID and 300000, once before the
                                // request and again when its result arrives.
                                SessionUtil.keepAlive(new String[]{AccountManager.getInstance().getUserId()}, 300000);
                                // Sends the scanned code with a fixed message and this app's
                                // package name; since the callback below can run on any thread,
                                // all dialog work from here goes through runOnUiThread.
                                CoreData.getInstance().account.session.joinNetwork(qrCode, "let me in", SdkUtil.getPackageName(),
                                        new ProcCodes.ResultCallback<NetworkSharing.SharedNetwork>() {
                                            @Override
                                            public final void onResult(final int code, final String desc, final NetworkSharing.SharedNetwork share) {
                                                // The caller's callback sees every outcome, failures
                                                // included, before any toast or dialog change.
                                                if ((callback) != null) {
                                                    callback.onResult(code, desc, share);
                                                }
                                                Logger.debug(tag, "Get shared network: { code: " + code + ", reason: " + desc + ", " + "network: " + share + "}");
                                                SessionUtil.keepAlive(new String[]{AccountManager.getInstance().getUserId()}, 300000);
                                                // On SUCC a toast appears at once; after a delay of
                                                // 3000 the network is looked up by the share's
                                                // netId, and if the lookup finds nothing, no further
                                                // toast or dialog update follows and the dialog
                                                // stays in its waiting state.
                                                if (code == ProcCodes.SUCC) {
                                                    UiUtils.showToastRes(R.string.operate_success, false);
                                                    UiUtils.runDelayed(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            GlobalNetwork gn = CoreData.getInstance().networkManager.getNetwork(share.netId);
                                                            if (gn != null) {
                                                                UiUtils.showToastResWithDuration(R.string.get_share_net_success, 1);
                                                                // Called directly, not through CoreData's listener
                                                                // collection, so this update happens even when
                                                                // setListening was never enabled.
                                                                listener.onSuccess(gn);
                                                            }
                                                        }
                                                    }, 3000L);
                                                } else if (code == ErrorCodes.ManagementCodes.shareNotExist
                                                        || code == ErrorCodes.ManagementCodes.networkIdNotExist) {
                                                    // shareNotExist and networkIdNotExist share one
                                                    // message: the share_id_failed text is toasted and
                                                    // also written to the dialog through onError, whose
                                                    // update comes after its delay.
                                                    UiUtils.showToastRes(R.string.share_id_failed, true);
                                                    final String errorDesc = UiUtils.getStringRes(R.string.share_id_failed);
                                                    listener.onError(errorDesc);
                                                } else if (code == ErrorCodes.ManagementCodes.userIdExists) {
                                                    UiUtils.showToastRes(R.string.already_joined, true);
                                                    // userIdExists gets the already_joined text, in both
                                                    // the toast and the dialog's failure state.
                                                    final String errorDesc = UiUtils.getStringRes(R.string.already_joined);
                                                    listener.onError(errorDesc);
                                                } else if (code == ErrorCodes.AccessCodes.noAccessPermission) {
                                                    UiUtils.showToastRes(R.string.permission_denied, true);
                                                    // Only this message appends the code, after a colon,
                                                    // to its text.
                                                    final String errorDesc = UiUtils.getStringRes(R.string.permission_denied) + ":" + code;
                                                    listener.onError(errorDesc);
                                                } else if (code == ProcCodes.NOT_EXIST) {
                                                    // NOT_EXIST is mapped to onRejected, which shows
                                                    // request_rejected at once and raises no toast.
                                                    listener.onRejected();
                                                } else if (code == ProcCodes.PARAM_ERROR) {
                                                    // PARAM_ERROR fills share_params_error with the
                                                    // numeric code and reports it only in the dialog,
                                                    // with no toast.
                                                    final String errorDesc = UiUtils.formatString(R.string.share_params_error, new Object[]{Integer.valueOf(code)});
                                                    listener.onError(errorDesc);
                                                } else {
                                                    // 查看用户当前设备是否可达，http 是否能连接
                                                    UiUtils.checkReachability(new HttpCallback() {
                                                        @Override
                                                        public final void onResponse(final HttpResponse response) {
                                                            // Any other code triggers a reachability check. A
                                                            // 200 or 304 reply counts as reachable, so the
                                                            // failure is reported as a timeout; for code 7 the
                                                            // text ends in "(code: 7)".
                                                            if ((response.statusCode == 200
                                                                    || response.statusCode == 304)) {
                                                                final String errorDesc = UiUtils.getStringRes(R.string.get_share_timeout)
                                                                        + "(code: " + code + ")";
                                                                UiUtils.showShortToast(errorDesc);
                                                                listener.onError(errorDesc);
                                                            } else {
                                                                // Any other status closes the dialog and shows a
                                                                // connection error in its place, with no onError
                                                                // call.
                                                                final Activity activity = QrShareJoinController.this.activity;
                                                                if (activity == null) {
                                                                    return;
                                                                }
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public final void run() {
                                                                        // Both steps re-read the field, so a dialog the user
                                                                        // already closed is skipped.
                                                                        Dialog dialog = QrShareJoinController.this.dialog;
                                                                        if (dialog != null) {
                                                                            dialog.setCancelable(true);
                                                                        }
                                                                        Dialog dialog2 = QrShareJoinController.this.dialog;
                                                                        if (dialog2 != null) {
                                                                            dialog2.dismiss();
                                                                        }
                                                                        // Gets the activity, the failed reachability
                                                                        // response and the original share code.
                                                                        UiUtils.showConnectionError(activity, response, code);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            }
                        });
                    // The join path ends here; the toast below is only for cancelled or failed
                    // scans.
                    return;
                }

                Logger.verbose(tag, "operation failed!");
                messageRes = R.string.share_failed;
            } else {
                Logger.verbose(tag, "operation cancelled!");
                messageRes = R.string.user_cancel_operation;
            }

            // One toast call serves both non-join outcomes, with the message chosen in the
            // branches above.
            UiUtils.showToastRes(messageRes, true);
        }
    }

    /**
     * Adds or removes the single listener instance. Because it is an inner instance, it holds this
     * controller and, through it, the activity for as long as the collection keeps it.
     */
    public final void setListening(boolean enabled) {
        if (enabled) {
            CoreData.getInstance().account.session.listeners.add(listener);
        } else {
            CoreData.getInstance().account.session.listeners.remove(listener);
        }
    }
}
