/*
 * Shows short or long toasts from either a string resource or plain text. Every variant goes
 * through centerText, which centers the message text when the toast has its default view and then
 * shows the toast.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    public static void showShortToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        centerText(toast);
    }

    public static void showShortToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        centerText(toast);
    }

    /**
     * Shows the toast in every case. Centering is applied only when the default message TextView
     * is found.
     */
    private static void centerText(Toast toast){
        // Text toasts of apps targeting API 30 and later have no view; they are shown as they are.
        TextView messageTxt = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if(messageTxt != null){
            messageTxt.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        centerText(toast);
    }

    public static void showLongToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        centerText(toast);
    }

}
