/*
 * Shows the rooms of the current network as one tab and page per room, plus a final page for
 * creating a room, and keeps them in step with network events. Rooms are loaded from the network's
 * profiles and ordered by positions kept in a PositionStore. A drop-down grid of the same
 * RoomTabItem objects lets the user jump to a room, reorder rooms by dragging, or delete them.
 * Reordering only changes each item's position field, and the shared rooms list is sorted and the
 * pager rebuilt when the grid closes or editing ends. An export flow writes one decorated QR image
 * per room into a timestamped folder, one room at a time through chained callbacks, and the order
 * is saved when the view is destroyed.
 */
package com.oe.platform.android.styles.sim;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.encoding.EncodingHandler;

import com.google.android.material.tabs.TabLayout;
import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.p.PositionStore;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.TintedProgressDialog;
import com.oe.platform.android.widget.replace.GridLayoutManager;
import com.oe.platform.android.widget.replace.TabFragmentPagerAdapter;
import com.peldebex.widget.recycler.ItemSwipeCallback;
import com.peldebex.widget.recycler.SwipeTouchHelper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkConfig.NetworkAddressConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.up.frame.network.NetworkSharing;
import com.ws.utils.ErrorCodes;
import com.ws.utils.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 房间管理界面
 */

public class RoomManagerFragment extends TitleBarFragment implements View.OnClickListener {
    /**
     * Log tag, used for the missing-network error and for the text-drawing debug line.
     */
    private static final String TAG11 = RoomManagerFragment.class.getSimpleName();
    /**
     * Assigned only in createContentView, so createTitleBar returns null if it runs before the
     * content view is built.
     */
    private RelativeLayout titleLayout;

    /**
     * 返回按钮
     */
    private TintImageView backButton;
    /**
     * 蓝牙状态
     */
    private TintImageView bleStateIcon;
    /**
     * 网关状态
     */
    private TintImageView wifiStateIcon;
    /**
     * 蓝牙状态文字
     */
    private TextView bleStateText;
    /**
     * 新增房间按钮
     */
    private ImageView addButton;
    /**
     * Tab栏下拉按钮
     */
    private ImageView dropDownButton;
    /**
     * 房间页面容器
     */
    private ViewPager viewPager;
    /**
     * Built in setupViewPager and stays null when createContentView returns early for lack of a
     * network, which is why refreshPagerAdapter checks for null.
     */
    private RoomPagerAdapter pagerAdapter;
    /**
     * 没有房间时显示的界面
     */
    private LinearLayout emptyView;
    /**
     * Bound to viewPager, so tab titles come from RoomPagerAdapter.getPageTitle and are refreshed
     * whenever the adapter is notified.
     */
    private TabLayout tabLayout;
    /**
     * 序号提示
     */
    private TextView seqTip;
    /**
     * 二维码导出进度框
     */
    private ProgressDialog dialog;
    /**
     * 分享二维码的dialog
     */
    private AlertDialog shareDialog;


    /**
     * 序号显示窗，编辑列表
     */
    private LinearLayout seqLayout;
    /**
     * Three-column grid of room names shown under the drop-down arrow, backed by roomTabAdapter.
     */
    private RecyclerView seqList;
    /**
     * Holds its own list, refilled by setRooms, but the RoomTabItem objects in it are the same
     * ones held in rooms, so position changes made here are seen by the fragment.
     */
    private RoomTabAdapter roomTabAdapter;

    /**
     * 编辑按钮
     */
    private TextView editButton;

    /**
     * 导出按钮
     */
    private TextView exportButton;

    /**
     * 网络事件监听器
     */
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        // Only a change to a network with a different local id reloads the rooms, so a repeated
        // event for the same network does not reload the page.
        @Override
        public void onNetworkReplaced(GlobalNetwork old, GlobalNetwork current) {
            super.onNetworkReplaced(old, current);
            if (current != null && (old == null || !current.getLocalId().equals(old.getLocalId()))) {
                RoomManagerFragment.this.network = current;
                onShown();
            }
        }

        @Override
        public void onAddressChanged(GlobalNetwork net, NetworkAddressConfig config, int type) {
            // Events for any network other than the one being shown are ignored; the work below
            // runs through postIfAlive so it touches views only while the fragment is alive.
            if (net == null || RoomManagerFragment.this.network == null || !RoomManagerFragment.this.network.getLocalId().equals(net.getLocalId())) {
                return;
            }
            postIfAlive(() -> {
                // The new item carries position 0, but RoomTabItem equality looks only at config,
                // so contains and indexOf still find the existing entry for the same room.
                RoomTabItem item = new RoomTabItem(config, 0);
                switch (type) {
                    // 新增了房间
                    case 0: {
                        if (!rooms.contains(item)) {
                            // The new room goes after the last one, which assumes rooms is sorted:
                            // with positions 0, 1 and 4 the new room gets 5, and an empty list
                            // gives 0.
                            item.position = rooms.isEmpty() ? 0 : rooms.get(rooms.size() - 1).position + 1;
                            rooms.add(item);
                            refreshPagerAdapter();
                        }
                        break;
                    }
                    // 删除了房间
                    case 1: {
                        if (rooms.contains(item)) {
                            rooms.remove(item);
                            refreshPagerAdapter();
                        }
                        break;
                    }
                    // 房间信息更新了
                    case 2: {
                        // An update for a room that is not listed returns from the whole lambda,
                        // so the tab title, the grid and the empty view are left alone.
                        int i = rooms.indexOf(item);
                        if (i == -1) {
                            return;
                        }
                        rooms.get(i).config = config;
                        break;
                    }
                }
                // 更新tab标题
                int index;
                // After a removal indexOf gives -1, so only added or updated rooms get their tab
                // title set here.
                if ((index = rooms.indexOf(item)) != -1) {
                    TabLayout.Tab tab = tabLayout.getTabAt(index);
                    if (tab != null) {
                        tab.setText(config.name);
                    }
                }
                // The grid is refilled and the empty view is shown again whenever the event leaves
                // no rooms.
                roomTabAdapter.setRooms(rooms);
                emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }

        @Override
        public void onNetworkUpdated(GlobalNetwork network) {
            // The field is re-read from getCurrentNetwork rather than taken from the event, and
            // rooms reload only when the updated network is the one now current.
            super.onNetworkUpdated(network);
            // 网络更新后重新载入
            RoomManagerFragment.this.network = getCurrentNetwork();
            if (RoomManagerFragment.this.network == null) {
                return;
            }
            if (network != null && network.getLocalId().equals(RoomManagerFragment.this.network.getLocalId())) {
                onShown();
            }
        }
    };

    // 房间列表
    private List<RoomTabItem> rooms = new ArrayList<>();

    // 房间顺序存储
    private PositionStore roomSeqStore = new PositionStore("roomSeq");

    /**
     * Reuses the title row inflated with the content layout; the tag set on it is read by the base
     * class, which the code here does not show.
     */
    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * Binds the views, sets up the grid and the pager, wires every listener, loads the rooms with
     * onShown and registers the network listener that onViewDestroyedHook later removes.
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.frag_sim_room, container, false);
        titleLayout = v.findViewById(R.id.rl_title);
        backButton = v.findViewById(R.id.iv_back);
        TextView titleView = v.findViewById(R.id.tv_title);
        bleStateIcon = v.findViewById(R.id.iv_ble_state);
        wifiStateIcon = v.findViewById(R.id.iv_wifi_state);
        bleStateText = v.findViewById(R.id.tv_ble_state);
        addButton = v.findViewById(R.id.iv_add);
        dropDownButton = v.findViewById(R.id.iv_drop_drown);
        viewPager = v.findViewById(R.id.vp_content);
        emptyView = v.findViewById(R.id.ll_empty);
        tabLayout = v.findViewById(R.id.tab_layout);
        seqTip = v.findViewById(R.id.tv_seq_tip);
        exportButton = v.findViewById(R.id.tv_export);
        editButton = v.findViewById(R.id.tv_edit);
        seqLayout = v.findViewById(R.id.ll_seq);
        seqList = v.findViewById(R.id.rv_seq);
        // The grid layout manager must be set before the adapter, because the adapter's
        // constructor attaches the drag helper to this RecyclerView.
        seqList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        roomTabAdapter = new RoomTabAdapter(seqList, getContext(), new ArrayList<>());
        seqList.setAdapter(roomTabAdapter);

        // 设置可滚动的Tab
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // 加载当前网络
        if (network == null) {
            // A network passed in before the view is created is kept; otherwise the current one is
            // used.
            network = getCurrentNetwork();
        }

        // 没有网络时不继续初始化
        if (network == null) {
            // Without a network the view is returned half set up, with no click listeners, no
            // pager adapter and no network listener.
            Logger.error(TAG11, UiUtils.getStringRes(R.string.error_code) + "1004");
            return v;
        }

        // Gives the edit-mode callback below an adapter to notify; setupViewPager replaces it with
        // the instance actually set on the ViewPager.
        pagerAdapter = new RoomPagerAdapter(getChildFragmentManager());

        // 点击新增
        addButton.setOnClickListener(view -> openFragment(RoomEditFragment.class));

        // 进入编辑模式
        roomTabAdapter.setEditModeListener(() -> {
            // 切换到编辑模式
            editButton.setText(R.string.finish);
            editButton.setSelected(true);
            // 刷新tab界面
            pagerAdapter.notifyPagesChanged();
            tabLayout.setupWithViewPager(viewPager);
        });
        // The format gets either an empty string or "name(i/n)" as its argument, so the progress
        // message can show which room is being exported.
        progressFormat = getString(R.string.generating_qrcode);

        // 没有房间时的新增按钮
        View addRoomView = v.findViewById(R.id.tvAdd);
        // mutate keeps the tint applied below from changing other users of the same drawable
        // resource.
        Drawable drawable = UiUtils.getDrawable(R.drawable.round_rect_red).mutate();
        DrawableCompat.setTint(drawable, ThemeColors.getThemeMode());
        addRoomView.setBackground(drawable);
        addRoomView.setOnClickListener(view -> openFragment(RoomEditFragment.class));
        v.findViewById(R.id.llView).setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putString("url", "https://v.qq.com/x/page/k0511u0n9ws.html");
            openFragmentWith(SimBrowserFragment.class, args);
        });
        ((TextView) v.findViewById(R.id.tvView)).setTextColor(ThemeColors.getThemeMode());
        backButton.setOnClickListener(view -> popBackStackSafely());
        // Clears any rooms left from an earlier view of this fragment before they are reloaded
        // asynchronously by onShown.
        rooms.clear();

        // 初始化ViewPager和房间点击
        setupViewPager();

        // 箭头动画
        final Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The two rotations flip the arrow down and back up; setFillAfter keeps the arrow in its
        // final angle once each 200 ms animation ends.
        final Animation animation2 = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        animation2.setFillAfter(true);
        animation2.setDuration(200);
        // The button's selected state records whether the grid is open, so setupViewPager and
        // isNestedActive can close it with callOnClick.
        dropDownButton.setOnClickListener(new View.OnClickListener() {
            boolean show = false;

            @Override
            public void onClick(View view) {
                // The show field is reset from the view on every click, so it never carries a
                // value of its own between clicks.
                show = view.isSelected();

                Runnable hide = () -> {
                    view.startAnimation(animation2);
                    seqLayout.setVisibility(View.GONE);
                    seqTip.setVisibility(View.GONE);
                    // 非编辑状态
                    editButton.setText(R.string.edit_rooms);
                    editButton.setSelected(false);
                    roomTabAdapter.setEditMode(false);
                    // 刷新tab栏
                    Collections.sort(rooms);
                    // Sorting after a drag puts rooms in its new order, because the drag
                    // renumbered the positions of the shared RoomTabItem objects, and the pager is
                    // rebuilt to match.
                    pagerAdapter.notifyPagesChanged();
                };
                if (show) {
                    hide.run();
                } else {
                    seqLayout.setVisibility(View.VISIBLE);
                    seqTip.setVisibility(View.VISIBLE);
                    view.startAnimation(animation);
                    roomTabAdapter.setRooms(rooms);
                }
                // Flips the open state: an open grid closes here and a closed one opens on the
                // next click.
                view.setSelected(!show);
            }
        });
        editButton.setOnClickListener(view -> {
            // Selected means editing was on, so this click ends editing, then sorts rooms and
            // rebuilds the pager to apply any drag reordering.
            boolean editMode = view.isSelected();
            editButton.setText(editMode ? R.string.edit_rooms : R.string.finish);
            roomTabAdapter.setEditMode(!editMode);
            view.setSelected(!editMode);
            // 刷新
            if (editMode) {
                Collections.sort(rooms);
                pagerAdapter.notifyPagesChanged();
            }
        });

        // Runs after the pager and grid exist, because its posted result updates both.
        onShown();

        // 导出
        exportButton.setOnClickListener(this);

        // 注册网络事件监听器
        CoreData.getInstance().networkListeners.add(networkListener);

        // 蓝牙图标
        bleStateIcon.setOnClickListener(v1 -> {
            UiUtils.zoomView(v1);
            // The same call is made before the connection check for both the Bluetooth and the
            // gateway icons.
            CoreData.getInstance().comms.getCommConfig().startDetect();
            if (isConnected()) {
                showToastRes(R.string.bluetooth_already_connected);
            } else {
                showBluetoothDisconnectedDialog();
            }
        });
        // 网关图标
        wifiStateIcon.setOnClickListener(v1 -> {
            UiUtils.zoomView(v1);
            CoreData.getInstance().comms.getCommConfig().startDetect();
            if (isReachable()) {
                showToastRes(R.string.gateway_already_connected);
                UiUtils.showNetworkInfo(RoomManagerFragment.this);
            } else {
                showNetworkDisconnectedDialog();
            }
        });
        return v;
    }

    /**
     * Chooses between connected and disconnected icons and picks the white set when tinting is
     * enabled; tinting is cleared first so the plain drawables show as they are.
     */
    @Override
    protected void onNetworkStatus(GlobalNetwork network, boolean b, boolean c, boolean ble2) {
        super.onNetworkStatus(network, b, c, ble2);
        // 清除着色
        bleStateIcon.setTint(false);
        wifiStateIcon.setTint(false);
        if (TitleBarFragment.isTintEnabled()) {
            bleStateIcon.setImageResource(b ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
            wifiStateIcon.setImageResource(c ? R.drawable.wifi_connected_white : R.drawable.wifi_disconnected_white);
        } else {
            bleStateIcon.setImageResource(b ? R.drawable.ble_connected : R.drawable.ble_disconnected);
            wifiStateIcon.setImageResource(c ? R.drawable.wifi_connected : R.drawable.wifi_disconnected);
        }
        // 蓝牙提示
        bleStateText.setText(b ?
                "" :
                getString(R.string.disconnected)
        );
    }

    /**
     * 显示二维码导出方式选择对话框
     */
    private void showExportDialog() {
        // Use network to check authorization
        if (!network.isSelfManager()) {
            showToastRes(R.string.admin_permission_req);
            return;
        }

        // Counters are reset on each open so that exportTotal matches the current room count
        // before any export starts.
        resetExportCounters();
        if (rooms == null || rooms.isEmpty()) {
            showToastRes(R.string.no_room_now);
            return;
        }
        // The chooser is built once; its show listener wires the buttons each time the dialog is
        // shown.
        if (shareDialog == null) {
            MainActivity activity = App.currentActivity;
            if (activity == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(R.layout.dialog_choose_share_type);
            shareDialog = builder.create();
            // Which button was tapped sets the hard flag sent in each SharedNetwork, and both
            // buttons start the same export sequence from index 0.
            shareDialog.setOnShowListener(shownDialog -> {
                        // 二维码导出文件夹
                        final View.OnClickListener openDialogListener = v -> {
                            // Each export writes into a new folder named from the current time in
                            // fileNameFormat.
                            File file = new File(Environment.getExternalStorageDirectory() + "/peldebex/qrcode/"
                                    + fileNameFormat.format(System.currentTimeMillis()));

                            boolean hard = v.getId() == R.id.tv_hard;
                            try {
                                // A folder that is missing and cannot be created stops the export
                                // with a toast, and nothing is generated.
                                if ((!file.exists() || !file.isDirectory()) && !file.mkdirs()) {
                                    showToastRes(R.string.failed_to_initialize_storage);
                                    return;
                                }
                                // 显示进度
                                if (dialog == null) {
                                    // The progress dialog is created once and reused; its cancel
                                    // button only sets exportCancelled, which exportRoomsFrom
                                    // checks before starting the next room.
                                    dialog = new TintedProgressDialog(getContext());
                                    dialog.setMessage(String.format(progressFormat, ""));
                                    dialog.setCancelable(false);
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, which) -> {
                                        dialog1.dismiss();
                                        exportCancelled = true;
                                    });
                                }
                            } catch (Exception ignored) {
                                showToastRes(R.string.failed_to_initialize_storage);
                                return;
                            }
                            // The progress dialog is shown before the sequence starts, because
                            // exportRoomsFrom updates its message on the first room.
                            dialog.show();
                            boolean finalHard = hard;
                            runBackgroundTask(() -> exportRoomsFrom(file, finalHard, 0));
                            // 关闭选择对话框
                            shownDialog.dismiss();
                        };

                        Window window = shareDialog.getWindow();
                        TextView softBtn = window.findViewById(R.id.tv_soft);
                        softBtn.setText(R.string.export_qr_code);
                        softBtn.setOnClickListener(openDialogListener);
                        softBtn.setOnClickListener(openDialogListener);
                        softBtn.setBackground(UiUtils.getTintedDrawable(R.drawable.round_rect_red, ThemeColors.getThemeMode()));
                        TextView hardBtn = window.findViewById(R.id.tv_hard);
                        hardBtn.setOnClickListener(openDialogListener);
                        hardBtn.setText(R.string.export_qr_code);

                        // Tapping the down row reveals the second section and hides itself;
                        // tapping the up row hides that section and brings the down row back.
                        View downLayoutVG = window.findViewById(R.id.llDown);
                        View downLayoutHW = window.findViewById(R.id.llHw);
                        View upLayout = window.findViewById(R.id.llUp);
                        downLayoutVG.setOnClickListener(v -> {
                            downLayoutHW.setVisibility(View.VISIBLE);
                            v.setVisibility(View.GONE);
                        });
                        upLayout.setOnClickListener(v -> {
                            downLayoutHW.setVisibility(View.GONE);
                            downLayoutVG.setVisibility(View.VISIBLE);
                        });
                    }
            );
            shareDialog.show();
        }
        shareDialog.show();
    }

    /**
     * Clears the cancel flag and sets exportTotal to the current room count, with both progress
     * counters at zero.
     */
    private void resetExportCounters() {
        exportCancelled = false;
        exportTotal = rooms.size();
        exportSuccess = 0;
        exportProcessed = 0;
    }

    /**
     * Pages are one SingleRoomFragment per room in rooms order, followed by a CreateRoomFragment,
     * so getCount is always rooms.size() + 1.
     */
    private class RoomPagerAdapter extends TabFragmentPagerAdapter {
        /**
         * The number of getItemPosition calls still to answer with POSITION_NONE after the last
         * notifyPagesChanged.
         */
        private int notifyCount = 0;

        public RoomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // 列表+新增按钮
            return rooms.size() + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Each call uses up one slot of the count, so after a notify the first getCount pages
            // asked are reported as gone and then recreated.
            if (notifyCount > 0) {
                --notifyCount;
                // POSITION_NONE
                return -2;
            }
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // 设置标题
            if (position < rooms.size()) {
                return rooms.get(position).config.name;
            } else {
                // 最后一个显示新增按钮
                return UiUtils.getStringRes(R.string.create_a_room);
            }
        }

        /**
         * Setting the count to the page count before notifying makes the pages rebuild even when
         * the room list has the same length but a different order.
         */
        @Override
        public void notifyPagesChanged() {
            // 使所有页面重新创建
            notifyCount = getCount();
            super.notifyPagesChanged();
        }

        /**
         * Each room page gets the room's tag id and has its own title bar and corner badge turned
         * off, since this fragment supplies the common title bar.
         */
        @Override
        public BaseFragment getItem(int position) {
            if (position < rooms.size()) {
                // 房间界面
                SingleRoomFragment fragment = new SingleRoomFragment();
                Bundle bun = new Bundle();
                // 设置标题栏不显示，使用统一的标题栏
                bun.putBoolean("showTitle", false);
                // 不要角标
                bun.putBoolean("corner", false);
                // 设置标签ID
                bun.putString("uniId", rooms.get(position).config.tagID.toString());
                fragment.setArguments(bun);
                return fragment;
            } else {
                // 新增按钮
                return new CreateRoomFragment();
            }
        }

        /**
         * A room page's id comes from its config's hashKey, so a room keeps its page id when it
         * moves; the create page uses its index.
         */
        @Override
        public long getItemId(int position) {
            if (position < rooms.size()) {
                // 房间界面
                return rooms.get(position).config.hashKey();
            } else {
                // 新增按钮
                return position;
            }
        }
    }

    /**
     * RecyclerView的ViewHolder
     */
    private static class RoomViewHolder extends RecyclerView.ViewHolder {
        // 房间名
        TextView nameText;
        // 删除按钮
        ImageView deleteButton;

        public RoomViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.tv_name);
            deleteButton = v.findViewById(R.id.iv_delete);
        }
    }


    /**
     * Backs the drop-down grid: a tap selects a room, a long press enters edit mode or starts a
     * drag, and in edit mode each cell shows a delete button.
     */
    private static class RoomTabAdapter extends RecyclerView.Adapter<RoomViewHolder> implements ItemSwipeCallback.OnItemActionListener {
        private final LayoutInflater inflater;
        private final List<RoomTabItem> items;
        private boolean editMode = false;
        private final SwipeTouchHelper dragHelper;
        /**
         * The drag helper is attached to the given RecyclerView here, so the callback's move
         * events come back to onItemMoved.
         */
        RoomTabAdapter(RecyclerView rv, Context context, List<RoomTabItem> cfgList) {
            inflater = LayoutInflater.from(context);
            items = cfgList;
            dragHelper = new SwipeTouchHelper(new ItemSwipeCallback(this));
            dragHelper.attachToRecyclerView(rv);
        }

        /**
         * 正在删除的房间
         */
        private Set<NetworkAddressConfig> addressSet = new HashSet<>();

        @Override
        public void onItemSwiped(int position) {

        }

        /**
         * Moves an item by swapping it with each neighbor on the way, then renumbers positions in
         * list order.
         */
        @Override
        public void onItemMoved(int fromPos, int toPos) {
            // 不处理无效的位置
            if (toPos < 0 || toPos > getItemCount() - 1) {
                return;
            }
            if (fromPos < 0 || fromPos > getItemCount() - 1) {
                return;
            }
            // Moving from 0 to 2 in [A,B,C] swaps (0,1) and then (1,2), which gives [B,C,A];
            // moving back from 2 to 0 swaps the other way.
            if (fromPos < toPos) {
                // 向下移动
                for (int i = fromPos; i < toPos; i++) {
                    java.util.Collections.swap(items, i, i + 1);
                }
            } else {
                // 向上移动
                for (int i = fromPos; i > toPos; i--) {
                    java.util.Collections.swap(items, i, i - 1);
                }
            }
            // 重新分配顺序
            for (int i = 0; i < items.size(); ++i) {
                // After renumbering, positions are 0 to n-1 in grid order; because the items are
                // shared with rooms, a later Collections.sort(rooms) applies the new order.
                items.get(i).position = i;
            }
            notifyItemMoved(fromPos, toPos);
        }

        /**
         * Set when the view is destroyed so that delete results arriving later change nothing.
         */
        private boolean removalsCancelled = false;

        /**
         * 界面销毁后不再处理删除结果
         */
        public void cancelRemovals() {
            removalsCancelled = true;
        }

        /**
         * Delete results come back through the callback, and this handler puts the list change and
         * refresh on the main thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Sets the name and the delete button for the current mode; click and long-click listeners
         * are set again on every bind.
         */
        @Override
        public void onBindViewHolder(RoomViewHolder holder, int position) {
            final RoomTabItem item = items.get(position);
            final NetworkAddressConfig config = item.config;
            holder.nameText.setText(config.name);
            holder.deleteButton.setClickable(addressSet.contains(config));
            if (editMode) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                // 编辑模式下才有删除按钮
                holder.deleteButton.setOnClickListener(view -> {
                    // 正在删除中则忽略
                    if (addressSet.contains(config)) {
                        return;
                    }
                    addressSet.add(config);
                    // 删除房间
                    NetTrans trans = new NetTrans.TransTagDel(config);
                    // Only an ok result removes the item from the grid's own list; the fragment's
                    // rooms list is changed by the onAddressChanged event instead.
                    trans.setListener((command, code, message) -> {
                        if (removalsCancelled) return;
                        // 在主线程执行
                        handler.post(() -> {
                            addressSet.remove(config);
                            if (code == ErrorCodes.CommonCodes.ok) {
                                // 移除显示数据
                                items.remove(item);
                            }
                            // 重新加载数据
                            notifyDataSetChanged();
                        });
                    });
                    SdkUtil.sendRequest(trans);
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // The tap listener keeps the position from bind time, and in edit mode it is cleared
            // so taps do not switch pages while rooms are being edited.
            holder.itemView.setOnClickListener(editMode ? null : view -> itemClickListener.onValue(position));
            // 长按进入编辑模式
            holder.itemView.setOnLongClickListener(v -> {
                // The first long press turns editing on and tells the fragment; once editing is
                // on, a long press drags the cell.
                if (!editMode) {
                    setEditMode(true);
                    editModeListener.run();
                } else {
                    // 已经进入编辑模式，开始拖动
                    dragHelper.startDrag(holder);
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoomViewHolder(inflater.inflate(R.layout.item_room_tab, parent, false));
        }

        private IntCallback itemClickListener = (position) -> {
        };

        private Runnable editModeListener = () -> {
        };

        /**
         * 设置点击监听器
         */
        public void setItemClickListener(IntCallback itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * 设置进入编辑模式回调
         */
        public void setEditModeListener(Runnable run) {
            this.editModeListener = run;
        }

        public void setRooms(List<RoomTabItem> all) {
            items.clear();
            items.addAll(all);
            notifyDataSetChanged();
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Pairs a room config with its display position; ordering uses the position, while equality
     * and hashing use only the config.
     */
    public static class RoomTabItem implements Comparable<RoomTabItem> {

        public NetworkConfig.NetworkAddressConfig config;
        /**
         * 房间的显示顺序
         */
        public int position;

        public RoomTabItem(NetworkConfig.NetworkAddressConfig config, int position) {
            this.config = config;
            this.position = position;
        }

        @Override
        public int compareTo(RoomTabItem o) {
            // Ascending by position, for example 1 before 3; the subtraction is exact as long as
            // positions stay small, as they do here.
            return position - o.position;
        }

        /**
         * Two items for the same config are equal whatever their positions, which lets a fresh
         * item with position 0 find a listed room.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || RoomTabItem.class != obj.getClass()) return false;
            RoomTabItem other = (RoomTabItem) obj;
            return config != null ? config.equals(other.config) : other.config == null;
        }

        @Override
        public int hashCode() {
            return config != null ? config.hashCode() : 0;
        }
    }

    /**
     * Rebuilds the room list from the network's profiles and stored positions, then replaces rooms
     * and refreshes the empty view, the pager and the grid on the UI through postIfAlive.
     */
    @Override
    public void onShown() {
        runBackgroundTask(() -> {
            final List<NetworkAddressConfig> all = network.getAllProfiles();
            List<RoomTabItem> items = new ArrayList<>();
            // If any stored position fails to load, every room falls back to position 0;
            // Collections.sort is stable, so the rooms then keep the order in which the network
            // returned them.
            try {
                for (final NetworkConfig.NetworkAddressConfig config : all) {
                    items.add(new RoomTabItem(config, roomSeqStore.getPosition(network.getLocalId(), config.tagID)));
                }
            } catch (Exception ignored) {
                items.clear();
                // 此时，所有房间的位置均为0
                for (final NetworkConfig.NetworkAddressConfig config : all) {
                    items.add(new RoomTabItem(config, 0));
                }
            }
            // 排序一次
            Collections.sort(items);
            // The new list is published only inside postIfAlive, so the shown rooms are never
            // changed halfway through loading.
            postIfAlive(() -> {
                // restore data
                rooms = items;
                emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
                pagerAdapter.notifyPagesChanged();
                roomTabAdapter.setRooms(rooms);
            });
        });
    }

    /**
     * Installs a fresh pager adapter, themes the tab colors and makes a grid tap jump to that
     * page.
     */
    private void setupViewPager() {
        pagerAdapter = new RoomPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        int themeMode = ThemeColors.getThemeMode();
        tabLayout.setSelectedTabIndicatorColor(themeMode);
        tabLayout.setTabTextColors(Color.BLACK, themeMode);

        // 点击列表项的操作响应
        roomTabAdapter.setItemClickListener(position -> {
            // Guards against a stale grid position beyond the current page count.
            if (position >= pagerAdapter.getCount()) {
                return;
            }
            viewPager.setCurrentItem(position);
            // 点击收起
            dropDownButton.callOnClick();
        });
    }

    /**
     * 房间增删后刷新页面，适配器为空时重新创建
     */
    private void refreshPagerAdapter() {
        // Nothing is rebuilt when the view was set up without a network.
        if (pagerAdapter == null) {
            return;
        }
        // getCount is never below one because of the create page, so with an adapter in place this
        // goes on to notifyPagesChanged, which rebuilds every page.
        if (pagerAdapter.getCount() == 0) {
            pagerAdapter = new RoomPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyPagesChanged();
        }
    }

    /**
     * Returning true keeps the back press here: it is swallowed while the export progress shows,
     * and it closes the room grid if that is open.
     */
    @Override
    public boolean isNestedActive() {
        // 导出中拦截返回
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        // 房间列表展开时收起
        if (dropDownButton.isSelected()) {
            dropDownButton.callOnClick();
            return true;
        }
        return super.isNestedActive();
    }

    /**
     * Stops network events first, then saves the room order from a copy of rooms so later changes
     * to the list cannot affect the save, and turns off late delete results.
     */
    @Override
    public void onViewDestroyedHook() {
        CoreData.getInstance().networkListeners.remove(networkListener);
        // 保存所有位置的顺序
        runBackgroundTask(() -> roomSeqStore.savePositions(new ArrayList<>(rooms)));
        // Delete requests still in flight can finish after this point; their results are now
        // ignored.
        roomTabAdapter.cancelRemovals();
        super.onViewDestroyedHook();
    }

    /**
     * counter
     */
    private int exportTotal, exportProcessed, exportSuccess;

    /**
     * 进度提示格式
     */
    private String progressFormat;

    /**
     * time formatter
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 是否取消了二维码导出
     */
    private boolean exportCancelled;

    /**
     * The export button is the only view whose click comes through here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_export) {
            // The request names WRITE_EXTERNAL_STORAGE; when the result's flag is set the chooser
            // opens, otherwise the user is told storage write access is needed for QR codes.
            new app.permission.PermissionRequester(this)
                    .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            showExportDialog();
                        } else {
                            showConfirmDialog(UiUtils.getStringRes(R.string.need_to_write_storage_for_qrcode));
                        }
                    });
        }
    }

    /**
     * 显示导出结果
     */
    private void showExportResult(final File file) {
        // The string is read before posting, and the dialog is built only if the fragment is still
        // alive.
        final String finish = getString(R.string.qrcode_export_finish);
        postIfAlive(() -> {
            // 关闭进度框
            if (dialog != null) {
                dialog.dismiss();
            }
            // 显示结果对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The format gets the success count and the room total, for example 4 and 5 when one
            // room failed or was skipped.
            builder.setMessage(String.format(finish, exportSuccess, exportTotal));
            builder.setNegativeButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss());
            // Confirm starts an activity for the export folder's file URI with a wildcard type, so
            // any app able to show it can open it.
            builder.setPositiveButton(R.string.confirm, (dialog1, which) -> {
                dialog1.dismiss();
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "*/*");
                startActivity(intent);
            });
            builder.show();
        });
    }

    /**
     * 保存二维码图片到设备上
     */
    private void saveQrImage(File exportDir, NetworkConfig.NetworkAddressConfig config, int code, String qrCodeString) {
        // A room counts as processed even when its sharing code failed, while exportSuccess rises
        // only after a PNG has been written.
        exportProcessed += 1;
        // A failed sharing code produces no image for that room.
        if (code != ProcCodes.SUCC) {
            return;
        }
        try {
            // 创建带标题的二维码,尺寸1024
            Bitmap qrImage = EncodingHandler.createQRCode(qrCodeString, 1024, 1024);
            qrImage = decorateQrCode(qrImage, config.name);
            // 保存到设备
            if (qrImage != null) {
                // The file is named after the room, so rooms with the same name map to the same
                // path in the folder.
                try (FileOutputStream fos = new FileOutputStream(exportDir.getAbsolutePath() + "/" + config.name + ".png")) {
                    boolean success = qrImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    qrImage.recycle();
                    if (success) {
                        exportSuccess += 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 美化二维码图片
     *
     * @param qrCodeBitmap  二维码图片
     * @param qrCodeMessage 二维码图片下方的文字
     */
    private Bitmap decorateQrCode(Bitmap qrCodeBitmap, String qrCodeMessage) {
        // Builds a white canvas one fifth taller than the QR code, writes the caption centered in
        // the extra strip, draws the code on top and scales the app icon into the middle.
        if (qrCodeBitmap == null) {
            return null;
        }
        // 中间的图标
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // A null or zero-size QR code gives null, while an icon of zero size returns the QR code
        // as it is, without a caption.
        int w = qrCodeBitmap.getWidth(), h = qrCodeBitmap.getHeight();
        int lw = logo.getWidth(), lh = logo.getHeight();
        if (w == 0 || h == 0) {
            return null;
        }
        if (lw == 0 || lh == 0) {
            return qrCodeBitmap;
        }
        // 图标缩放为二维码宽度的1/5
        float logoRatio = w * 1.0f / 5f / lw;
        // 文字高度填充
        Bitmap content = Bitmap.createBitmap(w, h + h / 5, Bitmap.Config.ARGB_8888);
        // With a 1024-pixel square code the canvas is 1024 by 1228 (h / 5 = 204), and the text
        // size is 102 (h / 10).
        Paint paint = new Paint();
        paint.setTextSize(h / 10);
        float textWidth = paint.measureText(qrCodeMessage);
        paint.setStyle(Paint.Style.FILL);
        try {
            Canvas canvas = new Canvas(content);
            // 将画布变成白色
            canvas.drawColor(Color.WHITE);
            // 画上标题
            paint.setColor(Color.BLACK);
            Logger.debug(TAG11, "draw text: " + qrCodeMessage + ", color: " + Integer.toHexString(paint.getColor()));
            // The baseline sits at h + h / 10, which is 1126 for a 1024-pixel code, and the x
            // offset centers the measured text width.
            canvas.drawText(qrCodeMessage, (w - textWidth) / 2, h + h / 10, paint);
            // 画上二维码
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);
            // 画上图标
            canvas.scale(logoRatio, logoRatio, w / 2, h / 2);
            // The canvas is scaled about the center before the icon is drawn, so a 192-pixel icon
            // on a 1024-pixel code is scaled by 1024 / 5 / 192, about 1.07.
            canvas.drawBitmap(logo, (w - lw) / 2, (h - lh) / 2, null);
        } catch (Exception e) {
            e.getStackTrace();
            content = null;
        }
        // Both source bitmaps are recycled, so callers must not use the passed QR bitmap after
        // this call.
        qrCodeBitmap.recycle();
        logo.recycle();
        return content;
    }

    /**
     * Exports the room at index and, from its callback, starts the next room, so rooms are
     * exported one after another rather than in parallel.
     */
    private void exportRoomsFrom(final File file, final boolean hard, int index) {
        final NetworkAddressConfig config = rooms.get(index).config;
        // 更新进度
        postIfAlive(() -> {
            // The counter is one-based, so the first room reads (1/n) with n taken from
            // exportTotal.
            dialog.setMessage(String.format(progressFormat,
                    config.name + "(" + (index + 1) + "/" + exportTotal + ")"
            ));
        });
        // create sharing instance
        final NetworkSharing.SharedNetwork sn = new NetworkSharing.SharedNetwork(
                network.getLocalId(),
                network.getManagerId(),
                hard,
                "tags",
                config.tagID
        );

        // export rooms
        CoreData.getInstance().account.session.generateShareString(sn, SdkUtil.getPackageName(), (code, __, content) -> {
            // save image
            saveQrImage(file, config, code, content);
            // next
            int next = index + 1;
            // The chain stops at the end of rooms or after a cancel; in both cases the result
            // dialog shows how many images were written.
            if (next < rooms.size() && !exportCancelled) {
                exportRoomsFrom(file, hard, next);
                return;
            }
            // end
            showExportResult(file);
        });
    }
}
