/*
 * Shows toasts on the main thread with at most one managed toast visible. Each showMessage call
 * first drops any pending posts on the shared main-looper Handler, then posts a runnable. That
 * runnable cancels the toast held in mToast and shows a new one. mToast is static and guarded by
 * synObj. The short and long overloads pass the application context and a duration. makeText
 * builds a separately styled toast, shows it immediately and does not track it in mToast.
 */
package cn.dradaria.music.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.music.preset.R;

public class ToastUtil {

    /**
     * Bound to the main looper, so calls from any thread display on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The managed toast; replaced and shown only inside runnables on the main handler, under
     * synObj.
     */
    private static Toast mToast = null;
    private static Object synObj = new Object();

    public static void showMessage(Context context, String msg) {
        showMessage(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(Context context, int resId) {
        showMessage(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
    }

    public static void showMessageLong(Context context, String msg) {
        showMessage(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
    }

    public static void showMessageLong(Context context, int resId) {
        showMessage(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
    }

    public static void showMessage(final Context context, final String msg, final int showTime) {
        // Removing every pending callback on this handler means rapid calls show only the last
        // message that was queued.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (synObj) {
                    if (mToast != null) {
                        // Cancelling the previous toast before replacing it stops messages from
                        // queueing up one after another.
                        mToast.cancel();
                        mToast = Toast.makeText(context, msg, showTime);
                    } else {
                        mToast = Toast.makeText(context, msg, showTime);
                    }
                    mToast.show();
                }
            }
        });
    }

    /**
     * The string resource is looked up inside the runnable, on the main thread, when it runs.
     */
    public static void showMessage(final Context context, final int resId, final int showTime) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                synchronized (synObj) {
                    if (mToast != null) {
                        mToast.cancel();
                        mToast = Toast.makeText(context, context.getResources().getString(resId),
                                showTime);
                    } else {
                        mToast = Toast.makeText(context, context.getResources().getString(resId),
                                showTime);
                    }
                    mToast.show();
                }
            }
        });
    }

    /**
     * Gets the default toast view, assumed to be a LinearLayout, and restyles it with a dark
     * background and centred horizontal layout. It adds a TextView with left padding, centres the
     * toast vertically offset by toast_y_offset, shows it, and returns it. Its height comes from
     * the recognize_radius dimension.
     */
    public static Toast makeText(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, null, duration);
        int width = (int) context.getResources().getDimension(R.dimen.toast_width);
        int height = (int) context.getResources().getDimension(R.dimen.recognize_radius);
        int y_offset = (int) context.getResources().getDimension(R.dimen.toast_y_offset);
        int text_padding_left = (int) context.getResources().getDimension(
                R.dimen.toast_text_padding_left);
        // The same LayoutParams instance sizes both the toast view and its TextView.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        LinearLayout toastView = (LinearLayout) toast.getView();
        toastView.setBackgroundColor(Color.parseColor("#333333"));
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        toastView.setGravity(Gravity.CENTER);
        toastView.setLayoutParams(layoutParams);
        toastView.setPadding(0, 0, 0, 0);

        TextView tv = new TextView(context.getApplicationContext());
        tv.setPadding(text_padding_left, 0, 0, 0);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(text);
        toastView.addView(tv, layoutParams);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, y_offset);
        toast.show();
        return toast;
    }
}
