/*
 * Holds the views of a music row, looked up once by id when the holder is built, so binding code
 * can reach them through getters without searching the tree again.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.white.neutral.R;

public final class MusicHolder extends RecyclerView.ViewHolder {
    private final ImageView cover;
    private final TextView change;
    private final TextView device;
    private final TextView empty;
    private final TextView grant;
    private final LinearLayout detailLayout;
    private final ImageView next;
    private final LinearLayout permissionLayout;
    private final ImageView prev;
    private final ImageView switchButton;
    private final TextView musicName;

    /**
     * Each cast assumes the inflated layout has a view of that type under that id. A mismatched
     * type throws ClassCastException here, and a missing id leaves the field null.
     */
    public MusicHolder(View view) {
        super(view);
        this.musicName = (TextView) view.findViewById(R.id.tvMusicName);
        this.device = (TextView) view.findViewById(R.id.tvDevice);
        this.change = (TextView) view.findViewById(R.id.tvChange);
        this.grant = (TextView) view.findViewById(R.id.tvGrant);
        this.cover = (ImageView) view.findViewById(R.id.ivCover);
        this.prev = (ImageView) view.findViewById(R.id.ivPre);
        // getSwitch returns this ImageView, not a compound button, so it carries no checked state
        // of its own.
        this.switchButton = (ImageView) view.findViewById(R.id.ivSwitch);
        this.next = (ImageView) view.findViewById(R.id.ivNext);
        this.empty = (TextView) view.findViewById(R.id.tvEmpty);
        this.permissionLayout = (LinearLayout) view.findViewById(R.id.llPermission);
        this.detailLayout = (LinearLayout) view.findViewById(R.id.llDetail);
    }

    /**
     * The getters only hand out the cached views and never query the layout again, so they always
     * refer to the view tree given to the constructor.
     */
    public final ImageView getCover() {
        return this.cover;
    }

    public final ImageView getNext() {
        return this.next;
    }

    public final ImageView getPrev() {
        return this.prev;
    }

    public final ImageView getSwitch() {
        return this.switchButton;
    }

    public final LinearLayout getDetailLayout() {
        return this.detailLayout;
    }

    public final LinearLayout getPermissionLayout() {
        return this.permissionLayout;
    }

    public final TextView getChange() {
        return this.change;
    }

    public final TextView getDevice() {
        return this.device;
    }

    public final TextView getEmpty() {
        return this.empty;
    }

    public final TextView getGrant() {
        return this.grant;
    }

    public final TextView getMusicName() {
        return this.musicName;
    }
}
