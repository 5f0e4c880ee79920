/*
 * Lets the user choose a title bar style (black, white, or following the theme) and one of eight
 * theme colours, shown as a four-column grid of square swatches. Choosing a style saves it in
 * AppSettings, retints the title bar, status bar and default icons, and marks the chosen row.
 * onResumed restores that choice from the saved settings. Picking a swatch saves the theme colour
 * and redraws the grid to move its check mark; when the title bar follows the theme, the title bar
 * is retinted with the new colour.
 */
package com.oe.platform.android.styles.sim;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.GridSpacingDecoration;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.GridLayoutManager;
import com.ws.utils.logging.Logger;

public class ThemeColorFragment extends TitleBarFragment {
	private static final String TAG = ThemeColorFragment.class.getSimpleName();
	
	private RelativeLayout                   titleLayout;
	private TextView                         titleText;
	private TintImageView                    backButton;
	private int                              columns;
	/**
	 * colors and colorNames are parallel arrays: the swatch at position i uses both, and the grid
	 * size comes from colors, so every colour needs a name at the same index.
	 */
	private int[]                            colors      =
		{R.color.simplicityDefaultThemeColor, R.color.cyan, R.color.blue, R.color.violet, R.color.green, R.color.red, R.color.pink, R.color.yellow};
	private int[]                            colorNames  =
		{R.string.royal_blue, R.string.cyan, R.string.blue, R.string.violet, R.string.green, R.string.red, R.string.pink, R.string.yellow};
	private TintImageView                    followIcon;
	/**
	 * The title bar style chosen last: 0 black, 1 white, 2 following the theme colour. The swatch
	 * click reads it to decide whether the title bar changes too.
	 */
	private int                              selectedIndex;
	/**
	 * Check marks for the three style rows, in the same index order as selectedIndex.
	 */
	private ImageView[]                      selectIcons;
	
	@Override
	protected ViewGroup createTitleBar() {
		// titleLayout is found in createContentView, so that method has to run before this one.
		titleLayout.setTag(true);
		return titleLayout;
	}
	
	@Override
	public LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View             root        = inflater.inflate(R.layout.fragment_theme_color_pic, parent, false);
		backButton = root.findViewById(R.id.iv_back);
		backButton.setOnClickListener(v -> popBackStackSafely());
		LinearLayout     blackLayout = root.findViewById(R.id.ll_black);
		titleText = root.findViewById(R.id.tv_title);
		ImageView        blackSelect = root.findViewById(R.id.iv_select_black);
		LinearLayout     whiteLayout = root.findViewById(R.id.ll_white);
		TintImageView    whiteSelect = root.findViewById(R.id.iv_select_white);
		LinearLayout     followLayout  = root.findViewById(R.id.ll_follow);
		ImageView        followSelect  = root.findViewById(R.id.iv_select_follow);
		followIcon = root.findViewById(R.id.iv_follow);
		followIcon.setTintColor(ThemeColors.getThemeMode());
		// mutate stops the tint set here from changing other users of the same drawable resource;
		// only the white row's check mark uses this tinted copy.
		Drawable selected = getResources().getDrawable(R.drawable.select).mutate();
		DrawableCompat.setTint(selected, getColorCompat(R.color.simIconDefaultColor));
		whiteSelect.setImageDrawable(selected);
		selectIcons = new ImageView[] {blackSelect, whiteSelect, followSelect};
		LinearLayout[] layouts = new LinearLayout[] {blackLayout, whiteLayout, followLayout};
		for (int i = 0; i < layouts.length; ++i) {
			int finalI = i;
			// finalI gives each listener its own row index: black 0, white 1, follow 2.
			layouts[i].setOnClickListener(v -> setTitleBarColor(finalI));
		}
		RecyclerView colorView = (com.oe.platform.android.widget.replace.RecyclerView) root.findViewById(R.id.rv_theme_color);
		titleLayout = root.findViewById(R.id.rl_title);
		colorView.setAdapter(new ColorAdapter());
		// columns must be set before any row is bound, because onBindViewHolder divides by it.
		columns = 4;
		colorView.addItemDecoration(new GridSpacingDecoration(1, columns));
		colorView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
		return (LinearLayout) root;
	}
	
	/**
	 * Applies a title bar style and saves it. Black and follow each resolve to a colour, which is
	 * stored as the title colour and applied as the custom tint. White leaves colorCode at -1 and
	 * instead resets the title bar, status bar, title text and back button to their default colour
	 * resources. Every index sets the white flag, the default tint and the status bar lightness.
	 */
	public void setTitleBarColor(int index) {
		selectedIndex = index;
		for (int j = 0; j < selectIcons.length; ++j) {
			if (j != index)
				selectIcons[j].setVisibility(View.GONE);
			else
				selectIcons[j].setVisibility(View.VISIBLE);
		}
		AppSettings.setTitleBarWhite(index == 1);
		Logger.info(TAG, "is light? " + AppSettings.isTitleBarWhite());
		// -1 marks the white style, for which no title colour is stored.
		int colorCode = -1;
		if (index == 0)
			colorCode = getColorCompat(R.color.blackTitleBar);
		else if (index == 2)
			colorCode = ThemeColors.getThemeMode();
		if (colorCode != -1) {
			setCustomTint(colorCode);
			AppSettings.setTitleColor(colorCode);
		} else {
			ViewGroup titleBar = getTitleBarView();
			// If there is no title bar view, the white style skips this colour reset, but the
			// default tint and status bar lightness below still change.
			if (titleBar != null) {
				final int background = getColorCompat(R.color.simTitleBackground);
				titleBar.setBackgroundColor(background);
				View statusBar = getStatusBarView();
				if (statusBar != null)
					statusBar.setBackgroundColor(background);
				titleText.setTextColor(getColorCompat(R.color.titleColor));
				backButton.setTintColor(getColorCompat(R.color.simIconDefaultColor));
			}
		}
		setDefaultTintColor(colorCode);
		setStatusBarLight(index == 1);
	}

	@Override
	public void onResumed() {
		super.onResumed();
		// Maps the saved settings back to a row. With auto tint on, a saved title colour equal to
		// blackTitleBar gives 0 and any other colour gives 2; with auto tint off, the white row 1
		// is chosen.
		setTitleBarColor(loadAutoTint() ? AppSettings.getTitleColor() == getColorCompat(R.color.blackTitleBar) ? 0 : 2 : 1);
	}

	class ColorItemHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		ImageView selectView;
		TintImageView colorView;
		
		public ColorItemHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.tv_title);
			selectView = itemView.findViewById(R.id.iv_select);
			colorView = itemView.findViewById(R.id.iv_icon);
		}
	}
	
	private class ColorAdapter extends RecyclerView.Adapter<ColorItemHolder> {
		
		@Override
		public void onBindViewHolder(ColorItemHolder holder, int position) {
			ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
			// Cells are square and sized from the screen width. On a 1080-pixel screen with 4
			// columns each cell is 269 pixels wide and the first cell of each row 270, so one row
			// takes 1077 pixels.
			layoutParams.width = UiUtils.getScreenWidth() / columns - 1;
			if (position % columns == 0)
				++layoutParams.width;
			layoutParams.height = layoutParams.width;
			holder.itemView.setLayoutParams(layoutParams);
			final int color = getResources().getColor(colors[position]);
			// Only the swatch whose colour equals the saved theme colour shows its check mark.
			holder.selectView.setVisibility(color == AppSettings.getThemeColor() ? View.VISIBLE : View.GONE);
			holder.colorView.setTintColor(color);
			holder.titleView.setText(colorNames[position]);
			View.OnClickListener onClickListener = v -> {
				if (color != AppSettings.getThemeColor())
					AppSettings.setThemeColor(color);
				// Rebinding every row moves the check mark to the new swatch. The follow icon is
				// retinted because it shows the theme colour.
				notifyDataSetChanged();
				followIcon.setTintColor(ThemeColors.getThemeMode());
				// When the follow style is active, the title bar and default tint take the new
				// colour at once, and it is saved as the title colour.
				if (selectedIndex == 2) {
					AppSettings.setTitleColor(color);
					setCustomTint(color);
					setDefaultTintColor(color);
				}
			};
			holder.itemView.setOnClickListener(onClickListener);
			// Both the cell and its colour icon get the listener, so a tap on either one selects
			// the colour.
			holder.colorView.setOnClickListener(onClickListener);
		}
		
		@Override
		public int getItemCount() {
			return colors.length;
		}
		
		@Override
		public ColorItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ColorItemHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_theme_color, parent, false));
		}
	}
}
