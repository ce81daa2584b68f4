package com.syrano.sdk.view.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.syrano.sdk.R;
import com.syrano.sdk.SDKLayouts;
import com.syrano.sdk.core.utils.CameraButtons;
import com.syrano.sdk.core.utils.OnprintTools;
import com.syrano.sdk.custom.CustomTextview;
import com.syrano.sdk.custom.CustomToast;
import com.syrano.ws.models.Ar;
import com.syrano.ws.tools.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

public class WebViewActivity extends AppCompatActivity {

    private final String TAG = "WebViewActivity";

    /**
     * The URL extra is required whenever any extras are present, because onCreate calls
     * url.endsWith on it without a null check.
     */
    public static final String KEY_URL = "URL";
    public static final String KEY_TITLE = "TITLE";
    public static final String KEY_ANONYMOUS = "ANONYMOUS";

    private String title;
    private String url;
    private boolean isAnonymous;

    /**
     * Last URL accepted by the redirect filter, shared by every instance because it is static;
     * resetting it to "" lets the next navigation pass the filter unconditionally.
     */
    static String old_url = "";
    private static String first_url;
    /**
     * Number of navigations accepted by the redirect filter minus back presses since the last
     * onCreate; onBackPressed reads it after decrementing.
     */
    private static int history;
    LinearLayout toolbarBackArea;
    AppCompatImageView toolbarStarIcon;
    View toolbarBackground;
    CustomTextview toolbarTitle;
    WebViewActivity me;

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        me = this;
        setContentView(SDKLayouts.get_web_layout());

        toolbarBackArea = findViewById(R.id.toolbar_back_area);
        toolbarStarIcon = findViewById(R.id.toolbar_star_icon);
        toolbarBackground = findViewById(R.id.toolbar_background);
        toolbarTitle = findViewById(R.id.toolbar_title);
        webView = findViewById(R.id.webview);

        // Reset here because the field is static and would otherwise carry over from an earlier
        // instance.
        history = 0;

        toolbarStarIcon.setOnClickListener(v -> {
            starred();
        });
        toolbarBackArea.setOnClickListener(v -> {
            old_url = "";
            icBackClicked();
        });

        // With no extras the activity stays open with an empty title and nothing loaded, since the
        // title, URL and WebView setup below are all skipped.
        if (getIntent().getExtras() == null) {
            Log.i(TAG,"onCreate: URL is null");
            return;
        }

        title = getIntent().getStringExtra(KEY_TITLE);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        url = getIntent().getStringExtra(KEY_URL);
        isAnonymous = getIntent().getBooleanExtra(KEY_ANONYMOUS, false);

        // On the about page, and only when Ar.hasAr() is true, the app and SDK versions are shown
        // as a long toast across the bottom.
        if (Ar.hasAr() && getString(R.string.about).equals(title)) {
            CustomToast.showToast(this, CameraButtons.getAppVersionName(this) + "\n" +
                    CameraButtons.getSdkVersion(this),
                    Toast.LENGTH_LONG, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, true);
        }

        setToolbar();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        Log.i(TAG,"onCreate: " + url);
        // Kept raw; onBackPressed compares the current page against both this raw value and its
        // normalized form.
        first_url = url;
        old_url = first_url;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String current_url) {
                Log.i(TAG, "shouldOverrideUrlLoading: NEW= " + current_url
                        + "shouldOverrideUrlLoading: OLD=" + old_url);
                // The dialer intent is stored in the shared OnprintTools.delayed_intent before
                // launch, and old_url is reloaded so the WebView stays on the page that held the
                // link; returning true keeps the WebView from loading tel: itself.
                if (current_url.startsWith("tel:")) {
                    OnprintTools.delayed_intent = new Intent(Intent.ACTION_DIAL, Uri.parse(current_url));
                    webView.loadUrl(old_url);
                    startActivity(OnprintTools.delayed_intent);
                    return true;
                }
                if (current_url.startsWith("intent://")) {
                    // charge l'URL de repli fournie par l'intent
                    try {
                        Intent intent = Intent.parseUri(current_url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            view.stopLoading();
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (isWebUrl(fallbackUrl)) {
                                view.loadUrl(fallbackUrl);
                                Log.i(TAG,"intent: loadUrl" );
                            } else {
                                Log.e(TAG,"intent: unsupported fallback URL");
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        // On a malformed intent URI the view steps back and false is returned,
                        // leaving the URL to the WebView's default handling.
                        CustomToast.showToast(me, "Can't resolve this URL");
                        view.goBack();
                        Log.e(TAG,"Can't resolve intent://" + e.getMessage());
                        return false;
                    }
                } else {
                    // filtre les redirections vers une URL déjà chargée
                    if ((old_url.equals("")) || (!current_url.contains(old_url)) || (old_url.equals(current_url) && current_url.endsWith(".pdf"))) {
                        Log.i(TAG, "NEW URL: " + current_url);
                        old_url = current_url;
                        history++;
                        if (current_url.endsWith(".pdf")) {
                            webView.getSettings().setBuiltInZoomControls(true);
                            // The target URL is appended unencoded as the url query parameter of
                            // the embedded viewer.
                            String urlPdf = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + current_url;
                            webView.loadUrl(urlPdf);
                        } else {
                            webView.loadUrl(current_url);
                        }
                        return true;
                    }

                }
                return false;
            }

        });

        if (url.endsWith(".pdf")) {
            webView.getSettings().setBuiltInZoomControls(true);
            String urlPdf = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
            webView.loadUrl(urlPdf);
        } else if (url.contains("goo.gl/") || url.contains("www.google")
                || url.endsWith(".mp3") || url.endsWith(".mp4")
                || url.endsWith(".3pg") || url.endsWith(".m4a") || url.endsWith(".amr")
                || url.endsWith(".flac") || url.endsWith(".ogg") || url.endsWith(".mkv")
                || url.endsWith(".wav")  || url.endsWith(".ts")  || url.endsWith(".webm")
                || url.endsWith(".ota")  || url.endsWith(".imy")) {

            Log.i(TAG,"direct load: " + url);
            webView.loadUrl(url);
        } else if (url.endsWith(".mov") || url.endsWith(".avi")) {
            // The refusal goes through onBackPressed while history is still 0; the decrement makes
            // it -1, so unless this is the about page the activity is closed rather than the
            // WebView stepping back.
            Log.e(TAG,"forbiden format: " + url);
            CustomToast.showToast(this, getString(R.string.bad_video_format));
            onBackPressed();
        } else {
            Log.i(TAG,"test first: " + url);
            // The page is loaded only from PrintWebView.onPostExecute, once the fetch returns a
            // success status.
            new PrintWebView().execute(url);    // vérifie que l'URL est accessible avant de la charger
        }
    }

    private void setToolbar() {
        toolbarBackground.setBackgroundColor(ContextCompat.getColor(this.getBaseContext(), R.color.colorPrimary));
        toolbarBackground.setAlpha(1f);
        toolbarBackArea.setVisibility(View.VISIBLE);
        // Anonymous pages show the title extra; all others show the raw URL.
        toolbarTitle.setText(isAnonymous ? title : url);
    }

    /**
     * Both menu actions use the URL and title from the launching intent, not the page currently
     * displayed.
     */
    public void starred() {
        PopupMenu popup = new PopupMenu(this, toolbarStarIcon);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_webview, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_open_browser) {
                    OnprintTools.launchUrl(me, title, url, false, false);
                    return true;
                }
                if (itemId == R.id.menu_share) {
                    OnprintTools.share(me, title, url);
                    return true;
                }
                // Unknown items are still reported as handled.
                return true;
            }
        });
        popup.show();
    }

    public void icBackClicked() {
        Log.e(TAG, "icBackClicked: " + title);
        // The about page returns to the camera screen and finishes, instead of going back to the
        // previous screen.
        if (getString(R.string.about).equals(title)) {
            Log.e(TAG, "icBackClicked from About");
            goToCameraView();
        } else {
           onBackPressed();
        }
    }

    @Override
    public void onPause() {
        webView.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
        // one; onResume undoes it with resumeTimers.
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.getSettings().setBuiltInZoomControls(true);
        // Order here: hide the view, drop child views, destroy, then clear the field. The null
        // field makes a late onPostExecute do nothing.
        webView.setVisibility(View.GONE);
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // Cleared on every destroy, whichever page was shown.
        CameraButtons.about_on = false;
        super.onDestroy();
    }

    private void goToCameraView() {
        startActivity(CameraButtons.getCameraIntent(this));
        finish();
    }

    /**
     * Accepts only absolute http or https URLs, in any letter case; null, relative URLs and other
     * schemes give false.
     */
    private static boolean isWebUrl(String candidate) {
        if (candidate == null) {
            return false;
        }
        String scheme = Uri.parse(candidate).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    // extrait la partie de l'URL entre le premier point après le protocole et le dernier slash
    private String get_normalized_url(String current)
    {
        if (current == null) {
            Log.e(TAG,"get_normalized_url error: url is null");
            return null;
        }
        int first_dot = current.indexOf('.', current.lastIndexOf("://"));
        int last_slash = current.lastIndexOf("/");
        if (first_dot < 0 || last_slash < 0 || first_dot > last_slash) {
            Log.e(TAG,"get_normalized_url error: " + current);
            return null;
        }
        return current.substring(first_dot, last_slash);
    }

    @Override
    public void onBackPressed() {
        // history is reset to 0 in onCreate, counts each new URL that passes the redirect filter and
        // is decremented on every back press. The WebView back step is taken while it stays at 0 or
        // above.
        history--;
        String current_url = webView.getUrl();
        // Cleared so the first navigation after going back always passes the redirect filter.
        old_url = "";
        String current_url_norm = null;
        boolean back_int = false;
        if (current_url != null) {
            current_url_norm = get_normalized_url(current_url);
            // un retour sur une URL intent:// ne doit pas revenir dans l'historique de la WebView
            back_int = current_url.startsWith("intent://");
        }
        if (getString(R.string.about).equals(title)) {
            goToCameraView();
        } else if (history >= 0 && !back_int
                && current_url_norm != null
                && (!current_url_norm.equals(first_url)
                    && !current_url_norm.equals(get_normalized_url(first_url)))
                ) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PrintWebView extends AsyncTask<String, String, String> {

        /**
         * Collects the fetched body for the log in onPostExecute; loading never depends on its
         * contents.
         */
        private String text_content = "";
        private String text_url;
        private final String STATUS_OK = "OK";
        private final String STATUS_ERROR = "ERROR";
        private final String STATUS_NOTFOUND = "NOTFOUND";
        private final String STATUS_NETWORK = "NETWORK";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                // Set only once the URL has parsed, so a malformed URL leaves it null and returns
                // STATUS_ERROR.
                text_url = params[0];
                InputStream is = url.openStream();
                // Closing the reader also closes the stream from openStream.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators; the whole body is read only to
                        // prove the page is reachable.
                        text_content += line;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG,"[PrintWebView] FileNotFoundException: " + e.getMessage());
                return STATUS_NOTFOUND;
            } catch (UnknownHostException e) {
                //no internet connection issue
                Log.e(TAG,"[PrintWebView] UnknownHostException: " + e.getMessage());
                return STATUS_NETWORK;
            } catch (ConnectException e) {
                //no internet connection issue
                Log.e(TAG,"[PrintWebView] ConnectException: " + e.getMessage());
                return STATUS_NETWORK;
            } catch (Exception e) {
                // generic error
                Log.e(TAG,"[PrintWebView] Exception: " + e.getMessage());

                // une erreur liée à java.lang.String.length est considérée comme un succès
                if (e.getMessage() != null && e.getMessage().contains("java.lang.String.length")) {
                    return STATUS_OK;
                }
                return STATUS_ERROR;
            }
            return STATUS_OK;
        }

        @Override
        protected void onPostExecute(String status) {
            Log.i(TAG, "onPostExecute: text_content=" + text_content);
            if (webView == null) {
                // The activity was destroyed before the check answered.
                return;
            }
            // Not-found and generic errors share one message, while unreachable hosts and refused
            // connections get the no-connection message; both leave through icBackClicked.
            if (status.equals(STATUS_ERROR) || status.equals(STATUS_NOTFOUND)) {
                Log.e(TAG,"error: " + status);
                CustomToast.showToast(me, getString(R.string.url_not_accessible));
                icBackClicked();
            } else if (status.equals(STATUS_NETWORK)) {
                Log.e(TAG,"network error: " + status);
                CustomToast.showToast(me, getString(R.string.not_have_connection_internet));
                icBackClicked();
            } else {
                // Loads the same URL that was just fetched in the background.
                webView.loadUrl(text_url);
            }
        }
    }
}
