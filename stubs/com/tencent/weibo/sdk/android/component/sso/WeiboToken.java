/* Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android): no network; authorisation hands back a token made from its input, a post reports that it was sent. */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

	public String accessToken;
	/** lifetime in seconds */
	public long expiresIn;
	public String openID;
	public String refreshToken;

	public WeiboToken() {
	}
}
