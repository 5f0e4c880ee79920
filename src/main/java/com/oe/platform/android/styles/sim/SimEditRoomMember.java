/*
 * Fragment screen for editing which devices and groups belong to one room, identified by the
 * "uniId" argument. When first asked for a list, its MemberSelector sorts every device config and
 * node into current room members, all other targets, and the subset of those with no sub-items.
 * Adding or toggling a target moves it between these lists, and the check box switches the offered
 * candidates between all targets and that subset. Add and remove requests are built as tag
 * triplets, and a missing network stops the setup with an error toast.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/*
 * Edits the members of a room.
 */

public class SimEditRoomMember extends TitleBarFragment {

  private final static String TAG6 = SimEditRoomMember.class.getSimpleName();

  private TintImageView closeButton;
  private RelativeLayout titleLayout;

  private UniId roomId = new UniId(0, 0);
  /**
   * Targets already in the room; the selector shows them as members.
   */
  private ArrayList<Target> roomTargets = new ArrayList<>();
  /**
   * Every target outside the room; offered as candidates while the check box is checked.
   */
  private ArrayList<Target> allTargets = new ArrayList<>();
  /**
   * Targets outside the room whose sub-item count is below 1; the default candidate list.
   */
  private ArrayList<Target> availableTargets = new ArrayList<>();

  @Override
  protected ViewGroup createTitleBar() {
    titleLayout.setTag(true);
    return titleLayout;
  }

  @Override
  protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    LinearLayout view = (LinearLayout) inflater
        .inflate(R.layout.frag_sim_edit_room_member, container, false);

    titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);

    closeButton = (TintImageView) view.findViewById(R.id.iv_close);

    // roomId stays UniId(0, 0) when no uniId argument is given.
    Bundle args = getArguments();
    if (args != null) {
      String data = args.getString("uniId", "");
      if (!TextUtils.isEmpty(data)) {
        roomId = new UniId(data);
      }
    }

    // Consume clicks on the content area
    view.setOnClickListener(b -> {
    });

    closeButton.setOnClickListener(b -> popBackStackSafely());

    if (network == null) {
      network = getCurrentNetwork();
    }
    // Without a network, the close button works but no editor is built or bound.
    if (network == null) {
      UiUtils
          .showShortToast(UiUtils.getStringRes(R.string.error_code) + "1004");
      return view;
    }

    CheckBox showCheckBox = (CheckBox) view.findViewById(R.id.cbShow);

    View editorView = view.findViewById(R.id.edit_member);

    ((MemberSelector) (editor = new MemberSelector(this, editorView) {

      private boolean loaded = false;

      // getAllConfigs, getAllNodes and getSubItems must return non-null lists; an empty list just
      // skips that pass.
      private void loadTargets() {

        List<NetworkConfig.DeviceBaseConfig> devices = network.getAllConfigs();
        List<NetworkConfig.ContentTrans> groups = network.getAllNodes();

        List<NetworkConfig.NetworkTripleConfig> roomExistingTriplets = network.getSubItems(roomId);

        if (!devices.isEmpty()) {
          for (int i = 0; i < devices.size(); i++) {
            NetworkConfig.DeviceBaseConfig d = devices.get(i);
            boolean inRoom = false;

            // Find in the room
            for (NetworkConfig.NetworkTripleConfig triplet : roomExistingTriplets) {
              // Linear scan of the room's triplets for each device, so the cost grows with devices
              // times room items.
              if (triplet.targetID.equals(d.devId)) {
                inRoom = true;
                break;
              }
            }

            // Add to target & locate list
            Target target = new Target(d);

            if (inRoom) {
              roomTargets.add(target);
            } else {
              allTargets.add(target);
              // Get related count
              int relatedCount = network.getSubItemCount(target.uniId());
              // A target with one or more sub-items is listed in allTargets but left out of the
              // default candidates.
              if (relatedCount < 1) {
                // NOT related to others, set as addable target
                availableTargets.add(target);
              }
            }
            Logger.debug(TAG6, "Target " + target + " in this room? " + inRoom);
          }
        }

        if (!groups.isEmpty()) {

          for (int i = 0; i < groups.size(); i++) {
            NetworkConfig.ContentTrans d = groups.get(i);
            boolean inRoom = false;

            // Find in the room
            for (NetworkConfig.NetworkTripleConfig triplet : roomExistingTriplets) {
              // Groups are matched by groupId rather than devId.
              if (triplet.targetID.equals(d.groupId)) {
                inRoom = true;
                break;
              }
            }

            // Add to target & locate list
            Target target = new Target(d);

            if (inRoom) {
              roomTargets.add(target);
            } else {
              allTargets.add(target);
              // Get related count
              int relatedCount = network.getSubItemCount(target.uniId());
              if (relatedCount < 1) {
                // NOT related to others, set as addable target
                availableTargets.add(target);
              }
            }
            Logger.debug(TAG6, "Target " + target + " in this room? " + inRoom);
          }
        }
      }

      @Override
      public NetTrans
      createAddRequest(UniId groupId, UniId target) {
        // The triplet pairs the network's local id with the target and the id the selector passes
        // as groupId, here the room.
        NetworkConfig.NetworkTripleConfig t =
            new NetworkConfig.NetworkTripleConfig(network.getLocalId(), target, groupId);
        return new NetTrans.TransTagItemAdd(t);
      }

      // Removing the added target from both candidate lists stops it being offered again under
      // either check box state.
      @Override
      public void onTargetAdded(Target target) {
        super.onTargetAdded(target);
        allTargets.remove(target);
        availableTargets.remove(target);

      }

      @Override
      public void onModeChanged(boolean delete) {
        // The check box is hidden in delete mode because it only switches candidate lists.
        super.onModeChanged(delete);

        // Update the check box
        showCheckBox.setVisibility(delete ? View.GONE : View.VISIBLE);
      }

      @Override
      public NetTrans
      createRemoveRequest(UniId groupId, UniId target) {
        return new NetTrans.TransTagItemDel(groupId, target);
      }

      @Override
      public List<Target> getCandidates() {
        // Both lists are filled on the first call of either getter; the starting candidates are
        // availableTargets, and the check box listener swaps in allTargets.
        if (!loaded) {
          loaded = true;
          loadTargets();
        }
        // No room
        return availableTargets;
      }

      @Override
      public boolean canToggle(Target target) {
        // The base result is ignored; the target is appended to allTargets on every call, and also
        // to availableTargets when it has no sub-items.
        super.canToggle(target);

        allTargets.add(target);

        boolean enableDelete = false, enableAdd = false;
        // Get related count
        int relatedCount = network.getSubItemCount(target.uniId());
        if (relatedCount < 1) {
          // NOT related to others, set as addable target
          enableAdd = true;
        }

        if (enableAdd) {
          availableTargets.add(target);
        }

        // With the check box checked this returns true for any target; otherwise only for targets
        // with a sub-item count below 1.
        return (showCheckBox.isChecked() || enableAdd || enableDelete);
      }

      @Override
      public List<SearchView.Selection<Integer>> getIcon() {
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

      @Override
      public List<Target> getLocateIcon() {
        if (!loaded) {
          loaded = true;
          loadTargets();
        }
        // Has room
        return roomTargets;
      }

    })).bind(network, roomId);

    // Setup the check box
    showCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      editor.updateCandidates(isChecked ? allTargets : availableTargets);
    });

    return view;
  }

  // member list
  private MemberSelector editor;

  @Override
  public void onViewDestroyedHook() {
    super.onViewDestroyedHook();
    if (editor != null) {
      editor.getAddIcon();
    }
  }
}
