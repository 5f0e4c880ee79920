/*
 * Shows the About screen: the app name with a version and build stamp, plus rows that check for
 * updates, open the store rating page, and open the terms page in SimBrowserFragment. The site row
 * is hidden.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.white.neutral.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutFragment extends TitleBarFragment{
    private RelativeLayout titleLayout;

    /**
     * 创建标题栏视图
     */
    @Override
    protected ViewGroup createTitleBar() {
        titleLayout.setTag(true);
        return titleLayout;
    }


    /**
     * 创建内容视图
     */
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup window, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_bout, window, false);
        titleLayout = view.findViewById(R.id.rl_title);
        ImageView ivLogo = view.findViewById(R.id.iv_logo);
        TextView tvNumber = view.findViewById(R.id.tv_brand_info);
        LinearLayout llUpdate = view.findViewById(R.id.ll_update);
        TextView update = view.findViewById(R.id.tv_update);
        LinearLayout llRate = view.findViewById(R.id.ll_rate);
        LinearLayout llTerms = view.findViewById(R.id.ll_terms);
        loadImageResource(ivLogo, R.mipmap.ic_launcher);
        LinearLayout llSite = view.findViewById(R.id.ll_site);
        TextView tvSite = view.findViewById(R.id.tv_site);
        // The pattern yyMMddHHmm formats the fixed millisecond literal below into a compact
        // ten-digit build stamp in the device's default locale.
        SimpleDateFormat buildStampFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
        tvNumber.setText(getString(R.string.app_name) + "\n" + getResources().getString(R.string.version_name) + "1.7.1 (build: " + buildStampFormat.format(Long.parseLong("1591238543193")) + ")");
        llUpdate.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            // The update check runs only when the host is MainActivity; any other host ignores the
            // tap.
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity) activity).checkUpdate(true);
            }
        });
        // This label is set once to the already-latest text, whatever the update check later
        // finds.
        update.setText(R.string.already_latest);
        llTerms.setOnClickListener(v -> {
            Bundle params = new Bundle();
            params.putString("url", "https://www.company.example/user-policy/");
            openFragmentWith(SimBrowserFragment.class, params);
        });
        llRate.setOnClickListener(v -> {
            Uri uri;
            try {
                // Uses the market: scheme. If no app can handle it, or there is no context, the
                // exception is caught and a no-store toast is shown instead of crashing.
                uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                showToastRes(R.string.no_appstore);
            }
        });
        // The row is hidden, but its listener stays attached. If the row were shown, a tap would
        // open the text of tvSite as a URL.
        llSite.setVisibility(View.GONE);
        llSite.setOnClickListener(v -> {
            Bundle params = new Bundle();
            params.putString("url", tvSite.getText().toString());
            openFragmentWith(SimBrowserFragment.class, params);
        });
        View back = view.findViewById(R.id.iv_back);

        back.setOnClickListener(v -> {
            popBackStackSafely();
        });

        return view;
    }

}
