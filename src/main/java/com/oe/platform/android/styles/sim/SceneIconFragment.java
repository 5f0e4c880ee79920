/*
 * Shows the device icon set as a square grid and, when an icon is tapped, sends an icon update for
 * the target named by the uniId argument. The tapped position in IconResIds.deviceIcons is both
 * the value sent in the TransUpdateIcon request and the value passed to an OnIconSelectedListener
 * taken from Global.takePendingValue. The screen pops back once the request's network listener
 * reports a response. The grid has three columns, or six in debug mode.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.constant.IconResIds;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;
import com.ws.utils.logging.Logger;

public class SceneIconFragment extends TitleBarFragment {
    private RelativeLayout titleLayout;
    /**
     * Target of the update; it stays UniId(0, 0) when the arguments carry no non-empty uniId
     * string.
     */
    UniId uniId = new UniId(0L, 0L);
    /**
     * Column count, also used to size the cells and to configure the spacing decoration.
     */
    private int spanCount = 3;

    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_scene_icon_pic,
                container, false);
        ImageView backButton = (TintImageView) layout.findViewById(R.id.iv_back);
        RecyclerView rv = (com.oe.platform.android.widget.replace.RecyclerView) layout.findViewById(R.id.rv_icon_pic);
        titleLayout = layout.findViewById(R.id.rl_top);
        backButton.setOnClickListener(sender -> {
            popBackStackSafely();
        });
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key and an empty string both keep the default id.
            String uniIdStr = bundle.getString("uniId", "");
            if (!TextUtils.isEmpty(uniIdStr)) {
                uniId = new UniId(uniIdStr);
            }
        }
        if (AppSettings.debugMode) {
            spanCount = 6;
        }
        IconAdapter adapter = new IconAdapter();
        rv.setLayoutManager(new com.oe.platform.android.widget.replace.GridLayoutManager
                (getActivity(), spanCount));
        rv.addItemDecoration(new GridSpacingDecoration(2, spanCount));
        rv.setAdapter(adapter);
        return layout;
    }


    /**
     * Callback handed over through Global's pending value; it receives the position in deviceIcons
     * of the chosen icon.
     */
    public interface OnIconSelectedListener {
        void onIconSelected(int index);
    }

    private class IconAdapter extends RecyclerView.Adapter<IconViewHolder> {
        @Override
        public void onBindViewHolder(IconViewHolder holder, final int position) {
            ImageView imageView = (ImageView) holder.itemView;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
            // Cell width is the screen width divided by the column count, minus one pixel; the
            // first column gets that pixel back. For example, 1080 px over 3 columns gives 359,
            // and 360 at positions 0, 3 and 6.
            lp.width = UiUtils.getScreenWidth() / spanCount - 1;
            if (position % spanCount == 0) lp.width++;
            // Height equals width, so every cell is square.
            lp.height = lp.width;
            imageView.setLayoutParams(lp);
            int padding = UiUtils.dpToPx(30f);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The position indexes deviceIcons directly, which matches getItemCount.
            imageView.setImageResource(IconResIds.deviceIcons[position]);
            holder.itemView.setBackgroundColor(Color.WHITE);

            holder.itemView.setOnClickListener(v -> {
                // The request carries 8, the target id and the icon position; the screen pops only
                // when its listener fires.
                NetTrans tran = new NetTrans.TransUpdateIcon(8, uniId, position);
                tran.setListener(((responseCode, resultCode, description) -> {
                    Logger.debug("SceneIcon", "Code: " + resultCode + ", reason: " +
                            description);
                    popBackStackSafely();
                }));
                executeAdminTrans(tran);
                // The pending value is used only if it is an OnIconSelectedListener; it is
                // notified right after submitting, without waiting for the response.
                Object pending = Global.takePendingValue();
                if (pending instanceof OnIconSelectedListener) {
                    ((OnIconSelectedListener) pending).onIconSelected(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return IconResIds.deviceIcons.length;
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a bare ImageView; its size, padding and image are applied in
            // onBindViewHolder.
            ImageView imageView = new ImageView(getActivity());
            return new IconViewHolder(imageView);
        }
    }

    private class IconViewHolder extends RecyclerView.ViewHolder {
        public IconViewHolder(View itemView) {
            super(itemView);
        }
    }
}
