/*
 * Handles drags on the cool/warm seeker. It snaps the ends, stores 1 - pos in brightness[0] and
 * tints the icon with a fixed warm color whose alpha follows that value. It then reports state,
 * sends a cool/warm level on every move and shows both percentages.
 */
package com.oe.platform.android.q;

import android.widget.TextView;

import com.oe.platform.android.widget.ColorSeeker;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.actions.ActContext;
import android.graphics.Color;
import com.ws.utils.Util;

class CwSeekCallback implements ColorSeeker.SeekListener
{
	CwSeekCallback(TimerDialog timerDialog, TintImageView tintIcon, TextView valueText)
	{
		this.timerDialog = timerDialog;
		this.tintIcon = tintIcon;
		this.valueText = valueText;
	}

	@Override
	public void onSeekStart()
	{
	}

	@Override
	public void onSeekStop()
	{
	}

	@Override
	public int colorAt(float pos, boolean fromUser)
	{
		// Positions below 0.005 or above 0.99 snap to exactly 0 or 1, so exact ends are stored.
		if (pos < 0.005)
			pos = 0;
		if (pos > 0.99)
			pos = 1f;
		timerDialog.brightness[0] = 1 - pos;
		// 图标颜色最低保持 0.15 的透明度
		int color = Color.argb((int) (255 * (timerDialog.brightness[0] > 0.15 ? timerDialog.brightness[0] : 0.15)), 255, 171, 113);
		tintIcon.setTintColor(color);
		timerDialog.notifyBrightness();
		TimerDialog.sendAction(timerDialog, new ActContext.RGBCWContext(new Util.CwLevel(
				(timerDialog.brightness[0]), (timerDialog.brightness[1]))));
		// The first figure is 1 - brightness[0], which is the snapped seeker position itself.
		valueText.setText(String.format("%.2f%%, %.2f%%", Math.round((1 - timerDialog.brightness[0]) * 10000) / 100.0,
				Math.round(timerDialog.brightness[1] * 10000) / 100.0));
		return color;
	}

	final TimerDialog timerDialog;
	final TintImageView tintIcon;
	final TextView valueText;
}
