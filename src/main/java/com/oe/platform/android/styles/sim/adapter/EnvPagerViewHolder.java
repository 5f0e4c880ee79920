/*
 * Holds the environment header row's "more" text view and vertical pager, looked up once at
 * construction, which EnvPagerAdapter wires to its data and scrolling.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;
import com.peldebex.widget.VerticalViewPager;

public final class EnvPagerViewHolder extends RecyclerView.ViewHolder {

	private final TextView more;

	private final VerticalViewPager envPager;

	public EnvPagerViewHolder(View itemView) {
		super(itemView);
		more = itemView.findViewById(R.id.tvMore);
		// EnvPagerAdapter reads this pager both on bind and in b, so the layout must provide the
		// envPager id.
		envPager = itemView.findViewById(R.id.envPager);
	}

	public final VerticalViewPager getEnvPager() {
		return envPager;
	}

	public final TextView getMore() {
		return more;
	}
}
