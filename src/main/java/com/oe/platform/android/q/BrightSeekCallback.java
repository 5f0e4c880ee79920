/*
 * Handles drags on the RGB brightness seeker. The position replaces the brightness of
 * TimerDialog.color while hue and saturation stay. State is reported and the text is updated on
 * every move, but the action is sent only when the drag stops.
 */
package com.oe.platform.android.q;

import android.widget.TextView;

import com.oe.platform.android.widget.ColorSeeker;
import com.ws.up.frame.actions.ActContext;
import android.graphics.Color;
import com.ws.utils.Util;

class BrightSeekCallback implements ColorSeeker.SeekListener
{
	BrightSeekCallback(TimerDialog timerDialog, TextView valueText)
	{
		this.timerDialog = timerDialog;
		this.valueText = valueText;
	}

	@Override
	public void onSeekStart()
	{
	}

	@Override
	public void onSeekStop()
	{
		TimerDialog.sendAction(timerDialog, new ActContext.RGBCWContext(timerDialog.color, 5.0, 0.0));
	}

	@Override
	public int colorAt(float pos, boolean fromUser)
	{
		if (pos < 0.005)
			pos = 0;
		else if (pos > 0.99)
			pos = 1f;
		timerDialog.color = new Util.UIColor(timerDialog.color.getHue(), timerDialog.color.getSaturation(), pos);
		timerDialog.notifyRgb();
		valueText.setText(String.format("#%s, %.2f%%",
				TimerDialog.toHexColorOf(timerDialog.color.toColor()), Math.round(timerDialog.color.getBrightness() * 10000) / 100.0));
		// The returned color is black with alpha 170 * (1 - pos), floored at 0.15: pos 1 gives
		// (int)(170 * 0.15) = 25, and pos 0 gives 170. The negated test also maps NaN to the
		// floor.
		float p = (1 - pos);
		if (!(p > 0.15f))
			p = 0.15f;
		return Color.argb((int) (170 * p), 0, 0, 0);
	}

	final TimerDialog timerDialog;
	final TextView valueText;
}
