/*
 * Describes a pending request from a user profile to join a GlobalNetwork with a permission table,
 * a creation time and an expiry in milliseconds. Each request also carries an AuthorizationTerm,
 * SevenDays unless changed, whose expires value gives a duration in milliseconds.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.PermissionTable;
import com.ws.up.frame.network.UserProfile;

public class JoinRequest {

	public GlobalNetwork network;
	public UserProfile request;
	public PermissionTable perms;
	public long createUtc;
	public long expiresInMs;

    public JoinRequest(GlobalNetwork network, UserProfile request, PermissionTable perms, long createUtc, long expiresInMs) {
        this.network = network;
        this.request = request;
        this.perms = perms;
        this.createUtc = createUtc;
		this.expiresInMs = expiresInMs;
    }

	/**
	 * Starts at SevenDays (604,800,000 ms) for every new request.
	 */
	public AuthorizationTerm authorizationTerm = AuthorizationTerm.SevenDays;

	public enum AuthorizationTerm {
		/**
		 * expires is in milliseconds; for example, HalfAnHour is 30 * 60 * 1000 = 1,800,000.
		 */
		HalfAnHour(R.string.half_an_hour, 30 * 60 * 1000), ThreeHours(R.string.three_hours, 180 * 60 * 1000),
		SixHours(R.string.six_hours, 360 * 60 * 1000), TwelveHours(R.string.twelve_hours, 720 * 60 * 1000), OneDay(R.string.one_day, 1440 * 60 * 1000),
		ThreeDays(R.string.three_days, 4320 * 60 * 1000), SevenDays(R.string.seven_days, 10080 * 60 * 1000),
		/**
		 * 43200 * 60 * 1000 = 2,592,000,000 exceeds the int maximum of 2,147,483,647, so the L
		 * literal makes the product long; LongTerm carries 0 instead of a duration.
		 */
		ThirtyDays(R.string.thirty_days, 43200L * 60 * 1000), LongTerm(R.string.long_term, 0);
		public final int text;
		public final long expires;
		AuthorizationTerm(int text, long expires) {
			this.expires = expires;
			this.text = text;
		}
	}

	/**
	 * Package-private; drops the three object references but keeps createUtc, expiresInMs and
	 * authorizationTerm.
	 */
	void clear() {
		network = null;
		request = null;
		perms = null;
	}
}
