// Stand-in for the player SDK: the user handed to a preload. It keeps what it is
// given; the getters let tests read it.
package com.tencent.qqlive.multimedia.tvkplayer.api;

/**
 * Login type with either open-API credentials (qq) or a login cookie (wx and others).
 */
public class TVKUserInfo {
    public enum LoginType {
        LOGIN_QQ,
        LOGIN_WX,
        OTHERS
    }

    private LoginType mLoginType = LoginType.OTHERS;
    private String mOpenId = "";
    private String mAccessToken = "";
    private String mAppId = "";
    private String mPf = "";
    private String mLoginCookie = "";

    public TVKUserInfo() {
    }

    public synchronized void setLoginType(LoginType loginType) {
        mLoginType = loginType;
    }

    public synchronized LoginType getLoginType() {
        return mLoginType;
    }

    public synchronized void setOpenApi(String openId, String accessToken, String appId, String pf) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mAppId = appId;
        mPf = pf;
    }

    /** openId, accessToken, appId, pf as last set. */
    public synchronized String[] getOpenApi() {
        return new String[]{mOpenId, mAccessToken, mAppId, mPf};
    }

    public synchronized void setLoginCookie(String cookie) {
        mLoginCookie = cookie;
    }

    public synchronized String getLoginCookie() {
        return mLoginCookie;
    }
}
