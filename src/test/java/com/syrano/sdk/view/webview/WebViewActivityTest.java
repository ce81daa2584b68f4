/*
 * Drives WebViewActivity through Robolectric, launching it the way the host app does and then
 * inspecting shadows of the web view, toolbar, toasts and started intents. A local HttpServer on a
 * free port answers 200 for /page.html and 404 for every other path, while CLOSED points where
 * nothing listens. Tests can therefore tell a readable page, a missing page and a failed
 * connection apart. The static Ar flag and CameraButtons.about_on outlive a single test, so
 * tearDown resets Ar.
 */
package com.syrano.sdk.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.syrano.sdk.R;
import com.syrano.sdk.core.utils.CameraButtons;
import com.syrano.sdk.core.utils.OnprintTools;
import com.syrano.ws.models.Ar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The prefix the activity puts before PDF links, as the routing tests show.
     */
    private static final String VIEWER = "http://drive.google.com/viewerng/viewer?embedded=true&url=";
    /**
     * Port 1 normally has no listener, so a read of this address fails to connect. Links whose
     * routing does not read the address first can still be built on it.
     */
    private static final String CLOSED = "http://127.0.0.1:1/";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String page;

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no body, and the status is all the activity's
            // check needs.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/page.html") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Tests that switch AR on would otherwise leave it on for the tests that run after them.
        Ar.setAr(false);
    }

    /**
     * Starts the activity through launchUrl with inApp true, then builds it from the recorded
     * intent. setup() carries it through create, start and resume.
     */
    private ActivityController<WebViewActivity> open(String title, String url, boolean anonymous) {
        OnprintTools.launchUrl(app, title, url, anonymous, true);
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String toolbarText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /**
     * The shadow web view does not navigate by itself, so the test calls the activity's
     * WebViewClient directly. A result of true means the activity handled the link itself.
     */
    private static boolean follow(Activity activity, String url) {
        WebView webView = webView(activity);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void opensAPageOnceItIsRead() {
        WebViewActivity activity = open("Home", page, false).get();
        // With anonymous false the toolbar shows the URL. The last assertion shows that anonymous
        // true shows the title instead.
        assertEquals(page, toolbarText(activity));
        assertEquals(app.getColor(R.color.colorPrimary),
                ((ColorDrawable) activity.findViewById(R.id.toolbar_background).getBackground()).getColor());
        assertEquals(page, loaded(activity));
        assertFalse(activity.isFinishing());

        assertEquals("Home", toolbarText(open("Home", page, true).get()));
    }

    @Test
    public void unreadablePageTellsWhyAndLeaves() {
        // The path becomes /missing.html, which the server answers with 404. The activity then
        // shows url_not_accessible, loads nothing and finishes.
        WebViewActivity missing = open("Home", page.replace("page", "missing"), false).get();
        assertEquals(app.getString(R.string.url_not_accessible), toastText());
        assertNull(loaded(missing));
        assertTrue(missing.isFinishing());

        // A refused connection gives a different message, not_have_connection_internet, but the
        // activity leaves in the same way.
        assertTrue(open("Home", CLOSED, false).get().isFinishing());
        assertEquals(app.getString(R.string.not_have_connection_internet), toastText());

        // The activity is destroyed straight after create and the main looper is then drained, so
        // any late result reaches a dead activity; the test passes as long as nothing throws.
        OnprintTools.launchUrl(app, "Home", CLOSED, false, true);
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesByKindWithoutReadingFirst() {
        // All three URLs point at the closed port, so they are routed by file extension alone: a
        // PDF is wrapped in the viewer, an mp3 loads as is, and a .mov is refused.
        assertEquals(VIEWER + CLOSED + "doc.pdf", loaded(open("Doc", CLOSED + "doc.pdf", false).get()));
        assertEquals(CLOSED + "song.mp3", loaded(open("Song", CLOSED + "song.mp3", false).get()));

        WebViewActivity movie = open("Movie", CLOSED + "clip.mov", false).get();
        assertEquals(app.getString(R.string.bad_video_format), toastText());
        assertNull(loaded(movie));
        assertTrue(movie.isFinishing());
    }

    @Test
    public void followsTelAndIntentLinks() {
        WebViewActivity activity = open("Home", page, false).get();
        webView(activity).loadUrl("about:blank");
        // A tel: link is handled by the activity: it starts ACTION_DIAL with the same URI, and the
        // last loaded URL is still the page.
        assertTrue(follow(activity, "tel:0123456789"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());
        assertEquals(page, loaded(activity));

        assertTrue(follow(activity, "intent://scan/#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end"));
        assertEquals("https://example.org/app", loaded(activity));
        // A fallback with a market: scheme is not loaded, so the last URL stays unchanged even
        // though the link counts as handled.
        assertTrue(follow(activity, "intent://scan/#Intent;scheme=app;S.browser_fallback_url=market%3A%2F%2Fdetails;end"));
        assertEquals("https://example.org/app", loaded(activity));

        shadowOf(webView(activity)).setCanGoBack(true);
        // An extra of unknown type Z makes the intent URI unparsable. The link is then not
        // handled, a toast says so, and because back history exists the web view goes back once.
        assertFalse(follow(activity, "intent://scan/#Intent;Z.bad=1;end"));
        assertEquals("Can't resolve this URL", toastText());
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void redirectFilterLetsOnlyNewLinksThrough() {
        WebViewActivity activity = open("Home", page, false).get();
        // The same page with only a fragment added is not treated as a new link, and nothing is
        // loaded.
        assertFalse(follow(activity, page + "#top"));
        assertEquals(page, loaded(activity));

        // A new link is taken over and routed like a fresh launch, so this PDF goes through the
        // viewer.
        assertTrue(follow(activity, CLOSED + "next.pdf"));
        assertEquals(VIEWER + CLOSED + "next.pdf", loaded(activity));
    }

    /**
     * The star icon opens a popup list in its own window. Idling the looper lets that window
     * appear, and the newest window the window manager holds is taken to be the popup.
     */
    private static void clickStarItem(Activity activity, int position) {
        activity.findViewById(R.id.toolbar_star_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ListView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void starMenuOpensInBrowserAndShares() {
        WebViewActivity activity = open("Home", page, false).get();
        // Item 0 opens the current page in an outside app; item 1 shares it, with the title as
        // subject.
        clickStarItem(activity, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());

        clickStarItem(activity, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(page, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Home", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backLeavesAndFromAboutOpensTheCamera() {
        WebViewActivity activity = open("Home", page, false).get();
        assertTrue(follow(activity, CLOSED + "dir/next.html"));
        shadowOf(webView(activity)).setCanGoBack(true);
        // With back history, the first click on the back area goes back in the web view and keeps
        // the activity open.
        activity.findViewById(R.id.toolbar_back_area).performClick();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The second click finishes the activity without starting anything, although the shadow
        // still reports back history.
        activity.findViewById(R.id.toolbar_back_area).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A title equal to the about string marks the About page. Back from there starts the
        // camera capture intent before leaving.
        WebViewActivity about = open(app.getString(R.string.about), page, false).get();
        about.onBackPressed();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(about).getNextStartedActivity().getAction());
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutShowsVersionsOnlyWithAr() {
        // Without AR the About page shows no toast. With AR it shows the app version name and the
        // SDK version string on two lines.
        open(app.getString(R.string.about), page, false);
        assertNull(toastText());

        Ar.setAr(true);
        open(app.getString(R.string.about), page, false);
        assertEquals("1.0\n" + app.getString(R.string.sdk_version), toastText());
    }

    @Test
    public void pauseResumeAndDestroyReleaseTheWebView() {
        ActivityController<WebViewActivity> controller = open("Home", page, false);
        ShadowWebView webView = shadowOf(webView(controller.get()));
        // setup() resumes the web view, pause() pauses it, and destroy() destroys it and clears
        // about_on.
        assertTrue(webView.wasOnResumeCalled());
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());

        CameraButtons.about_on = true;
        controller.stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        assertFalse(CameraButtons.about_on);
    }

    @Test
    public void opensEmptyWithoutExtras() {
        // Without extras the activity still opens, with an empty toolbar and nothing loaded, and
        // back simply finishes it.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("", toolbarText(activity));
        assertNull(loaded(activity));
        activity.findViewById(R.id.toolbar_back_area).performClick();
        assertTrue(activity.isFinishing());
    }
}
