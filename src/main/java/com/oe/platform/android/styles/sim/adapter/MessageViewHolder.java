/*
 * Holds a message row's tinted icon and text view, looked up once at construction, which
 * MessageAdapter reads on every bind.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public final class MessageViewHolder extends RecyclerView.ViewHolder {

	private final TintImageView icon;

	private final TextView message;

	public MessageViewHolder(View itemView) {
		super(itemView);
		// If the layout lacks ivIcon or tvMsg, findViewById returns null and binding fails on the
		// first access.
		icon = itemView.findViewById(R.id.ivIcon);
		message = itemView.findViewById(R.id.tvMsg);
	}

	public final TintImageView getIcon() {
		return icon;
	}

	public final TextView getMessage() {
		return message;
	}
}
