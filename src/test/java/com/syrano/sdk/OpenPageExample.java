/*
 * Runs the real WebViewActivity under Robolectric for a URL, title and anonymous flag given as
 * system properties. It then prints what a user would see: the toolbar text, the URL the web view
 * loaded, any toast, and whether the activity is leaving.
 */
package com.syrano.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrano.sdk.core.utils.OnprintTools;
import com.syrano.sdk.view.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host app's part and opens one page (setup() runs the main looper until
 * PrintWebView has answered), as
 * mvn test -Dtest=OpenPageExample -Durl=... -Dtitle=... [-Danonymous=true]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPageExample {

    @Test
    public void openPage() {
        // AsyncTask work now runs at once on the calling thread, so any background step the
        // activity starts has finished inside setup().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // An unset -Durl or -Dtitle arrives as null. Boolean.getBoolean yields true only when the
        // property holds the text true, in any case.
        OnprintTools.launchUrl(app, System.getProperty("title"), System.getProperty("url"),
                Boolean.getBoolean("anonymous"), true);
        // Robolectric only records the launch, so the recorded intent is taken back and used to
        // build the activity and drive it to resumed.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        Toast toast = ShadowToast.getLatestToast();
        System.out.println("toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("loaded: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // getLatestToast returns null when no toast was shown.
        System.out.println("toast: " + (toast == null ? "none" : ((TextView) toast.getView()).getText()));
        System.out.println("left: " + activity.isFinishing());
    }
}
