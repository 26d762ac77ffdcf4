/*
 * Lazily creates one holder of two cached thread pools and two started handler threads, and gives
 * every caller the same instances for the life of the process. getInstance uses double-checked
 * locking on the volatile field, so the constructor, which starts both threads, runs once. Work
 * posted to one handler runs in order on that handler's single thread. The executors start threads
 * per task, with no order between tasks.
 */
package com.tencent.ktsdk.main.shellmodule;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background threads. None of them is the main thread: their work includes
 * network requests.
 */
public class ThreadPoolMng {
    private static volatile ThreadPoolMng instance = null;

    /**
     * Cached pools create threads on demand and reuse idle ones, so there is no bound on
     * concurrent tasks.
     */
    private final ExecutorService commonExecutor = Executors.newCachedThreadPool();
    private final ExecutorService commonBgExecutor = Executors.newCachedThreadPool();
    private final HandlerThread commonHandlerThread;
    private final Handler commThreadHandler;
    private final Handler commonBgThreadHandler;

    private ThreadPoolMng() {
        commonHandlerThread = new HandlerThread("ktsdk-common");
        commonHandlerThread.start();
        commThreadHandler = new Handler(commonHandlerThread.getLooper());
        // This thread is reachable only through commonBgThreadHandler; no getter returns the
        // HandlerThread itself.
        HandlerThread bgThread = new HandlerThread("ktsdk-common-bg");
        bgThread.start();
        commonBgThreadHandler = new Handler(bgThread.getLooper());
    }

    public static ThreadPoolMng getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolMng.class) {
                if (instance == null) {
                    instance = new ThreadPoolMng();
                }
            }
        }
        return instance;
    }

    public ExecutorService getCommonExecutorService() {
        return commonExecutor;
    }

    public ExecutorService getCommonBgExecutorService() {
        return commonBgExecutor;
    }

    /**
     * Already started, so its looper is ready.
     */
    public HandlerThread getCommonHandlerThread() {
        return commonHandlerThread;
    }

    /**
     * The same Handler on every call, so removeCallbacks reaches earlier posts.
     */
    public Handler getCommThreadHandler() {
        return commThreadHandler;
    }

    public Handler getCommonBgThreadHandler() {
        return commonBgThreadHandler;
    }
}
