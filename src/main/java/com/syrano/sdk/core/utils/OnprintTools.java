/*
 * Starts screens for a URL from any Context. launchUrl either opens the URL inside the SDK's
 * WebViewActivity, passing the title, URL and anonymous flag as extras, or hands it to whatever
 * app handles ACTION_VIEW. share sends the title and URL through the system chooser.
 */
package com.syrano.sdk.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syrano.sdk.view.webview.WebViewActivity;

public class OnprintTools {

    public static Intent delayed_intent;

    public static void launchUrl(Context context, String title, String url, boolean isAnonymous, boolean inApp) {
        Intent intent;
        if (inApp) {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(WebViewActivity.KEY_URL, url);
            intent.putExtra(WebViewActivity.KEY_TITLE, title);
            intent.putExtra(WebViewActivity.KEY_ANONYMOUS, isAnonymous);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Callers may pass a Context that is not an Activity, such as the Application in the
        // tests, and Android cannot start an activity from one without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void share(Context context, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The chooser lets the user pick the target app, and its heading reuses the title that
        // also serves as the subject.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
