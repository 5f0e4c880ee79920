/*
 * Lets the user pick the app language from a list that shows a check mark on the chosen entry, and
 * applies the choice only after confirmation on leaving. The adapter tracks the tapped language in
 * selectedId. The back button and isNestedActive compare it with the active language. Only an id
 * that is different and known raises a dialog; its OK stores the id and opens SimMainFragment,
 * while Cancel just leaves.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class LanguageFragment extends TitleBarFragment {

    /**
     * Title row found in createContentView; createTitleBar dereferences it, so it must be assigned
     * before that call.
     */
    private RelativeLayout titleLayout;

    /**
     * Kept so that isNestedActive can read the pending selection.
     */
    private LangAdapter mAdapter;

    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                             @Nullable Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sim_frag_lang, container, false);

        titleLayout = layout.findViewById(R.id.rl_title);
        ImageView mIvBack = (TintImageView) layout.findViewById(R.id.iv_back);
        RecyclerView rv = layout.findViewById(R.id.rv_lang);
        mAdapter = new LangAdapter(getContext());
        rv.setAdapter(mAdapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // Draws a divider between the vertical rows.
        rv.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL));

        // The back button goes through isNestedActive rather than popping directly, so an
        // unconfirmed language change is caught there as well.
        mIvBack.setOnClickListener(v -> isNestedActive());
        return layout;
    }

    /**
     * Returns true when it handled leaving, either by popping or by showing the dialog; with a
     * changed choice but no context it returns false and does nothing.
     */
    @Override
    public boolean isNestedActive() {
        final int prevLang = mAdapter.getSelectedId();
        // No dialog when the choice equals the active language or is not a key of languageOptions;
        // both cases simply leave the screen.
        if (prevLang != Global.getLanguage()
                && Global.languageOptions.containsKey(prevLang)) {
            final Context context = getContext();
            if (context == null) return false;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.sure_to_change_lang);
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> popBackStackSafely());
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // OK stores the new language using the captured context, then navigates to
                // SimMainFragment.
                Global.setLanguage(prevLang, context);
                navigateToFragmentEx(SimMainFragment.class, null, true, true);
            });
            builder.show();
        } else {
            popBackStackSafely();
        }
        return true;
    }

    private static class LangAdapter extends RecyclerView.Adapter<LangViewHolder>  {
        private final LayoutInflater inf;
        private final ArrayList<Global.LanguageOption> languages;
        private Drawable checkIcon;
        /**
         * Starts on the active language, so the check mark is on the current row when the list
         * opens.
         */
        private int selectedId = Global.getLanguage();

        LangAdapter(final Context context) {
            inf = LayoutInflater.from(context);
            // Copies the option values and sorts them by LanguageOption's natural order, so the
            // row order does not depend on map iteration order.
            languages = new ArrayList<Global.LanguageOption>(Global.languageOptions.values());
            Collections.sort(languages);

            // mutate gives this adapter its own drawable state, so tinting it with the theme color
            // does not affect other users of the same resource.
            checkIcon = UiUtils.getDrawable(R.drawable.checked).mutate();
            DrawableCompat.setTint(checkIcon, ThemeColors.getThemeMode());
        }

        public int getSelectedId() {
            return selectedId;
        }

        @Override
        public void onBindViewHolder(LangViewHolder mHolder, int position) {
            final Global.LanguageOption item = languages.get(position);

            mHolder.nameView.setText(item.labelRes);
            // Only the row whose id equals selectedId gets the icon; every other row is cleared,
            // which matters because rows are recycled.
            mHolder.checkView.setImageDrawable(item.languageId == selectedId ? checkIcon : null);

            mHolder.itemView.setOnClickListener((v) -> {
                // A tap only records the choice, and nothing is applied until the user leaves and
                // confirms; the full refresh moves the check mark from the old row to the new one.
                selectedId = item.languageId;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        @Override
        public LangViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LangViewHolder(inf.inflate(R.layout.item_lang, parent, false));
        }

    }

    private static class LangViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TintImageView checkView;

        public LangViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_lang);
            checkView = itemView.findViewById(R.id.iv_select);
        }
    }
}
