/*
 * Handles drags on TimerDialog's hue seeker. Each position becomes a new color, which is tinted
 * onto the icon, reported through notifyRgb, sent to the target on every move and shown as hex
 * plus brightness.
 */
package com.oe.platform.android.q;

import android.widget.TextView;

import com.oe.platform.android.widget.ColorSeeker;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.actions.ActContext;
import com.ws.utils.Util;

class RgbSeekCallback implements ColorSeeker.SeekListener
{
	RgbSeekCallback(TimerDialog timerDialog, TintImageView tintIcon, TextView valueText)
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
		// pos is the hue. Saturation and the third value, which BrightSeekCallback fills from its
		// seeker, are reset to 1.0, replacing whatever brightness was stored there.
		timerDialog.color = new Util.UIColor(pos, 1.0, 1.0);
		int color = timerDialog.color.toColor();
		tintIcon.setTintColor(color);
		timerDialog.notifyRgb();

		TimerDialog.sendAction(timerDialog, new ActContext.RGBCWContext(timerDialog.color));
		// Math.round(b * 10000) / 100.0 gives a percentage to two places, e.g. 0.5 gives 50.0,
		// shown as 50.00%.
		valueText.setText(String.format("#%s, %.2f%%",
				TimerDialog.toHexColorOf(timerDialog.color.toColor()), Math.round(timerDialog.color.getBrightness() * 10000) / 100.0));
		return color;
	}

	final TimerDialog timerDialog;
	final TintImageView tintIcon;
	final TextView valueText;
}
