/* Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android): no network; authorisation hands back a token made from its input. */
package com.weibo.sdk.android;

/**
 * An OAuth2 access token with its expiry time (ms since the epoch; 0 means none set).
 */
public class Oauth2AccessToken {

	private String mToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken() {
	}

	/**
	 * @param expiresIn lifetime in seconds, as a string
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token == null ? "" : token;
		if (expiresIn != null && !expiresIn.equals("") && !expiresIn.equals("0")) {
			try {
				mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			} catch (NumberFormatException e) {
				mExpiresTime = 0;
			}
		}
	}

	public boolean isSessionValid() {
		return mToken.length() > 0 && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token == null ? "" : token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
