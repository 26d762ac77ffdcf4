/*
 * Hosts one web page per activity. Subclasses supply the URL and the JS bridge object, and this
 * base owns the WebView and the loading indicator from onCreate to onDestroy. The indicator is
 * shown just before the load and hidden when onPageFinished fires. Both changes go through
 * runOnUiThread, so bridge methods may call them. The WebView field is shared with subclasses and
 * set to null once destroyed, so code that runs later must check it.
 */
package com.tencent.ktsdk.vipcharge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Base of the SDK's H5 screens (login, pay, web). Views are built in code: a full-screen WebView
 * and a centred loading indicator above it.
 *
 * onCreate order: {@link #width}/{@link #height} are set from the display, the views are built,
 * {@link #createJsApi()} is added to the WebView as {@link #JS_INTERFACE_NAME},
 * {@link #onWebViewReady()} runs, then {@link #buildLoginUrl()} is loaded. An empty URL finishes
 * the activity. {@link #onPageLoaded(String)} runs when the WebView reports a page finished.
 */
public abstract class WebBaseActivity extends Activity {
    private static final String TAG = "WebBaseActivity";

    /** Name under which the page sees the JS bridge (window.TvKtsdkJsApi). */
    public static final String JS_INTERFACE_NAME = "TvKtsdkJsApi";

    /** Display size in pixels, set before buildLoginUrl() runs. */
    protected int width;
    protected int height;

    protected WebView mWebView;
    private ProgressBar mLoadingView;

    /** The URL to open; called once from onCreate after width and height are set. */
    protected abstract String buildLoginUrl();

    /** The JS bridge object (methods carry @JavascriptInterface); null adds none. */
    protected abstract Object createJsApi();

    /** Called once the WebView is built and the bridge added, before the URL loads. */
    protected void onWebViewReady() {
    }

    /** Called on the UI thread when the WebView has finished loading url. */
    protected void onPageLoaded(String url) {
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size is read before any subclass hook, so buildLoginUrl can put the screen size into
        // the URL.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        TVCommonLog.i(TAG, "### onCreate width:" + width + ", height:" + height);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setBackgroundColor(Color.BLACK);
        // Every finished page hides the indicator and passes its url to onPageLoaded;
        // WebViewClient callbacks arrive on the UI thread.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TVCommonLog.i(TAG, "### onPageFinished");
                hideLoadingView();
                onPageLoaded(url);
            }
        });
        // The WebView is added first and the indicator second, so the FrameLayout draws the
        // indicator on top.
        root.addView(mWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingView = new ProgressBar(this);
        mLoadingView.setIndeterminate(true);
        // The indicator starts hidden; showLoadingView below makes it visible only when there is a
        // URL to load.
        mLoadingView.setVisibility(View.GONE);
        root.addView(mLoadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);

        // The bridge is added before loadUrl, so the first page already sees it; a subclass that
        // returns null gets no bridge.
        Object jsApi = createJsApi();
        if (jsApi != null) {
            mWebView.addJavascriptInterface(jsApi, JS_INTERFACE_NAME);
        }
        onWebViewReady();

        String url = buildLoginUrl();
        // An empty or null URL closes the screen without loading anything, and the return keeps
        // the indicator hidden.
        if (TextUtils.isEmpty(url)) {
            TVCommonLog.e(TAG, "### onCreate url empty, finish.");
            finish();
            return;
        }
        showLoadingView();
        mWebView.loadUrl(url);
    }

    /** Shows the loading indicator; safe from any thread (the JS bridge calls it off the UI thread). */
    protected void showLoadingView() {
        setLoadingVisibility(View.VISIBLE);
    }

    /** Hides the loading indicator; safe from any thread. */
    protected void hideLoadingView() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(final int visibility) {
        // The change is posted rather than set directly, because bridge methods run on a WebView
        // background thread and views may only be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted change may run after the activity is destroyed; in that case it is
                // dropped.
                if (mLoadingView != null && !isDestroyed()) {
                    mLoadingView.setVisibility(visibility);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Teardown order: the bridge is removed and loading stopped first, then the view is
            // detached from its parent before destroy(). The field is cleared last so later code
            // and subclasses see null.
            mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
            mWebView.stopLoading();
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
