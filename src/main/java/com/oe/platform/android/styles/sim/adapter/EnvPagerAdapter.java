/*
 * Binds one header row holding a vertical pager of environment data and a "more" link. b saves the
 * holder's pager and starts a three-second timer, and every bind also re-saves it. autoScrollTask
 * advances the pager one page and reposts itself while pager is non-null. stopAutoScroll, also
 * called from c, clears pager and removes the pending task, which ends that loop. All timing runs
 * on one main-looper Handler.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.entity.EnvDataRow;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.VerticalViewPager;

import java.util.ArrayList;

import me.drakeet.multitype.ItemViewBinder;

public final class EnvPagerAdapter extends ItemViewBinder<String, EnvPagerViewHolder> {

	/**
	 * The same list is handed to the EnvDataPagerAdapter. Its size decides whether auto-scroll is
	 * ever scheduled.
	 */
	private final ArrayList<EnvDataRow> envDataRows;

	private final ServiceInfoListener dispatcher;

	private final Handler handler;

	private final EnvDataPagerAdapter pagerAdapter;

	/**
	 * Null means scrolling is stopped, and a queued run of the task then does nothing.
	 */
	private VerticalViewPager pager;

	private final Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			VerticalViewPager pager = getPager();
			if (pager != null) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				// The task removes itself before reposting, so at most one copy stays queued per
				// handler.
				getHandler().removeCallbacks(this);
				getHandler().postDelayed(this, 3000L);
			}
		}
	};

	public EnvPagerAdapter(ArrayList<EnvDataRow> envDataRows, ServiceInfoListener dispatcher) {
		this.envDataRows = envDataRows;
		this.dispatcher = dispatcher;
		handler = new Handler(Looper.getMainLooper());
		pagerAdapter = new EnvDataPagerAdapter(envDataRows);
	}

	@Override
	protected long getItemId(String item) {
		return item.hashCode();
	}

	@NonNull
	@Override
	public EnvPagerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
		return new EnvPagerViewHolder(inflater.inflate(R.layout.item_common_env, parent, false));
	}

	@Override
	protected void onViewAttachedToWindow(@NonNull EnvPagerViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		pager = holder.getEnvPager();
		startAutoScroll();
	}

	@Override
	public void onBindViewHolder(@NonNull EnvPagerViewHolder holder, @NonNull String item) {
		// Tapping "more" reports the env ServiceInfo to the dispatcher.
		holder.getMore().setOnClickListener((View.OnClickListener) v -> EnvPagerAdapter.this.getDispatcher().onServiceInfo(ServiceInfo.Companion.getEnv()));

		// The single shared pagerAdapter is attached again on every bind.
		holder.getEnvPager().setAdapter(pagerAdapter);
		pager = holder.getEnvPager();
	}

	public final void stopAutoScroll() {
		pager = null;
		handler.removeCallbacks(autoScrollTask);
	}

	@Override
	protected void onViewDetachedFromWindow(@NonNull EnvPagerViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		stopAutoScroll();
	}

	public final void startAutoScroll() {
		// With zero or one rows nothing is scheduled. With two rows, the first advance comes 3000
		// ms later. Earlier callbacks are removed first so that repeated starts don't stack.
		if (envDataRows.size() > 1) {
			handler.removeCallbacks(autoScrollTask);
			handler.postDelayed(autoScrollTask, 3000L);
		}
	}

	public final ServiceInfoListener getDispatcher() {
		return dispatcher;
	}

	public final EnvDataPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public final Handler getHandler() {
		return handler;
	}

	public final VerticalViewPager getPager() {
		return pager;
	}
}
