/*
 * Wraps an AlertDialog that is built on the first show() and reused after that. The setters'
 * values are read when the dialog is shown: bottomStyle and the show listener inside the internal
 * OnShowListener, and the dismiss listener on each show() call. With bottom style on, the window
 * is restyled as a full-width sheet at the bottom before the subclass's show listener runs.
 */
package com.oe.platform.android.q;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.oe.platform.android.white.neutral.R;

class BaseDialog
{
	public BaseDialog(Activity activity, int layoutResId)
	{
		this.activity = activity;
		this.layoutResId = layoutResId;
	}

	public void show()
	{
		// 只初始化一次
		if (dialog == null)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			// The layout goes to the builder's setView, and the dialog is taken from create; activity
			// and layoutResId are used only in this first build.
			b.setView(layoutResId);
			dialog = b.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					if (bottomStyle)
					{
						Window window = BaseDialog.this.dialog.getWindow();
						// Without a window, the styling and the forwarded show listener are both
						// skipped.
						if (window == null)
							return;
						window.getDecorView().setPadding(0, 0, 0, 0);
						window.getDecorView().setBackgroundColor(Color.WHITE);
						WindowManager.LayoutParams p = window.getAttributes();
						// Slightly translucent, full width, as tall as its content, and pinned at
						// y 0 to the bottom edge.
						p.alpha = 0.98f;
						p.gravity = Gravity.BOTTOM;
						p.y = 0;
						p.width = ViewGroup.LayoutParams.MATCH_PARENT;
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						window.setAttributes(p);
						window.setWindowAnimations(R.style.BottomAnimation);
						BaseDialog.this.dialog.setCanceledOnTouchOutside(true);
					}

					// Read on every show, so a listener set after the first show() still runs.
					if (showListener != null)
						showListener.onShow(BaseDialog.this.dialog);
				}
			});
		}

		// A null dismiss listener leaves any listener already attached in place.
		if (dismissListener != null)
			dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	public void setOnShowListener(DialogInterface.OnShowListener showListener)
	{
		this.showListener = showListener;
	}

	public void setBottomStyle(boolean bottomStyle)
	{
		this.bottomStyle = bottomStyle;
	}

	private final Activity activity;
	private final int layoutResId;
	protected AlertDialog dialog = null;
	protected DialogInterface.OnShowListener showListener = null;
	private DialogInterface.OnDismissListener dismissListener;
	private boolean bottomStyle = false;
}
