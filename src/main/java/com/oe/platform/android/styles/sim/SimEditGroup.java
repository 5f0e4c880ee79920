/*
 * Fragment screen for editing one group's members, identified by the "uniId" argument.
 * createContentView looks up the group's name and device type, then builds a MemberSelector whose
 * two lists split all devices into current members and addable sensor candidates, both restricted
 * to the group's type when one is set. The selector is bound to the network and group, the close
 * icon pops the screen, and the delete icon deletes the group and pops only on success.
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

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.targetedit.MemberSelector;
import com.oe.platform.android.util.CategoryList;
import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;
import java.util.List;

/*
 * Edits the members of a group.
 */

public class SimEditGroup extends TitleBarFragment {

  /**
   * Assigned only in createContentView, so createTitleBar returns null if it runs before that.
   */
  private RelativeLayout titleLayout;

  /**
   * Stays UniId(0, 0) when the uniId argument is missing or empty.
   */
  private UniId groupId = new UniId(0, 0);
  /**
   * Type from the group's node config; 0 leaves both lists unfiltered by type and hides the hint.
   */
  private int groupType = 0;

  @Override
  protected ViewGroup createTitleBar() {
    titleLayout.setTag(true);
    return titleLayout;
  }

  @Override
  protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    LinearLayout view = (LinearLayout) inflater
        .inflate(R.layout.frag_sim_edit_group, container, false);
    titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);
    TintImageView btn_back = (TintImageView) view.findViewById(R.id.iv_close);
    TextView txt_name = (TextView) view.findViewById(R.id.tv_title);
    TextView txt_hint = (TextView) view.findViewById(R.id.tv_limit);
    ImageView deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);
    View editorView = view.findViewById(R.id.edit_member);

    String deviceName = "";

    Bundle args = getArguments();
    if (args != null) {
      String data = args.getString("uniId", "");
      if (!TextUtils.isEmpty(data)) {
        groupId = new UniId(data);
      }
      // Falls back to the current network; if there is none, the view returns before the editor
      // and click handlers are set up.
      if (network == null) {
        network = getCurrentNetwork();
      }
      if (network == null) {
        return view;
      }

      // With no config the title stays empty and groupType stays 0.
      NetworkConfig.ContentTrans deviceCfg = network.getNodeConfig(groupId);
      if (deviceCfg != null) {
        deviceName = deviceCfg.name;
        groupType = deviceCfg.type;
      }
    }

    if (groupType > 0) {
      String typeName = NetworkConfig.DeviceTypes.nameOf(groupType);
      txt_hint.setText(UiUtils.formatString(R.string.already_set_group_type, typeName));
    } else {
      txt_hint.setVisibility(View.GONE);
    }

    // Supplies the selector with requests for adding and removing group items and with its member
    // and candidate lists.
    editor = new MemberSelector(this, editorView) {

      private ArrayList<Target> memberTargets = new ArrayList<>();
      private ArrayList<Target> candidateTargets = new ArrayList<>();

      // Shared by both list getters, so whichever is called first fills both lists once and later
      // calls return the same instances.
      private boolean loaded = false;

      // Devices with no relation to the group become candidates only if they are sensor types, not
      // sub-devices, and match groupType when set; members are filtered by type alone. Nothing is
      // added when the config list is null or empty.
      private void loadTargets() {
        List<NetworkConfig.DeviceBaseConfig> devices = network.getAllConfigs();
        if (devices == null || devices.isEmpty()) {
          return;
        }
        for (NetworkConfig.DeviceBaseConfig d : devices) {
          if (network.findRelation(d.devId, groupId) == null) {
            // Not in group
            // Only add the sensor type targets
            if (!SdkUtil.isSensorType(d.getResolvedType())) {
              continue;
            }
            // Ignore sub-device
            if (d.isSubDevice()) {
              continue;
            }
            // Filter by the group type

            if (groupType > 0 && d.getResolvedType() != groupType) {
              continue;
            }
            candidateTargets.add(new Target(d));
          } else {

            if (groupType > 0 && d.getResolvedType() != groupType) {
              continue;
            }

            memberTargets.add(new Target(d));
          }
        }
      }

      // Uses the ids passed in by the selector, not the fragment field with the same name.
      @Override
      public NetTrans
      createAddRequest(UniId groupId, UniId target) {
        return new NetTrans.TransGroupItemAdd(groupId, target);
      }

      @Override
      public NetTrans
      createRemoveRequest(UniId groupId, UniId target) {
        return new NetTrans.TransGroupItemDel(groupId, target);
      }

      @Override
      public List<Target> getCandidates() {
        if (!loaded) {
          loaded = true;
          loadTargets();
        }
        return candidateTargets;
      }

      @Override
      public List<SearchView.Selection<Integer>>
      getIcon() {
        // Builds a new category list on each call; the group editor offers five categories.
        return new ArrayList<SearchView.Selection<Integer>>() {{
          add(CategoryList.allCategory);
          add(CategoryList.lightCategory);
          add(CategoryList.socketCategory);
          add(CategoryList.curtainCategory);
          add(CategoryList.relayCategory);
        }};
      }

      @Override
      public List<Target> getLocateIcon() {
        if (!loaded) {
          loaded = true;
          loadTargets();
        }
        return memberTargets;
      }

    };

    // Reached with a null network only when there were no arguments; the editor then stays
    // unbound.
    if (network == null) {
      return view;
    }
    editor.bind(network, groupId);

    btn_back.setOnClickListener(v -> popBackStackSafely());

    // Update the group name

    txt_name.setText(deviceName);

    // Deletes the target as a group and leaves the screen only when the callback reports success.
    deleteIcon.setOnClickListener(
        v -> SdkUtil.deleteTarget(SimEditGroup.this, groupId, Target.Type.TYPE_GROUP.ordinal(), b -> {
          if (b) {
            popBackStackSafely();
          }

        }));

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
