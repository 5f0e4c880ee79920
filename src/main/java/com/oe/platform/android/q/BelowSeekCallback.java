/*
 * Handles drags on the lower brightness seeker shown in cool/warm and brightness mode. The snapped
 * position is stored as brightness[1] and state is reported. The text shows one or two percentages
 * depending on supportsCw. A cool/warm level carrying both brightness values is sent only when the
 * drag stops.
 */
package com.oe.platform.android.q;

import android.widget.TextView;

import com.oe.platform.android.widget.ColorSeeker;
import com.ws.up.frame.actions.ActContext;
import android.graphics.Color;
import com.ws.utils.Util;

class BelowSeekCallback implements ColorSeeker.SeekListener
{
	BelowSeekCallback(TimerDialog timerDialog, boolean supportsCw, TextView valueText)
	{
		this.timerDialog = timerDialog;
		this.supportsCw = supportsCw;
		this.valueText = valueText;
	}

	@Override
	public void onSeekStart()
	{
	}

	@Override
	public void onSeekStop()
	{
		TimerDialog.sendAction(timerDialog, new ActContext.RGBCWContext(
				new Util.CwLevel((timerDialog.brightness[0]), (timerDialog.brightness[1])), 5.0, 0.0));
	}

	@Override
	public int colorAt(float pos, boolean fromUser)
	{
		if (pos < 0.005)
			pos = 0;
		if (pos > 0.99)
			pos = 1f;
		timerDialog.brightness[1] = pos;
		timerDialog.notifyBrightness();
		// Without cool/warm support only brightness[1] is shown, e.g. 0.75 as 75.00%.
		valueText.setText(supportsCw
				? String.format("%.2f%%, %.2f%%", Math.round((1 - timerDialog.brightness[0]) * 10000) / 100.0,
				Math.round(timerDialog.brightness[1] * 10000) / 100.0)
				: String.format("%.2f%%", Math.round(timerDialog.brightness[1] * 10000) / 100.0));
		// Same darkening as the brightness seeker: alpha 170 * (1 - brightness[1]), never below
		// (int)(170 * 0.15) = 25.
		double p = (1 - timerDialog.brightness[1]);
		if (!(p > 0.15f))
			p = 0.15f;
		return Color.argb((int) (170 * p), 0, 0, 0);
	}

	final TimerDialog timerDialog;
	final boolean supportsCw;
	final TextView valueText;
}
