/*
 * Creates a room or edits an existing one. createContentView reads the arguments to choose between
 * the two, fixes roomId, and binds the click handlers only when a network is available. A new room
 * is sent to the network by submitNewRoom, either from the save button or from the member count
 * row, which then opens SimRoomMemberFragment; after that the fragment treats the room as
 * existing. Covers come from the camera or gallery through dispatchActivityResult, or from the
 * preset grid in RoomCoverAdapter. They are applied at once for an existing room or held in
 * pendingCoverPath until creation, and the member count is recomputed in the background whenever a
 * network event touches this room.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.oe.platform.android.widget.replace.RecyclerView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>New/Edit Room Page.</p>
 */
public class SimEditRoomFragment extends TitleBarFragment {

    private static final String TAG = SimEditRoomFragment.class.getSimpleName();

    /**
     * Placeholder id; createContentView replaces it with the id from the arguments or a random one
     * before any request is built.
     */
    private UniId roomId = new UniId(0, 0);
    /**
     * Starts true so that createContentView reads the arguments. It turns false once the arguments
     * name a room or submitNewRoom succeeds, and later view recreations then keep the current
     * roomId.
     */
    private boolean isNewRoom = true;
    /**
     * Name the room had when the page opened or when it was last created here; the save button's
     * listener compares the input against it to choose between rename and create.
     */
    private String originalName = null;
    /**
     * Holds either an image file path or a preset cover index as a decimal string, such as "4". It
     * is applied only when the room is created, because a new room does not exist yet.
     */
    private String pendingCoverPath;

    private RelativeLayout layoutTop;
    private TintImageView backButton;
    private TextView titleView;
    private LinearLayout coverLayout, countLayout;
    private ImageView coverView;
    private EditText nameInput;
    private TextView countView, saveView;

    /**
     * Counts the room's members on a background thread. A member whose target resolves to a device
     * config counts as a device, otherwise one resolving to a node config counts as a group, and
     * any other is skipped. For 3 members resolving to 2 devices and 1 group, the text reads 2,
     * the devices label, 1, the groups label. The text is posted only while the fragment is alive.
     */
    private void refreshCount() {
        runBackgroundTask(() -> {
            List<NetworkConfig.NetworkTripleConfig> roomMembers = network.getSubItems(roomId);
            List<NetworkConfig.DeviceBaseConfig> devices = new ArrayList<>();
            List<NetworkConfig.ContentTrans> groups = new ArrayList<>();
            if (roomMembers != null && !roomMembers.isEmpty()) {
                for (int i = 0; i < roomMembers.size(); i++) {
                    NetworkConfig.NetworkTripleConfig roomMember = roomMembers.get(i);
                    UniId targetId = roomMember.targetID;
                    NetworkConfig.DeviceBaseConfig device = network.getConfigOrLocal(targetId);
                    NetworkConfig.ContentTrans group = network.getNodeConfig(targetId);
                    if (device != null) {
                        devices.add(device);
                    } else if (group != null) {
                        groups.add(group);
                    }
                }
            }

            postIfAlive(() -> {
                countView.setText(devices.size() + getString(R.string.classifer_devices) + groups.size() + getString(R.string.classifer_groups));
            });
        });
    }

    /**
     * Passes roomId as a string under "uniId", the key SimRoomMemberFragment reads.
     */
    private void openMemberPage() {
        Bundle bundle = new Bundle();
        bundle.putString("uniId", roomId.toString());
        openFragmentWith(SimRoomMemberFragment.class, bundle);
    }

    /**
     * Sends a tag add built from the local id, roomId and the given name. On code 0 the page
     * switches to edit mode and either opens the member page or leaves; code 1 shows a timeout
     * toast and any other code an internal error toast. The view is re-enabled in every case, so
     * callers disable it first to block repeated submits.
     */
    private void submitNewRoom(View view, String name, boolean openMemberPage) {
        NetworkConfig.NetworkAddressConfig req = new NetworkConfig.NetworkAddressConfig(network.getLocalId(), roomId, name, 0);
        NetTrans cmd = new NetTrans.TransTagAdd(req);
        cmd.setListener((res, errorCode, msg) -> {
            switch (errorCode) {
                case 0:
                    originalName = name;
                    isNewRoom = false;
                    if (openMemberPage) {
                        openMemberPage();
                    } else {
                        popBackStackSafely();
                    }
                    break;
                case 1:
                    UiUtils.showToastRes(R.string.timeout, false);
                    break;
                default:
                    UiUtils.showToastRes(R.string.internal_error, false);
                    break;
            }
            postIfAlive(() -> {
                view.setEnabled(true);
            });
        });
        SdkUtil.sendRequest(cmd);
        /* save cover after the room add, which the network's queue runs first */
        if (!TextUtils.isEmpty(pendingCoverPath)) {
            // The cover is stored right after the add is issued, without waiting for its result,
            // so the local cover is kept even when the add later reports an error.
            updateRoomCover(roomId, pendingCoverPath);
        }
    }

    /**
     * Stores any cover string locally, but only a string that parses as a long, a preset index
     * such as "4", is also sent to the server. A file path throws in parseLong and stays local
     * only. The server request uses the field roomId.
     */
    private void updateRoomCover(UniId roomId, String coverString) {
        /* update local cover */
        Global.roomCoverStore.savePath(network.getLocalId(), roomId, coverString);
        /* update server cover */
        try {
            long id = Long.parseLong(coverString);
            SdkUtil.sendRequest(new NetTrans.TransUpdateIcon(6, this.roomId, id));
        } catch (Exception ignoreError) {
        }
    }

    /**
     * Binds the cover picker, the member count row and the save button; createContentView calls it
     * only when a network is present.
     */
    private void bindListeners() {
        backButton.setOnClickListener(v -> popBackStackSafely());

        coverLayout.setOnClickListener(v -> {
            // The bottom dialog offers the camera, a local image and a grid of preset covers; the
            // first two finish in dispatchActivityResult through request codes 2001 and 2000.
            UiUtils.showBottomDialog(getActivity(), R.layout.dialog_pick_room_cover_multi, (dialog, view) -> {
                view.findViewById(R.id.tv_take_by_camera).setOnClickListener(view1 -> {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    dialog.dismiss();
                    getActivity().startActivityForResult(intent, 2001);
                });
                view.findViewById(R.id.tv_use_local).setOnClickListener(view2 -> {
                    Intent intent = new Intent();
                    /* judge version number */
                    if (Build.VERSION.SDK_INT < 19) {
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                    } else {
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                    }
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    getActivity().startActivityForResult(intent, 2000);
                    dialog.dismiss();
                });

                RecyclerView rv = view.findViewById(R.id.rv_cover);
                // Runs after the adapter's own click handler has recorded the index, and only
                // previews the chosen preset in coverView.
                RoomCoverAdapter adapter = new RoomCoverAdapter((position) -> {
                    dialog.dismiss();
                    loadImageResource(coverView, IconResIds.navIcons[position]);
                });
                rv.setAdapter(adapter);
                // Three presets per row.
                rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            });
        });

        // A new room has no members yet, so the row invites adding instead of showing a count.
        if (isNewRoom) {
            countView.setText(R.string.click_to_add);
        } else {
            refreshCount();
        }
        // For a new room the row first creates the room from the typed name, which needs a
        // non-empty name and manager rights, and then opens the member page; an existing room
        // opens it directly.
        countLayout.setOnClickListener(v -> {
            if (isNewRoom) {
                /* click to add at first */
                String name = nameInput.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    UiUtils.showToastRes(R.string.please_input_room_name, false);
                } else {
                    if (network.isSelfManager()) {
                        // Stays disabled until submitNewRoom's listener re-enables it, so repeated
                        // taps do not send duplicate adds.
                        v.setEnabled(false);
                        submitNewRoom(v, name, true);
                    } else {
                        UiUtils.showToastRes(R.string.admin_permission_req, false);
                    }
                }
            } else {
                openMemberPage();
            }
        });

        // Chooses by name. A non-empty name that differs from a non-empty originalName renames the
        // room, a non-empty name with no originalName creates it, and anything else just leaves.
        // Example: originalName "Kitchen" and input "Hall" sends a tag modify.
        saveView.setOnClickListener(v -> {
            v.setEnabled(false);

            /* save name */
            String name = nameInput.getText().toString();
            if (!TextUtils.isEmpty(originalName) && !TextUtils.isEmpty(name) && !originalName.equals(name)) {
                /* 修改名称 */
                NetTrans cmd = new NetTrans.TransTagModify(roomId, name);
                // On success the page closes with the button still disabled; only failures
                // re-enable it so the user can retry.
                cmd.setListener((res, errorCode, msg) -> {
                    switch (errorCode) {
                        case 0:
                            popBackStackSafely();
                            break;
                        case 1:
                            UiUtils.showToastRes(R.string.timeout, false);
                            postIfAlive(() -> {
                                v.setEnabled(true);
                            });
                            break;
                        default:
                            UiUtils.showToastRes(R.string.internal_error, false);
                            postIfAlive(() -> {
                                v.setEnabled(true);
                            });
                            break;
                    }
                });
                SdkUtil.sendRequest(cmd);
            } else if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(originalName)) {
                /* 新建 */
                submitNewRoom(v, name, false);
            } else {
                // Reached for an unchanged or empty name. Any pending cover went out with the
                // room's add.
                popBackStackSafely();
            }
        });
    }

    /**
     * Handles request codes 2000 (gallery) and 2001 (camera) and always reports them handled; any
     * other code goes to the superclass.
     */
    @Override
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled;
        if (requestCode == 2000 || requestCode == 2001) {
            if (data == null) {
                UiUtils.showToastWithDuration(getString(R.string.data_is_null), 0);
            } else {
                switch (requestCode) {
                    /* from camera */
                    case 2001:
                        Bundle extras = data.getExtras();
                        if (extras == null) {
                            // Returning here still marks the result handled.
                            return true;
                        }
                        // The camera result carries its image as a Bitmap under the "data" extra.
                        // It is written to a PNG before use because the cover is stored as a path.
                        Bitmap bitmap = (Bitmap) extras.get("data");
                        if (bitmap != null) {
                            runBackgroundTask(() -> {
                                try {
                                    // Named by the current time in milliseconds under the external
                                    // storage root, so each capture gets its own file.
                                    String path = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".png";
                                    FileOutputStream os = new FileOutputStream(path);
                                    boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                    if (success) {
                                        if (coverView != null) {
                                            // Image loading touches views, so it is moved back
                                            // from the background task to the main thread.
                                            UiUtils.runOnMainThread(() -> {
                                                loadImageUrlWithPlaceholder(coverView, path, R.drawable.room_cover_default);
                                            });
                                        }
                                        // An existing room gets the cover at once; a new room
                                        // keeps it until it is created.
                                        if (!isNewRoom) {
                                            updateRoomCover(roomId, path);
                                        } else {
                                            pendingCoverPath = path;
                                        }
                                    } else {
                                        UiUtils.showToastRes(R.string.pic_save_failed, false);
                                    }
                                } catch (FileNotFoundException e) {
                                }
                            });
                        }
                        break;

                    /* from gallery */
                    case 2000:
                        Uri uri = data.getData();
                        // Resolves the content Uri to a file path, since the cover store and the
                        // image loader take paths.
                        String path = FileUtils.getPathFromUri(UiUtils.getContext(), uri);
                        // A failed preview is ignored; the path is still recorded below.
                        try {
                            loadImageUrlWithPlaceholder(coverView, path, R.drawable.room_cover_default);
                        } catch (Exception ignoreError) {
                        }
                        if (!isNewRoom) {
                            updateRoomCover(roomId, path);
                        } else {
                            pendingCoverPath = path;
                        }
                        break;
                }
            }
            handled = true;
        } else {
            handled = super.dispatchActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * Refreshes the count only for events about this room. It is registered in createContentView
     * and unregistered in onViewDestroyedHook.
     */
    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onAddressChanged(GlobalNetwork network, NetworkConfig.NetworkAddressConfig status, int networkId) {
            // Fires for address changes; only a change to this room refreshes the count.
            if (status.tagID.equals(roomId)) {
                refreshCount();
            }
        }

        @Override
        public void onTripleChanged(GlobalNetwork network, NetworkConfig.NetworkTripleConfig info, int networkId) {
            // Fires when a member link changes; tagID is the room side of the link, as in the
            // links SimRoomMemberFragment builds.
            if (info.tagID.equals(roomId)) {
                refreshCount();
            }
        }
    };

    /**
     * Runs on each view creation. It binds the views and resolves roomId from the arguments, then
     * binds listeners and registers for network events if a network is present.
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_room, parent, false);
        layoutTop = rootView.findViewById(R.id.rl_top);
        backButton = rootView.findViewById(R.id.iv_back);
        titleView = rootView.findViewById(R.id.tv_title);
        coverLayout = rootView.findViewById(R.id.ll_cover);
        countLayout = rootView.findViewById(R.id.ll_count);
        coverView = rootView.findViewById(R.id.iv_cover);
        nameInput = rootView.findViewById(R.id.et_name);
        countView = rootView.findViewById(R.id.tv_count);
        saveView = rootView.findViewById(R.id.tv_save);
        // mutate gives this view its own drawable, so the theme tint does not spread to other
        // users of the same resource.
        Drawable saveBg = getResources().getDrawable(R.drawable.round_rect_white).mutate();
        DrawableCompat.setTint(saveBg, ThemeColors.getThemeMode());
        saveView.setBackground(saveBg);

        Bundle bundle = getArguments();
        // Arguments are read only while isNewRoom is true, so once a room exists a recreated view
        // keeps its roomId instead of drawing a new random one.
        if (bundle != null && isNewRoom) {
            /* edit */
            String from = bundle.getString("uniId", "");
            // Defaults to an empty string so that setSelection below can read its length.
            originalName = bundle.getString("name", "");

            nameInput.setText(originalName);
            nameInput.setSelection(originalName.length());

            // An empty uniId keeps the prefilled name but makes a new room with a random id.
            if (!TextUtils.isEmpty(from)) {
                roomId = new UniId(from);
                isNewRoom = false;
            } else {
                /* bad arguments, convert to new room */
                isNewRoom = true;
                roomId = UniId.randomId();
            }
        } else if (isNewRoom) {
            /* new */
            isNewRoom = true;
            roomId = UniId.randomId();
        }

        if (network == null) {
            network = getCurrentNetwork();
        }
        // Without a network no listeners are bound, and only error toast 1004 is shown.
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
        } else {
            bindListeners();
            // Added on every view creation and removed in onViewDestroyedHook, so each view
            // lifetime holds one registration.
            CoreData.getInstance().networkListeners.add(networkListener);

            if (isNewRoom) {
                /* new room */
                loadImageResource(coverView, R.drawable.room_cover_default);
            } else {
                // An existing room loads its stored cover by id.
                Global.imageLoader.loadRoomIconById(roomId, coverView);
            }
        }
        return rootView;
    }

    @Override
    public void onViewDestroyedHook() {
        /* unregister listeners */
        CoreData.getInstance().networkListeners.remove(networkListener);
        super.onViewDestroyedHook();
    }

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on layoutTop having been found in createContentView, so that method must have run
        // first.
        layoutTop.setTag(true);
        return layoutTop;
    }

    /**
     * Grid of preset covers, one cell per entry in IconResIds.navIcons; a cell's position is the
     * cover index that gets stored.
     */
    private class RoomCoverAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

        /**
         * Called with the chosen position after the cell's click handler has stored the cover; the
         * handler skips it when null.
         */
        private IntCallback listener;

        RoomCoverAdapter(IntCallback listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // One cell per preset.
            return IconResIds.navIcons.length;
        }

        /* covers */
        @Override
        public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int position) {
            // Each bind replaces the cell's click handler, so the captured position always matches
            // the current binding.
            loadImageResource((ImageView) viewHolder.itemView, IconResIds.navIcons[position]);
            // A new room keeps the index until it is created; an existing room is updated at once.
            // The dialog's listener runs afterwards.
            viewHolder.itemView.setOnClickListener(v -> {
                /* room cover selected */
                if (isNewRoom) {
                    // Position 4 becomes "4"; because it parses as a long, updateRoomCover later
                    // sends it to the server as well.
                    pendingCoverPath = position + "";   //保存的是图片的索引数字
                } else {
                    /* replace src dynamical */
                    updateRoomCover(roomId, position + "");
                }

                if (listener != null) {
                    listener.onValue(position);
                }
            });
        }

        @Override
        public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a bare ImageView, full width and 88dp high with 6dp padding. The
            // ViewHolder is an empty anonymous subclass because that class is abstract.
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(88));
            int padding = UiUtils.dpToPx(6);
            iv.setPadding(padding, padding, padding, padding);
            iv.setLayoutParams(params);
            return new androidx.recyclerview.widget.RecyclerView.ViewHolder(iv) {
            };
        }
    }
}
