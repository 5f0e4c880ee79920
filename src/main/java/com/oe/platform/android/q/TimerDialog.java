/*
 * Drives a bottom-sheet dialog for choosing what a timer does to a device: on, off, a color,
 * cool/warm or brightness, or nothing. Its show listener wires the layout's rows to
 * TimerClickListener and its four seekers to the seek callbacks. Those callbacks share this
 * dialog's color, brightness and mode fields and call back into notifyRgb, notifyBrightness and
 * sendAction. selectMode records the choice as a mode index plus a state array. Actions reach the
 * device only once setTargetId has given a non-negative target.
 */
package com.oe.platform.android.q;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.util.SdkUtil;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.ColorSeeker;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.network.NetworkConfig;
import android.graphics.Color;
import com.ws.utils.Util;

public class TimerDialog extends BaseDialog
{
	public TimerDialog(Activity activity, int deviceType)
	{
		// Bottom style makes BaseDialog restyle the window before the listener below runs.
		super(activity, R.layout.dialog_create_timer);
		setBottomStyle(true);
		this.deviceType = deviceType;
		setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				Window window = ((AlertDialog) dialog).getWindow();
				// With no window the views cannot be found, so the dialog is dismissed.
				if (window == null)
				{
					dialog.dismiss();
					return;
				}

				TextView title = (TextView) window.findViewById(R.id.tv_function);
				TextView statusText = (TextView) window.findViewById(R.id.tv_numbers);
				TextView positive = (TextView) window.findViewById(R.id.tvOk);
				TextView cwTitle = (TextView) window.findViewById(R.id.tvCw);
				TintImageView functionIcon = (TintImageView) window.findViewById(R.id.iv_function);
				LinearLayout onLayout = (LinearLayout) window.findViewById(R.id.ll_on);
				LinearLayout offLayout = (LinearLayout) window.findViewById(R.id.ll_off);
				LinearLayout rgbLayout = (LinearLayout) window.findViewById(R.id.ll_rgb);
				LinearLayout cwLayout = (LinearLayout) window.findViewById(R.id.ll_cw);
				LinearLayout rgbSeekerLayout = (LinearLayout) window.findViewById(R.id.ll_rgb_seeker);
				LinearLayout cwSeekerLayout = (LinearLayout) window.findViewById(R.id.ll_cw_seeker);
				TintImageView onIcon = (TintImageView) window.findViewById(R.id.iv_on);
				TintImageView offIcon = (TintImageView) window.findViewById(R.id.iv_off);
				TintImageView rgbIcon = (TintImageView) window.findViewById(R.id.iv_rgb);
				TintImageView cwIcon = (TintImageView) window.findViewById(R.id.iv_cw);
				TintImageView noneIcon = (TintImageView) window.findViewById(R.id.iv_none);
				ColorSeeker rgbSeeker = (ColorSeeker) window.findViewById(R.id.sk_rgb);
				ColorSeeker brightnessSeeker = (ColorSeeker) window.findViewById(R.id.sk_brt);
				ColorSeeker cwSeeker = (ColorSeeker) window.findViewById(R.id.sk_cw);
				ColorSeeker belowSeeker = (ColorSeeker) window.findViewById(R.id.sk_brt_below);
				LinearLayout noneLayout = (LinearLayout) window.findViewById(R.id.ll_none);
				View lineOne = window.findViewById(R.id.lineOne);
				View lineTwo = window.findViewById(R.id.lineTwo);
				View lineThree = window.findViewById(R.id.lineThree);

				positive.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				// showExtra is read here on each show, so setExtraVisible must be called before
				// show() to take effect.
				noneLayout.setVisibility(showExtra ? View.VISIBLE : View.GONE);
				lineThree.setVisibility(showExtra ? View.VISIBLE : View.GONE);
				// The seekers start from the stored field values, which persist between shows of
				// the same instance.
				belowSeeker.setProgress(Double.valueOf(brightness[1]).floatValue(), false);
				brightnessSeeker.setProgress(Double.valueOf(color.getBrightness()).floatValue(), false);
				// The order matches selectMode's mode indices: 0 on, 1 off, 2 color, 3 cool/warm,
				// 4 none.
				TintImageView[] tintViews = new TintImageView[]{onIcon, offIcon, rgbIcon, cwIcon, noneIcon};
				boolean supportsColor = NetworkConfig.DeviceTypes.LightTypes.isColor(deviceType);
				boolean supportsCw = NetworkConfig.DeviceTypes.LightTypes.hasCw(deviceType);
				// The cool/warm row also serves brightness-only devices, including the remote
				// brightness type; only its cw seeker is hidden when cool/warm is unsupported.
				boolean supportsBright = supportsCw || NetworkConfig.DeviceTypes.LightTypes.hasWhite(deviceType)
						|| deviceType == NetworkConfig.DeviceTypes.RemoteTypes.lightModulator;
				rgbLayout.setVisibility(supportsColor ? View.VISIBLE : View.GONE);
				lineOne.setVisibility(supportsColor ? View.VISIBLE : View.GONE);
				cwLayout.setVisibility(supportsBright ? View.VISIBLE : View.GONE);
				cwSeeker.setVisibility(supportsCw ? View.VISIBLE : View.GONE);
				cwTitle.setText(supportsCw ? R.string.cool_warm_light : R.string.brightness);
				lineTwo.setVisibility(supportsBright ? View.VISIBLE : View.GONE);
				View.OnClickListener clickListener = new TimerClickListener(TimerDialog.this, tintViews,
						statusText, window, rgbSeeker, brightnessSeeker, supportsCw, cwSeeker, belowSeeker, title, functionIcon, rgbSeekerLayout, cwSeekerLayout);
				onLayout.setOnClickListener(clickListener);
				offLayout.setOnClickListener(clickListener);
				rgbLayout.setOnClickListener(clickListener);
				cwLayout.setOnClickListener(clickListener);
				noneLayout.setOnClickListener(clickListener);

				rgbSeeker.setOnSeekListener(new RgbSeekCallback(TimerDialog.this, functionIcon, statusText));
				cwSeeker.setOnSeekListener(new CwSeekCallback(TimerDialog.this, functionIcon, statusText));
				brightnessSeeker.setOnSeekListener(new BrightSeekCallback(TimerDialog.this, statusText));
				belowSeeker.setOnSeekListener(new BelowSeekCallback(TimerDialog.this, supportsCw, statusText));
			}
		});
	}

	public void setTargetId(int targetId)
	{
		this.targetId = targetId;
	}

	public void setStateListener(final StateListener stateListener)
	{
		this.stateListener = stateListener;
		// Replaces the dismiss listener that BaseDialog attaches on the next show(). On dismiss it
		// reports the mode and state current at that moment, e.g. 3 and {brightness[0],
		// brightness[1]}.
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (stateListener != null)
					stateListener.onStateChanged(mode, state);
			}
		});
	}


	public void selectMode(TintImageView[] tintViews, TextView statusText, Window window,
						   ColorSeeker rgbSeeker, ColorSeeker brightnessSeeker, boolean supportsCw,
						   ColorSeeker cwSeeker, ColorSeeker belowSeeker, TextView title, TintImageView functionIcon,
						   LinearLayout rgbSeekerLayout, LinearLayout cwSeekerLayout, View v)
	{
		// Every icon is greyed first, so only the selected one ends up highlighted.
		for (TintImageView iv : tintViews)
		{
			iv.setTint(false);
			iv.setImageResource(R.drawable.green_circle_gray);
		}
		int id = 0;
		int titleId;
		boolean showFunction = true;
		boolean showRgb = false;
		boolean showCw = false;
		// Any id not listed, including ll_on, falls to the default branch, which leaves id 0 (on).
		switch (v.getId())
		{
			case R.id.ll_off:
				statusText.setVisibility(View.GONE);
				state = null;
				sendAction(new OnOffContext(false));
				titleId = R.string.off;
				id = 1;
				showFunction = false;
				break;
			case R.id.ll_rgb:
				// state holds hue, saturation and brightness in that order.
				state = new double[3];
				state[0] = color.getHue();
				state[1] = color.getSaturation();
				state[2] = color.getBrightness();
				statusText.setVisibility(showControls ? View.VISIBLE : View.GONE);
				statusText.setText(String.format("#%s, %.2f%%",
						toHexColor(color.toColor()), Math.round(color.getBrightness() * 10000) / 100.0));
				// notifyRgb reports only when mode is already 2. On a switch into color mode, the
				// report comes from the mode-change check below instead.
				notifyRgb();
				titleId = R.string.color_light;
				// Posted, so the seekers are set again only after this method has finished,
				// including making their layouts visible below.
				window.getDecorView().post(new Runnable()
				{
					@Override
					public void run()
					{
						rgbSeeker.setProgress(rgbSeeker.getProgress(), false);
						brightnessSeeker.setProgress((float) color.getBrightness(), false);
					}
				});
				id = 2;
				showRgb = true;
				showFunction = true;
				break;
			case R.id.ll_cw:
				// state holds brightness[0] and then brightness[1].
				state = new double[2];
				statusText.setVisibility(showControls ? View.VISIBLE : View.GONE);
				statusText.setText(supportsCw
						? String.format("%.2f%%, %.2f%%", Math.round((1 - brightness[0]) * 10000) / 100.0,
						Math.round(brightness[1] * 10000) / 100.0)
						: String.format("%.2f%%", Math.round(brightness[1] * 10000) / 100.0));
				state[0] = brightness[0];
				state[1] = brightness[1];
				notifyBrightness();
				titleId = supportsCw ? R.string.cool_warm_light : R.string.adjust_brightness;
				window.getDecorView().post(new Runnable()
				{
					@Override
					public void run()
					{
						cwSeeker.setProgress(cwSeeker.getProgress(), false);
						belowSeeker.setProgress((float) brightness[1], false);
					}
				});
				id = 3;
				showCw = true;
				// With brightness only, the function icon stays hidden.
				showFunction = supportsCw;
				break;
			// Mode 4 sends no action, unlike on and off, which send an OnOffContext at once.
			case R.id.ll_none:
				statusText.setVisibility(View.GONE);
				state = null;
				titleId = R.string.none;
				id = 4;
				showFunction = false;
				break;
			default:
				statusText.setVisibility(View.GONE);
				state = null;
				sendAction(new OnOffContext(true));
				titleId = R.string.on;
				showFunction = false;
				break;
		}
		title.setText(titleId);
		tintViews[id].setTint(true);
		tintViews[id].setImageResource(R.drawable.timer_selected);
		functionIcon.setVisibility(showFunction ? View.VISIBLE : View.GONE);
		rgbSeekerLayout.setVisibility(showRgb ? View.VISIBLE : View.GONE);
		cwSeekerLayout.setVisibility(showCw ? View.VISIBLE : View.GONE);

		// Fires only on a real change. mode starts at -1, so the first selection always counts,
		// while clicking the current row again stays silent.
		if (id != mode)
		{
			mode = id;
			if (stateListener != null)
				stateListener.onStateChanged(id, state);
		}

		// Cool/warm example: brightness[0] 0.0 gives 1 - 0 = 1 and alpha 255; 0.9 gives 0.1,
		// floored to 0.15, alpha 38.
		if (id == 2)
			functionIcon.setTintColor(color.toColor());
		else if (id == 3)
			functionIcon.setTintColor(Color.argb((int) (255 * (1 - brightness[0] > 0.15 ? 1 - brightness[0] : 0.15)), 255, 171, 113));
	}

	final void notifyRgb()
	{
		// State is rebuilt only in color mode, so drags on another mode's seekers never overwrite
		// it. A new array is made each time, so arrays already reported keep their values.
		if (mode == 2)
		{
			state = new double[3];
			state[0] = color.getHue();
			state[1] = color.getSaturation();
			state[2] = color.getBrightness();
			if (stateListener != null)
				stateListener.onStateChanged(mode, state);
		}
	}

	final void notifyBrightness()
	{
		if (mode == 3)
		{
			// Same rule for mode 3, with a fresh two-element array.
			state = new double[2];
			state[0] = brightness[0];
			state[1] = brightness[1];
			if (stateListener != null)
				stateListener.onStateChanged(mode, state);
		}
	}

	public void setExtraVisible(boolean visible)
	{
		showExtra = visible;
	}

	/**
	 * Read each time color or cool/warm is selected, and decides whether the value text is shown.
	 */
	public void setControlsVisible(boolean visible)
	{
		showControls = visible;
	}

	private void sendAction(ActionBase action)
	{
		// targetId starts at -1, so actions are dropped until setTargetId supplies a non-negative
		// id.
		if (targetId >= 0)
			SdkUtil.sendAction(targetId, action);
	}

	// 供拖动回调类调用
	static void sendAction(TimerDialog timerDialog, ActionBase action)
	{
		timerDialog.sendAction(action);
	}

	/**
	 * Gives the seek callbacks access to the private toHexColor.
	 */
	static String toHexColorOf(int color)
	{
		return toHexColor(color);
	}

	private static String toHexColor(int color)
	{
		// Produces RRGGBB in upper case with alpha dropped, e.g. red 255, green 16, blue 0 gives
		// FF1000.
		return toHexByte(Color.red(color)) +
				toHexByte(Color.green(color)) +
				toHexByte(Color.blue(color));
	}


	private static String toHexByte(int a)
	{
		// The mask keeps the low byte and the padding keeps two digits: 10 gives a, padded and
		// uppercased to 0A.
		String r = Integer.toHexString(a & 0xff);
		while (r.length() < 2)
			r = '0' + r;
		return r.toUpperCase();
	}

	/**
	 * Index of the selected row, from 0 (on) to 4 (none); -1 until the first selection.
	 */
	private int mode = -1;
	/**
	 * brightness[0] is 1 minus the cool/warm seeker position and brightness[1] is the lower
	 * brightness seeker position, both from 0 to 1.
	 */
	double[] brightness = {0.0, 1.0};
	/**
	 * The hue seeker rebuilds this color; the brightness seeker replaces only its third value.
	 */
	Util.UIColor color = new Util.UIColor(0.0, 1.0, 1.0);
	/**
	 * Null for on, off and none; otherwise the array last built for mode 2 or 3.
	 */
	private double[] state = null;
	private int deviceType = NetworkConfig.DeviceTypes.LightTypes.rgbcw;
	private StateListener stateListener;
	private boolean showExtra = false;
	private int targetId = -1;
	private boolean showControls = false;

	/**
	 * state has three values (hue, saturation, brightness) for mode 2, two brightness values for
	 * mode 3, and is null for the other modes.
	 */
	public interface StateListener
	{
		void onStateChanged(int mode, double[] state);
	}
}
