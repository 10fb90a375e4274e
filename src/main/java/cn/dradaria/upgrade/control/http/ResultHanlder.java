/*
 * Delivers one finished request to its IRequestListener on whichever thread runs it; VolleyApi
 * starts a new Thread for each. A null or empty result goes to onError, any other text goes to
 * onComplete, and nothing happens when the listener is null.
 */
package cn.dradaria.upgrade.control.http;

import android.text.TextUtils;
import android.util.Log;

public class ResultHanlder implements Runnable {
    private IRequestListener mRequestListener;
    private String mResult;
    private String mRequestCode;
    private int mStatusCode;

    public ResultHanlder(String result, String requestCode,
            IRequestListener requestListener) {
        this.mResult = result;
        this.mRequestCode = requestCode;
        this.mRequestListener = requestListener;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(mResult)) {
            if (mRequestListener != null) {
                Log.i("zpy", mRequestCode + "--->onPostExecute onError");
                // The exception carries the status stored by setErrorCode, or 0 when setErrorCode
                // was never called.
                mRequestListener.onError(new RequestException(mStatusCode),mRequestCode);
            }
        } else {
            if (mRequestListener != null) {
                mRequestListener.onComplete(mResult, mRequestCode);
            }
        }
    }


    public void setErrorCode(int statusCode) {
        mStatusCode = statusCode;
    }
}
