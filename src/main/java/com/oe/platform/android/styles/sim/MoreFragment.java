/*
 * Builds the "more" page: a user header, the current network with its user count, a system news
 * entry and a list of function modules. createContentView registers a session listener and a
 * network listener, loads the user info and builds FunctionAdapter from the "modules" argument;
 * onViewDestroyedHook removes both listeners. FunctionAdapter puts the modules in a fixed order,
 * always adds the mini program and AMS entries, and inserts one spacer row after "room", which
 * shifts all later positions by one. Session changes reload the user header, and network changes
 * update the network name and user count through postIfAlive.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import app.account.AccountManager;
import app.account.listener.SessionEvent;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.entity.ModuleInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;

public class MoreFragment extends BaseFragment {
    private static final String TAG = MoreFragment.class.getSimpleName();

    private class FunctionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView arrow;
        TextView label;

        FunctionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            arrow = itemView.findViewById(R.id.iv_arrow);
            label = itemView.findViewById(R.id.tv_fun);
        }
    }

    private class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }


    private class FunctionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Adapter position of the spacer row, or -1 when there is none; view type 1 and the
         * shifted positions in onBindViewHolder both depend on it.
         */
        private int selectedIndex = -1;

        @Override
        public int getItemViewType(int position) {
            if (position == selectedIndex) {
                return 1;
            }
            return 0;
        }

        private final ArrayList<String> modules = new ArrayList<>();

        /**
         * Entries are added in this fixed order whatever order the argument list has; names that
         * are not listed here are dropped, apart from the "minipro" and "ams" entries, which are
         * always added.
         */
        FunctionAdapter(ArrayList<String> modules) {
            if (modules.contains("device")) {
                this.modules.add("device");
            }

            if (modules.contains("group")) {
                this.modules.add("group");
            }

            if (modules.contains("scene")) {
                this.modules.add("scene");
            }

            if (modules.contains("timer")) {
                this.modules.add("timer");
            }

            if (modules.contains("security")) {
                this.modules.add("security");
            }

            if (modules.contains("project")) {
                this.modules.add("project");
            }

            if (modules.contains("network")) {
                this.modules.add("network");
            }

            if (modules.contains("statistic")) {
                this.modules.add("statistic");
            }

            if (modules.contains("room")) {
                this.modules.add("room");
            }

            if (modules.contains("store")) {
                this.modules.add("store");
            }

            if (modules.contains("information")) {
                this.modules.add("information");
            }

            if (modules.contains("bbs")) {
                this.modules.add("bbs");
            }

            this.modules.add("minipro");

            this.modules.add("ams");
            if (modules.contains("setting")) {
                this.modules.add("setting");
            }

            // a spacer row follows the "room" entry
            int index = this.modules.indexOf("room");
            // Example: the input {device, room, setting} gives device, room, minipro, ams,
            // setting; "room" is at 1, so the spacer sits at position 2 and there are 6 rows.
            // Without "room", indexOf returns -1 and selectedIndex stays -1, so no spacer is
            // added.
            if (index != -1 && index != this.modules.size() - 1) {
                this.selectedIndex = index
                        + 1;
            }
        }

        @Override
        public int getItemCount() {
            // One extra row is counted for the spacer whenever selectedIndex is set.
            return modules.size() + (selectedIndex != -1 ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new FunctionViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_sim_more, parent, false));
            } else {
                View view = new View(getContext());
                // The spacer is a bare View that is 12 dp high and matches the parent's width.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(12.0F)));
                return new SpacerViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                FunctionViewHolder functionHolder = (FunctionViewHolder) holder;
                // Positions after the spacer step back by one to reach the module list; in the
                // example above, position 3 maps to modules[2], "minipro".
                if (selectedIndex != -1 && position > selectedIndex) {
                    position = position - 1;
                }

                // Skips positions that still fall past the module list after the shift.
                if (position >= modules.size()) return;
                String moduleString = modules.get(position);
                View.OnClickListener listener = null;
                if ("minipro".equals(moduleString)) {
                    functionHolder.icon.setImageResource(R.drawable.minipro);
                    functionHolder.label.setText(R.string.mini_program);
                    listener = v -> {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).launchMiniProgram();
                        }
                    };
                } else if ("ams".equals(moduleString)) {
                    functionHolder.icon.setImageResource(R.drawable.ams_web);
                    functionHolder.label.setText(R.string.ams_web);
                    listener = v -> openFragment(SimAmsFragment.class);
                } else {
                    ModuleInfo info = ModuleInfo.infos.get(moduleString);
                    // A module with no ModuleInfo entry is left unbound and gets no click listener
                    // here.
                    if (info == null) {
                        return;
                    }
                    functionHolder.icon.setImageResource(info.pressed);
                    functionHolder.label.setText(info.text);

                    listener = v -> {
                        Bundle data = new Bundle();
                        data.putBoolean("showTitle", true);
                        // The target page gets "showTitle" set to true and is opened with the
                        // shared requestCode.
                        navigateToDelayed(info.clazz, data, requestCode);
                    };
                }
                functionHolder.itemView.setOnClickListener(listener);
                // Both the row and its arrow share one listener, so either tap opens the same
                // page.
                functionHolder.arrow.setOnClickListener(listener);
            }

        }
    }

    private FunctionAdapter functionAdapter;
    private RelativeLayout accountLayout;
    private LinearLayout netLayout;
    private TextView netNameText;
    private LinearLayout userLayout;
    private TextView userCountText;
    private ImageView avatar;
    private TextView nameText;
    private LinearLayout systemNewsLayout;
    private TextView loginTipText;

    /**
     * Fixed request code 80, used both for module pages and for the network list page.
     */
    private int requestCode = 80;


    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onNetworkReplaced(GlobalNetwork oldNetwork, GlobalNetwork newNetwork) {
            super.onNetworkReplaced(oldNetwork, newNetwork);
            // Reacts only when a non-null network replaces no network or one with a different
            // local id; re-selecting the same network changes nothing.
            if (newNetwork != null && (oldNetwork == null || !newNetwork.getLocalId().equals(oldNetwork.getLocalId()))) {
                postIfAlive(() -> {
                    // Stores the new network in the inherited field, so the network fallback in
                    // createContentView finds it the next time the view is created.
                    MoreFragment.this.network = newNetwork;
                    netNameText.setText(newNetwork.getNetworkName());
                    userCountText.setText(newNetwork.getAllRoles().size() + "");
                });
            }
        }
    };

    private SessionEvent accountListener = new SessionEvent() {

        @Override
        public void onUserInfoChanged() {
            // Stamps the time of the session change, so a later loadUserInfo(true) within 24 hours
            // does not request a refresh.
            Global.lastUpdateUtc = System.currentTimeMillis();
            postIfAlive(() -> {
                loadUserInfo(false);
            });
        }
    };

    /**
     * Loads the avatar first, so it is shown even for users who are not logged in. It then stops
     * for users who are not in normal login or who have the fixed id. For the rest it requests a
     * refresh when asked and fills in the name lines.
     */
    private void loadUserInfo(boolean needUpdate) {
        AccountManager account = AccountManager.getInstance();

        DrawableTypeRequest<String> req = Glide.with(getActivity())
                .load(account.getUserInfo().baseInfo.avatarUri);
        // Shows default_avatar as a placeholder until the avatar URL has loaded.
        req.placeholder(R.drawable.default_avatar);//占位图
        req.into(avatar);

        if (!account.isNormalLogin() || "00000000-7F00-0000-0000-000100000000".equals(account.getUserId())) {
            return;
        }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; a refresh is requested only when needUpdate is set
        // and more than a day has passed since lastUpdateUtc.
        if (needUpdate && System.currentTimeMillis() - Global.lastUpdateUtc > 24 * 60 * 60 * 1000) {
            account.getRefresher().fetchUserInfo(account.getUserId(), null);
        }

        String nickname = account.getUserInfo().baseInfo.nickName;
        // With no nickname, the display name fills the name line and the tip is hidden; otherwise
        // the nickname is the name and the display name moves to the tip line.
        if (TextUtils.isEmpty(nickname)) {
            nameText.setText(account.getDisplayName());
            loginTipText.setVisibility(View.GONE);
        } else {
            nameText.setText(nickname);
            loginTipText.setVisibility(View.VISIBLE);
            loginTipText.setText(account.getDisplayName());
        }
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_more, container, false);

        avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        loginTipText = (TextView) view.findViewById(R.id.tv_login_tip);

        netLayout = (LinearLayout) view.findViewById(R.id.ll_net);
        netNameText = (TextView) view.findViewById(R.id.tv_net);

        userLayout = (LinearLayout) view.findViewById(R.id.ll_user);
        userCountText = (TextView) view.findViewById(R.id.tv_user);

        systemNewsLayout = (LinearLayout) view.findViewById(R.id.ll_system_news);

        accountLayout = (RelativeLayout) view.findViewById(R.id.rl_account);

        AccountManager account = AccountManager.getInstance();
        // Registered before the first loadUserInfo call, so a session change during the load is
        // not missed; onViewDestroyedHook unregisters it.
        account.getRefresher().sessionEvents.register(accountListener);
        loadUserInfo(true);

        accountLayout.setOnClickListener(v -> {
            if (!account.isNormalLogin() || "00000000-7F00-0000-0000-000100000000".equals(account.getUserId())) {
                openFragment(SimLoginFragment.class);
            } else {
                openFragment(UserInfoFragment.class);
            }
        });

        // Falls back to the current network when no network change has been recorded yet.
        if (network == null) {
            network = getCurrentNetwork();
        }

        if (this.network == null) {
            netNameText.setText(R.string.not_select_network);
            userCountText.setText("");
        } else {
            netNameText.setText(this.network.getNetworkName());
            userCountText.setText(this.network.getAllRoles().size() + "");
        }

        netLayout.setOnClickListener(v -> showFragmentDelayed(SimNetlistFragment.class, requestCode));

        userLayout.setOnClickListener(v -> openFragment(NetworkUserFragment.class));

        systemNewsLayout.setOnClickListener(v -> openFragment(SystemMsgFragment.class));

        Bundle arguments = getArguments();
        Logger.debug(TAG, "arguments == null? " + (arguments == null));
        if (arguments != null) {
            ArrayList<String> modules = arguments.getStringArrayList("modules");
            Logger.debug(TAG, "modules == null? " + (modules == null));
            // The function list is set up only when a non-empty "modules" argument is present;
            // otherwise the RecyclerView gets no adapter.
            if (modules != null && !modules.isEmpty()) {
                Logger.debug(TAG, modules.toString());
                RecyclerView functionList = (RecyclerView) view.findViewById(R.id.rv_fun);
                functionList.setHasFixedSize(true);
                functionList.setNestedScrollingEnabled(false);
                // The adapter is created once and kept in the field, so a recreated view reuses
                // the same module order and spacer position.
                if (functionAdapter == null) {
                    functionAdapter = new FunctionAdapter(modules);
                }
                functionList.setAdapter(functionAdapter);
                functionList.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        CoreData.getInstance().networkListeners.add(networkListener);
        return view;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onViewDestroyedHook() {
        super.onViewDestroyedHook();
        // Removes both listeners added in createContentView, so no callback reaches views that
        // have been destroyed.
        AccountManager.getInstance().getRefresher().sessionEvents.unregister(accountListener);
        CoreData.getInstance().networkListeners.remove(networkListener);
    }
}
