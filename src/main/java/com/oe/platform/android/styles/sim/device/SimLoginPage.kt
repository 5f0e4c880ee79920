/*
 * Builds a sign-in page where the user picks a country dialing code, enters an account and
 * password, and logs in through the shared account refresher, or skips with a local user. The
 * constructor inflates the layout, restores the saved country and last account from the "acc"
 * preferences, and wires the click listeners. One ToastDialog is reused for validation warnings,
 * the progress state and the final result. Both login paths report to the same callback, which
 * posts to the handler and either runs successAction once the success dialog is dismissed or shows
 * a localized error with its code.
 */
package com.oe.platform.android.styles.sim.device

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.account.AccountManager
import app.account.listener.ResultCallback
import app.api.payload.LoginRequest
import app.api.payload.ResponseStatus
import app.api.payload.UserSession
import com.oe.platform.android.ViewIds
import com.oe.platform.android.v.MainThreadTask
import com.oe.platform.android.util.AuthUtils
import com.oe.platform.android.util.PermissionUtil
import com.oe.platform.android.util.SdkUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.country.Country
import com.peldebex.widget.country.CountryPicker
import com.peldebex.widget.country.OnCountrySelectedListener
import com.peldebex.widget.dialog.ToastDialog
import com.ws.utils.ErrorCodes
import java.util.Locale

class SimLoginPage(val ctx: Context,
                   val manager: FragmentManager,
                   val successAction: Runnable, container: ViewGroup?) : MainThreadTask() {
    val rootView: View
    val loadingDialog: ToastDialog
    private val callback: ResultCallback
    /**
     * countryCode holds the prefix as "+<code>-", e.g. "+86-". It is prepended to phone accounts
     * at login and replaced whenever the picker reports a new country.
     */
    private var countryCode = "+86-"


    init {
        rootView = LayoutInflater.from(ctx).inflate(R.layout.page_sim_login, container, false)!!
        loadingDialog = ToastDialog(ctx)
        loadingDialog.showProgress()
        loadingDialog.setMessage(UiUtils.getStringRes(R.string.logining))
        loadingDialog.setCancelable(false)

        val country_iso = UiUtils.getPrefString("acc", "country", null)
        val lastAccount = UiUtils.getPrefString("acc", "lastAccount", "")

        var country = Country.fromIso(country_iso)
        if (country == null) {
            country = Country.fromIso(ctx, Locale.getDefault().country)
        }
        if (country == null) {
            country = Country(86, UiUtils.getStringRes(R.string.china))
        }

        countryCode = "+" + country.code + "-"

        val tvLocale = rootView.findViewById<TextView>(ViewIds.tvLocale)
        tvLocale?.text = country.name + "(+" + country.code + ")"

        val llLocale = rootView.findViewById<LinearLayout>(ViewIds.llLocale)
        llLocale?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val countryPicker = CountryPicker.newInstance(null, object : OnCountrySelectedListener {
                    override fun onCountrySelected(country: Country) {
                        countryCode = "+" + country.code + "-"
                        val tvLocale = rootView.findViewById<TextView>(ViewIds.tvLocale)
                        tvLocale?.text = country.name + "(+" + country.code + ")"

                        UiUtils.putPrefString("acc", "country", country.iso())
                    }
                })
                countryPicker.show(manager, "country")
            }
        })

        // Prefills the last account that passed validation and puts the cursor at its end.
        if (lastAccount != null) {
            val etAccount = rootView.findViewById<EditText>(ViewIds.etAccount)
            etAccount?.setText(lastAccount)
            etAccount?.setSelection(lastAccount.length)
        }

        val tvLogin = rootView.findViewById<TextView>(ViewIds.tvLogin)
        tvLogin?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The checks run in this order: network, empty account, empty password, then
                // format. Each failure shows the shared dialog as a warning with a 3000 duration
                // and returns before any request is sent.
                if (!PermissionUtil.isNetworkAvailable(ctx)) {
                    loadingDialog.setDuration(3000)
                    loadingDialog.setIcon(R.drawable.net_warning)
                    loadingDialog.setMessage(UiUtils.getStringRes(R.string.check_internet))
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    return
                }
                val etAccount = rootView.findViewById<EditText>(ViewIds.etAccount)
                val account = etAccount?.getText()?.toString()

                var pwd: String? = null
                val etPassword = rootView.findViewById<EditText>(ViewIds.etPassword)
                val pwet = etPassword?.getText()
                if (pwet != null) {
                    pwd = pwet.toString()
                }

                if (account == null || account.length == 0) {
                    loadingDialog.setDuration(3000)
                    loadingDialog.setIcon(R.drawable.net_warning)
                    loadingDialog.setMessage(UiUtils.getStringRes(R.string.please_input_account))
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    return
                }
                if (pwd == null || pwd.length == 0) {
                    loadingDialog.setDuration(3000)
                    loadingDialog.setIcon(R.drawable.net_warning)
                    loadingDialog.setMessage(UiUtils.getStringRes(R.string.please_input_password))
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    return
                }

                // The account passes if countryCode plus the account is a valid phone or the bare
                // account is a valid e-mail. For example, "+86-" with "13800000000" is tested as
                // "+86-13800000000".
                if (!AuthUtils.isValidPhone(countryCode + account) && !AuthUtils.isValidEmail(account)) {
                    loadingDialog.setDuration(3000)
                    loadingDialog.setIcon(R.drawable.net_warning)
                    loadingDialog.setMessage(UiUtils.getStringRes(R.string.please_input_email_or_phone))
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    return
                }

                UiUtils.putPrefString("acc", "lastAccount", account)
                // Phone numbers are sent with the selected country prefix, e-mails as typed
                var finalUserId = account
                if (!AuthUtils.isValidEmail(account)) {
                    finalUserId = countryCode + account
                }

                // A very long duration keeps the progress dialog up until the callback replaces
                // its icon, message and duration.
                loadingDialog.setDuration(1000000000000)
                loadingDialog.showProgress()
                loadingDialog.setMessage(UiUtils.getStringRes(R.string.logining))
                loadingDialog.setCancelable(false)
                loadingDialog.show()

                val reqeust = LoginRequest()
                reqeust.packageId = SdkUtil.getPackageName()
                reqeust.password = pwd

                AccountManager.getInstance().getRefresher().login(finalUserId, reqeust, callback)
            }
        })

        val tvNotNow = rootView.findViewById<TextView>(ViewIds.tvNotNow)
        tvNotNow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Skipping sign-in logs in with the localized local user name and no request, and
                // reports to the same callback.
                AccountManager.getInstance().getRefresher().loginAsGuest(UiUtils.getStringRes(R.string.local_user_name), callback)
            }
        })
        // callback is assigned after the listeners are registered, but they read it only when
        // clicked, after init has finished. Results are posted to handler so the dialog is changed
        // from that handler's thread.
        callback = object : ResultCallback() {
            override fun onLoggedIn(code: Int, session: UserSession?, status: ResponseStatus?) {
                handler.post(object : Runnable {
                    override fun run() {
                        // On success the dialog becomes cancelable, and successAction runs only
                        // from its dismiss listener, so the next step waits until the success
                        // message is gone.
                        if (code == ErrorCodes.CommonCodes.ok) {

                            loadingDialog.setIcon(UiUtils.getDrawable(R.drawable.ic_target_selected))
                            loadingDialog.setMessageRes(R.string.longin_success)
                            loadingDialog.setDuration(1000)
                            loadingDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                                override fun onDismiss(di: DialogInterface) {
                                    successAction.run()
                                }
                            })
                            loadingDialog.setCancelable(true)
                        } else {
                            loadingDialog.setIcon(R.drawable.net_warning)
                            // Message language: 0 = default, 1 = Chinese, 2 = Korean
                            var lang = 0
                            val slang = Locale.getDefault()
                            // Locale equality compares language, country and variant. So ko_KR or
                            // ko gives 2; zh, zh_CN or zh_TW gives 1; others, such as zh_HK, give
                            // 0.
                            if(slang == Locale.KOREA || slang == Locale.KOREAN) {
                                lang = 2
                            } else if(slang == Locale.CHINA || slang == Locale.CHINESE || slang == Locale.SIMPLIFIED_CHINESE
                                || slang == Locale.TRADITIONAL_CHINESE ) {
                                lang = 1
                            }

                            // Shows the localized message followed by the numeric code, as
                            // "<message>:<code>".
                            loadingDialog.setMessage(ErrorCodes.getLocalizedMessage(code, lang)+":"+code)
                            loadingDialog.setDuration(2000)
                        }
                        // The same show call serves both branches and redisplays the dialog with
                        // its updated state.
                        loadingDialog.show()
                    }
                })
            }
        }
    }

    /**
     * Returns the view inflated once in init, so every call gives the same instance.
     */
    override fun getView(): View {
        return rootView
    }
}
