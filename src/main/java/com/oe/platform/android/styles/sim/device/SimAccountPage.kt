/*
 * Builds a sign-up or password-reset form for an account given as an email or as a phone number
 * with a country prefix, inflated into rootLayout and returned by getView. The init block
 * picks the starting country, may refill the last account, and wires three clicks: the country
 * picker, the verification-code request and the finish button. countryCode is shared state written
 * by init and the picker and read when each click builds the phone target, so changing the country
 * between requesting a code and finishing changes the submitted account. Network results arrive
 * through ResultCallback and are posted to handler before any view or dialog is touched.
 */
package com.oe.platform.android.styles.sim.device

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.oe.platform.android.ViewIds
import com.oe.platform.android.v.MainThreadTask
import com.oe.platform.android.util.AuthUtils
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.white.neutral.R
import com.peldebex.widget.country.Country
import com.peldebex.widget.country.CountryPicker
import com.peldebex.widget.country.OnCountrySelectedListener
import com.peldebex.widget.dialog.MessageDialog
import com.peldebex.widget.dialog.ToastDialog
import com.ws.utils.ErrorCodes
import app.account.AccountManager
import app.account.listener.ResultCallback
import app.api.payload.ChangePasswordRequest
import app.api.payload.RegisterRequest
import app.api.payload.ResponseStatus
import java.util.Locale

/**
 * resetMode both turns off the saved-account refill and selects which request the finish button
 * sends; successAction runs only after a successful result dialog is dismissed.
 */
class SimAccountPage(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    private val resetMode: Boolean,
    private val successAction: Runnable,
    parent: ViewGroup?,
) : MainThreadTask() {

    val rootLayout = LayoutInflater.from(context).inflate(R.layout.page_sim_register, parent, false) as LinearLayout
    /**
     * One dialog is reused for every tip, error, progress and result message, so settings left by
     * an earlier use carry over unless the next use sets them again.
     */
    val tipDialog = ToastDialog(context).apply {
        setCancelable(true)
    }

    /**
     * Always kept in the form "+<country code>-" and prepended to phone numbers; its length is
     * also used to strip the prefix off before the account is saved.
     */
    private var countryCode = "+86-"

    // Counts the "get code" button down once per second using the seconds left stored in its tag
    private val countdownTask: Runnable = object : Runnable {
        override fun run() {
            removeCallback(this)
            val button = rootLayout.findViewById<TextView>(ViewIds.tvGet)
            val counter = button?.tag
            // The tag holds seconds left: starting from 60 the label reads 59, 58 and so on down
            // to 1 on successive ticks, and the tick that reaches 0 re-enables the button instead
            // of rescheduling, about 60 seconds after the request succeeded. A missing or non-Int
            // tag ends the chain.
            if (counter is Int) {
                val next = counter - 1
                if (next <= 0) {
                    button.isEnabled = true
                    button.setText(R.string.get_verify_code)
                } else {
                    button.text = UiUtils.formatString(R.string.get_after_n_seconds, next)
                    button.tag = next
                    handler.postDelayed(this, 1_000L)
                }
            }
        }
    }

    init {
        // Country resolution falls through three sources: the ISO code saved by the picker, then
        // the device locale's country, then a fixed Country built from 86 and the china string, so
        // country is never null after this.
        var country = Country.fromIso(UiUtils.getPrefString("acc", "country", null))
        if (country == null) {
            val locale = Locale.getDefault()
            country = Country.fromIso(context, locale.country)
        }
        if (country == null) {
            country = Country(86, UiUtils.getStringRes(R.string.china))
        }

        // Only the non-reset flow refills the account, using the value saved after a password
        // change, and places the cursor at its end.
        if (!resetMode) {
            val savedAccount = UiUtils.getPrefString("acc", "lastAccount", "")
            rootLayout.findViewById<EditText>(ViewIds.etAccount)?.let {
                it.setText(savedAccount)
                it.setSelection(savedAccount.length)
            }
        }

        countryCode = "+${country.code}-"
        rootLayout.findViewById<TextView>(ViewIds.tvLocale)?.text = "${country.name}(+${country.code})"

        rootLayout.findViewById<LinearLayout>(ViewIds.llLocale)?.setOnClickListener {
            CountryPicker.newInstance(null, object : OnCountrySelectedListener {
                override fun onCountrySelected(selected: Country) {
                    countryCode = "+${selected.code}-"
                    rootLayout.findViewById<TextView>(ViewIds.tvLocale)?.text = "${selected.name}(+${selected.code})"
                    UiUtils.putPrefString("acc", "country", selected.iso())
                }
            }).show(fragmentManager, "country")
        }

        rootLayout.findViewById<TextView>(ViewIds.tvGet)?.setOnClickListener { view ->
            val accountEdit = rootLayout.findViewById<EditText>(ViewIds.etAccount)
            val account = accountEdit!!.text.toString().trim { it <= ' ' }
            // An empty account stops here with a short toast and sends no request.
            if (account.isEmpty()) {
                UiUtils.showToastResWithDuration(R.string.please_input_account, 0)
                return@setOnClickListener
            }

            // An account passes if it is an email as typed or a phone number once the prefix is
            // added, e.g. "12345" with "+44-" is checked as "+44-12345".
            if (!AuthUtils.isValidEmail(account) && !AuthUtils.isValidPhone(countryCode + account)) {
                with(tipDialog) {
                    setDuration(3_000L)
                    setIcon(R.drawable.net_warning)

                    setMessage(UiUtils.getStringRes(R.string.please_input_email_or_phone))
                    setCancelable(false)
                    show()
                }
                return@setOnClickListener
            }

            val button = rootLayout.findViewById<TextView>(ViewIds.tvGet)
            // Disabling before the request blocks a second request while one is pending; every
            // outcome below either starts the countdown or re-enables the button.
            button!!.isEnabled = false
            button.setText(R.string.getting_verify_code)

            val isEmail = AuthUtils.isValidEmail(account)
            // Emails go out unchanged; phone numbers carry the prefix as it stands at this click.
            val target = if (isEmail) account else countryCode + account
            AccountManager.getInstance().refresher.requestVerifyCode(target, object : ResultCallback() {
                override fun onCodeResult(rspCode: Int, expirySeconds: Long) {
                    // The result is handed to handler so views and dialogs are changed there
                    // rather than on the callback's thread.
                    handler.post(object : Runnable {
                        override fun run() {
                            if (rspCode == ErrorCodes.CommonCodes.ok) {
                                // view is the clicked get-code button, so this seeds the tag that
                                // countdownTask counts down.
                                view.tag = 60
                                MessageDialog(context).apply {
                                    setMessage(if (isEmail) R.string.get_mail_verify_code_success else R.string.get_phone_verify_code_success)
                                    setCancelVisible(false)
                                    setButtonListener(DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                    })

                                    setTitle(R.string.cozy_tips)
                                    show()
                                }
                                // Any pending tick is cleared before the first one is scheduled,
                                // so a repeated success restarts the count instead of running two
                                // chains.
                                removeCallback(countdownTask)
                                handler.postDelayed(countdownTask, 1_000L)
                                button.text = UiUtils.formatString(R.string.get_after_n_seconds, 60)
                            } else {
                                button.isEnabled = true
                                rootLayout.findViewById<TextView>(ViewIds.tvGet)!!.setText(R.string.get_verify_code)
                                tipDialog.apply {
                                    // Message language: 2 Korean, 1 Chinese, 0 any other
                                    val lang = when (Locale.getDefault()) {
                                        // Matching uses Locale.equals, so only exact language and
                                        // country pairs count: ko_KR and ko give 2, zh_CN, zh and
                                        // zh_TW give 1, while zh_HK falls to 0.
                                        Locale.KOREA, Locale.KOREAN -> 2
                                        Locale.CHINA, Locale.CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE -> 1
                                        else -> 0
                                    }
                                    setMessage("${ErrorCodes.getLocalizedMessage(rspCode, lang)}: $rspCode")
                                    setDuration(2_000L)
                                    show()
                                }
                            }
                        }
                    })
                }
            })
        }

        rootLayout.findViewById<TextView>(ViewIds.tvFinish)?.setOnClickListener {
            // Only the account is trimmed; password, confirmation and code are used exactly as
            // typed.
            val account = rootLayout.findViewById<EditText>(ViewIds.etAccount)!!.text.toString().trim()
            val password = rootLayout.findViewById<EditText>(ViewIds.etPassword)!!.text.toString()
            val confirmation = rootLayout.findViewById<EditText>(ViewIds.etConfirm)!!.text.toString()
            val verifyCode = rootLayout.findViewById<EditText>(ViewIds.etCode)!!.text.toString()

            // Every validation failure uses this tip: warning icon, 3 seconds, not cancelable.
            fun showTip(messageId: Int) {
                with(tipDialog) {
                    setDuration(3_000L)
                    setIcon(R.drawable.net_warning)
                    setMessage(UiUtils.getStringRes(messageId))
                    setCancelable(false)
                    show()
                }
            }

            if (account.isEmpty()) {
                showTip(R.string.please_input_account)
                return@setOnClickListener
            }

            // Checks run in order and stop at the first failure, each showing one tip: account
            // format, password present, password format via isValidUsername, confirmation match,
            // then a non-empty code.
            fun checkInput(): Boolean {
                if (AuthUtils.isValidEmail(account) || AuthUtils.isValidPhone(countryCode + account)) {
                    if (password.isEmpty()) {
                        showTip(R.string.please_input_password)
                        UiUtils.showToastResWithDuration(R.string.please_input_password, 0)
                    } else if (!AuthUtils.isValidUsername(password)) {
                        showTip(R.string.password_format_error)
                    } else if (password != confirmation) {
                        showTip(R.string.please_confirm_password)
                    } else if (TextUtils.isEmpty(verifyCode)) {
                        showTip(R.string.please_input_verify_code)
                    } else {
                        return true
                    }
                    return false

                } else {
                    showTip(R.string.please_input_email_or_phone)
                    return false
                }
            }

            if (!checkInput()) {
                return@setOnClickListener
            }

            val isEmail = AuthUtils.isValidEmail(account)
            val fullAccount = if (isEmail) account else countryCode + account
            tipDialog.apply {
                // The very long duration keeps the progress dialog up while the request runs;
                // showResult later sets icon, message and a 2-second duration on the same dialog.
                setDuration(1_000_000_000_000L)
                showProgress()
                setMessage(UiUtils.getStringRes(R.string.logining))
                setCancelable(false)
                show()
            }

            val callback = object : ResultCallback() {
                // Both callbacks end here; isRegister only chooses between the two success
                // messages, and it is true from onBindResult and false from onPasswordChanged.
                private fun showResult(rspCode: Int, isRegister: Boolean) {
                    handler.post(object : Runnable {
                        override fun run() {
                            tipDialog.apply {
                                if (rspCode == ErrorCodes.CommonCodes.ok) {
                                    setIcon(R.drawable.ic_target_selected)
                                    setMessage(if (isRegister) R.string.register_success else R.string.reset_success)

                                    // successAction runs when this result dialog is dismissed, so
                                    // the caller moves on only after the success message has been
                                    // seen.
                                    setOnDismissListener(object : DialogInterface.OnDismissListener {
                                        override fun onDismiss(dialog: DialogInterface?) {
                                            successAction.run()
                                        }
                                    })
                                } else {
                                    // it is the finish button passed to the enclosing click
                                    // listener.
                                    it.isEnabled = true
                                    setIcon(R.drawable.net_warning)
                                    // Message language: 2 Korean, 1 Chinese, 0 any other
                                    val lang = when (Locale.getDefault()) {
                                        Locale.KOREA, Locale.KOREAN -> 2
                                        Locale.CHINA, Locale.CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE -> 1
                                        else -> 0
                                    }
                                    setMessage("${ErrorCodes.getLocalizedMessage(rspCode, lang)}: $rspCode")
                                }
                                setDuration(2_000L)
                                show()
                            }
                        }
                    })
                }

                override fun onBindResult(rspCode: Int, status: ResponseStatus?) {
                    showResult(rspCode, true)
                }

                override fun onPasswordChanged(rspCode: Int, status: ResponseStatus?) {
                    showResult(rspCode, false)
                }
            }

            // resetMode selects which refresher call is made; both requests carry the verify code,
            // the new password and the same fixed package id.
            if (resetMode) {
                val request = RegisterRequest().apply {
                    newUserInfo.password = password
                    env.result = verifyCode
                    packageId = "com.oe.platform.android.white.neutral"
                }
                AccountManager.getInstance().refresher.bindLoginId(fullAccount, request, callback)
            } else {
                val request = ChangePasswordRequest().apply {
                    env.result = verifyCode
                    this.password = password
                    packageId = "com.oe.platform.android.white.neutral"
                }
                AccountManager.getInstance().refresher.changePassword(fullAccount, request, callback)

                if (!isEmail) {
                    // Saved right after the request is sent, not when it succeeds, and only for
                    // phone accounts, with the current prefix removed: "+44-12345" becomes
                    // "12345", which the non-reset init later puts back into the account field.
                    UiUtils.putPrefString("acc", "lastAccount", fullAccount.substring(countryCode.length))
                }
            }
        }
    }

    override fun getView(): LinearLayout = rootLayout
}
