/*
 * Shows a toast whose view is a bare TextView built anew on each call. The short overload fixes a
 * short duration, bottom-centre placement and uncentred text.
 */
package com.syrano.sdk.custom;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, false);
    }

    public static void showToast(Context context, String message, int duration, int gravity, boolean centerText) {
        TextView text = new TextView(context);
        text.setText(message);
        if (centerText) {
            text.setGravity(Gravity.CENTER);
        }
        Toast toast = new Toast(context);
        toast.setView(text);
        toast.setDuration(duration);
        // Only the gravity changes: the x offset is zero and the toast's current y offset is kept.
        toast.setGravity(gravity, 0, toast.getYOffset());
        toast.show();
    }
}
