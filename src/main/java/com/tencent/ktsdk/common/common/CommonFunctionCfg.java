/*
 * Decides whether multi-speed playback is allowed and caches the verdict in a static field, so
 * later calls skip the config and shell lookups. It also reports whether IRS reporting is switched
 * on in local config.
 */
package com.tencent.ktsdk.common.common;

import android.os.Build;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;

public class CommonFunctionCfg
{
	/**
	 * The value is written only when a branch reaches a verdict. If the shell answers -1 and the
	 * global switch is not "2", or the shell returns any other value, it stays -1 and the next
	 * call queries again.
	 */
	private static int playSpeedState = -1;           // -1：未判定，0：不支持，>0：支持

	/**
	 * 设备是否支持多倍速播放
	 */
	public static boolean isSupportPlaySpeed()
	{
		boolean result = false;

		if (playSpeedState != -1) {
			result = playSpeedState > 0;
		} else {
			String isOpen = AllLocalConfigMng.getCommonCfg("is_open_playspeed", "");
			// The global switch is checked before the device query, so "0" disables the feature
			// even on devices that report support.
			if ("0".equalsIgnoreCase(isOpen)) {
				TVCommonLog.i("CommonFunctionCfg", "### isSupportPlaySpeed global config force close");
				playSpeedState = 0;
			} else {
				int support = CommonShellAPI.getIntForKey("is_support_play_speed", -1); // 查询多倍速接口
				if (1 == support) {
					TVCommonLog.i("CommonFunctionCfg", "### isSupportPlaySpeed device support");
					playSpeedState = 1;
					result = true;
				} else if (support == 0) {
					TVCommonLog.i("CommonFunctionCfg", "### isSupportPlaySpeed device not support");
					playSpeedState = 0;
				} else if (-1 == support) { // 如果没有适配该接口 按6.0黑名单逻辑处理
					// This fallback turns the feature on only when the global switch is "2" and
					// the device runs API 23 or higher.
					if ("2".equalsIgnoreCase(isOpen)) {
						if (android.os.Build.VERSION.SDK_INT >= 23) {
							TVCommonLog.i("CommonFunctionCfg", "### isSupportPlaySpeed device not black list support");
							playSpeedState = 1;
							result = true;
						} else {
							TVCommonLog.i("CommonFunctionCfg", "### isSupportPlaySpeed device not black list not support");
							playSpeedState = 0;
						}
					}
				}
			}
		}

		return result;
	}


	public static boolean isSupportIrsReport()
	{
		// The default 1 means reporting counts as on when the flag is missing.
		return 1 == AllLocalConfigMng.getIntCommonCfgWithFlag("irs_report_cfg", "open_flg", 1);
	}
}
