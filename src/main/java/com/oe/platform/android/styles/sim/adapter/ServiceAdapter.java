/*
 * Shows the global service list from ServiceInfo.Companion.getServices() as square grid cells and
 * hands a tapped service to the ServiceInfoListener given at construction.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

public final class ServiceAdapter extends RecyclerView.Adapter<ServiceHolder> {
    private final ServiceInfoListener dispatcher;
    private final int spanCount;

    public ServiceAdapter(ServiceInfoListener serviceInfoListener, int i) {
        this.dispatcher = serviceInfoListener;
        this.spanCount = i;
    }

    public final ServiceInfoListener getDispatcher() {
        return this.dispatcher;
    }

    @Override
    public void onBindViewHolder(ServiceHolder serviceHolder, int i) {
        // Binding and getItemCount read the same shared list, so positions stay valid only while
        // that list does not change between the two calls.
        final ServiceInfo serviceInfo = ServiceInfo.Companion.getServices().get(i);
        serviceHolder.getIcon().setImageResource(serviceInfo.getIconRes());
        serviceHolder.getName().setText(serviceInfo.getTextRes());
        serviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ServiceAdapter.this.getDispatcher().onServiceInfo(serviceInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ServiceInfo.Companion.getServices().size();
    }

    @Override
    public ServiceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_service, viewGroup, false);
        // Cell side is (screen width − 16dp) / spanCount, or 60% of (width − 48dp) / spanCount in
        // debug mode. Example at 1080px and 3x density with spanCount 4: (1080 − 48) / 4 = 258px;
        // in debug, (1080 − 144) × 0.6 / 4 = 140px. spanCount must be positive.
        int screenWidth = UiUtils.getScreenWidth();
        int size;
        if (AppSettings.debugMode) {
            size = (int) (((double) (screenWidth - (UiUtils.dpToPx(16.0f) * 3))) * 0.6d / ((double) this.spanCount));
        } else {
            size = (screenWidth - UiUtils.dpToPx(16.0f)) / this.spanCount;
        }
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(size, size);
        inflate.setLayoutParams(layoutParams);
        return new ServiceHolder(inflate);
    }
}
