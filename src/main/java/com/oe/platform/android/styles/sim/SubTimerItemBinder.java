/*
 * Binds the footer row under a timer list, which holds a refresh button and an add button for one
 * Target. Group targets get only the add button, which opens the timer editor through
 * OpenTargetListener. Single devices also get refresh, which asks TimerCache to fetch the device's
 * timers again, and their add button goes through TargetActionDialogListener. Binding quietly does
 * nothing when there is no current activity or fragment, because both listeners need a fragment to
 * open the editor.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oe.platform.android.App;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.TimerCache;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 定时器列表底部的刷新按钮，添加按钮
 */

public final class SubTimerItemBinder extends ItemViewBinder<Target, AddRefreshViewHolder> {
	
	/**
	 * Read once when the binder is built, so every refresh click uses this network. If it was
	 * null, refresh clicks do nothing.
	 */
	private final GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
	
	@Override
	protected AddRefreshViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.footer_sub_timer, parent, false);
		return new AddRefreshViewHolder(view);
	}
	
	@Override
	protected long getItemId(Target item) {
		// Mixes this binder's hash with the target's hash. The 31 * hashCode() product is computed
		// in int before it is widened to long.
		return (long) (31 * hashCode()) + item.hashCode();
	}
	
	@Override
	protected void onBindViewHolder(AddRefreshViewHolder holder, Target target) {
		MainActivity act = App.currentActivity;
		if (act == null) return;
		
		BaseFragment fragment = act.getCurrentFragment();
		if (fragment == null) return;
		
		Drawable drawable = UiUtils.getDrawable(R.drawable.round_rect_bordered);
		holder.getLlRefresh().setBackground(drawable);
		holder.getLlAdd().setBackground(drawable);
		
		// Groups hide both the refresh button and the spacer next to it, so the add button stands
		// alone.
		if (target.isGroup()) {
			holder.getLlRefresh().setVisibility(View.GONE);
			holder.getSpace().setVisibility(View.GONE);
			// 群组添加定时器
			holder.getLlAdd().setOnClickListener(new OpenTargetListener(target, fragment));
		} else {
			holder.getLlRefresh().setVisibility(View.VISIBLE);
			holder.getSpace().setVisibility(View.VISIBLE);
			holder.getLlRefresh().setOnClickListener(v -> {
	            if (network == null) return;
            
                UiUtils.zoomView(v);
                // The device is looked up from the target's uniId on the captured network and
                // passed to TimerCache.
                TimerCache.getInstance().fetchTimers(network.getDeviceOf(target.uniId()), true);
            });
            holder.getLlAdd().setOnClickListener(new TargetActionDialogListener(target, fragment));
		}
    }
}
