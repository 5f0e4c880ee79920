/*
 * Shows a title bar with a back button over a list of system messages, seeded with one built-in
 * guide entry. createContentView inflates the layout, keeps the title layout and the list, and
 * attaches SystemMsgAdapter; createTitleBar then hands the kept title layout to the base class.
 * Each row shows a message's title, time, cover image and content, and a tap opens
 * SimBrowserFragment with that message's title and url.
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

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.entity.SystemMsg;
import com.oe.platform.android.util.TimeFormatUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.oe.platform.android.widget.replace.RecyclerView;

import java.util.ArrayList;

public class SystemMsgFragment extends TitleBarFragment {

    private RecyclerView msgList;
    /**
     * Held on the fragment rather than on the view, so it outlives view recreation; the isEmpty
     * check in createContentView keeps the guide entry from being added a second time.
     */
    private ArrayList<SystemMsg> messages = new ArrayList<>();
    private RelativeLayout titleLayout;

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on createContentView having run first, since titleLayout is only assigned there.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_system_msg, container, false);
        titleLayout = root.findViewById(R.id.rl_title);
        TintImageView ivBack = root.findViewById(R.id.iv_back);
        msgList = root.findViewById(R.id.rv_user);
        ivBack.setOnClickListener((v) -> {
            this.popBackStackSafely();
        });
        if (messages.isEmpty()) {// default guide entry
            // The timestamp is 1000 * 1000 = 1,000,000 ms, about 16 minutes 40 seconds, before the
            // moment the view is first built.
            messages.add(new SystemMsg(2, "新手指南, 带你玩转示例智能家居系统",
                    "示例智能家居系统涵盖了智能照明、智能家电、门磁传感等各个方面，一个手机让你掌控家里的一切", "http://bbs.vendor.example/forum.php?forumlist=1",
                    "https://www.maker.example/wp-content/uploads/2017/06/%E5%AE%98%E7%BD%91%E8%BD%AE%E6%92%ADbeacon.jpg", System.currentTimeMillis() - 1000 * 1000));
        }
        msgList.setAdapter(new SystemMsgAdapter());
        msgList.setLayoutManager(new LinearLayoutManager(getContext()));
        return root;
    }

    private class SystemMsgAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<SystemMsgHolder> {

        @Override
        public void onBindViewHolder(SystemMsgHolder holder, int position) {
            SystemMsg sm = messages.get(position);
            holder.titleView.setText(sm.title);
            // Shows only the hour, minute and second of the stored millisecond timestamp.
            holder.timeView.setText(TimeFormatUtil.formatHourMinuteSecond(sm.timeStamp));
            SystemMsgFragment.this.loadImageUrl(holder.coverView, sm.picUrl);
            holder.contentView.setText(sm.content);
            // A fresh listener is set on every bind because holders are recycled; capturing sm
            // ties the tap to the message this row shows now, not to an earlier one.
            holder.itemView.setOnClickListener((v) -> {
                Bundle b = new Bundle();
                b.putString("title", sm.title);
                b.putString("url", sm.url);
                openFragmentWith(SimBrowserFragment.class, b);
            });
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public SystemMsgHolder onCreateViewHolder(ViewGroup parent, int i) {
            return new SystemMsgHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_msg_pic_text, parent, false));
        }
    }

    private class SystemMsgHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        private TextView titleView, timeView, contentView;
        private ImageView coverView;

        /**
         * Looks the child views up once per holder so that binding does not repeat findViewById.
         */
        public SystemMsgHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            timeView = itemView.findViewById(R.id.tv_time);
            contentView = itemView.findViewById(R.id.tv_content);
            coverView = itemView.findViewById(R.id.iv_cover);
        }
    }
}
