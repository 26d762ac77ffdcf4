/*
 * An activity that builds its own TextView, starts the request on a background executor, and posts
 * the formatted result back to the UI thread. The URL is read from CommonURLMng and
 * CommonLicenseHostMng once, when the screen is created. The request runs once per onCreate, so
 * recreating the activity runs the test again.
 */
package com.tencent.ktsdk.common.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.util.Locale;

/**
 * "Check speed" screen (CommonShellAPI.startCheckSpeed). Times one GET of
 * {@code <prefix><license host>/speedtest.bin} through CommonURLConnReq on the common executor and
 * shows the result as text: "Speed: <n> KB/s (<bytes> bytes in <ms> ms)", or a failure line when
 * nothing was received. The byte count is the length of the body as CommonURLConnReq returns it.
 */
public class NetworkSpeedActivity extends Activity {
    private static final String TAG = "NetworkSpeedActivity";

    private TextView mResultView;

    /** The file the speed test downloads. */
    private static String getSpeedTestUrl() {
        // Both parts are read at call time, so the URL follows whatever license host is current
        // when the screen opens.
        return CommonURLMng.getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getHost()
                + "/speedtest.bin";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResultView = new TextView(this);
        mResultView.setGravity(Gravity.CENTER);
        mResultView.setTextColor(Color.WHITE);
        mResultView.setBackgroundColor(Color.BLACK);
        mResultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mResultView.setText("Testing network speed...");
        setContentView(mResultView);

        // Built on the UI thread before the task starts, so the request uses the host as it was
        // when the screen opened.
        final String url = getSpeedTestUrl();
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                String body = CommonURLConnReq.connectUrl(url, null);
                // A floor of 1 ms avoids dividing by zero for an instant reply.
                long costMs = Math.max(1, SystemClock.elapsedRealtime() - start);
                final String result;
                if (TextUtils.isEmpty(body)) {
                    result = "Speed test failed: no data from server";
                } else {
                    // For example, 204800 characters in 2000 ms gives 204800/1024 = 200 KB over 2
                    // s, shown as 100.0 KB/s.
                    int bytes = body.length();
                    double kbPerSec = bytes / 1024.0 / (costMs / 1000.0);
                    result = String.format(Locale.US, "Speed: %.1f KB/s (%d bytes in %d ms)",
                            kbPerSec, bytes, costMs);
                }
                TVCommonLog.i(TAG, "### speed test " + result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download can finish after the screen has closed. Setting text is
                        // skipped then, because the view belongs to a destroyed activity.
                        if (!isDestroyed()) {
                            mResultView.setText(result);
                        }
                    }
                });
            }
        });
    }
}
