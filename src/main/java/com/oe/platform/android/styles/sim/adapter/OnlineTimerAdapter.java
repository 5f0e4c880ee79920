/*
 * Binds online timer entries (NetworkConfig.CreateRunItem) into list rows and opens the timer
 * editor when a row is tapped. Each row shows the timer's time, repeat text, action and an enable
 * switch. Toggling the switch goes through TimerCheckedListener, which sends an update through
 * runRequest. runRequest shows a blocking progress dialog, wraps the request's callback, and
 * toasts the result when the dialog closes. TimerResultCallback and TimerToggleRunnable then use
 * the main-thread handler to roll the switch back on failure.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.OnlineTimerFragment;
import com.oe.platform.android.styles.sim.TimerEditFragment;
import com.oe.platform.android.util.PermissionUtil;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.TimeFormatUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.dialog.MessageDialog;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.utils.ErrorCodes;
import com.ws.up.frame.TransactionQueue.ErrorListener;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;
import com.ws.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

public final class OnlineTimerAdapter extends ItemViewBinder<NetworkConfig.CreateRunItem, OnlineTimerViewHolder> {

    /**
     * Bound to the main looper so network callbacks, which may arrive on another thread, touch the
     * dialog and switches only on the UI thread; TimerResultCallback reaches it through
     * getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String logTag = OnlineTimerAdapter.class.getSimpleName();
    /**
     * Formats one-shot timer times from epoch milliseconds as hour:minute in the device locale;
     * SimpleDateFormat is not thread-safe, and here it is only used from onBindViewHolder.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Lets TimerToggleRunnable reach the MultiTypeAdapter this binder is registered with, so it
     * can rebind the whole list when a recycled holder no longer shows the failed item.
     */
    public static final MultiTypeAdapter getAdapter(OnlineTimerAdapter onlineTimerAdapter) {
        return onlineTimerAdapter.getAdapter();
    }

    public static final void runRequest(OnlineTimerAdapter onlineTimerAdapter, NetTrans netTrans) {
        onlineTimerAdapter.runRequest(netTrans);
    }

    /**
     * Shows a non-cancelable progress dialog, swaps the request's listener for one that reports
     * the result and closes the dialog, then sends the request. With no current activity nothing
     * is shown and the request is never sent.
     */
    private final void runRequest(NetTrans netTrans) {
        MainActivity activity = App.currentActivity;
        if (activity != null) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(activity);
            }
            this.progressDialog.setMessage(UiUtils.getStringRes(R.string.processing));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            final long currentTimeMillis = System.currentTimeMillis();
            // The request's existing callback is read before setListener replaces it, so the
            // caller's listener still receives the result afterwards.
            final ErrorListener callback = netTrans.getListener();
            netTrans.setListener(new ErrorListener<NetTrans>() {
                @Override
                public final void onError(NetTrans result, final int code, String message) {
                    long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    Handler handler = OnlineTimerAdapter.this.getHandler();
                    Runnable finish = new Runnable() {
                        @Override
                        public final void run() {
                            // Success shows a generic toast; any other code shows its ErrorCodes
                            // description followed by the number.
                            if (code == ErrorCodes.CommonCodes.ok) {
                                UiUtils.showShortToastRes(R.string.operate_success);
                            } else {
                                UiUtils.showShortToast(ErrorCodes.getMessage(code) + ": " + code);
                            }
                            // Cancelable is restored before dismissing; the next runRequest sets
                            // it back to false.
                            OnlineTimerAdapter.this.getProgressDialog().setCancelable(true);
                            OnlineTimerAdapter.this.getProgressDialog().dismiss();
                        }
                    };
                    // Keep the dialog visible for at least one second.
                    long minDuration = 1000;
                    // Example: a reply after 300 ms posts the close with a 700 ms delay; a reply
                    // after 1500 ms posts it with no delay.
                    handler.postDelayed(finish, elapsed < minDuration ? minDuration - elapsed : 0L);
                    // The caller's callback is invoked at once on the delivering thread, not
                    // delayed, so a failure rollback can run while the dialog is still visible.
                    if (callback != null) {
                        callback.onError(result, code, message);
                    }
                }
            });
            SdkUtil.sendRequest(netTrans);
        }
    }

    public static final String getLogTag(OnlineTimerAdapter onlineTimerAdapter) {
        return onlineTimerAdapter.logTag;
    }

    public static final void showNetworkDialog(OnlineTimerAdapter onlineTimerAdapter) {
        onlineTimerAdapter.showNeedInternetDialog();
    }

    /**
     * Shows an info dialog with only a confirm button, closed by the shared DismissClickListener;
     * does nothing when there is no current activity.
     */
    private final void showNeedInternetDialog() {
        MainActivity activity = App.currentActivity;
        if (activity != null) {
            final MessageDialog messageDialog = new MessageDialog(activity);
            messageDialog.setTitle(R.string.cozy_tips);
            messageDialog.setMessage(R.string.online_timer_action_need_internet);
            messageDialog.setCancelVisible(false);
            messageDialog.setButtonListener(DismissClickListener.INSTANCE);
            messageDialog.show();
        }
    }

    @Override
    protected long getItemId(NetworkConfig.CreateRunItem createRunItem) {
        return createRunItem.createUtc;
    }

    @Override
    protected OnlineTimerViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_onine_timer, viewGroup, false);
        return new OnlineTimerViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(OnlineTimerViewHolder holder, final NetworkConfig.CreateRunItem createRunItem) {
        Logger.debug(this.logTag, "Bind online timer: " + createRunItem);
        // canFire is always true for weekly timers and false for one-shot timers whose time has
        // passed; it drives the invalid marker and whether the switch can be used.
        boolean canFire = true;
        if (createRunItem.getType() == NetworkConfig.TimerType.WEEKLY) {
            holder.getTime().setText(TimeFormatUtil.formatHourMinute(createRunItem.getLocalTime()));
            holder.getRepeat().setText(UiUtils.formatWeekdays(createRunItem.getWeeklyDays()));
            holder.getInvalid().setVisibility(View.GONE);
        } else {
            holder.getTime().setText(this.timeFormat.format(Long.valueOf(createRunItem.getLocalTime())));
            holder.getRepeat().setText(UiUtils.formatDate(createRunItem.getLocalTime()));
            // Example: a one-shot timer set for 08:00 today, viewed at 09:00, has getLocalTime()
            // <= now, so canFire becomes false, the invalid marker shows and the switch is disabled.
            if (createRunItem.getLocalTime() <= System.currentTimeMillis()) {
                canFire = false;
            }
            holder.getInvalid().setVisibility(canFire ? View.GONE : View.VISIBLE);
        }
        NetworkConfig.ActionConfig actionConfig = createRunItem.action;
        if (actionConfig instanceof NetworkConfig.ActionConfig.RgbcwConfig) {
            NetworkConfig.ActionConfig.RgbcwConfig rgbcwConfig = (NetworkConfig.ActionConfig.RgbcwConfig) actionConfig;
            // Only the first node of the RGBCW action decides the summary; an empty node list
            // leaves the execute text and color views as they are.
            if (!rgbcwConfig.rgbcw.state.nodes.isEmpty()) {
                BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt node = rgbcwConfig.rgbcw.state.nodes.get(0);
                // RGB mode tints a circle with the node's color, and CW mode tints it with a color
                // from decodeNibblePair on the cw value. A node in neither mode gets the RGB text
                // and no swatch.
                if (node.hasColor()) {
                    Util.UIColor color = node.getColor();
                    holder.getExecute().setText(R.string.execute_rgb);
                    holder.getColor().setVisibility(View.VISIBLE);
                    holder.getColor().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, color.getArgb()));
                } else if (!node.hasCoolWarm()) {
                    holder.getExecute().setText(R.string.execute_rgb);
                    holder.getColor().setVisibility(View.GONE);
                } else {
                    holder.getExecute().setText(R.string.execute_cw);
                    holder.getColor().setVisibility(View.VISIBLE);
                    holder.getColor().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, ThemeColors.orangeWithAlpha(node.getCoolWarm().getLevel() / 255.0)));
                }
            }
        } else if (actionConfig instanceof NetworkConfig.ActionConfig.OnOffConfig) {
            holder.getExecute().setText(((NetworkConfig.ActionConfig.OnOffConfig) actionConfig).onOff ? R.string.execute_on : R.string.execute_off);
            holder.getColor().setVisibility(View.GONE);
        }
        // Detach the listener of a recycled holder so setChecked does not toggle its former item.
        holder.getEnabledSwitch().setOnCheckedChangeListener(null);
        // The switch shows an enabled timer as checked; it stays visible for expired one-shot
        // timers but cannot be toggled.
        holder.getEnabledSwitch().setChecked(!createRunItem.disabled);
        holder.getEnabledSwitch().setEnabled(canFire);
        // A fresh listener on each bind ties the switch to this item and holder, so a toggle
        // updates the item currently shown.
        holder.getEnabledSwitch().setOnCheckedChangeListener(new TimerCheckedListener(this, createRunItem, holder));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
                if (network != null) {
                    String targetType = createRunItem.targetType;
                    BaseFragment fragment = null;
                    Target target;
                    // Resolve the timer's target; stop when it no longer exists.
                    if (targetType != null) {
                        // A listed type whose target cannot be found returns at once; a null or
                        // unrecognized type leaves target null, which also makes the tap do
                        // nothing.
                        switch (targetType) {
                            case "dev": {
                                BaseDevice device = network.getDevice(createRunItem.targetId);
                                if (device != null) {
                                    NetworkConfig.DeviceBaseConfig deviceConfig = device.currentConfig();
                                    if (deviceConfig != null) {
                                        target = new Target(deviceConfig);
                                        break;
                                    }
                                }
                                return;
                            }
                            case "tag": {
                                NetworkConfig.NetworkAddressConfig tag = network.getProfile(createRunItem.targetId);
                                if (tag != null) {
                                    target = new Target(tag);
                                    break;
                                }
                                return;
                            }
                            case "group": {
                                NetworkConfig.ContentTrans group = network.getNodeConfig(createRunItem.targetId);
                                if (group != null) {
                                    target = new Target(group);
                                    break;
                                }
                                return;
                            }
                            case "scene": {
                                NetworkConfig.NetworkStatusConfig scene = network.getSceneConfig(createRunItem.targetId);
                                if (scene != null) {
                                    target = new Target(scene);
                                    break;
                                }
                                return;
                            }
                            default:
                                target = null;
                                break;
                        }
                    } else {
                        target = null;
                    }
                    if (target != null) {
                        // Editing needs connectivity; offline taps show the need-internet dialog
                        // instead of opening the editor.
                        if (!PermissionUtil.isNetworkAvailable(UiUtils.getContext())) {
                            OnlineTimerAdapter.showNetworkDialog(OnlineTimerAdapter.this);
                            return;
                        }
                        MainActivity activity = App.currentActivity;
                        if (activity != null) {
                            fragment = activity.getCurrentFragment();
                        }
                        // The editor is pushed from the activity's current fragment, so without
                        // one the tap is only logged.
                        if (fragment == null) {
                            Logger.error(OnlineTimerAdapter.getLogTag(OnlineTimerAdapter.this), "Get current fragment is null!");
                            return;
                        }
                        // The item is handed to the editor through Global under
                        // TimerEditFragment's timer key, and the target's raw type goes in the
                        // bundle under "type".
                        Global.putExtra(TimerEditFragment.Companion.getTimerKey(), createRunItem);
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", target.rawType());
                        fragment.openFragmentWith(TimerEditFragment.class, bundle);
                    }
                }
            }
        });
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    /**
     * Null until the first runRequest made while an activity exists; the close runnable only runs
     * after such a call, so getProgressDialog is non-null there.
     */
    private ProgressDialog progressDialog;
}
