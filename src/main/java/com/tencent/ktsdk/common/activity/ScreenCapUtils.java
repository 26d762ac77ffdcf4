/*
 * startScreenCap hops to the UI thread, where capture checks the activity and window and draws the
 * decor view into an ARGB_8888 bitmap. Ownership of that bitmap then passes to a task on the
 * common background executor. save writes it to a temporary file, recycles it, and renames the
 * file over screencap.png. Each step stops and logs on failure, so a failed capture leaves the
 * previous PNG in place.
 */
package com.tencent.ktsdk.common.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen capture for the H5 pages' "screenCap" call: the activity's window is drawn into a bitmap
 * on the UI thread, then written as PNG to {@code <files dir>/screencap.png} on a background
 * thread, replacing the previous capture. Nothing is reported back; failures are logged.
 */
public class ScreenCapUtils {
    private static final String TAG = "ScreenCapUtils";

    public static final String SCREEN_CAP_FILE_NAME = "screencap.png";

    /** May be called from any thread (the JS bridge calls it off the UI thread). */
    public static void startScreenCap(final Activity activity) {
        if (activity == null) {
            TVCommonLog.e(TAG, "### startScreenCap activity null.");
            return;
        }
        // View drawing and window state must be touched on the UI thread, so the work is posted
        // there whatever thread calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                capture(activity);
            }
        });
    }

    private static void capture(Activity activity) {
        // By the time the posted runnable runs, the activity may already be closing, so its state
        // is checked again here.
        if (activity.isFinishing() || activity.isDestroyed() || activity.getWindow() == null) {
            TVCommonLog.e(TAG, "### capture skipped, activity gone.");
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        int w = decorView.getWidth();
        int h = decorView.getHeight();
        if (w <= 0 || h <= 0) {
            TVCommonLog.e(TAG, "### capture skipped, window not laid out.");
            return;
        }
        final Bitmap bitmap;
        try {
            // ARGB_8888 takes 4 bytes per pixel, so a 1920x1080 window needs about 8.3 MB.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(bitmap));
        } catch (Throwable e) {
            // OutOfMemoryError included: a failed capture must not take the page down.
            TVCommonLog.e(TAG, "### capture draw failed: " + e);
            return;
        }
        final File target = new File(activity.getApplicationContext().getFilesDir(), SCREEN_CAP_FILE_NAME);
        // From here the background task owns the bitmap and recycles it after writing, so nothing
        // on the UI side may use it again.
        ThreadPoolMng.getInstance().getCommonBgExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                save(bitmap, target);
            }
        });
    }

    /** Writes to a temporary file first, so the PNG in place is always whole. */
    private static void save(Bitmap bitmap, File target) {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream out = null;
        boolean ok = false;
        try {
            out = new FileOutputStream(tmp);
            // compress returning false leaves ok false, so the temporary file is deleted instead
            // of renamed.
            ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            TVCommonLog.e(TAG, "### save failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close can mean the data was not fully written, so the save counts
                    // as failed.
                    ok = false;
                }
            }
            // Recycled in finally so the pixel memory is freed even when writing throws.
            bitmap.recycle();
        }
        // The rename stays within the files directory, so the target is replaced only by a
        // complete file.
        if (ok && tmp.renameTo(target)) {
            TVCommonLog.i(TAG, "### screen captured to " + target.getName());
        } else {
            TVCommonLog.e(TAG, "### save failed.");
            tmp.delete();
        }
    }
}
