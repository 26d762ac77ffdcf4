/*
 * Starts video preloads through the player SDK's cache manager and keeps a list of the tasks it
 * started, so a later playback can decide whether the most recent preload still fits.
 * addPreloadTask first stops every task not flagged as playing. It then resolves the account,
 * possibly from shell state, pushes login credentials to the play manager, builds the player
 * request, and records a successful task as mLastTask. updatePreloadTask flags the task whose vid
 * is now playing, so later clears keep it. checkPreloadOpenPlayer compares a playback request with
 * mLastTask's video, account and age, and clears the tasks on any mismatch.
 */
package com.tencent.ktsdk.preload;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.mediaplayer.ControlCfgMng;
import com.tencent.ktsdk.mediaplayer.PlayerPreloadParams;
import com.tencent.ktsdk.mediaplayer.PlayerRequestParams;
import com.tencent.ktsdk.mediaplayer.PlayerVersion;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.api.ITVKProxyFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKCacheMgr;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.ArrayList;

/**
 * Tracks the preload tasks started through the player's cache manager. Public entry points are
 * synchronized, and the private helpers touching mPreloadTaskList rely on callers holding that
 * lock.
 */
public class PreloadInstance implements PreloadInterface {
    private static final String TAG = "PreloadInstance";
    public static String PRELOAD_VER = "V2.0.0";
    /**
     * Holds only tasks whose preload id was positive. After clearPreloadTask(true) it holds at
     * most one task, the one flagged playing.
     */
    private ArrayList<PreloadTask> mPreloadTaskList = new ArrayList<>();
    /**
     * Set only by a successful addPreloadTask and reset to null only by checkPreloadOpenPlayer.
     * clearPreloadTask does not touch it, so it can still refer to a task that was stopped and
     * removed from the list.
     */
    PreloadTask mLastTask;

    /**
     * Holds one started preload: the id returned by the cache manager, the video and resolved
     * account it was requested with, its wall-clock creation time in milliseconds, and the playing
     * flag kept by updatePreloadTask.
     */
    private class PreloadTask {
        public int preloadId;
        public VideoInfo videoInfo;
        public AccountInfo accountInfo;
        public long createTime;
        public boolean isPlaying;
    }

    // 日志中隐藏敏感信息
    private static String maskSecret(String value) {
        // A null or empty value is returned unchanged, so logs still show whether a field was
        // missing. Any other value becomes "***".
        return TextUtils.isEmpty(value) ? value : "***";
    }

    /**
     * Caller must hold the instance lock. Each non-null task is stopped through the play manager
     * by its preloadId, except a playing task when checkPlaying is true. If several tasks were
     * flagged playing, only the last one seen is kept, and the earlier ones leave the list without
     * stopPlay.
     */
    private void clearPreloadTask(boolean checkPlaying) {
        PreloadTask playingTask = null;
        for (int i = 0; i < mPreloadTaskList.size(); i++) {
            PreloadTask preloadTask = mPreloadTaskList.get(i);
            if (preloadTask == null) {
                continue;
            }
            if (checkPlaying && preloadTask.isPlaying) {
                playingTask = preloadTask;
                TVCommonLog.i(TAG, "### clearPreloadTask playing preloadId:" + preloadTask.preloadId);
                continue;
            }

            TVCommonLog.i(TAG, "### clearPreloadTask close preloadId:" + preloadTask.preloadId);
            TVKFactoryManager.getPlayManager().stopPlay(preloadTask.preloadId);
        }
        // The list is emptied after the loop rather than during it, so the index-based iteration
        // stays valid.
        mPreloadTaskList.clear();
        //keep the playing task
        if(playingTask != null){
            mPreloadTaskList.add(playingTask);
        }
    }

    /**
     * An empty vid returns early and leaves every flag as it was. Otherwise each flag is reset and
     * set again only on tasks whose vid matches ignoring case. Example: with tasks "a1" and "b2",
     * calling with "B2" flags the second task and unflags the first.
     */
    public synchronized void updatePreloadTask(String vid) {
        if (TextUtils.isEmpty(vid)) {
            return;
        }

        for (int i = 0; i < mPreloadTaskList.size(); i++) {
            PreloadTask preloadTask = mPreloadTaskList.get(i);
            if (preloadTask == null) {
                continue;
            }

            // The reset comes before the videoInfo null check, so a task without video info always
            // ends unflagged.
            preloadTask.isPlaying = false;
            if (preloadTask.videoInfo == null) {
                continue;
            }

            if (vid.equalsIgnoreCase(preloadTask.videoInfo.vid)) {
                preloadTask.isPlaying = true;
                TVCommonLog.i(TAG, "### updatePreloadTask playing preloadId: " + preloadTask.preloadId + ", preloadVid: " + preloadTask.videoInfo.vid);
            }
        }
    }

    public synchronized void clearPleloadChargeVideoInfo() {
        // Delegates entirely to the shell. The synchronized modifier only orders this call with
        // the other public methods.
        CommonShellAPI.clearChargeVideoInfo();
    }

    /**
     * Returns the cache manager's preload id, or -1 in four cases: invalid video, no proxy
     * factory, no cache manager, or incomplete credentials for the login type. A zero or negative
     * id from the cache manager is returned as is but not recorded.
     */
    public synchronized int addPreloadTask(VideoInfo videoInfo, AccountInfo accountInfo, PRELOAD_TASK_TPYE taskType) {
        if (videoInfo == null || TextUtils.isEmpty(videoInfo.vid)) {
            TVCommonLog.e(TAG, "### addPreloadTask videoInfo wrong.");
            return -1;
        }
        ITVKProxyFactory iTVKProxyFactory = TVKSDKMgr.getProxyFactory();
        if (iTVKProxyFactory == null) {
            return -1;
        }

        ITVKCacheMgr iTVKCacheMgr = iTVKProxyFactory.createCacheMgr();
        if (iTVKCacheMgr == null) {
            return -1;
        }

        TVCommonLog.i(TAG, "### addPreloadTask vid:" + videoInfo.vid);
        TVCommonLog.i(TAG, "### addPreloadTask vidDef:" + videoInfo.vidDef);
        TVCommonLog.i(TAG, "### addPreloadTask isCharge:" + videoInfo.isCharge);
        TVCommonLog.i(TAG, "### addPreloadTask startPos:" + videoInfo.startPos);

        // Runs before the credential check, so even a -1 caused by missing credentials has already
        // stopped the non-playing tasks.
        clearPreloadTask(true);

        //登录类型参数
        AccountInfo account = accountInfoEnclosedHandle(accountInfo);

        // A false result means the resolved account lacks fields its login type requires. The
        // method returns before any preload request is made.
        if(!setP2pAccountInfo(account)){
            return -1;
        }

        // The value is sent as the string config "play_task_type": 4 for a plain preload, 5 when
        // taskType is PRELOAD_TYPE_NEXTVID_PREPARE.
        int task_type = 4; //默认预加载
        if (taskType == PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID_PREPARE) {
            task_type = 5; //准备加载
        }

        //公共参数
        TVKPlayerVideoInfo playerVideoInfo = new TVKPlayerVideoInfo();
        playerVideoInfo.setVid(videoInfo.vid);
        playerVideoInfo.setNeedCharge(videoInfo.isCharge);
        TVCommonLog.i(TAG, "### addPreloadTask TaskType:" + task_type);
        playerVideoInfo.addConfigMap("play_task_type", "" + task_type);
        // A concrete definition yields defnsrc "3", while an empty definition or any casing of
        // "auto" yields "1". Example: vidDef "shd" gives "3", and "AUTO" gives "1".
        if (!TextUtils.isEmpty(videoInfo.vidDef) && !"auto".equalsIgnoreCase(videoInfo.vidDef)) {
            playerVideoInfo.addExtraRequestParamsMap("defnsrc", "3");
        } else {
            playerVideoInfo.addExtraRequestParamsMap("defnsrc", "1");
        }
        playerVideoInfo.addExtraRequestParamsMap("incver", "" + PlayerVersion.getIncVer());
        // The shared helpers are called with a null first argument, and only the player video info
        // is filled in here.
        PlayerRequestParams.addParams(null, playerVideoInfo);
        PlayerPreloadParams.addParams(null, playerVideoInfo);
        ControlCfgMng.applyConfig(null, playerVideoInfo, false, videoInfo.vidDef);
        // The shell value under "is_support_hdcp" is used, falling back to "0" when it is absent.
        playerVideoInfo.addExtraRequestParamsMap("hdcp", CommonShellAPI.getStringForKey("is_support_hdcp", "0")); //hdcp支持

        //接口参数
        TVKUserInfo userInfo = new TVKUserInfo();
        // Uses the same resolved account that setP2pAccountInfo validated. With a null account,
        // userInfo is left as constructed.
        setP2pUserInfo(account, userInfo);
        int p2pPreloadId = iTVKCacheMgr.preLoadVideoById(UniSDKShell.getContext(),
                userInfo, playerVideoInfo, videoInfo.vidDef, true,
                videoInfo.startPos, videoInfo.endPos);
        TVCommonLog.i(TAG, "### addPreloadTask preloadId:" + p2pPreloadId);
        // Only a positive id is tracked. The new task becomes mLastTask, which
        // checkPreloadOpenPlayer inspects next.
        if (p2pPreloadId > 0) {
            PreloadTask taskInfo = new PreloadTask();
            taskInfo.videoInfo = videoInfo;
            taskInfo.accountInfo = account;
            taskInfo.createTime = System.currentTimeMillis();
            taskInfo.preloadId = p2pPreloadId;
            mPreloadTaskList.add(taskInfo);
            mLastTask = taskInfo;
        }
        return p2pPreloadId;
    }

    /**
     * Returns false only when the play vid is non-empty and equals the preload vid ignoring case,
     * and the definitions are either both non-empty and equal ignoring case or both empty. A null
     * on either side counts as changed. Example: "abc"/"SHD" against "ABC"/"shd" is unchanged, but
     * "abc"/"" against "abc"/"auto" is changed.
     */
    private boolean isVideoInfoChange(VideoInfo playVideoInfo, VideoInfo preloadVideoInfo) {
        if (playVideoInfo == null || preloadVideoInfo == null) {
            TVCommonLog.e(TAG, "### isVideoInfoChange playVideoInfo or preloadVideoInfo null.");
            return true;
        }

        String playVid = playVideoInfo.vid;
        String playDef = playVideoInfo.vidDef;
        String preloadVid = preloadVideoInfo.vid;
        String preloadDef = preloadVideoInfo.vidDef;

        TVCommonLog.i(TAG, "### isVideoInfoChange playVid:" + playVid);
        TVCommonLog.i(TAG, "### isVideoInfoChange preloadVid:" + preloadVid);
        TVCommonLog.i(TAG, "### isVideoInfoChange playDef:" + playDef);
        TVCommonLog.i(TAG, "### isVideoInfoChange preloadDef:" + preloadDef);

        if (!TextUtils.isEmpty(playVid) && playVid.equalsIgnoreCase(preloadVid)
                && ((!TextUtils.isEmpty(playDef) && playDef.equalsIgnoreCase(preloadDef))
                || (TextUtils.isEmpty(playDef) && TextUtils.isEmpty(preloadDef)))) {
            TVCommonLog.i(TAG, "### isVideoInfoChange not change.");
            return false;
        }
        TVCommonLog.i(TAG, "### isVideoInfoChange change.");
        return true;
    }

    /**
     * A null account is treated as one with all fields null. If both ktLogin values are empty, the
     * account counts as unchanged whatever the other fields hold. If only one is empty, or they
     * differ ignoring case, it counts as changed. For a shared login type, only the fields used by
     * that type are compared.
     */
    private boolean isUserInfoChange(AccountInfo playAccountInfo, AccountInfo preloadAccountInfo) {
        String ktLoginPlay = null;
        String vuseridPlay = null;
        String vuSessionPlay = null;
        String openIdPlay = null;
        String accessTokenPlay = null;
        if (playAccountInfo != null) {
            ktLoginPlay = playAccountInfo.ktLogin;
            vuseridPlay = playAccountInfo.vuserid;
            vuSessionPlay = playAccountInfo.vuSession;
            openIdPlay = playAccountInfo.openId;
            accessTokenPlay = playAccountInfo.accessToken;
        }

        // Tokens and sessions are masked, while ktLogin, vuserid and openId are logged as they
        // are.
        TVCommonLog.i(TAG, "### isUserInfoChange ktLoginPlay:" + ktLoginPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange vuseridPlay:" + vuseridPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange vuSessionPlay:" + maskSecret(vuSessionPlay));
        TVCommonLog.i(TAG, "### isUserInfoChange openIdPlay:" + openIdPlay);
        TVCommonLog.i(TAG, "### isUserInfoChange accessTokenPlay:" + maskSecret(accessTokenPlay));

        String ktLoginPreload = null;
        String vuseridPreload = null;
        String vuSessionPreload = null;
        String openIdPreload = null;
        String accessTokenPreload = null;
        if (preloadAccountInfo != null) {
            ktLoginPreload = preloadAccountInfo.ktLogin;
            vuseridPreload = preloadAccountInfo.vuserid;
            vuSessionPreload = preloadAccountInfo.vuSession;
            openIdPreload = preloadAccountInfo.openId;
            accessTokenPreload = preloadAccountInfo.accessToken;
        }

        TVCommonLog.i(TAG, "### isUserInfoChange ktLoginPreload:" + ktLoginPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange vuseridPreload:" + vuseridPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange vuSessionPreload:" + maskSecret(vuSessionPreload));
        TVCommonLog.i(TAG, "### isUserInfoChange openIdPreload:" + openIdPreload);
        TVCommonLog.i(TAG, "### isUserInfoChange accessTokenPreload:" + maskSecret(accessTokenPreload));

        if (TextUtils.isEmpty(ktLoginPlay) && TextUtils.isEmpty(ktLoginPreload)) {//ktLoginPlay&&ktLoginPreload均为空
            return false;
        } else if (TextUtils.isEmpty(ktLoginPlay) && !TextUtils.isEmpty(ktLoginPreload)) {//ktLoginPlay为空&&ktLoginPreload不为空
            TVCommonLog.i(TAG, "### isUserInfoChange change1.");
            return true;
        } else if (!TextUtils.isEmpty(ktLoginPlay) && TextUtils.isEmpty(ktLoginPreload)) {//ktLoginPlay不为空&&ktLoginPreload为空
            TVCommonLog.i(TAG, "### isUserInfoChange change2.");
            return true;
        } else if (!ktLoginPlay.equalsIgnoreCase(ktLoginPreload)) {//ktLoginPlay&&ktLoginPreload不相同
            TVCommonLog.i(TAG, "### isUserInfoChange change3.");
            return true;
        } else {//ktLoginPlay&&ktLoginPreload相同
            // "qq" compares openId and accessToken. "vu", "wx" and "ph" compare vuserid and
            // vuSession. Any other matching login type falls through to changed.
            if (ktLoginPlay.equalsIgnoreCase("qq")) {
                //相同判断openid和access_token
                if (((!TextUtils.isEmpty(openIdPlay) && openIdPlay.equalsIgnoreCase(openIdPreload))
                        && (!TextUtils.isEmpty(accessTokenPlay) && accessTokenPlay.equalsIgnoreCase(accessTokenPreload)))
                        || (TextUtils.isEmpty(openIdPlay) && TextUtils.isEmpty(openIdPreload)
                        && TextUtils.isEmpty(accessTokenPlay) && TextUtils.isEmpty(accessTokenPreload))) {
                    TVCommonLog.i(TAG, "### isUserInfoChange openid and accessToken not change.");
                    return false;
                }
            } else if (ktLoginPlay.equalsIgnoreCase("vu") || ktLoginPlay.equalsIgnoreCase("wx") ||
                    ktLoginPlay.equalsIgnoreCase("ph")) {
                //相同判断vuserid和vusession
                if (((!TextUtils.isEmpty(vuseridPlay) && vuseridPlay.equalsIgnoreCase(vuseridPreload))
                        && (!TextUtils.isEmpty(vuSessionPlay) && vuSessionPlay.equalsIgnoreCase(vuSessionPreload)))
                        || (TextUtils.isEmpty(vuseridPlay) && TextUtils.isEmpty(vuseridPreload)
                        && TextUtils.isEmpty(vuSessionPlay) && TextUtils.isEmpty(vuSessionPreload))) {
                    TVCommonLog.i(TAG, "### isUserInfoChange vuserid and vuSession not change.");
                    return false;
                }
            }
            TVCommonLog.i(TAG, "### isUserInfoChange change.");
            return true;
        }
    }

    /**
     * A task is fresh only when preloadTime is positive, strictly earlier than now, and under 1200
     * whole seconds old, since the integer division truncates. Example: created at 1,000,000 ms,
     * checked at 2,199,999 ms gives 1199 s and is fresh, while 2,200,000 ms gives 1200 s and has
     * timed out. The same millisecond, or a clock that moved backwards, also counts as timed out.
     */
    private boolean isPreloadTimeout(long preloadTime) {
        long playTime = System.currentTimeMillis();
        TVCommonLog.i(TAG, "### isPreloadTimeout playTime:" + playTime);
        TVCommonLog.i(TAG, "### isPreloadTimeout preloadTime:" + preloadTime);
        if (preloadTime > 0 && (playTime - preloadTime > 0)
                && ((playTime - preloadTime) / 1000 < 20 * 60)) {
            TVCommonLog.i(TAG, "### isPreloadTimeout not timeout");
            return false;
        }
        TVCommonLog.i(TAG, "### isPreloadTimeout timeout.");
        return true;
    }

    //检查最近的预加载任务能否用于本次播放，视频、账号变化或超时则清除
    public synchronized void checkPreloadOpenPlayer(VideoInfo playVideoInfo, AccountInfo playAccountInfo) {
        if (mLastTask == null || mLastTask.videoInfo == null) {
            TVCommonLog.i(TAG, "### no preload task to check.");
            return;
        }
        // The || short-circuits, so once one check reports a change the remaining checks and their
        // log lines are skipped.
        boolean preloadChanged = isVideoInfoChange(playVideoInfo, mLastTask.videoInfo)
                || isUserInfoChange(playAccountInfo, mLastTask.accountInfo)
                || isPreloadTimeout(mLastTask.createTime);
        if (preloadChanged) {
            // The task flagged playing survives the clear. With mLastTask null, later calls return
            // early until the next successful addPreloadTask.
            clearPreloadTask(true);
            mLastTask = null;
        } else {
            TVCommonLog.i(TAG, "### checkPreloadOpenPlayer use preload.");
        }
    }

    private AccountInfo accountInfoEnclosedHandle(AccountInfo accountInfo) {
        // In enclosed-cookie mode the argument is ignored and a fresh AccountInfo is filled from
        // the shell's current login. An unrecognised shell login leaves the new object's fields
        // unset. In any other mode the argument is returned unchanged, and may be null.
        if (AllLocalConfigMng.LOGIN_COOKIE_SETTING == AllLocalConfigMng.LOGIN_COOKIE_ENCLOSED) {
            accountInfo = new AccountInfo();
            if ("qq".equalsIgnoreCase(CommonShellAPI.getKtLogin())) {
                accountInfo.ktLogin = "qq";
                accountInfo.openId = CommonShellAPI.getOpenId();
                accountInfo.accessToken = CommonShellAPI.getAccessToken();
            } else if ("vu".equalsIgnoreCase(CommonShellAPI.getKtLogin())) {
                accountInfo.ktLogin = "vu";
                accountInfo.vuserid = CommonShellAPI.getVuserId();
                accountInfo.vuSession = CommonShellAPI.getVuSession();
            } else if ("wx".equalsIgnoreCase(CommonShellAPI.getKtLogin())) {
                // "wx" copies all four credentials, which setP2pAccountInfo requires for that
                // type.
                accountInfo.ktLogin = "wx";
                accountInfo.vuserid = CommonShellAPI.getVuserId();
                accountInfo.vuSession = CommonShellAPI.getVuSession();
                accountInfo.openId = CommonShellAPI.getOpenId();
                accountInfo.accessToken = CommonShellAPI.getAccessToken();
            } else if ("ph".equalsIgnoreCase(CommonShellAPI.getKtLogin())) {
                accountInfo.ktLogin = "ph";
                accountInfo.vuserid = CommonShellAPI.getVuserId();
                accountInfo.vuSession = CommonShellAPI.getVuSession();
            }

            TVCommonLog.i(TAG, "### addPreloadTask1 ktLogin:" + accountInfo.ktLogin);
            TVCommonLog.i(TAG, "### addPreloadTask1 openId:" + accountInfo.openId);
            TVCommonLog.i(TAG, "### addPreloadTask1 accessToken:" + maskSecret(accountInfo.accessToken));
            TVCommonLog.i(TAG, "### addPreloadTask1 vuserid:" + accountInfo.vuserid);
            TVCommonLog.i(TAG, "### addPreloadTask1 vuSession:" + maskSecret(accountInfo.vuSession));
        } else {
            if (accountInfo != null) {
                TVCommonLog.i(TAG, "### addPreloadTask ktLogin:" + accountInfo.ktLogin);
                TVCommonLog.i(TAG, "### addPreloadTask openId:" + accountInfo.openId);
                TVCommonLog.i(TAG, "### addPreloadTask accessToken:" + maskSecret(accountInfo.accessToken));
                TVCommonLog.i(TAG, "### addPreloadTask vuserid:" + accountInfo.vuserid);
                TVCommonLog.i(TAG, "### addPreloadTask vuSession:" + maskSecret(accountInfo.vuSession));
            }
        }
        return accountInfo;
    }

    /**
     * Matches login types with case-sensitive TextUtils.equals, unlike the case-insensitive checks
     * elsewhere. So "QQ" takes the final branch and is sent empty credentials. Every path that
     * returns true sets both the cookie and the open-api values on the play manager, replacing
     * whatever was set before.
     */
    private boolean setP2pAccountInfo(AccountInfo accountInfo) {
        //p2p新增登录类型参数
        if (accountInfo != null) {
            if (TextUtils.equals("qq", accountInfo.ktLogin)) {
                if (TextUtils.isEmpty(accountInfo.openId) || TextUtils.isEmpty(accountInfo.accessToken)) {
                    TVCommonLog.e(TAG, "### setP2pAccountInfo qq accountInfo wrong.");
                    return false;
                }
                //qq登录
                TVKFactoryManager.getPlayManager().setCookie("");
                TVKFactoryManager.getPlayManager().setOpenApi(accountInfo.openId, accountInfo.accessToken, UniSDKShell.getAppid(), "qzone");
            } else if (TextUtils.equals("wx", accountInfo.ktLogin)) {
                // The fields checked here come from accountInfo, but the cookie built below reads
                // the shell getters and the WX app id instead.
                if (TextUtils.isEmpty(accountInfo.vuserid) || TextUtils.isEmpty(accountInfo.vuSession)
                        || TextUtils.isEmpty(accountInfo.openId) || TextUtils.isEmpty(accountInfo.accessToken)) {
                    TVCommonLog.e(TAG, "### setP2pAccountInfo wx accountInfo wrong.");
                    return false;
                }
                //微信登录
                StringBuilder stringBuilder = new StringBuilder("");
                stringBuilder.append("vuserid=").append(CommonShellAPI.getVuserId());
                stringBuilder.append(";vusession=").append(CommonShellAPI.getVuSession());
                stringBuilder.append(";main_login=wx");
                stringBuilder.append(";openid=").append(CommonShellAPI.getOpenId());
                stringBuilder.append(";appid=").append(CommonShellAPI.getWXAppid());
                stringBuilder.append(";access_token=").append(CommonShellAPI.getAccessToken());
                TVCommonLog.i(TAG, "### setP2pAccountInfo cookie:" + maskSecret(stringBuilder.toString()));

                TVKFactoryManager.getPlayManager().setCookie(stringBuilder.toString());
                TVKFactoryManager.getPlayManager().setOpenApi("", "", UniSDKShell.getAppid(), "qzone");
            } else if (TextUtils.equals("vu", accountInfo.ktLogin) || TextUtils.equals("ph", accountInfo.ktLogin)) {
                // "vu" and "ph" share one cookie, and both are labelled main_login=vu.
                if (TextUtils.isEmpty(accountInfo.vuserid) || TextUtils.isEmpty(accountInfo.vuSession)) {
                    TVCommonLog.e(TAG, "### setP2pAccountInfo accountInfo wrong.");
                    return false;
                }
                //vu登录
                String cookie = "vuserid=" + accountInfo.vuserid +
                        ";vusession=" + accountInfo.vuSession +
                        ";main_login=vu";
                TVCommonLog.i(TAG, "### setP2pAccountInfo cookie:" + maskSecret(cookie));
                TVKFactoryManager.getPlayManager().setCookie(cookie);
                TVKFactoryManager.getPlayManager().setOpenApi("", "", UniSDKShell.getAppid(), "qzone");
            } else {
                //其他登录类型
                TVKFactoryManager.getPlayManager().setCookie("");
                TVKFactoryManager.getPlayManager().setOpenApi("", "", UniSDKShell.getAppid(), "qzone");
            }
        } else {
            //无账号信息
            TVKFactoryManager.getPlayManager().setCookie("");
            TVKFactoryManager.getPlayManager().setOpenApi("", "", UniSDKShell.getAppid(), "qzone");
        }
        return true;
    }

    /**
     * Does no validation of its own and relies on setP2pAccountInfo having rejected missing fields
     * for known types. Any type other than "qq" or "wx" gets an OTHERS login with a main_login=vu
     * cookie. A null field appended to the StringBuilder appears as the text "null".
     */
    private void setP2pUserInfo(AccountInfo accountInfo, TVKUserInfo userInfo) {
        if (accountInfo != null && userInfo != null) {
            if (TextUtils.equals("qq", accountInfo.ktLogin)) {
                //qq登录
                userInfo.setLoginType(TVKUserInfo.LoginType.LOGIN_QQ);
                userInfo.setOpenApi(accountInfo.openId, accountInfo.accessToken, UniSDKShell.getAppid(), "qzone");
            } else if (TextUtils.equals("wx", accountInfo.ktLogin)) {
                //微信登录
                userInfo.setLoginType(TVKUserInfo.LoginType.LOGIN_WX);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("vuserid=").append(accountInfo.vuserid);
                stringBuilder.append(";vusession=").append(accountInfo.vuSession);
                stringBuilder.append(";main_login=wx");
                stringBuilder.append(";openid=").append(accountInfo.openId);
                // Unlike the play-manager cookie for wx, the appid here comes from
                // UniSDKShell.getAppid() and the other values from accountInfo.
                stringBuilder.append(";appid=").append(UniSDKShell.getAppid());
                stringBuilder.append(";access_token=").append(accountInfo.accessToken);
                userInfo.setLoginCookie(stringBuilder.toString());
            } else {
                //其他登录
                userInfo.setLoginType(TVKUserInfo.LoginType.OTHERS);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("vuserid=").append(accountInfo.vuserid);
                stringBuilder.append(";vusession=").append(accountInfo.vuSession);
                stringBuilder.append(";main_login=vu");
                userInfo.setLoginCookie(stringBuilder.toString());
            }
        }
    }
}
