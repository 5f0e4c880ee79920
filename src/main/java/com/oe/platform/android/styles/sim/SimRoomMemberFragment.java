package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.room.MemberEditorBase;
import com.oe.platform.android.util.CategoryList;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.Command;
import com.ws.up.frame.network.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Room Member Page.</p>
 */
public class SimRoomMemberFragment extends BaseFragment {

    private static final String TAG = SimRoomMemberFragment.class.getSimpleName();

    /**
     * Stays at this placeholder when the arguments carry no "uniId".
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
            goBack();
        });

        if (home == null) {
            home = findHome();
        }
        if (home == null) {
            UiUtils.showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
        } else {
            View view = rootView.findViewById(R.id.edit_member);

            /* edit room member */
            MemberEditorBase base = new MemberEditorBase(SimRoomMemberFragment.this, view) {

                private ArrayList<Target> memberTargets = new ArrayList<>();
                private ArrayList<Target> nonMemberTargets = new ArrayList<>();
                // The lists are filled once, on the first call to either getMembers or
                // getNonMembers; later calls return the same lists.
                private boolean loaded = false;

                // Splits every device and group into members and non-members by matching ids
                // against this room's members. Devices are listed before groups. For example, 5
                // devices with 2 in the room give 2 members and 3 non-members.
                private void loadTargets() {
                    List<Model.Device> devices = home.getDevices();
                    List<Model.Group> groups = home.getGroups();
                    List<Model.RoomMember> joinedMembers = home.getRoomMembers(roomId);

                    /* devices */
                    if (!devices.isEmpty()) {
                        for (int i = 0; i < devices.size(); i++) {
                            Model.Device device = devices.get(i);
                            boolean isMember = false;
                            for (Model.RoomMember memberInfo : joinedMembers) {
                                if (memberInfo.targetId.equals(device.id)) {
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
                            Model.Group group = groups.get(i);
                            boolean isMember = false;
                            for (Model.RoomMember memberInfo : joinedMembers) {
                                if (memberInfo.targetId.equals(group.id)) {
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
                public Command createRemoveCommand(UniId roomId, UniId targetId) {
                    return new Command.RemoveRoomMember(roomId, targetId);
                }

                @Override
                public List<Target> getMembers() {
                    if (!loaded) {
                        loaded = true;
                        loadTargets();
                    }
                    return memberTargets;
                }

                @Override
                protected boolean confirmTarget(Target target) {
                    runInBackground(() -> {
                        /* check if device joined more than one rooms */
                        List<Model.RoomMember> joinedRooms = home.getJoinedRooms(target.uniId());
                        if (joinedRooms != null && !joinedRooms.isEmpty()) {
                            boolean showDialog = true;
                            // One joined room triggers the notice only when it is a different
                            // room. Two or more always do. For example, a target only in room A
                            // triggers nothing while editing A, but shows a count of 1 while
                            // editing B.
                            if (joinedRooms.size() <= 1) {
                                Model.RoomMember joinedRoomInfo = joinedRooms.get(0);
                                showDialog = (joinedRoomInfo != null && !joinedRoomInfo.roomId.equals(roomId));
                            }
                            boolean finalShowDialog = showDialog;
                            runOnUi(() -> {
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
                public Command createAddCommand(UniId roomId, UniId targetId) {
                    // The constructor takes the target before the room, the reverse of this
                    // method's parameters.
                    Model.RoomMember msg = new Model.RoomMember(home.getId(), targetId, roomId);
                    return new Command.AddRoomMember(msg);
                }

                @Override
                public List<Target> getNonMembers() {
                    if (!loaded) {
                        loaded = true;
                        loadTargets();
                    }
                    return nonMemberTargets;
                }

                @Override
                public List<SearchView.Selection<Integer>> getFilters() {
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
            // Binds after all overrides are defined, so the editor can call getMembers and
            // getNonMembers.
            base.bind(home, roomId);
        }
        return rootView;
    }

    @Override
    protected ViewGroup getContentRoot() {
        titleLayout.setTag(true);
        return titleLayout;
    }
}
