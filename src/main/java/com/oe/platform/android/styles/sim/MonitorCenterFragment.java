/*
 * Shows a vertical list of monitor tags built from protocol TLV entries, and opens
 * GroupMonitorFragment when the lightning or temperature tag is tapped. createContentView attaches
 * TagAdapter to the RecyclerView, seeds it through refreshTags and registers a network listener.
 * Device event 19 reseeds the list, and onViewDestroyedHook removes the listener. Every data
 * change goes through TagAdapter.setData, which defers the swap through postIfAlive and copies the
 * TLV keys into a list that maps positions to keys.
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

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.monitor.GroupMonitorFragment;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.ItemSpaceDecoration;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MonitorCenterFragment extends TitleBarFragment {
    private static final String TAG = MonitorCenterFragment.class.getSimpleName();

    @Override
    protected ViewGroup createTitleBar() {
        // Depends on titleLayout having been assigned in createContentView; if the base class
        // called this first, the field would still be null and this line would throw
        // NullPointerException.
        titleLayout.setTag(true);
        return titleLayout;
    }

    private RelativeLayout titleLayout;
    /**
     * Built during field initialisation with null, which setData logs and ignores, so the adapter
     * starts with an empty ProtocolMessage and an empty key list.
     */
    private TagAdapter tagAdapter = new TagAdapter(null);
    /**
     * Sent as the "shortId" argument whenever a clickable tag row opens GroupMonitorFragment.
     */
    private int shortId = 0;

    public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {
        NetworkConfig.ProtocolMessage data;
        List<Integer> itemIds;

        public TagAdapter(NetworkConfig.ProtocolMessage data) {
            // Stable ids come from getItemId, which returns the TLV type, so the two seeded rows
            // keep ids 17 and 81 across refreshes.
            setHasStableIds(true);
            this.itemIds = new ArrayList<>();
            this.data = new NetworkConfig.ProtocolMessage();
            setData(data);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            TagInfo tagInfo = TagInfo.Companion.getTagInfo(getItem(position));
            holder.label.setText(tagInfo.getLabel());
            holder.icon.setImageResource(tagInfo.getIcon());
            holder.iconBg.setImageResource(tagInfo.getIcon());
            // The values layout is hidden, but the value and unit texts are still filled in below,
            // so showing it later needs no extra binding.
            holder.layValues.setVisibility(View.INVISIBLE);
            holder.value.setText(Double.toString(tagInfo.getUiValue()));
            holder.unitName.setText(tagInfo.getUnitName());
            holder.unitToken.setText(tagInfo.getUnitToken());
            // Only the lightning and temperature icons get a click handler; the icon picks the
            // "type" argument, 81 for lightning and 17 for temperature, matching the keys that
            // refreshTags seeds.
            if (tagInfo.getIcon() == R.drawable.token_lightning
                    || tagInfo.getIcon() == R.drawable.token_temperature) {
                holder.itemView.setOnClickListener(view -> {
                    Bundle args = new Bundle();
                    args.putInt("shortId", shortId);
                    args.putInt("type", tagInfo.getIcon() == R.drawable.token_lightning ? 81 : 17);
                    openFragmentWith(GroupMonitorFragment.class, args);
                });
            }
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_tag_info_center, parent, false));
        }

        @Override
        public int getItemCount() {
            return data.protocol.size();
        }

        public BaseProt.TlvHeader getItem(int position) {
            // Guards against positions past the key snapshot; such positions give null rather than
            // an IndexOutOfBoundsException.
            if (position < itemIds.size()) {
                return data.protocol.tlvs.get(itemIds.get(position));
            } else return null;
        }

        @Override
        public long getItemId(int position) {
            BaseProt.TlvHeader header = getItem(position);
            // When there is no header, this falls back to the RecyclerView default, which is NO_ID
            // unless the base class changes it.
            return header != null ? header.tag : super.getItemId(position);
        }

        public void setData(NetworkConfig.ProtocolMessage data) {
            // A null message is ignored, so the current rows stay on screen.
            if (data == null) {
                Logger.warn(TAG, "Ignored update tlv data.");
                return;
            }
            // The field swap, key snapshot and notify run together inside one posted block, so
            // getItem never sees new data paired with old keys.
            postIfAlive(() -> {
                this.data = data;
                // Copies the map's keys into a new list; position i then resolves to the TLV
                // stored under itemIds[i].
                itemIds = new ArrayList<>(data.protocol.tlvs.keySet());
                notifyDataSetChanged();
            });
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView iconBg;
            public TextView label;
            public TextView value;
            public TextView unitToken;
            public TextView unitName;
            public LinearLayout layValues;

            public TagViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                iconBg = itemView.findViewById(R.id.icon_bg);
                label = itemView.findViewById(R.id.label);
                value = itemView.findViewById(R.id.value);
                unitToken = itemView.findViewById(R.id.unit_token);
                unitName = itemView.findViewById(R.id.unit_name);
                layValues = itemView.findViewById(R.id.lay_values);
            }
        }

    }

    /**
     * Builds a fresh message each time, so every refresh resets both tag values to 0 instead of
     * merging them with the old data.
     */
    private void refreshTags() {
        NetworkConfig.ProtocolMessage data = new NetworkConfig.ProtocolMessage();
        // 17: temperature tag, 81: power tag
        data.protocol.tlvs.put(17, new BaseProt.TlvIntProt(17, 0L));
        data.protocol.tlvs.put(81, new BaseProt.TlvIntProt(81, 0L));
        tagAdapter.setData(data);
    }

    private NetworkEventDispatcher.NoOpNetworkListener networkListener = new NetworkEventDispatcher.NoOpNetworkListener() {
        @Override
        public void onDeviceStatusChanged(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config, int eventCode) {
            // Only event code 19 reseeds the tags; every other device event is ignored.
            switch (eventCode) {
                case 19:
                    refreshTags();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_monitor_center, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener((v) -> popBackStackSafely());

        titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);

        TextView title = (TextView) view.findViewById(R.id.tv_title);

        RecyclerView rv_tags = (RecyclerView) view.findViewById(R.id.tagList);
        rv_tags.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_tags.addItemDecoration(new ItemSpaceDecoration());
        rv_tags.setAdapter(tagAdapter);

        // Seeds the list before the listener is registered, so the first rows do not wait for an
        // event.
        refreshTags();

        // Paired with removeListener in onViewDestroyedHook; each view creation adds the listener
        // once and each view destruction removes it.
        CoreData.getInstance().networkListeners.add(networkListener);
        return view;
    }

    @Override
    public void onViewDestroyedHook() {
        CoreData.getInstance().networkListeners.remove(networkListener);
        super.onViewDestroyedHook();
    }
}
