/*
 * The pull-to-refresh header the app puts on its SmartRefreshLayouts: an arrow and one line of
 * text. The text is pulling while the pull is short of the refresh point, release past it, and
 * finish once the refresh is done; the callers set these texts and the title's text size (sp) and
 * arrow size (dp).
 */
package com.oe.platform.android.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.white.neutral.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {

    public String pulling;
    public String release;
    public String finish;
    public String refreshing;
    private final ImageView arrow;
    private final TextView title;

    public ClassicsHeader(Context context) {
        super(context);
        pulling = context.getString(R.string.header_pulling);
        release = context.getString(R.string.header_release);
        finish = context.getString(R.string.header_finish);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.play_triangle);
        title = new TextView(context);
        title.setPadding(pad / 2, 0, 0, 0);
        title.setText(pulling);
        addView(arrow);
        addView(title);
        setDrawableSize(20);
    }

    public void setTextSizeTitle(float sp) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setDrawableSize(float dp) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        arrow.setLayoutParams(new LayoutParams(px, px));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPulling(boolean overThreshold) {
        arrow.setVisibility(VISIBLE);
        arrow.setRotation(overThreshold ? 270 : 90);
        title.setText(overThreshold ? release : pulling);
    }

    @Override
    public void onFinish() {
        arrow.setVisibility(GONE);
        title.setText(finish);
    }
}
