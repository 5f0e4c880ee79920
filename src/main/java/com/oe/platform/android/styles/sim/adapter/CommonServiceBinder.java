/*
 * Binds one header row that expands and collapses a nested grid of services. The expanded flag and
 * the child ServiceAdapter live on the binder, so every holder it binds shares them and they
 * survive rebinding. Each bind resets the header, grid visibility and toggle listener from that
 * flag, reattaches the same child adapter, and installs a new grid layout manager with spanCount
 * columns.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;

import org.jetbrains.annotations.NotNull;

import me.drakeet.multitype.ItemViewBinder;

public final class CommonServiceBinder extends ItemViewBinder<String, HeaderViewHolder> {
  private boolean expanded;
  /**
   * Debug builds use four columns, others three; the same count goes to ServiceAdapter and to the
   * grid so both agree.
   */
  private final int spanCount = AppSettings.debugMode ? 4 : 3;
  private final ServiceAdapter childAdapter;

  public CommonServiceBinder(@NotNull ServiceInfoListener dispatcher) {
    super();
    this.childAdapter = new ServiceAdapter(dispatcher, this.spanCount);
  }

  @Override
  protected long getItemId(@NotNull String item) {
    // Stable id comes from the string's hash, so equal strings share an id.
    return (long)item.hashCode();
  }

  @NotNull
  @Override
  public HeaderViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
    View view = inflater.inflate(R.layout.item_common_service, parent, false);
    return new HeaderViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NotNull HeaderViewHolder holder, @NotNull String item) {
    LinearLayout header = holder.getHeader();
    header.setSelected(this.expanded);
    holder.getFunVisibilityView().setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // Flips the binder-wide flag but updates only this holder's header, grid and label; the
        // label text is set only here, so a freshly bound holder keeps its layout's text until the
        // first tap.
        expanded = !expanded;
        holder.getHeader().setSelected(expanded);
        holder.getRecycler().setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.getFunVisibilityView().setText(expanded ? R.string.collapse : R.string.expand);
      }
    });
    holder.getRecycler().setVisibility(this.expanded ? View.VISIBLE : View.GONE);
    holder.getRecycler().setAdapter(this.childAdapter);
    RecyclerView decoratedRecycler = holder.getRecycler();
    // Decorations stay on the RecyclerView across rebinds, so they are added only on the first
    // bind to avoid stacking duplicate dividers.
    if (decoratedRecycler.getItemDecorationCount() == 0) {
      holder.getRecycler().addItemDecoration(UiUtils.createVerticalDivider(holder.getRecycler().getContext()));
      holder.getRecycler().addItemDecoration(UiUtils.createHorizontalDivider(holder.getRecycler().getContext()));
    }

    RecyclerView gridRecycler = holder.getRecycler();
    ViewGroup gridGroup = holder.getRecycler();
    Context context = gridGroup.getContext();
    int columns = this.spanCount;
    GridLayoutManager layoutManager = new GridLayoutManager(context, columns) {
      // the nested grid does not scroll on its own
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    };
    gridRecycler.setLayoutManager(layoutManager);
  }
}
