/*
 * Forwards clicks on the timer dialog's mode rows to TimerDialog.selectMode, together with the
 * views captured at construction and the clicked view, whose id picks the mode. TimerDialog builds
 * one instance on each show and shares it across the on, off, color, cool/warm and none rows. It
 * passes tv_numbers in the statusText slot and tv_function in the title slot. selectMode therefore
 * writes the mode name to tv_function and the value text to tv_numbers, which is the same view the
 * seek callbacks update.
 */
package com.oe.platform.android.q;

import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.widget.ColorSeeker;
import com.oe.platform.android.widget.TintImageView;

public final class TimerClickListener implements View.OnClickListener
{
	public TimerClickListener(TimerDialog timerDialog, TintImageView[] tintViews, TextView statusText,
					   Window window, ColorSeeker rgbSeeker, ColorSeeker brightnessSeeker,
					   boolean supportsCw, ColorSeeker cwSeeker, ColorSeeker belowSeeker,
					   TextView title, TintImageView functionIcon,
					   LinearLayout rgbSeekerLayout, LinearLayout cwSeekerLayout)
	{
		this.timerDialog = timerDialog;
		this.tintViews = tintViews;
		this.statusText = statusText;
		this.window = window;
		this.rgbSeeker = rgbSeeker;
		this.brightnessSeeker = brightnessSeeker;
		this.supportsCw = supportsCw;
		this.cwSeeker = cwSeeker;
		this.belowSeeker = belowSeeker;
		this.title = title;
		this.functionIcon = functionIcon;
		this.rgbSeekerLayout = rgbSeekerLayout;
		this.cwSeekerLayout = cwSeekerLayout;
	}

	@Override
	public final void onClick(View v)
	{
		// The clicked view goes last because selectMode switches on its id.
		timerDialog.selectMode(tintViews, statusText, window, rgbSeeker, brightnessSeeker,
				supportsCw, cwSeeker, belowSeeker, title, functionIcon, rgbSeekerLayout,
				cwSeekerLayout, v);
	}

	private final TimerDialog timerDialog;
	private final TintImageView[] tintViews;
	private final TextView statusText;
	private final Window window;
	private final ColorSeeker rgbSeeker;
	private final ColorSeeker brightnessSeeker;
	/**
	 * Decides whether the cool/warm case shows two percentages and the function icon.
	 */
	private final boolean supportsCw;
	private final ColorSeeker cwSeeker;
	private final ColorSeeker belowSeeker;
	private final TextView title;
	private final TintImageView functionIcon;
	private final LinearLayout rgbSeekerLayout;
	private final LinearLayout cwSeekerLayout;
}
