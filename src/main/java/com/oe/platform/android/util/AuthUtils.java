/*
 * Static checks for sign-in and registration input, plus two account helpers. The three validators
 * each take raw text and return false, never throwing, when the input is null or has a bad format
 * or a bad parse. appendAccessToken builds a request URL from the AccountManager login state.
 * clearSavedAccount removes a stored account entry from the app's preferences.
 */
package com.oe.platform.android.util;

import android.content.Context;

import app.account.AccountManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 登录、注册等身份验证相关的 util */
public class AuthUtils {
    /**
     * 验证用户名是否有效
     *
     * @param username 需要校验的用户名
     * @return true 校验通过
     */
    public static boolean isValidUsername(final CharSequence username) {
        // A null name is rejected first, so the length calls below never see null.
        if (username == null)
            return false;

        /*
         * 只能包含字符：
         * '0'~'9', 'a'~'z', 'A'~'Z', '.', '-', '_', '!', '#', '@', '*'
         */
        if (username.length() < 6 || username.length() > 31)
            return false;
        // Reached only for lengths 6 to 31 inclusive; every character must then fall in the
        // allowed ASCII set, so "user 01" fails on its space.
        for (int i = 0; i < username.length(); ++i) {
            char c = username.charAt(i);
            boolean isValidChar = ('0' <= c && c <= '9')
                    || ('a' <= c && c <= 'z')
                    || ('A' <= c && c <= 'Z')
                    || (c == '.' || c == '-' || c == '_'
                    || c == '!' || c == '#' || c == '@' || c == '*');
            if (!isValidChar)
                return false;
        }

        return true;
    }

    /**
     * 验证电邮地址是否有效
     *
     * @param email 需要校验的电邮地址
     * @return true 校验通过
     */
    public static boolean isValidEmail(String email) {
        Pattern p = null;
        Matcher m = null;
        boolean isValid;
        isValid = false;
        String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        try {
            p = Pattern.compile(check);
            m = p.matcher(email);
            isValid = m.matches();
        } catch (Exception e) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * 验证手机号码是否有效
     *
     * @param phone 需要校验的手机号码
     * @return true 校验通过
     */
    public static boolean isValidPhone(String phone) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // The text is parsed with region "CN", and the result goes to isValidNumber; any
            // NumberParseException thrown during this becomes false.
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phone, "CN"));
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static String appendAccessToken(String url) {
        // Only a normal login gets the token appended as a "?body=" JSON query; otherwise the
        // empty string is returned, so callers must handle an empty URL.
        if (AccountManager.getInstance().isNormalLogin()) {
            url += "?body={\"accessToken\":\"" + AccountManager.getInstance().getAccessToken() + "\"}";
        } else {
            url = "";
        }
        return url;
    }

    public static void clearSavedAccount() {
        // Only the "acc" key in the private "acc" preferences file is removed; apply() commits
        // asynchronously.
        UiUtils.getContext().getSharedPreferences("acc", Context.MODE_PRIVATE).edit().remove("acc").apply();
    }
}
