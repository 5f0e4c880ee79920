/*
 * Builds store URLs by joining the base address, an optional URL-encoded redirectUri, the route
 * fragment and, for a normal login, the user id and token fields read from AccountManager.
 */
package com.oe.platform.android.constant;

import app.account.AccountManager;
import app.api.payload.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class MallUrlBuilder {
	/**
	 * Build a store URL.
	 */
	public static String mallUrl(String path) {
		// The fixed mall route becomes the fragment, and the caller's path becomes the redirect.
		return buildMallUrl("#/main/mall", path);
	}

	/**
	 * Build a store URL; {@code path2} is passed as the redirect target.
	 */
	public static String buildMallUrl(String path, String path2) {
		String url = "https://mall.shop.example";
		if (path2 != null) {
			try {
				// Encodes the redirect as UTF-8, so a space becomes "+" and "/" becomes "%2F".
				url += "?redirectUri=" + URLEncoder.encode(path2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		url += path;

		final AccountManager accountManager = AccountManager.getInstance();
		// Only a normal login adds credentials; otherwise the URL ends at the route.
		if (accountManager.isNormalLogin()) {
			final UserSession.TokenInfo tokens = accountManager.getTokenInfo().tokens;
			url += "?userId=" + accountManager.getUserId() + "&accessToken=" + tokens.accessToken + "&storeUtc="
					+ tokens.loginUtc + "&expiresIn=" + tokens.expiresIn + "&refreshToken=" + tokens.refreshToken;
		}
		return url;
	}
}
