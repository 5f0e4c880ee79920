/*
 * Lets the user choose which devices and groups belong to the room named by the "uniId" argument.
 * createContentView reads that id. When a network is present, it builds a MemberSelector subclass
 * that sorts every device and group into members and non-members, creates tag item add and remove
 * requests and supplies category filters, and bind then hands it the network and room id. Before
 * an add, a background check warns when the target is already linked to another room, without
 * blocking the add.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.targetedit.MemberSelector;
import com.oe.platform.android.util.CategoryList;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Room Member Page.</p>
 */
public class SimRoomMemberFragment extends TitleBarFragment {

    private static final String TAG = SimRoomMemberFragment.class.getSimpleName();

    /**
     * Stays at the zero id when the arguments lack a non-empty uniId.
     */
    private UniId roomId = new UniId(0, 0);

    private RelativeLayout titleLayout;
    private TintImageView closeButton;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_room_member, parent, false);
        titleLayout = rootView.findViewById(R.id.rl_title);
        closeButton = rootView.findViewById(R.id.iv_close);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String from = bundle.getString("uniId", "");
            if (!TextUtils.isEmpty(from)) {
                this.roomId = new UniId(from);
            }
        }

        /* click empty area do nothing, prevent to click through */
        rootView.setOnClickListener((v) -> {
        });

        closeButton.setOnClickListener(v -> {
            popBackStackSafely();
        });

        if (network == null) {
            network = getCurrentNetwork();
        }
        // Without a network only the close button works, and error toast 1004 is shown.
        if (network == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
        } else {
            View view = rootView.findViewById(R.id.edit_member);

            /* edit room member */
            MemberSelector base = new MemberSelector(SimRoomMemberFragment.this, view) {

                private ArrayList<Target> memberTargets = new ArrayList<>();
                private ArrayList<Target> nonMemberTargets = new ArrayList<>();
                // The lists are filled once, on the first call to either getLocateIcon or
                // getCandidates; later calls return the same lists.
                private boolean loaded = false;

                // Compares every device and group against the room's links with nested loops,
                // matching devices on devId and groups on groupId against each link's targetID.
                // Devices go into both lists before groups. Example: devices A and B with a single
                // link to B put B in memberTargets and A in nonMemberTargets.
                private void loadTargets() {
                    List<NetworkConfig.DeviceBaseConfig> devices = network.getAllConfigs();
                    List<NetworkConfig.ContentTrans> groups = network.getAllNodes();
                    List<NetworkConfig.NetworkTripleConfig> joinedMembers = network.getSubItems(roomId);

                    /* devices */
                    if (!devices.isEmpty()) {
                        for (int i = 0; i < devices.size(); i++) {
                            NetworkConfig.DeviceBaseConfig device = devices.get(i);
                            boolean isMember = false;
                            for (NetworkConfig.NetworkTripleConfig memberInfo : joinedMembers) {
                                if (memberInfo.targetID.equals(device.devId)) {
                                    isMember = true;
                                    break;
                                }
                            }

                            Target target = new Target(device);
                            if (isMember) {
                                memberTargets.add(target);
                            } else {
                                nonMemberTargets.add(target);
                            }
                        }
                    }

                    /* groups */
                    if (!groups.isEmpty()) {
                        for (int i = 0; i < groups.size(); i++) {
                            NetworkConfig.ContentTrans group = groups.get(i);
                            boolean isMember = false;
                            for (NetworkConfig.NetworkTripleConfig memberInfo : joinedMembers) {
                                if (memberInfo.targetID.equals(group.groupId)) {
                                    isMember = true;
                                    break;
                                }
                            }
                            Target target = new Target(group);
                            if (isMember) {
                                memberTargets.add(target);
                            } else {
                                nonMemberTargets.add(target);
                            }
                        }
                    }
                }

                @Override
                public NetTrans createRemoveRequest(UniId roomId, UniId targetId) {
                    return new NetTrans.TransTagItemDel(roomId, targetId);
                }

                @Override
                public List<Target> getLocateIcon() {
                    // Shares the loaded flag with getCandidates, so whichever runs first fills
                    // both lists.
                    if (!loaded) {
                        loaded = true;
                        loadTargets();
                    }
                    return memberTargets;
                }

                @Override
                protected boolean canAdd(Target target) {
                    // Always allows the add; the room check runs in the background and only shows
                    // a toast.
                    runBackgroundTask(() -> {
                        /* check if device joined more than one rooms */
                        List<NetworkConfig.NetworkTripleConfig> joinedRooms = network.getSubItemsOf(target.uniId());
                        if (joinedRooms != null && !joinedRooms.isEmpty()) {
                            boolean showDialog = true;
                            // With exactly one linked room, the toast appears only if that room is
                            // not this one; with two or more it always appears. Example: a target
                            // linked only to this room gives no toast, while one linked to a
                            // single different room gives a toast with count 1.
                            if (joinedRooms.size() <= 1) {
                                NetworkConfig.NetworkTripleConfig joinedRoomInfo = joinedRooms.get(0);
                                showDialog = (joinedRoomInfo != null && !joinedRoomInfo.tagID.equals(roomId));
                            }
                            boolean finalShowDialog = showDialog;
                            runOnUiThread(() -> {
                                if (finalShowDialog) {
                                    /* show alert */
                                    Toast.makeText(UiUtils.getContext(), UiUtils.formatString(R.string.joned_more_than_one_rooms, joinedRooms.size()), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    return true;
                }

                @Override
                public NetTrans createAddRequest(UniId roomId, UniId targetId) {
                    // The link is built as local id, target, room, matching the targetID and tagID
                    // fields read elsewhere in this file.
                    NetworkConfig.NetworkTripleConfig msg = new NetworkConfig.NetworkTripleConfig(network.getLocalId(), targetId, roomId);
                    return new NetTrans.TransTagItemAdd(msg);
                }

                @Override
                public List<Target> getCandidates() {
                    if (!loaded) {
                        loaded = true;
                        loadTargets();
                    }
                    return nonMemberTargets;
                }

                @Override
                public List<SearchView.Selection<Integer>> getIcon() {
                    /* filter editor's label container */
                    return new ArrayList<SearchView.Selection<Integer>>() {{
                        add(CategoryList.allCategory);
                        add(CategoryList.lightCategory);
                        add(CategoryList.socketCategory);
                        add(CategoryList.curtainCategory);
                        add(CategoryList.remoteCategory);
                        add(CategoryList.doorSensorCategory);
                        add(CategoryList.pirCategory);
                        add(CategoryList.sensorCategory);
                        add(CategoryList.relayCategory);
                        add(CategoryList.authPanelCategory);
                        add(CategoryList.otherCategory);
                    }};
                }
            };
            // Binds after all overrides are defined, so the editor can call getLocateIcon and
            // getCandidates.
            base.bind(network, roomId);
        }
        return rootView;
    }

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on titleLayout having been found in createContentView.
        titleLayout.setTag(true);
        return titleLayout;
    }
}
