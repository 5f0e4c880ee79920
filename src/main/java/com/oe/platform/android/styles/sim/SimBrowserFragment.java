/*
 * Shows a web page inside a fragment with its own title bar. By default the page is a mall page
 * whose address carries the signed-in user's session fields. createContentView picks the address
 * from the "url" argument or from buildMallUrl, builds a WebView wired to webClient and
 * chromeClient, and hands it to AgentWeb, which loads it. webClient steers special links, and
 * chromeClient copies each page title into the title bar. Back presses and the back button step
 * through web history first and pop the fragment only when there is no history left, while the
 * pause, resume and view-destroy hooks are forwarded to AgentWeb's lifecycle.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AccountManager;
import app.api.payload.UserSession;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebSettingsImpl;
import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class SimBrowserFragment extends TitleBarFragment implements View.OnClickListener {

    private static final String TAG = SimBrowserFragment.class.getSimpleName();

    /**
     * Set in createContentView; createTitleBar returns whatever is stored here, so it is null
     * until the content view has been created.
     */
    protected RelativeLayout titleBar;

    protected AgentWeb agentWeb;

    protected ImageView backButton;
    protected ImageView finishButton;
    protected TextView titleView;

    protected View dividerView;

    /**
     * Default page address; createContentView always replaces it before loading, and onPageStarted
     * compares each started URL with it.
     */
    protected String url = "https://mall.vendor.example/#/main/mall";

    protected WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            // Only the part before any query or fragment is logged, so session parameters in the
            // address stay out of the log.
            Logger.verbose(TAG, "Loading url: " + urlForLog(s));
            // Back and divider hide only when the started URL is exactly equal to url; any other
            // page, including the same page with different query text, shows them.
            setBackVisibility(s.equals(url) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        // Returning true tells the WebView the link was handled here and must not be loaded;
        // returning false lets it load normally.
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            Logger.info(TAG, "webViewClient shouldOverrideUrlLoading:" + urlForLog(url));
            boolean isPayment = false;
            //拦截优酷唤起客户端的链接
            if (url.startsWith("intent://") && url.contains("com.youku.phone")) {
                return true;
            }
            //微信支付页面，添加referer
            if (url.startsWith("https://wx.tenpay.com")) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "https://mall.vendor.example");
                // The page is requested again through loadUrl with a Referer header naming the
                // mall host.
                webView.loadUrl(url, extraHeaders);
                return true;
            }
            //支付宝链接，交由客户端处理
            if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                isPayment = true;
            }
            if (isPayment) {
                try {
                    // Payment-app schemes are handed to the system as an ACTION_VIEW intent; a
                    // failure to start the activity falls into the catch below.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    // 未安装相应的客户端
                    final boolean finalIsAlipay = isPayment;
                    final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setMessage("未检测到" + (isPayment ? "支付宝" : "微信") + "客户端，请安装后重试。");
                    builder.setPositiveButton("立即安装", (dialog, which) -> {
                        Uri uri = Uri.parse(finalIsAlipay ? "https://d.alipay.com" : "https://weixin.qq.com/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                    });

                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
                // Returns true whether or not the activity started, so the WebView never tries to
                // load the scheme itself.
                return true;
            }
            return false;
        }
    };

    protected WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int i) {
        }

        @Override
        public void onReceivedTitle(WebView webView, final String s) {
            super.onReceivedTitle(webView, s);
            postIfAlive(() -> titleView.setText(s));
        }

    };

    /**
     * Returns the link cut at the first '?' or '#', whichever comes first, or null for null input;
     * "a/b?x=1#y" gives "a/b", and "a#/p?q=2" gives "a" because the '#' comes first.
     */
    private static String urlForLog(String link) {
        if (link == null) {
            return null;
        }
        int cut = link.length();
        int query = link.indexOf('?');
        if (query >= 0) {
            cut = query;
        }
        int fragment = link.indexOf('#');
        if (fragment >= 0 && fragment < cut) {
            cut = fragment;
        }
        return link.substring(0, cut);
    }

    /**
     * Installs this fragment's clients on the WebView that createContentView then passes to
     * AgentWeb.
     */
    private void configureWebView(WebView webView) {
        webView.getSettings();
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * The back button and divider always change together.
     */
    private void setBackVisibility(int state) {
        backButton.setVisibility(state);
        dividerView.setVisibility(state);

    }

    @Override
    protected ViewGroup createTitleBar() {
        titleBar.setTag(true);
        return titleBar;
    }

    /**
     * Appends the AccountManager user id and the session's token fields as query parameters;
     * getTokenInfo() and its tokens must already be set, since they are read without a null
     * check.
     */
    protected String buildMallUrl() {
        AccountManager am = AccountManager.getInstance();
        UserSession.TokenInfo tokenInfo = am.getTokenInfo().tokens;
        String newUrl = "https://mall.vendor.example/#/main/mall?userId=" + am.getUserId()
                + "&accessToken=" + tokenInfo.accessToken
                + "&storeUtc=" + tokenInfo.loginUtc
                + "&expiresIn=" + tokenInfo.expiresIn
                + "&refreshToken=" + tokenInfo.refreshToken;
        // Only the user id is logged, not the address with its tokens.
        Logger.debug(TAG, "Go to url for userId: " + am.getUserId());
        return newUrl;
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_browser, parent, false);
        titleBar = root.findViewById(R.id.rl_title);
        backButton = root.findViewById(R.id.iv_back);
        dividerView = root.findViewById(R.id.view_line);
        finishButton = root.findViewById(R.id.iv_finish);
        titleView = root.findViewById(R.id.tv_title);

        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        //get extras
        if (getArguments() != null) {
            String newUrl = getArguments().getString("url", null);
            String modeStr = getArguments().getString("mode", null);
            // An empty or missing "url" argument falls back to the mall address, so callers such
            // as the group list's help link can show any page.
            url = TextUtils.isEmpty(newUrl) ? buildMallUrl() : newUrl;
            // The "store" mode only enlarges the title text to 20sp.
            if ("store".equals(modeStr)) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

        } else {
            url = buildMallUrl();
        }

        WebView webView = new WebView(root.getContext());
        configureWebView(webView);
        // AgentWeb attaches the WebView under root, filling it, adds its default progress
        // indicator and loads url at once.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setAgentWebWebSettings(new AgentWebSettingsImpl())
                .setWebView(webView)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .createAgentWeb()
                .ready()
                .go(url);
        // Hidden at first because the first page is the starting one; onPageStarted updates it
        // from then on.
        setBackVisibility(View.GONE);

        return root;
    }

    /**
     * Handles a back press: returns true when AgentWeb could step back in web history, otherwise
     * defers to the base class.
     */
    @Override
    public boolean isNestedActive() {
        Logger.verbose(TAG, "onBackPressed...");
        if (agentWeb.back()) {
            Logger.verbose(TAG, "onBackPressed, agentWeb.back()");
            return true;
        }
        Logger.verbose(TAG, "onBackPressed, pop stack");
        return super.isNestedActive();
    }

    /**
     * Each lifecycle hook forwards to AgentWeb's lifecycle before running the base class hook.
     */
    @Override
    public void onViewDestroyedHook() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onViewDestroyedHook();
    }

    @Override
    public void onPaused() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPaused();
    }

    @Override
    public void onResumed() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResumed();
    }

    /**
     * Back steps through web history and closes the fragment only when there is none; the close
     * button always closes it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (!agentWeb.back()) {
                    popBackStackSafely();
                }
                break;
            case R.id.iv_finish:
                popBackStackSafely();
                break;
        }

    }
}
