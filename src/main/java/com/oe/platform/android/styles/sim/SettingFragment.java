/*
 * Builds the settings page for the sim style: account, language, theme and title colours, home
 * style, modules, common settings, home background, about and help. createContentView inflates the
 * layout, reads the "fromMain" argument, shows the current values and gives each row a handler
 * that opens its page, most of them after a 100 ms delay. The static isRootPage flag is shared by
 * every instance and decides whether back pops this page or navigates to SimMainFragment.
 * onResumed refreshes the account line so that it shows the current login state after a return
 * from the login or user pages.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AccountManager;

import com.oe.platform.android.base.TitleBarFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.constant.Global;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TintImageView;

public class SettingFragment extends TitleBarFragment {
    /**
     * Static, so the value is shared by every SettingFragment; both the back button and
     * isNestedActive reset it to true after navigating to SimMainFragment.
     */
    public static boolean isRootPage = true;

    private RelativeLayout titleLayout;

    @Override
    protected ViewGroup createTitleBar() {
        // Relies on titleLayout being assigned in createContentView before this is called;
        // otherwise the field is null.
        titleLayout.setTag(true);
        return titleLayout;
    }

    private TextView accountText;

    /**
     * Taken from the "fromMain" argument, false by default, and passed on unchanged to
     * ModuleSettingFragment.
     */
    private boolean fromMain = false;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.frag_sim_setting, container, false);
        titleLayout = (RelativeLayout) view.findViewById(R.id.rl_title);

        ImageView ivBack = (TintImageView) view.findViewById(R.id.iv_back);

        LinearLayout llAccount = (LinearLayout) view.findViewById(R.id.ll_account);
        LinearLayout llLanguage = (LinearLayout) view.findViewById(R.id.ll_language);
        TextView tvLanguage = (TextView) view.findViewById(R.id.tv_language);
        accountText = (TextView) view.findViewById(R.id.tv_account);

        LinearLayout ll_theme_color = (LinearLayout) view.findViewById(R.id.ll_theme_color);
        TintImageView iv_theme = (TintImageView) view.findViewById(R.id.iv_theme_color);
        TintImageView iv_title_color = (TintImageView) view.findViewById(R.id.iv_title_color);

        LinearLayout ll_style = (LinearLayout) view.findViewById(R.id.ll_style);
        TintImageView iv_style = (TintImageView) view.findViewById(R.id.iv_style);
        TextView tv_home_style = (TextView) view.findViewById(R.id.tv_home_style);

        LinearLayout ll_module = (LinearLayout) view.findViewById(R.id.ll_module);
        LinearLayout ll_common = (LinearLayout) view.findViewById(R.id.ll_common);

        LinearLayout home_background = (LinearLayout) view.findViewById(R.id.ll_home_bg);

        Bundle data = getArguments();
        if (data != null) {
            fromMain = data.getBoolean("fromMain", false);
        }

        ivBack.setOnClickListener(v -> {
            if (isRootPage) {
                popBackStackSafely();
            } else {
                navigateWith(SimMainFragment.class, null, false, true, false);
                isRootPage = true;
            }
        });

        iv_theme.setTintColor(AppSettings.getThemeColor());

        int titleTintColor = TitleBarFragment.getDefaultTintColor();
        // A value of -1 means no title tint is configured, so the title colour icon keeps its own
        // colour.
        if (titleTintColor != -1 && TitleBarFragment.isTintEnabled()) {
            iv_title_color.setTintColor(titleTintColor);
        }

        tvLanguage.setText(Global.languageOptions.get(Global.getLanguage()).labelRes);
        llLanguage.setOnClickListener(v -> openFragment(LanguageFragment.class));
        llAccount.setOnClickListener(v -> {
            // Users who are not in normal login, or whose id equals this fixed user id, are sent
            // to the login page; everyone else goes to their user info page.
            if (!AccountManager.getInstance().isNormalLogin() || "00000000-7F00-0000-0000-000100000000".equals(AccountManager.getInstance().getUserId())) {
                showFragmentDelayed(SimLoginFragment.class, 100L);
            } else {
                showFragmentDelayed(UserInfoFragment.class, 100L);
            }
        });

        ll_theme_color.setOnClickListener(v -> showFragmentDelayed(ThemeColorFragment.class, 100L));

        ll_style.setOnClickListener(v -> showFragmentDelayed(SimStyleFragment.class, 100L));

        // Home style 1 shows the block icon and label; any other value falls back to list.
        if (AppSettings.getHomeStyle() == 1) {
            iv_style.setImageResource(R.drawable.block);
            tv_home_style.setText(R.string.block);
        } else {
            iv_style.setImageResource(R.drawable.list);
            tv_home_style.setText(R.string.list);
        }

        ll_module.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromMain", fromMain);
            navigateToDelayed(ModuleSettingFragment.class, bundle, 100L);
        });

        ll_common.setOnClickListener(v -> {
            showFragmentDelayed(CommonSettingFragment.class, 100L);
        });

        home_background.setOnClickListener(v -> {
            showFragmentDelayed(HomeBackgroundFragment.class, 100L);

        });

        view.findViewById(R.id.ll_about).setOnClickListener(v -> openFragment(AboutFragment.class));

        view.findViewById(R.id.ll_help).setOnClickListener(v -> {
            Bundle bundles = new Bundle();
            bundles.putString("url", "https://help.example/guide");
            openFragmentWith(SimBrowserFragment.class, bundles);
        });

        return view;
    }

    @Override
    public boolean isNestedActive() {
        // Returning true tells the caller that the back action was handled here by navigating to
        // SimMainFragment; on the root page the base class decides.
        if (isRootPage) {
            return super.isNestedActive();
        } else {
            navigateWith(SimMainFragment.class, null, false, true, false);
            isRootPage = true;
            return true;
        }
    }

    @Override
    public void onResumed() {
        super.onResumed();
        // Runs on every resume, so the account line changes as soon as a login or logout has
        // happened on another page.
        if (AccountManager.getInstance().isNormalLogin()) {
            accountText.setText(AccountManager.getInstance().userName);
        } else {
            accountText.setText(R.string.not_login);
        }
    }
}
