/*
 * Wraps Android logging and toasts. The three log methods print only when Constants.IS_LOG_ON is
 * true, all under an empty tag, and turn any object into text by concatenation, so null prints as
 * "null". showToast ignores that switch and always shows a short toast.
 */
package com.prinodor.dxtraffic.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.prinodor.dxtraffic.constants.Constants;

public class LogUtils {

    public static void logDebug(Object info) {
        if (Constants.IS_LOG_ON) {
            Log.d("", info + "");
        }
    }

    public static void logInfo(Object info) {
        if (Constants.IS_LOG_ON) {
            Log.i("", info + "");
        }
    }

    public static void logError(Object info) {
        if (Constants.IS_LOG_ON) {
            Log.e("", info + "");
        }
    }

    public static void showToast(Context mContext, String info) {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }

}
