/*
 * Routes host-name resolution through an HTTP-based DNS service and records how connections to the
 * resolved hosts turn out. init builds the shared HttpDnsService once, and the native hook and
 * path setters only reach native code after init has set sInit. The native hooks call back into
 * the private getaddrinfo-style methods, which all funnel into impl. impl asks the service for an
 * address and otherwise falls back to the host's own resolution through a Delegate. Non-blocking
 * connect callbacks keep pending sockets in a map keyed by descriptor and pass their outcome and
 * duration to HttpDnsCache.onConnectResult.
 */
package com.tencent.httpdns;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.tencent.httpdns.util.HttpDnsReporter;
import com.tencent.httpdns.util.LogHolder;
import com.tencent.httpdns.util.NetworkMonitor;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.qqlivetv.DnsResolver;
import com.tencent.qqlivetv.DnsResolverRegistry;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HttpDNS {
	public static final String TAG = "HttpDNS";
	/**
	 * Volatile so that the unlocked first check in init sees a finished initialization; init
	 * writes it last, after service is assigned.
	 */
	private static volatile boolean sInit;
	private static final Object INIT_LOCK = new Object();
    private static final int DEFAULTIPITEM_STATUS_UNKNOWM = 0;
    private static final int DEFAULTIPITEM_STATUS_SUCCESS = 1;
    private static final int DEFAULTIPITEM_STATUS_FAILED = 2;
	private static HttpDnsService service = null;
	private static boolean sGaiExceptionExist = true;
	private static String sLibcPath = "";
	private static String sLibjavacorePath = "";
	private static String sLibrumtimePath = "";
	private static String sLibExternalPath = "";
	private static String sLibwebviewPath = "";
	/**
	 * Set by impl the first time any hooked resolver callback arrives; reportHookOnce only reports
	 * hook failure while it is still false.
	 */
	private static boolean sIsHookSuccessReally = false;
	private static boolean sIsReportedHook = false;
	private static String sDefaultDomain = "";
	/**
	 * Filled by setHostDefaultIP, updated by setDefaultIPStatus and read by getHostDefaultIP.
	 */
	private static ArrayList<DefaultIp> sDefaultIPlist = new ArrayList<>();
	/**
	 * One fallback address; status holds one of the DEFAULTIPITEM_STATUS values, starting at 0
	 * (unknown).
	 */
	private static class DefaultIp {
	    String ip = "";
		int status = 0;
	};

	/**
	 * Uses the logger LogHolder currently holds and a null cache path.
	 */
	public static void init(Context context, boolean isTestEnv) {
		init(context, LogHolder.logger, null, isTestEnv);
	}

	/**
	 * Double-checked locking: only the first call does any work, and later calls with different
	 * arguments are ignored. The native library is loaded only when isTestEnv is true, and a load
	 * failure is just logged.
	 */
	public static void init(Context context, Logger logger, String cachePath,boolean isTestEnv) {
		if (!sInit) {
			synchronized (INIT_LOCK) {
				if (!sInit) {
					if (isTestEnv) {
						try {
							System.loadLibrary("httpdns");
						} catch(UnsatisfiedLinkError ule) {
							LogHolder.logger.log(Log.INFO, TAG, "load httpdns so failed.");
						}
					}

					LogHolder.setLogger(logger);
					NetworkMonitor.init(context);
					service = new HttpDnsService(context, cachePath);
					// sInit is set after this, so other threads that pass the unlocked check find
					// service already built.
					checkGaiException();
					sInit = true;
				}
			}
		}
	}

	/**
	 * Probes for the GaiException class at the location that matches the platform level; any
	 * Throwable marks it missing and also initializes the reporter.
	 */
	private static void checkGaiException() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Class.forName("libcore.io.GaiException");
			} else {
				Class.forName("android.system.GaiException");
			}
			sGaiExceptionExist = true;
		} catch (Throwable t) {
			LogHolder.logger.log(Log.WARN, TAG, "GaiException not found: " + t);
			sGaiExceptionExist = false;
			HttpDnsReporter.init();
		}
	}

	/**
	 * Does nothing before init, because service is still null; the same holds for the cache
	 * methods below.
	 */
	public static void initIPList() {
		if (service != null) {
			service.start();
		}
	}

	public static void refreshCache() {
		if (service != null) {
			service.clearAllCache();
		}
	}

	public static void clearCache(String domain, boolean ipsChanged) {
		if (service != null) {
			service.clearCache(domain, ipsChanged);
		}
	}

	public static void renewCachedIp(String domain) {
		if (service != null) {
			service.refreshHost(domain);
		}
	}

	public static void notifyNetworkChanged() {
		NetworkMonitor.notifyChanged();
	}


	public static void setNetworkChangedHandler(NetworkMonitor.NetworkChangedHandler handler, long timeinterval) {
		NetworkMonitor.setChangedHandler(handler, timeinterval);
	}

	public static void setLogger(Logger logger) {
		LogHolder.setLogger(logger);
	}

	public static void setReporter(Reporter reporter) {
		HttpDnsReporter.setReporter(reporter);
	}

	/**
	 * Stores the caller's array reference as the allowed domain suffixes; null is rejected with a
	 * NullPointerException.
	 */
	public static void setSupportedHost(String[] hosts) {
		if (hosts == null) {
			throw new NullPointerException("hosts should not be null");
		}
		HttpDnsService.allowedDomainSuffixes = hosts;
	}

	/**
	 * Unlike setSupportedHost, null is silently ignored and the previous preload hosts stay.
	 */
	public static void setSupportedSaveHost(String[] preloadHosts) {
		if (preloadHosts != null) {
			HttpDnsService.preloadHosts = preloadHosts;
		}
	}

	public static void setQueryBGPIPListInterval(long updateInterval) {
		HttpDnsService.setBgpUpdateInterval(updateInterval);
	}

	public static void setBGPIPUrl(String bgpUrl) {
		HttpDnsService.setBgpUrl(bgpUrl);
	}

	/**
	 * Like every enable*Hook method, this returns silently before init; a native result below 1 is
	 * logged as failure.
	 */
	public static void enableDnsHook() {
		if (!sInit) {
			return;
		}
		int hookRet = 0;
		hookRet = native_hook_dns();
		if (hookRet < 1) {
			LogHolder.logger.log(Log.INFO, TAG, "enableDnsHook,failed.");
		} else {
			LogHolder.logger.log(Log.INFO, TAG, "enableDnsHook,success.");
		}
	}

	public static void enableConnectHook() {
		if (!sInit) {
			return;
		}
		native_hook_connect();
	}

	public static void enableStrcmpHook() {
		if (!sInit) {
			return;
		}
		native_hook_strcmp();
	}

	public static void enableWebviewHook() {
		if (!sInit) {
			return;
		}
		int hookRet = 0;
		hookRet = native_hook_webview();
		if (hookRet < 1) {
			LogHolder.logger.log(Log.INFO, TAG, "enableWebviewHook,failed.");
		} else {
			LogHolder.logger.log(Log.INFO, TAG, "enableWebviewHook,success.");
		}
	}

	/**
	 * The path is stored even before init so that reportHookOnce can include it; the native side
	 * only receives it once init has run.
	 */
	public static void initHookWebviewSoPath(String libPath) {
		sLibwebviewPath = libPath;
		if (!sInit) {
			return;
		}
		native_init_hookwebview_sopath(sLibwebviewPath);
	}

	/**
	 * All four paths are kept for reportHookOnce whether or not init has run yet.
	 */
	public static void initHookCommSoPaths(String libcPath,String javaCorePath,String rumTimePath,String externalPath) {
		sLibcPath = libcPath;
		sLibjavacorePath = javaCorePath;
		sLibrumtimePath = rumTimePath;
		sLibExternalPath = externalPath;
		if (!sInit) {
			return;
		}
		native_init_hookcomm_sopath(sLibcPath,sLibjavacorePath,sLibrumtimePath,sLibExternalPath);
	}

    public static void setHostDefaultIP(String defaultHost,String defaultIp){
            LogHolder.logger.log(Log.INFO, TAG, "setHostDefaultIP, defaultHost:" + defaultHost +", ip:" + defaultIp);
            if (!TextUtils.isEmpty(defaultHost) && !TextUtils.isEmpty(defaultIp)) {
                sDefaultDomain = defaultHost;
                String[] ipStrs = null;
                sDefaultIPlist.clear();

                ipStrs = defaultIp.split(";");
                int size = ipStrs.length;
                for ( int i = 0; i < size; i++) {
                    DefaultIp ipItem = new DefaultIp();
                    ipItem.ip = ipStrs[i];
                    sDefaultIPlist.add(ipItem);
                }
            }
    }
    /**
     * Marks every entry whose address equals Ip exactly; an address that is not in the list is
     * ignored.
     */
    public static void setDefaultIPStatus(String Ip,boolean result){
        if (TextUtils.isEmpty(Ip)) {
            return;
        }
        for (int i = 0; i < sDefaultIPlist.size(); i++) {
            DefaultIp defaultIpItem = sDefaultIPlist.get(i);
            if (!TextUtils.isEmpty(defaultIpItem.ip) && defaultIpItem.ip.equals(Ip)){
                if (result) {
                    defaultIpItem.status = DEFAULTIPITEM_STATUS_SUCCESS;
                } else {
                    defaultIpItem.status = DEFAULTIPITEM_STATUS_FAILED;
                }
            }
        }
    }


    /**
     * A cached address always wins. The default list is used only when needDefaultIP is true, the
     * cache is empty, a default domain is set, hostName contains it as a substring and the list is
     * non-empty.
     */
    public static String getHostDefaultIP(String hostName, boolean needDefaultIP){
        String ip = "";
        if (TextUtils.isEmpty(hostName)) {
            return ip;
        }
        ip = HttpDnsCache.getCachedIp(hostName);
        if (!needDefaultIP || !TextUtils.isEmpty(ip) || TextUtils.isEmpty(sDefaultDomain) || !hostName.contains(sDefaultDomain) || sDefaultIPlist.size() <= 0){
            return ip;
        }

        // Priority: the first succeeded entry, then the first unknown one. For example, statuses
        // [failed, success, unknown] return the second address, and [failed, unknown] also return
        // the second.
        boolean have_fill_ip=false;
        for (int i = 0; i < sDefaultIPlist.size(); i++) {
            if(sDefaultIPlist.get(i).status == DEFAULTIPITEM_STATUS_SUCCESS) {
                ip = sDefaultIPlist.get(i).ip;
                have_fill_ip = true;
                break;
            }
        }
        if(!have_fill_ip) {
            for (int i = 0; i < sDefaultIPlist.size(); i++) {
                if(sDefaultIPlist.get(i).status == DEFAULTIPITEM_STATUS_UNKNOWM) {
                    ip = sDefaultIPlist.get(i).ip;
                    have_fill_ip = true;
                    break;
                }
            }
        }
        // Every default IP has failed: reset their states and start over with the first one.
        if(!have_fill_ip) {
            for (int i = 0; i < sDefaultIPlist.size(); i++) {
                sDefaultIPlist.get(i).status = DEFAULTIPITEM_STATUS_UNKNOWM;
            }
            ip = sDefaultIPlist.get(0).ip;
        }

        return ip;
    }


    /**
     * Triggers a cache renewal first when the cache reports the host is due, then lets the cache
     * choose an address outside hBackupIps.
     */
    public static String getUnusedIp(String hostName, String hBackupIps){
		String ip = "";
		if (HttpDnsCache.needsRenew(hostName)) {
			renewCachedIp(hostName);
		}
		ip = HttpDnsCache.pickUnusedIp(hostName, hBackupIps);
		LogHolder.logger.log(Log.INFO, TAG, "getUnusedIp.host=" + hostName + ",usedips=" + hBackupIps + ",unused=" + ip);
		return ip;
	}

	private static native int native_hook_dns();
	private static native void native_hook_connect();
	private static native void native_hook_strcmp();
	private static native int native_hook_webview();
	private static native void native_init_hookwebview_sopath(String libPath);
	private static native void native_init_hookcomm_sopath(String libcPath,String javaCorePath,String rumTimePath,String externalPath);

	private static native void setIpStr(int index, String ip);
	private static native String getIpStr(int hostHashCode);
	private static native boolean native_is_connected(int fd);
    private static native String getHookFailMsg();
	private static native int getHookFailCode();

	public static interface Logger {
		public void log(int level, String tag, String msg);
	}

	public static interface Reporter {
		public void report(int type, String host, int httpCode, String msg, String label, Properties props);
	}

	/**
	 * Wraps one native resolver entry; resolved=true means hostname already holds the address to
	 * use instead of a name.
	 */
	static interface Delegate {
		int invoke(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret);
	}

	/**
	 * The toString label is what the reporter receives to identify which resolver entry point hit
	 * the problem.
	 */
	private static final Delegate getaddrinfofornetDelegate = new Delegate() {
		@Override
		public int invoke(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret) {
			return native_android_getaddrinfofornet(resolved, hostname, serv, family, protocol, flags, ret);
		}

		@Override
		public String toString() {
			return "android_getaddrinfofornet@" + hashCode();
		}
	};

	private static final Delegate getaddrinfoDelegate = new Delegate() {
		@Override
		public int invoke(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret) {
			// The native getaddrinfo signature takes no protocol or flags, so those arguments are
			// dropped here.
			return native_getaddrinfo(resolved, hostname, serv, family, ret);
		}

		@Override
		public String toString() {
			return "getaddrinfo@" + hashCode();
		}
	};

	private static final Delegate getaddrinfofornetcontextDelegate = new Delegate() {
		@Override
		public int invoke(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret) {
			return native_android_getaddrinfofornetcontext(resolved, hostname, serv, family, protocol, flags, ret);
		}

		@Override
		public String toString() {
			return "android_getaddrinfofornetcontext@" + hashCode();
		}
	};

	private static native int native_android_getaddrinfofornet(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret);
	private static native int native_getaddrinfo(boolean resolved, String hostname, String serv, int family, int ret);
	private static native int native_android_getaddrinfofornetcontext(boolean resolved, String hostname, String serv, int family, int protocol, int flags, int ret);

	// The resolver and connect callbacks below are invoked from the native hooks.
	private static int android_getaddrinfofornetcontext(String hostname, int flag, String serv, int family, int protocol,
	                                                    int flags, int ret) {
		return impl(getaddrinfofornetcontextDelegate, hostname, flag, serv, family, protocol, flags, ret);
	}

	/**
	 * Returns the native result of whichever Delegate call runs last. The address from the service
	 * is used only when the host is non-empty, a service exists, the host is not a configured
	 * proxy host, it contains no IP-address pattern and flag is not 4. In every other case, and
	 * after any exception, the Delegate runs with resolved=false and the original name.
	 */
	private static int impl(Delegate originDelegate, String hostname, int flag, String serv, int family, int protocol, int flags, int ret) {
		sIsHookSuccessReally = true;
		int result = 0;
		boolean skip = false;
		long startTime = System.nanoTime();
		if (service == null || TextUtils.isEmpty(hostname)) {
			if (service == null) {
				HttpDnsReporter.reportNoService(hostname);
			} else {
				HttpDnsReporter.reportEmptyHost(originDelegate.toString());
			}
		} else {
			boolean isProx = false;
			// A host that matches the http or https proxy property skips the service, so the proxy
			// name is resolved locally.
			Properties p = System.getProperties();
			if (null != p) {
				String proxyHost = (String)p.get("http.proxyHost");
				String proxyHostHttps = (String)p.get("https.proxyHost");
				isProx = (hostname.equals(proxyHost) || hostname.equals(proxyHostHttps)) ? true : false;
			}

			if (!isProx) {
				try {
					// IP literals are never resolved through httpdns
					skip = Patterns.IP_ADDRESS.matcher(hostname).find();
					// Patterns.IP_ADDRESS uses find, so a match anywhere in hostname counts as a
					// literal.
					boolean needResolve = !skip && flag != 4;

					String ip = null;
					if (needResolve && !service.isValidIp(ip)) {
						ip = service.resolveHost(hostname, true);
					}

					if (service.isValidIp(ip)) {
						result = originDelegate.invoke(true, ip, serv, family, protocol, flags, ret);
						long cost = System.nanoTime() - startTime;
						LogHolder.logger.log(Log.INFO, TAG, "[httpdns] resolve: " + hostname + "=>" + ip + ", ");
						return result;
					}
					// Restarts the clock so the local-resolution time logged below excludes the
					// failed service attempt.
					startTime = System.nanoTime();

				} catch (Exception e) {
					HttpDnsReporter.report(originDelegate.toString(), hostname, e);
				}
			}
		}

		result = originDelegate.invoke(false, hostname, serv, family, protocol, flags, ret);
		if (flag != 4 && result != 0 && !sGaiExceptionExist) {
			LogHolder.logger.log(Log.INFO, TAG, "gaiException not found.ret=" + result + ",flag=" + flag);
			result = originDelegate.invoke(true, "0.0.0.0", serv, family, protocol, flags, ret);
		}
		// Reads the address the native side recorded for this call; it is used only for the log
		// line below.
		String ip = getIpStr(ret);
		if (!skip && flag != 4) {
			try {
				long end = System.nanoTime();
				float cost = convertNanos(end - startTime);
				LogHolder.logger.log(Log.INFO, TAG, "[localdns] resolve: " + hostname + "=>" + ip + ", " + cost + "ms");
			} catch (Exception e) {
				LogHolder.logger.log(Log.WARN, TAG, "impl exception with localdns!!\n" + Log.getStackTraceString(e));
			}
		}

		return result;
	}

	/**
	 * Converts nanoseconds to milliseconds rounded to two decimals: 12,345,678 ns gives 1234.5678
	 * after scaling, which rounds to 1235 and returns 12.35.
	 */
	private static float convertNanos(long nanos) {
		return Math.round(nanos / 1000f / 1000 * 100) / 100f;
	}

	private static int android_getaddrinfofornet(String hostname, int flag, String serv, int family, int protocol, int flags, int ret) {
		return impl(getaddrinfofornetDelegate, hostname, flag, serv, family, protocol, flags, ret);
	}

	private static int getaddrinfo(String hostname, int flag, String serv, int family, int ret) {
		// protocol and flags are passed as 0; the getaddrinfo delegate ignores them.
		return impl(getaddrinfoDelegate, hostname, flag, serv, family, 0, 0, ret);
	}

	/**
	 * Exceptions from the cache are logged here rather than thrown back into the native caller.
	 */
	private static void onConnect(String host, int port, int ret, long cost) {
		try {
			HttpDnsCache.onConnectResult(ret, host, cost);
		} catch (Exception e) {
			LogHolder.logger.log(Log.ERROR, TAG, "onConnect exception: " + e);
		}
	}

	/**
	 * Pooled record of a connect still in progress; obtain reuses a pooled instance when one
	 * exists and stamps the start time.
	 */
	static class PendingConnection {
		int fd;
		String host;
		int port;
		long startNanos;

		static PendingConnection obtain(int fd, String host, int port) {
			PendingConnection pc = pool.poll();
			if (pc == null) {
				pc = new PendingConnection();
			}
			pc.fd = fd;
			pc.host = host;
			pc.port = port;
			pc.startNanos = System.nanoTime();
			return pc;
		}

		static void recycle(PendingConnection pc) {
			// Keeps at most about 128 spare records; any others are dropped for the garbage
			// collector.
			if (pool.size() < 128) {
				pool.offer(pc);
			}
		}
	}

	/**
	 * Keyed by file descriptor; a second begin on the same descriptor replaces the earlier entry,
	 * and the replaced record is not recycled.
	 */
	static final Map<Integer, PendingConnection> nonBlockingConnections = new ConcurrentHashMap<>();
	private static ConcurrentLinkedQueue<PendingConnection> pool = new ConcurrentLinkedQueue<>();

	private static void onNonBlockingConnectBegin(int fd, String host, int port) {
		nonBlockingConnections.put(fd, PendingConnection.obtain(fd, host, port));
	}

	/**
	 * remove makes end and error report at most once per begin; the end time is taken before the
	 * native connected check, so that check is not part of the cost.
	 */
	private static void onNonBlockingConnectEnd(int fd) {
		long end = System.nanoTime();
		PendingConnection pc = nonBlockingConnections.remove(fd);
		if (pc != null) {
			boolean isConnected = native_is_connected(fd);
			// A connected socket maps to 0 and anything else to -1, matching the value the error
			// path reports.
			int ret = isConnected ? 0 : -1;
			onConnect(pc.host, pc.port, ret, end - pc.startNanos);
			PendingConnection.recycle(pc);
		}
	}

	private static void onNonBlockingConnectError(int fd) {
		long end = System.nanoTime();
		PendingConnection pc = nonBlockingConnections.remove(fd);
		if (pc != null) {
			onConnect(pc.host, pc.port, -1, end - pc.startNanos);
			PendingConnection.recycle(pc);
		}
	}

	/**
	 * The fixed query is appended straight after the configured base URL with no separator, so
	 * that base must already end in one.
	 */
	public static String makeBGPIPRequestUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(CommonURLMng.getAllLocalConfigUrl());
		sb.append("tv_cgi_ver=2.0&cfg_names=httpdns_svr_ip&need_client_ip=0&need_server_time=0&protocol_version=1&user_info={}&version=0&format=json&");
		sb.append("Q-UA=").append(CommonShellAPI.getEncodeQua(""));
		sb.append("&guid=").append(CommonShellAPI.getGuid());
		sb.append("&licence=").append(UniSDKShell.getLicense());
		Log.i(TAG, "makeBGPIPRequestUrl=" + sb.toString());
		return sb.toString();

	}
	/**
	 * The registered lookup returns null when init has not run, when hostname is already an IP
	 * literal, or when there is no service; only the last branch asks the service.
	 */
	public static void initOkHttpDnsResolver() {
		LogHolder.logger.log(Log.INFO, TAG, "### initOkHttpDnsResolver.");
		DnsResolverRegistry.register(new DnsResolver() {
			@Override
			public List<InetAddress> lookup(String hostname) {
				List<InetAddress> addr = null;
				if (!sInit) {
					LogHolder.logger.log(Log.ERROR, TAG, "### lookup init:" + sInit);
					return addr;
				}

				if (HttpDnsService.isValidIp(hostname)) {
					LogHolder.logger.log(Log.DEBUG, TAG, "### lookup ip return:" + hostname);
				} else if (service == null) {
					LogHolder.logger.log(Log.ERROR, TAG, "### lookup service null");
				} else {
					addr = service.lookupAddresses(hostname, true);

                    String ip = addr != null && addr.size() > 0 ? addr.get(0).getHostAddress() : "";
                    LogHolder.logger.log(Log.DEBUG, TAG, "### lookup hostname=" + hostname + ", ip=" + ip);
				}

				return addr;
			}
		});
	}

	/**
	 * One-shot: the flag is set before the check, so even a call made while hooks were working
	 * stops any later report. Failure details are sent only if no hooked callback had reached impl
	 * by the first call.
	 */
	public static void reportHookOnce() {
		if (sIsReportedHook) {
			return;
		}
		sIsReportedHook = true;
		if (!sIsHookSuccessReally) {
			String hookFailMsg = getHookFailMsg();
			int hookFailCode = getHookFailCode();
			LogHolder.logger.log(Log.DEBUG, TAG, "reportHookOnce hookFailMsg=" + hookFailMsg + ",hookFailCode=" + hookFailCode + " ,sLibcPath=" +sLibcPath +",sLibjavacorePath=" +sLibjavacorePath + ",sLibrumtimePath=" + sLibrumtimePath + ",sLibwebviewPath=" + sLibwebviewPath);
			HttpDnsReporter.report(hookFailMsg, hookFailCode, sLibcPath, sLibjavacorePath, sLibrumtimePath,sLibExternalPath, sLibwebviewPath);
		}
	}
}
