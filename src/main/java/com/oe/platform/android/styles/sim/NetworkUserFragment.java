/*
 * Shows the users of the current network in a list grouped by authority: admins and owners, other
 * role holders, and temporary joins fetched from a share service. createContentView resolves the
 * network and attaches UserAdapter. It then loads the roles into admins and normals and starts an
 * OkHttp request whose parsed tokens replace applets. NetUserItem wraps either a role entry or a
 * temporary join so the adapter can bind both the same way, and it carries the role change and
 * revoke actions started from each row's dialog. The adapter reads all three lists, and changes
 * coming from the HTTP callbacks are applied through runOnUiThread.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.weather.WeatherFetcher;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.PermissionTargets;
import com.ws.utils.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkUserFragment extends TitleBarFragment {

    private final static String TAG = NetworkUserFragment.class.getSimpleName();
    /** Base of the share API that lists and revokes temporary joins; the stand-in server is set through standin.share.api.url. */
    private final static String SHARE_API_URL = System.getProperty("standin.share.api.url", "https://api.platform.example");

    private RecyclerView userList;
    private RecyclerView.Adapter adapter;
    private RelativeLayout titleLayout;
    private TextView netNameView;
    private TintImageView backButton;

    /**
     * Row sources for UserAdapter: role holders whose role is admin or owner go to admins, all
     * other roles go to normals, and live temporary joins go to applets.
     */
    private ArrayList<NetUserItem> admins = new ArrayList<>();
    private ArrayList<NetUserItem> normals = new ArrayList<>();
    private ArrayList<NetUserItem> applets = new ArrayList<>();
    /**
     * One client per fragment, used both for listing temporary joins and for revoking one.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected ViewGroup createTitleBar() {
        // titleLayout is only assigned in createContentView, so this relies on that method having
        // run first.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_net_user, container, false);
        titleLayout = layout.findViewById(R.id.rl_title);
        backButton = layout.findViewById(R.id.iv_back);
        TextView titleView = layout.findViewById(R.id.tv_title);
        netNameView = layout.findViewById(R.id.tv_net);
        userList = layout.findViewById(R.id.rv_users);

        backButton.setOnClickListener(v -> popBackStackSafely());
        // network is inherited state; it is resolved once here and then used by every NetUserItem
        // and callback below.
        if (network == null) {
            network = getCurrentNetwork();
        }
        GlobalNetwork net = network;
        // Without a network the list is never set up and adapter stays null, which is why later
        // refreshes check adapter before notifying.
        if (net == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            return layout;
        }
        netNameView.setText(net.getNetworkName());

        adapter = new UserAdapter();
        userList.setAdapter(adapter);
        userList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The task starts the temp-join request, then sorts each non-null role: admin or owner,
        // compared case-insensitively, goes to admins and anything else to normals. The lists are
        // replaced through postIfAlive, and the refresh is skipped when adapter is null.
        runBackgroundTask(() -> {
            loadTempJoins();
            ArrayList<NetUserItem> newAdmins = new ArrayList<>();
            ArrayList<NetUserItem> newNormals = new ArrayList<>();
            for (NetworkConfig.DeviceRootConfig.UserRole auth : network.getAllRoles()) {
                if (auth == null)
                    continue;
                if (auth.role.equalsIgnoreCase("network.user.role.admin") || auth.role.equalsIgnoreCase("network.user.role.owner")) {
                    newAdmins.add(new NetUserItem(auth));
                } else {
                    newNormals.add(new NetUserItem(auth));
                }
            }
            postIfAlive(() -> {
                admins.clear();
                admins.addAll(newAdmins);
                normals.clear();
                normals.addAll(newNormals);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        });

        return layout;
    }

    private static class TempJoin {

        /**
         * Returns null for a null object and for any exception while reading, for example when the
         * joiner object is missing. It also returns null for a join that has already expired,
         * where start + expires is before now: start 1000 and expires 500 give 1500, so any
         * current time past 1500 drops it. userId and times are read but not kept.
         */
        static TempJoin parse(JSONObject json) {
            if (json == null)
                return null;

            try {
                TempJoin join = new TempJoin();

                join.permissions = PermissionTable.fromJson(json.optJSONObject("permissions"));
                json.optString("userId");
                join.tokenId = json.optString("tokenId");
                join.expires = json.optLong("expires");
                join.start = json.optLong("start");
                json.optInt("times");

                JSONObject joinerJson = json.optJSONObject("joiner");
                join.name = joinerJson.optString("name");
                join.role = joinerJson.optString("role");
                join.avatarUrl = joinerJson.optString("avatarUrl");

                if (join.start + join.expires < System.currentTimeMillis()) {
                    return null;
                } else
                    return join;

            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Values copied from a token and its joiner object; expires is a duration added to start,
         * and the sum is compared with System.currentTimeMillis.
         */
        String name;
        String role;
        String tokenId;
        String avatarUrl;
        long expires;
        long start;
        PermissionTable permissions;
    }

    /**
     * Fetches the network's temporary joins asynchronously. applets is replaced only when the
     * response parses and holds a non-empty tokens array; otherwise it keeps its earlier content.
     */
    private void loadTempJoins() {

        String url = String.format(Locale.getDefault(), "%s/share/networks/%s/tempJoins?body={\"accessToken\":\"%s\"}", SHARE_API_URL, network.getLocalId(), AccountManager.getInstance().getAccessToken());
        // the query carries the access token, so only the part before it is logged
        Logger.debug(TAG, "Request url: " + url.substring(0, url.indexOf('?')));

        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url).get().build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = WeatherFetcher.parseJsonResponse(response, false, i -> {
                });
                if (json != null) {
                    JSONArray tokens = json.optJSONArray("tokens");
                    if (tokens != null && tokens.length() > 0) {
                        ArrayList<NetUserItem> CreatedJoins = new ArrayList<>();
                        // Tokens that fail to parse or have expired are skipped one by one, so a
                        // single bad entry does not drop the rest.
                        for (int i = 0; i < tokens.length(); i++) {
                            TempJoin join = TempJoin.parse(tokens.optJSONObject(i));
                            if (join != null && join.start + join.expires > System.currentTimeMillis()) {
                                CreatedJoins.add(new NetUserItem(join));
                            }
                        }
                        // OkHttp calls back off the main thread, so applets is replaced and the
                        // adapter notified on the UI thread, where the adapter also reads the
                        // lists.
                        runOnUiThread(() -> {
                            applets.clear();
                            applets.addAll(CreatedJoins);
                            adapter.notifyDataSetChanged();
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; the list goes on showing the role holders.
                Logger.error(TAG, "onFailure...");
                e.printStackTrace();
            }
        });
    }

    /**
     * Wraps exactly one of a role entry (auth) or a temporary join (tempUser), and each getter
     * uses auth whenever it is set. The constructors reject null, so the tempUser branches can
     * dereference it without a check.
     */
    private class NetUserItem {

        private NetworkConfig.DeviceRootConfig.UserRole auth = null;
        private TempJoin tempUser = null;

        NetUserItem(TempJoin data) {
            if (data == null)
                throw new NullPointerException("user == null");
            tempUser = data;
        }

        NetUserItem(NetworkConfig.DeviceRootConfig.UserRole data) {
            if (data == null)
                throw new NullPointerException("auth == null");
            auth = data;
        }

        public String getName() {
            // Role holders show their email or phone as the account, while temporary joins show
            // their name as both account and remark.
            return auth != null ? auth.getEmailOrPhone() : tempUser.name;
        }

        public String getRole() {
            return auth != null ? auth.role : tempUser.role;
        }

        public boolean isAdmin() {
            String role = getRole();
            return "network.user.role.admin".equalsIgnoreCase(role) || "network.user.role.owner".equalsIgnoreCase(role);
        }

        public String getAvatarUrl() {
            return auth != null ? auth.getAvatarUri() : tempUser.avatarUrl;
        }

        public String getRemark() {
            return auth != null ? auth.getNickName() : tempUser.name;
        }

        /**
         * Only role holders can change roles; temporary joins return at once. Quitting is refused
         * for the network manager's own entry and a toast is shown instead.
         */
        private void changeRole(String role) {
            if (auth == null) {
                return;
            }
            if (auth.userId.equals(network.getManagerId()) && role.equals("network.user.role.quit")) {
                UiUtils.showToastText(getString(R.string.dont_delete_self), false);
                return;
            }
            CoreData.getInstance().networkManager.updateRole(network, auth.userId, role, (code, message, netId) -> {
                if (code != ProcCodes.SUCC) {
                    UiUtils.showToastRes(R.string.operate_failed, false);
                    Logger.warn(TAG, "Fail Reason: " + message);
                    return;
                }
                UiUtils.showToastRes(R.string.operate_success, true);
                // On quit the item is removed from both lists, since it sits in only one and
                // removing it from the other does nothing. Any other role only changes auth.role,
                // so the item stays in its current list.
                postIfAlive(() -> {
                    if (role.equals("network.user.role.quit")) {
                        admins.remove(this);
                        normals.remove(this);
                        if (adapter == null)
                            return;
                    } else {
                        auth.role = role;
                        if (adapter == null)
                            return;
                    }
                    adapter.notifyDataSetChanged();
                });
            });
        }

        /**
         * A result of 0 or less is shown as long-term by onBindViewHolder; for a temporary join,
         * start 1000 and expires 500 give 1500.
         */
        public long getExpireTime() {
            if (auth != null) {
                return auth.getShareEndUtc();
            } else if (tempUser.expires > 0) {
                return tempUser.start + tempUser.expires;
            } else {
                return 0;
            }
        }

        /**
         * Role holders get a whole-network or part-devices label by role. Temporary joins scan
         * their permission entries and, in each entry, take the first tag's profile, else the
         * first group's node, else the first device's config, appending "..."; the first name
         * found wins. If none resolves, the role-based label is used.
         */
        public String getDescription() {
            String definition = null;
            if (auth != null) {
                definition = isAdmin() ? getString(R.string.whole_network) : getString(R.string.part_devices);
            } else if (tempUser.permissions != null && !tempUser.permissions.permsByRole.isEmpty()) {
                for (Map.Entry<String, PermissionTargets> entry : tempUser.permissions.permsByRole.entrySet()) {
                    List<UniId> tagIds = entry.getValue().tags;
                    if (!tagIds.isEmpty()) {
                        NetworkConfig.NetworkAddressConfig profile = network.getProfile(tagIds.get(0));
                        if (profile != null) {
                            definition = profile.name + "...";
                            break;
                        }
                    }
                    List<UniId> groupIds = entry.getValue().groups;
                    if (!groupIds.isEmpty()) {
                        NetworkConfig.ContentTrans node = network.getNodeConfig(groupIds.get(0));
                        if (node != null) {
                            definition = node.name + "...";
                            break;
                        }
                    }

                    List<UniId> devIds = entry.getValue().devices;
                    if (devIds.isEmpty())
                        continue;
                    NetworkConfig.DeviceBaseConfig dev = network.getConfigOrLocal(devIds.get(0));
                    if (dev == null)
                        continue;
                    definition = dev.deviceName + "...";
                    break;
                }
            }
            if (definition == null)
                definition = getString(isAdmin() ? R.string.whole_network : R.string.part_devices);
            return definition;
        }

        /**
         * Role holders are removed through changeRole with the quit role. Temporary joins are
         * revoked by token id through the share service and leave applets once a parsed response
         * arrives.
         */
        public void revoke() {
            if (auth != null) {
                changeRole("network.user.role.quit");
            } else {

                String url = String.format(Locale.getDefault(), "%s/share/networks/%s/tempJoins/%s?body={\"accessToken\":\"%s\"}",
                        SHARE_API_URL, network.getLocalId(), tempUser.tokenId, AccountManager.getInstance().getAccessToken());
                // the query carries the access token, so only the part before it is logged
                Logger.debug(TAG, "Request url: " + url.substring(0, url.indexOf('?')));

                Request.Builder builder = new Request.Builder();
                builder.url(url).delete();
                // zh is sent only when the default locale equals Locale.CHINA; every other locale,
                // including other Chinese ones, gets en.
                builder.addHeader("Accept-Language", Locale.CHINA.equals(Locale.getDefault()) ? "zh" : "en");
                Request request = builder.build();
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        JSONObject json = WeatherFetcher.parseJsonResponse(response, true, code -> {
                        });
                        if (json != null) {
                            // Removal runs on the UI thread for the same reason as in
                            // loadTempJoins.
                            runOnUiThread(() -> {
                                applets.remove(NetUserItem.this);
                                adapter.notifyDataSetChanged();
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        showToastRes(R.string.operate_failed);
                    }
                });
            }
        }

        @Override
        public String toString() {
            // Used by the debug log in onBindViewHolder.
            return "name: " + getRemark() + ", role: " + getRole() + ", account: " + getName() + ", description: " + getDescription();
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView nameView;
        private TextView accountView;
        private TextView expireView;
        private TextView roleView;
        private TextView descView;

        public UserViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.iv_avatar);
            nameView = itemView.findViewById(R.id.tv_name);
            accountView = itemView.findViewById(R.id.tv_account);
            expireView = itemView.findViewById(R.id.tv_expire);
            descView = itemView.findViewById(R.id.tv_decs);
            roleView = itemView.findViewById(R.id.tv_role);
        }
    }

    // Rows: header + admins, then header + normals and header + applets when those lists are not empty.
    private class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Maps an adapter position to its item, or null for headers and out-of-range positions.
         * With 2 admins, 3 normals and 1 applet: 0 is a header, 1-2 are admins, 3 is a header, 4-6
         * are normals (index position - 4), 7 is a header, and 8 is the applet (8-2-3-3 = 0). With
         * no normals, the applets header sits at admins + 1 and applets start at admins + 2.
         */
        public NetUserItem getItem(int position) {
            if (getItemViewType(position) != 1 || position >= getItemCount())
                return null;

            if (position <= admins.size())
                return admins.get(position - 1);
            else if (!normals.isEmpty()) {
                if (position <= admins.size() || position > admins.size() + normals.size() + 1) {
                    if (!applets.isEmpty() && position > admins.size() + normals.size() + 2) {
                        return applets.get(position - admins.size() - normals.size() - 3);
                    } else
                        return null;
                } else
                    return normals.get(position - admins.size() - 2);
            } else {
                if (applets.isEmpty() || position <= admins.size() || position > admins.size() + applets.size() + 1)
                    return null;
                else
                    return applets.get(position - admins.size() - 2);
            }
        }

        /**
         * True for the applets header, which sits at admins.size() + 1 when normals is empty and
         * at admins.size() + normals.size() + 2 otherwise; 2 admins and 3 normals put it at 7.
         */
        private boolean isAppletPosition(int position) {
            return normals.isEmpty() && !applets.isEmpty() && position == admins.size() + 1
                    || (!normals.isEmpty() && !applets.isEmpty() && position == admins.size() + normals.size() + 2);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            else if (!normals.isEmpty() && position == admins.size() + 1)
                return 0;
            else if (isAppletPosition(position))
                return 0;
            else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Headers use a bare ViewHolder whose itemView is cast to TextView in
            // onBindViewHolder, so that layout's root has to be a TextView.
            if (viewType == 0) {
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_recycler_index, parent, false)) {
                };
            } else {
                return new UserViewHolder(inflater.inflate(R.layout.item_net_user, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                TextView headerView = (TextView) holder.itemView;
                // Position 0 gets the full-authority header and the applets header gets applet
                // authority, which leaves the header above normals.
                headerView.setText(position == 0 ? R.string.full_authority : (isAppletPosition(position) ? R.string.applet_authority : R.string.partial_authority));
            } else {
                NetUserItem netUserItem = getItem(position);
                Logger.debug(TAG, "getItemCount: " + getItemCount() + ", position: " + position + ", " + netUserItem.toString());
                UserViewHolder userHolder = (UserViewHolder) holder;
                DrawableTypeRequest<String> avatarRequest = Glide.with(getContext()).load(netUserItem.getAvatarUrl());
                avatarRequest.placeholder(R.drawable.default_avatar);
                avatarRequest.into(userHolder.avatar);

                String remark = netUserItem.getRemark();
                // Visibility is set both ways so that a recycled row does not keep a previous
                // user's name state.
                userHolder.nameView.setVisibility(remark == null ? View.GONE : View.VISIBLE);
                if (remark != null) {
                    userHolder.nameView.setText(remark);
                }

                userHolder.accountView.setText(netUserItem.getName());
                // An expiry time of 0 or less shows the long-term text instead of a date.
                userHolder.expireView.setText(UiUtils.formatString(R.string.valid_until, netUserItem.getExpireTime() <= 0 ? UiUtils.getStringRes(R.string.long_term) : UiUtils.formatDateTime(netUserItem.getExpireTime())));

                boolean isOwner = netUserItem.getRole().equalsIgnoreCase("network.user.role.owner");
                boolean isAdmin = netUserItem.getRole().equalsIgnoreCase("network.user.role.admin");
                userHolder.roleView.setText(isOwner ? R.string.user_role_owner : (isAdmin ? R.string.user_role_admin : R.string.user_role_user));
                userHolder.roleView.setBackgroundResource(isOwner ? R.drawable.bg_owner : (isAdmin ? R.drawable.bg_admin : R.drawable.bg_normal_user));
                userHolder.descView.setText(netUserItem.getDescription());

                // Tapping a row opens a bottom dialog. Delete asks for confirmation and revokes
                // only if the current user manages the network; otherwise it shows a permission
                // toast.
                userHolder.itemView.setOnClickListener(v -> UiUtils.showBottomDialog(getActivity(), R.layout.dialog_user_config, (dialog, window) -> {
                    TextView usernameView = window.findViewById(R.id.tv_user);
                    TextView deleteView = window.findViewById(R.id.tv_delete);
                    TextView cancelView = window.findViewById(R.id.tv_cancel);
                    usernameView.setText(userHolder.accountView.getText());
                    cancelView.setOnClickListener(v1 -> dialog.dismiss());
                    deleteView.setOnClickListener(v1 -> {
                        dialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.sure_to_delete_user);
                        builder.setPositiveButton(R.string.confirm, (dialog1, i) -> {
                            if (!network.isSelfManager()) {
                                UiUtils.showToastRes(R.string.admin_permission_req, false);
                                return;
                            }
                            netUserItem.revoke();
                        });
                        builder.setNegativeButton(R.string.cancel, (dialog1, i) -> {
                            dialog1.dismiss();
                        });
                        builder.show();
                    });
                }));
            }
        }

        @Override
        public int getItemCount() {
            Logger.verbose(TAG, "admins.size(): " + admins.size() + ", normals.size(): " + normals.size() + ", applets.size():" + applets.size());
            int num = 0;
            num += admins.size() + 1;
            if (!normals.isEmpty()) {
                num += normals.size() + 1;
            }
            if (!applets.isEmpty()) {
                num += applets.size() + 1;
            }
            return num;
        }
    }
}
