/*
 * Binds one sensor tag reading to a TagInfoHolder row. The header type picks how the value is
 * shown: two types map a 0–4+ code to quality words, three types show normal or warning, and every
 * other type shows the numeric UI value. The same pass sets the label, the icon on a circle tinted
 * with the level colour, the unit texts, and the visibility of the unit block and divider line.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;

import kotlin.collections.ArraysKt;

import me.drakeet.multitype.ItemViewBinder;

public final class TagInfoItemBinder extends ItemViewBinder<TagInfo, TagInfoHolder> {
    @Override
    protected long getItemId(TagInfo tagInfo) {
         // The id comes from TagInfo.hashCode, so tags that compare equal share an id.
         return tagInfo.hashCode();
    }

    @Override
    protected TagInfoHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
        View view = layoutInflater.inflate(TagInfoHolder.getLayoutRes(), container, false);
        return new TagInfoHolder(view);
    }

    @Override
    protected void onBindViewHolder(TagInfoHolder tagInfoHolder, TagInfo tagInfo) {
        // Takes 0 (View.VISIBLE) or 4 (View.INVISIBLE). It is applied at the end to both the unit
        // layout and the line, and INVISIBLE keeps their space in the layout.
        int visibility;
        BaseProt.TlvHeader headerProt = tagInfo.getTag();
        // i holds the "good" string for code 2 here. Later it is reused for the level colour.
        int i = R.string.good;
        // Code mapping: 0 gives failure detection, 1 great, 2 good, 3 mild pollution, and any
        // other value, including negatives, severe pollution.
        if (headerProt != null && headerProt.tag == 41) {
            long l = tagInfo.getValue();
            TextView textView = tagInfoHolder.value;
            if (l == 0L) {
                textView.setText(R.string.failure_detection);
            } else if (l == 1L) {
                textView.setText(R.string.great);
            } else if (l == 2L) {
                textView.setText(i);
            } else if (l == 3L) {
                textView.setText(R.string.mild_pollution);
            } else {
                textView.setText(R.string.severe_pollution);
            }
            visibility = View.VISIBLE;
        }
        else if (headerProt != null && headerProt.tag == 42) {
            long l = tagInfo.getValue();
            TextView textView = tagInfoHolder.value;
            if (l == 0L) {
                textView.setText(R.string.failure_detection);
            } else if (l == 1L) {
                textView.setText(R.string.great);
            } else if (l == 2L) {
                textView.setText(i);
            } else if (l == 3L) {
                textView.setText(R.string.mild_pollution);
            } else {
                textView.setText(R.string.severe_pollution);
            }
            visibility = View.VISIBLE;
        }
        else {
            // For these three types, 0 means normal and any non-zero value means warning.
            if (headerProt != null && ArraysKt.contains(new Integer[] { Integer.valueOf(44), Integer.valueOf(43), Integer.valueOf(45) },
                    Integer.valueOf(headerProt.tag))) {
                TextView textView = tagInfoHolder.value;
                long l = tagInfo.getValue();
                if (l == 0L) {
                    textView.setText(R.string.normal);
                } else {
                    textView.setText(R.string.warning);
                }
                // Alarm-style tags show no unit
                visibility = View.INVISIBLE;
            } else {
               // Whole values drop the fraction, so 21.0 shows as "21". Any other value is rounded
               // to two places, so 21.456 shows as "21.46", using the default locale's decimal
               // separator.
               if (tagInfo.getUiValue() == Math.floor(tagInfo.getUiValue())){
                    tagInfoHolder.value.setText("" + (long) tagInfo.getUiValue());
                } else {
                   tagInfoHolder.value.setText(String.format("%.2f", tagInfo.getUiValue()));
                }
                visibility = View.VISIBLE;
            }
        }

        tagInfoHolder.label.setText(tagInfo.getLabel());
        tagInfoHolder.icon.setImageResource(tagInfo.getIcon());
        // mutate() gives this row its own drawable state, so the tint does not spread to other
        // users of the same circle resource.
        Drawable drawable = UiUtils.getDrawable(R.drawable.shape_circle).mutate();
        // The level colour tints the icon background and also the value text below.
        i = TagInfo.Companion.getLevelColor(tagInfo.getLevel());
        UiUtils.tintDrawable(i, drawable);
        tagInfoHolder.icon.setBackground(drawable);
        // 8dp of padding keeps the icon image inside the tinted circle.
        int padding = UiUtils.dpToPx(8.0F);
        tagInfoHolder.icon.setPadding(padding, padding, padding, padding);
        tagInfoHolder.unitName.setText(tagInfo.getUnitName());
        tagInfoHolder.unitToken.setText(tagInfo.getUnitToken());
        tagInfoHolder.unitLayout.setVisibility(visibility);
        tagInfoHolder.line.setVisibility(visibility);
        tagInfoHolder.value.setTextColor(i);
    }
}
