/*
 * Shows a web page with JavaScript enabled inside a full-screen WebView, under a title bar taken
 * from its own layout. The title and url come from the fragment arguments; a fixed forum page is
 * used when no url is given. createTitleBar returns titleLayout, which is assigned only in
 * createContentView, so it depends on that method having run first.
 */
package com.oe.platform.android.styles.sim;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.white.neutral.R;

public class HelpFragment extends TitleBarFragment {

    private LinearLayout titleLayout;

    @Override
    protected ViewGroup createTitleBar() {
        // titleLayout is assigned only in createContentView; if this runs before that, it throws a
        // NullPointerException.
        titleLayout.setTag(true);
        return titleLayout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_help, container, false);
        layout.findViewById(R.id.iv_back).setOnClickListener(v -> popBackStackSafely());
        titleLayout = (LinearLayout) layout.findViewById(R.id.ll_title);
        TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
        WebView mapView = (WebView) layout.findViewById(R.id.web);
        WebSettings settings = mapView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Clicked links are loaded into this same WebView.
        mapView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
        );

        Bundle bundle = getArguments();
        if (bundle != null) {
            String title = bundle.getString("title");
            String url = bundle.getString("url");

            // An empty or missing title leaves the layout's default title text.
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }
            // A missing url argument falls back to the same fixed page that is used when there are
            // no arguments at all.
            mapView.loadUrl(url != null ? url : "http://bbs.vendor.example/forum.php?mod=forumdisplay&fid=2");
        } else {
            mapView.loadUrl("http://bbs.vendor.example/forum.php?mod=forumdisplay&fid=2");
        }

        return layout;
    }

}
