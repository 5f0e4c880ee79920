/*
 * Lists status mappings as centred single-line text rows. When a row is tapped, its mapping goes
 * to an optional result listener. The adapter reads the list it was given directly, so later
 * changes to that list need the usual notify calls.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.util.SdkUtil;

import java.util.List;

public final class ConditionAdapter extends RecyclerView.Adapter<TextViewHolder> {
    private final List<SdkUtil.StatusMapping> conditions;
    private final SdkResultListener listener;

    public ConditionAdapter(List<? extends SdkUtil.StatusMapping> list, SdkResultListener sdkResultListener) {
        // The caller's list is stored as is, with an unchecked cast to a read-only use, and no
        // copy is made.
        conditions = (List<SdkUtil.StatusMapping>) list;
        listener = sdkResultListener;
    }

    @Override
    public int getItemCount() {
        return conditions.size();
    }

    @Override
    public void onBindViewHolder(TextViewHolder textViewHolder, final int position) {
        TextView text = textViewHolder.getText();
        text.setGravity(Gravity.CENTER);
        text.setText(conditions.get(position).textResId);
        // The click reports the item at the position captured when the row was bound.
        textViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SdkResultListener resultListener = listener;
                // Without a listener, taps are ignored.
                if (resultListener != null) {
                    resultListener.onResult(conditions.get(position));
                }
            }
        });
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The platform simple_list_item_1 layout has a TextView as its root, which TextViewHolder
        // requires.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        return new TextViewHolder(inflate);
    }
}
