/*
 * Edits a room tag of the current network: its name, its cover and, through SimEditRoomMember, its
 * members. The "uniId" argument selects the mode. With it, an existing room is edited. Without it,
 * a random id is made, and the room is created on the network only when the user saves or taps the
 * member count. A cover can come from the camera, the gallery or a built-in grid: existing rooms
 * get it applied at once through updateRoomCover, while new rooms hold it in pendingCoverPath
 * until the room is created. A listener added in createContentView and removed in
 * onViewDestroyedHook refreshes the device and group counts when this room's config changes.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionRequester;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.constant.IconResIds;
import com.oe.platform.android.util.FileUtils;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.w.IntCallback;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.GridLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodeNames;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.ErrorCodes;
import com.ws.utils.logging.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoomEditFragment extends TitleBarFragment {

    private static final String TAG = RoomEditFragment.class.getSimpleName();

    /**
     * An all-zero placeholder; createContentView always replaces it before the listeners are set
     * up.
     */
    private UniId roomId = new UniId(0L, 0L);

    /**
     * 是否为新房间
     * 新房间先编辑再上传
     */
    private boolean isNewRoom = true;

    private RelativeLayout titleLayout;
    private TintImageView backButton;
    private LinearLayout coverLayout;
    private LinearLayout countLayout;
    private ImageView coverImage;
    private EditText nameInput;
    private TextView countText;
    private TextView saveButton;

    //保存旧的房间名称
    private String originalName = null;
    //待保存的封面地址或图片自定义
    private String pendingCoverPath;

    /**
     * Must run after createContentView has found the views and network is known, because the
     * handlers use them directly.
     */
    private void setupListeners() {
        backButton.setOnClickListener(v -> {
            popBackStackSafely();
        });

        coverLayout.setOnClickListener((coverAction) -> {
            UiUtils.showBottomDialog(getActivity(), R.layout.dialog_pick_room_cover_multi, (dialog, view) -> {
                //拍照
                view.findViewById(R.id.tv_take_by_camera).setOnClickListener(v1 -> {
                    // The camera and gallery are started on the activity with request codes 2001
                    // and 2000. Their results come back through dispatchActivityResult under the
                    // same codes.
                    new PermissionRequester(this).requestEach("android.permission.CAMERA").subscribe((result) -> {
                        if (result.granted) {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                getActivity().startActivityForResult(intent, 2001);
                            } catch (Exception e) {
                                UiUtils.showShortToastRes(R.string.check_camera);
                            }
                        } else {
                            showConfirmDialog(getString(R.string.need_camera_to_take_picture));
                        }
                    });
                });
                //选择本机图片
                view.findViewById(R.id.tv_use_local).setOnClickListener(v2 -> {
                    new PermissionRequester(this).requestEach("android.permission.READ_EXTERNAL_STORAGE").subscribe((fr) -> {
                        if (fr.granted) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            getActivity().startActivityForResult(intent, 2000);
                        } else {
                            showConfirmDialog(UiUtils.getStringRes(R.string.need_to_read_storage_for_picture));
                        }
                    });
                    // Closes the dialog at once, before the permission result. The camera path
                    // closes it only when permission is granted.
                    dialog.dismiss();
                });
                view.findViewById(R.id.tv_cancel).setOnClickListener(v2 -> dialog.dismiss());
                RecyclerView rvView = (com.oe.platform.android.widget.replace.RecyclerView) view.findViewById(R.id.rv_cover);
                // Receives the grid position after CoverAdapter has already recorded that cover,
                // then shows the matching navIcons entry.
                CoverAdapter coverAdapter = new CoverAdapter((i) -> {
                    dialog.dismiss();
                    loadImageResource(coverImage, IconResIds.navIcons[i]);
                });
                rvView.setAdapter(coverAdapter);
                rvView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            });
        });

        // A new room has no network entry yet, so there is nothing to count.
        if (isNewRoom) {
            countText.setText(R.string.click_to_add);
        } else {
            refreshCounts();
        }

        countLayout.setOnClickListener(v -> {
            if (isNewRoom) {
                final String tagName = nameInput.getText().toString();
                if (TextUtils.isEmpty(tagName)) {
                    UiUtils.showToastRes(R.string.please_input_room_name, false);
                } else if (!network.isSelfManager()) {
                    UiUtils.showToastRes(R.string.admin_permission_req, false);
                } else {
                    // Disabled to block repeat taps until saveRoomName's listener enables it
                    // again. On success, the member editor opens.
                    v.setEnabled(false);
                    saveRoomName(v, tagName, true);
                }
            } else {
                openMemberEditor();
            }
        });

        saveButton.setOnClickListener((v) -> {
            // Disabled against double submission. It is enabled again only when a rename fails;
            // the other paths leave the screen.
            saveButton.setEnabled(false);

            final String tagName = nameInput.getText().toString();
            // Renames only when both names are non-empty and different, e.g. "Kitchen" → "Kitchen
            // 2". An empty originalName with typed text creates the room instead; any other case
            // just goes back.
            boolean modifyTagName = !TextUtils.isEmpty(originalName) && !TextUtils.isEmpty(tagName) && !originalName.equals(tagName);
            if (modifyTagName) {
                //验证修改房名称
                NetTrans transTagModify = new NetTrans.TransTagModify(roomId, tagName);
                transTagModify.setListener((transaction, result, data) -> {
                    if (result == ErrorCodes.CommonCodes.ok) {
                        popBackStackSafely();
                    } else {
                        UiUtils.showShortToast(ErrorCodeNames.getMessage(result));
                        // Enables the button again only if the fragment is still alive when the
                        // failure arrives.
                        postIfAlive(() -> {
                            v.setEnabled(true);
                        });
                    }
                });
                SdkUtil.sendRequest(transTagModify);
            } else if (!TextUtils.isEmpty(tagName) && TextUtils.isEmpty(originalName)) {
                //先上传在修改
                saveRoomName(v, tagName, false);
            } else {
                //数据没有变更直接回退
                popBackStackSafely();
            }
        });
    }

    /**
     * Counts the room's sub-items. Each target is counted as a device if it has a device config,
     * as a group if it only has a node config, and is skipped otherwise. Example: 3 devices and 1
     * group give "3" + devices label + "1" + groups label.
     */
    private void refreshCounts() {
        runBackgroundTask(() -> {
            List<NetworkConfig.NetworkTripleConfig> ads = network.getSubItems(roomId);
            List<NetworkConfig.DeviceBaseConfig> sdevices = new ArrayList<>();
            List<NetworkConfig.ContentTrans> sgroups = new ArrayList<>();
            if (null != ads && !ads.isEmpty()) {
                //设备数量
                for (int i = 0; i < ads.size(); i++) {
                    UniId tagid = ads.get(i).targetID;
                    NetworkConfig.DeviceBaseConfig devObj = network.getConfigOrLocal(tagid);
                    NetworkConfig.ContentTrans grpObj = network.getNodeConfig(tagid);
                    if (devObj != null) {
                        sdevices.add(devObj);
                    } else if (grpObj != null) {
                        sgroups.add(grpObj);
                    }
                }
            }
            // The text is posted through postIfAlive, so a late result after the view is gone is
            // dropped.
            postIfAlive(() -> {
                countText.setText(sdevices.size() + getString(R.string.classifer_devices) + sgroups.size() + getString(R.string.classifer_groups));
            });
        });
    }

    private void openMemberEditor() {
        final Bundle params = new Bundle();
        params.putString("uniId", roomId.toString());
        navigateTo(SimEditRoomMember.class, params);
    }

    private void saveRoomName(View v, String tagName, boolean openMembers) {
        NetworkConfig.NetworkAddressConfig newAddTagCfg =
                new NetworkConfig.NetworkAddressConfig(network.getLocalId(),
                        roomId,
                        tagName,
                        0);
        NetTrans transTagOpr = new NetTrans.TransTagAdd(newAddTagCfg);
        // On success the room counts as saved, so later taps on the count open the member editor
        // instead of adding the tag again. v is enabled again whatever the result.
        transTagOpr.setListener((transaction, result, data) -> {
            if (result == ErrorCodes.CommonCodes.ok) {
                originalName = tagName;
                isNewRoom = false;
                if (openMembers) {
                    openMemberEditor();
                } else {
                    popBackStackSafely();
                }
            } else {
                UiUtils.showShortToast(ErrorCodeNames.getMessage(result));
            }
            postIfAlive(() -> {
                v.setEnabled(true);
            });
        });
        SdkUtil.sendRequest(transTagOpr);
        // A pending cover follows the tag add in the network's queue, so that the tag exists.
        if (!TextUtils.isEmpty(pendingCoverPath)) {
            //更新房间封面
            updateRoomCover(roomId, pendingCoverPath);
        }
    }

    /**
     * Always updates the local cover store first. The server update is sent only when path parses
     * as a long, i.e. a built-in grid index such as "4". A file path throws NumberFormatException,
     * which is swallowed, so that cover stays local only.
     */
    private void updateRoomCover(final UniId tagId, String path){
        //修改本地缓存
        Global.roomCoverStore.savePath(network.getLocalId(), tagId, path);
        try {
            //修改服务器缓存
            long touxiang = Long.parseLong(path);
            //发送更新tag icon命令
            NetTrans transOprat =
                    new NetTrans.TransUpdateIcon(6, roomId, touxiang);
            SdkUtil.sendRequest(transOprat);
        } catch (Exception ignored) {

        }
    }

    /**
     * 创建标题栏视图
     */
    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * 创建内容视图
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup window, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_room, window, false);
        titleLayout = view.findViewById(R.id.rl_top);
        backButton = view.findViewById(R.id.iv_back);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        coverLayout = view.findViewById(R.id.ll_cover);
        countLayout = view.findViewById(R.id.ll_count);
        coverImage = view.findViewById(R.id.iv_cover);
        nameInput = view.findViewById(R.id.et_name);
        countText = view.findViewById(R.id.tv_count);
        saveButton = view.findViewById(R.id.tv_save);

        // mutate gives this drawable its own state, so tinting it does not change other users of
        // round_rect_white.
        Drawable drawable = getResources().getDrawable(R.drawable.round_rect_white).mutate();
        DrawableCompat.setTint(drawable, ThemeColors.getThemeMode());
        saveButton.setBackground(drawable);

        Bundle data = getArguments();
        // isNewRoom is true only on the first build. If the view is rebuilt after a save, the
        // arguments are skipped and the saved roomId is kept.
        if (data != null && isNewRoom) { //是否带数据是判断目标
            String devData = data.getString("uniId", "");
            originalName =  data.getString("name", "");
            nameInput.setText(originalName);
            // Puts the cursor after the preset name.
            nameInput.setSelection(originalName.length());
            if(!TextUtils.isEmpty(devData)){
                roomId = new UniId(devData);
                isNewRoom = false;
            }else{
                isNewRoom = true;
                roomId = UniId.randomId();
            }
        } else if (isNewRoom) {
            isNewRoom = true;
            roomId = UniId.randomId();
        }

        if(network == null){
            network = getCurrentNetwork();
        }

        // Without a network the screen shows an error and returns before setupListeners, so its
        // buttons stay inert and no listener is added.
        if(network == null){
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
            return view;
        }

        setupListeners();
        //侦听网络
        CoreData.getInstance().networkListeners.add(roomListener);

        if(isNewRoom){
            loadImageResource(coverImage, R.drawable.default_room_1);
        }else{
            //加载图片 or 默认图片
            Global.imageLoader.loadRoomIconById(roomId, coverImage);
        }

        return view;
    }

    /**
     * 拦截Activity传回的数据
     */
    @Override
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the cover request codes and always reports them consumed, even when the
        // user cancels and data is null. resultCode is not checked.
        if (requestCode == 2000 || requestCode == 2001) {
            if (data == null) {
                return true;
            }

            if (requestCode == 2000) {
                //选择本地图片
                Uri url = data.getData(); // 获得图片的uri
                // The resolved file path is used both to show the image and as the stored cover
                // path.
                String imgurl = FileUtils.getPathFromUri(UiUtils.getContext(), url);

                try {
                    loadImageUrlWithPlaceholder(coverImage, imgurl, R.drawable.room_cover_default);
                } catch (Exception ignored) {
                    Logger.error(TAG, ignored.getLocalizedMessage());
                }

                if (!isNewRoom) {
                    updateRoomCover(roomId, imgurl);
                } else {
                    pendingCoverPath = imgurl;
                }
            } else if (requestCode == 2001) {
                //拍照结果
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return true;
                }
                // Reads the "data" extra: without an output URI, the camera returns a small Bitmap
                // in that extra.
                Bitmap bitmap = (Bitmap) extras.get("data");
                if (bitmap != null) {
                    runBackgroundTask(() -> {
                        try {
                            // Writes the bitmap as a PNG named after the current millisecond time
                            // in the root of external storage; the quality value has no effect on
                            // lossless PNG.
                            String filename = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".png";
                            boolean saved;
                            try (FileOutputStream out = new FileOutputStream(filename)) {
                                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                            if (saved) {
                                if(null != coverImage){
                                    // The image load is posted rather than called directly from
                                    // inside the background task.
                                    UiUtils.post(() -> {
                                        loadImageUrlWithPlaceholder(coverImage, filename, R.drawable.room_cover_default);
                                    });
                                }

                                if (!isNewRoom) {
                                    updateRoomCover(roomId, filename);
                                } else {
                                    pendingCoverPath = filename;
                                }
                                Logger.debug(TAG, "" + pendingCoverPath);
                            } else {
                                UiUtils.showToastRes(R.string.pic_save_failed, false);
                            }
                        } catch (IOException e) {
                            Logger.error(TAG, e.getLocalizedMessage());
                        }
                    });
                }
            }

            return true;
        }
        return super.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewDestroyedHook() {
        // Pairs with the addListener call in createContentView, so a closed screen no longer
        // refreshes counts.
        CoreData.getInstance().networkListeners.remove(roomListener);
        super.onViewDestroyedHook();
    }

    private NetworkEventDispatcher.NoOpNetworkListener roomListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onAddressChanged(GlobalNetwork network, NetworkConfig.NetworkAddressConfig cfg, int result) {
            // Events for other tags are ignored; only this room's changes trigger a recount.
            if (cfg.tagID.equals(roomId)) {
                refreshCounts();
            }
        }

        @Override
        public void onTripleChanged(GlobalNetwork network, NetworkConfig.NetworkTripleConfig cfg, int result) {
            if (cfg.tagID.equals(roomId)) {
                refreshCounts();
            }
        }
    };

    private class CoverAdapter extends RecyclerView.Adapter<CoverViewHolder> {
        private IntCallback listener;

        CoverAdapter(IntCallback listener) {
            this.listener = listener;
        }

        /**
         * Labels are read at the same index as IconResIds.navIcons, and getItemCount uses
         * navIcons' length, so this array needs at least that many entries.
         */
        private int[] coverResIds = new int[]{
                R.string.office,
                R.string.office,
                                R.string.kitchen,
                R.string.basement,
                R.string.children_room,
                R.string.back_yard,
                R.string.back_yard,
                R.string.living_room,
                R.string.study,
                R.string.bedroom,
                R.string.toilet,
                R.string.balcony,
        };

        @Override
        public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CoverViewHolder(getLayoutInflater().inflate(R.layout.item_room_cover, parent, false));
        }

        @Override
        public void onBindViewHolder(CoverViewHolder holder, final int position) {
            holder.name.setText(coverResIds[position]);
            loadImageResource(holder.icon, IconResIds.navIcons[position]);
            holder.itemView.setOnClickListener((v) -> {
                if(isNewRoom){
                    // Stores the cover as its decimal position, e.g. position 3 becomes "3", which
                    // updateRoomCover can parse and send to the server.
                    pendingCoverPath = "" + position;
                }else{
                    updateRoomCover(roomId, "" + position);
                }
                if (listener != null) {
                    listener.onValue(position);
                }
            });

        }

        @Override
        public int getItemCount() {
            return IconResIds.navIcons.length;
        }
    }

    private class CoverViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public CoverViewHolder(View ivHolder) {
            super(ivHolder);
            icon = ivHolder.findViewById(R.id.iv);
            name = ivHolder.findViewById(R.id.tv);
        }
    }
}
