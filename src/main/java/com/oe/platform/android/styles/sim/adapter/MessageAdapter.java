/*
 * Shows a list of string resource ids, one per row, as a tinted circle icon next to the message
 * text. The row at position 0 is drawn red and every other row uses the default icon color. Text,
 * icon and tint are all set on each bind.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;

public final class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

	/**
	 * Holds string resource ids, not text. setText(int) resolves them when a row is bound. The
	 * list reference is shared with the caller.
	 */
	private final ArrayList<Integer> messages;

	public MessageAdapter(ArrayList<Integer> messages) {
		this.messages = messages;
	}

	@Override
	public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
		// Only position 0 gets red. For example, in a list of three, rows 1 and 2 share
		// simIconDefaultColor.
		int color = UiUtils.getColor(position == 0 ? R.color.red : R.color.simIconDefaultColor);
		holder.getIcon().setImageDrawable(UiUtils.getTintedDrawable(R.drawable.shape_circle, color));
		// The color is applied twice: once to the tinted drawable and once as the TintImageView's
		// own tint.
		holder.getIcon().setTintColor(color);
		holder.getMessage().setText(messages.get(position));
		holder.getMessage().setTextColor(color);
		Logger.debug("Msg", "Bind msg: " + holder.getMessage().getText());
	}

	@Override
	public int getItemCount() {
		return messages.size();
	}

	@NonNull
	@Override
	public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg, parent, false);
		return new MessageViewHolder(itemView);
	}

}
