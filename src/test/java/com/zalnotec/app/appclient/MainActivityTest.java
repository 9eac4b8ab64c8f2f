/*
 * Drives MainActivity under Robolectric, whose WebView shadows record loads, reloads, back
 * navigations and evaluated scripts but run no page. Each test therefore calls the WebViewClient
 * and WebChromeClient that the activity registered, as the engine would, and then checks the
 * activity's views. Every test starts from a fresh launch via Start.launch: the splash view is on
 * top, the site is loading in showView and the error page is hidden. The tests read the fields
 * waitView, showView, errorView and fullscreenLayout directly, and waitView becoming null marks
 * that the splash was dismissed. JavaScript-to-native calls are simulated through onJsPrompt with
 * messages such as "jscall|reload".
 */
package com.zalnotec.app.appclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * The site address comes from the string resource R.string.url, and showView is expected to
     * have loaded it at launch.
     */
    private String url;

    @Before
    public void launch() throws Exception {
        activity = Start.launch();
        url = activity.getString(R.string.url);
    }

    /**
     * Reads back the client the activity set on the view, so that its callbacks can be invoked by
     * hand.
     */
    private static WebViewClient client(WebViewExt view) {
        return shadowOf(view).getWebViewClient();
    }

    private static WebChromeClient chrome(WebViewExt view) {
        return shadowOf(view).getWebChromeClient();
    }

    /**
     * Returns whether the chrome client handled the prompt; the JsPromptResult listener does
     * nothing because only the return value and side effects are checked.
     */
    private static boolean prompt(WebViewExt view, String message) {
        return chrome(view).onJsPrompt(view, "file:///", message, "", new JsPromptResult(result -> { }));
    }

    /**
     * The splash is still up when waitView is not null and the error page has stayed invisible.
     */
    private void assertSplashShown() {
        assertNotNull(activity.waitView);
        assertEquals(View.INVISIBLE, activity.errorView.getVisibility());
    }

    @Test
    public void launchShowsSplashLoadsSiteAndHidesErrorPage() {
        // The splash must be the last child of the content frame, so it is drawn above the site
        // and error views.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.waitView, content.getChildAt(content.getChildCount() - 1));
        assertEquals("file:///android_asset/splash.html", shadowOf(activity.waitView).getLastLoadedUrl());
        assertEquals(url, shadowOf(activity.showView).getLastLoadedUrl());
        // The error page is already loaded at launch, so showing it later needs only a script call
        // and a visibility change.
        assertEquals("file:///android_asset/error.html", shadowOf(activity.errorView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, activity.fullscreenLayout.getVisibility());
        // All three views share the same settings: scripts and DOM storage are on, zoom works
        // without the built-in controls, and file access is allowed. File URLs get no universal
        // access, and mixed content is refused.
        for (WebViewExt view : new WebViewExt[] {activity.waitView, activity.showView, activity.errorView}) {
            WebSettings settings = view.getSettings();
            assertTrue(settings.getJavaScriptEnabled());
            assertTrue(settings.getDomStorageEnabled());
            assertTrue(settings.supportZoom());
            assertFalse(settings.getDisplayZoomControls());
            assertTrue(settings.getAllowFileAccess());
            assertFalse(settings.getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        }
    }

    @Test
    public void finishedSiteShowsItUnlessItsLoadFailed() {
        // With the error flag set, a finished load leaves the splash in place and keeps the error
        // page hidden.
        activity.showView.m_loadError = true;
        client(activity.showView).onPageFinished(activity.showView, url);
        assertSplashShown();

        activity.showView.m_loadError = false;
        // The reference is kept because the activity nulls its field on dismissal, and the test
        // still has to check that the old splash was detached from its parent.
        WebViewExt waitView = activity.waitView;
        client(activity.showView).onPageFinished(activity.showView, url);
        assertNull(activity.waitView);
        assertNull(waitView.getParent());
        assertEquals(View.VISIBLE, activity.showView.getVisibility());
        assertEquals(View.INVISIBLE, activity.errorView.getVisibility());
    }

    private void receiveError(boolean mainFrame) {
        // getUrl returns the site address, and every other proxied method returns the mainFrame
        // flag, which is the answer isForMainFrame gives.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
        // The error is a fixed failed host lookup, so only the frame flag varies between the two
        // calls.
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client(activity.showView).onReceivedError(activity.showView, request, error);
    }

    @Test
    public void mainFrameErrorShowsErrorPageButSubResourceErrorDoesNot() {
        // A failed sub-resource, for example an image, must neither set the error flag nor change
        // what is on screen.
        receiveError(false);
        assertSplashShown();
        assertFalse(activity.showView.m_loadError);

        // A main-frame failure sets the flag and runs showError() in the error page. It then shows
        // that page, hides the site and dismisses the splash.
        receiveError(true);
        assertTrue(activity.showView.m_loadError);
        assertEquals("javascript:showError()", shadowOf(activity.errorView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.INVISIBLE, activity.showView.getVisibility());
        assertNull(activity.waitView);
    }

    @Test
    public void reloadPromptReloadsSiteFromErrorPageAndItselfElsewhere() {
        // A message without the jscall prefix is not handled (false) and causes no reload.
        assertFalse(prompt(activity.showView, "hello"));
        assertEquals(0, shadowOf(activity.showView).getReloadInvocations());

        assertTrue(prompt(activity.showView, "jscall|reload"));
        assertEquals(1, shadowOf(activity.showView).getReloadInvocations());

        // From the error page, the same call clears the error flag and reloads the site view
        // rather than the error view, so the counts become 2 and 0.
        activity.showView.m_loadError = true;
        assertTrue(prompt(activity.errorView, "jscall|reload"));
        assertFalse(activity.showView.m_loadError);
        assertEquals(2, shadowOf(activity.showView).getReloadInvocations());
        assertEquals(0, shadowOf(activity.errorView).getReloadInvocations());
    }

    @Test
    public void splashLoadCompleteLoadsTheSite() {
        // After the site's load callbacks, loadComplete sent from the site view is handled but
        // keeps the splash. Idling the main looper runs any work the call posted.
        shadowOf(activity.showView).performSuccessfulPageLoadClientCallbacks();
        assertTrue(prompt(activity.showView, "jscall|loadComplete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSplashShown();

        // Only a loadComplete from the splash itself loads the site address into showView and
        // removes the splash.
        assertTrue(prompt(activity.waitView, "jscall|loadComplete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(activity.showView).getLastLoadedUrl());
        assertNull(activity.waitView);
    }

    @Test
    public void onlyHttpAndHttpsLinksLoadInTheView() {
        WebViewClient client = client(activity.showView);
        // http and https return false, so the WebView loads them itself; any other scheme returns
        // true, meaning the client took it over.
        assertFalse(client.shouldOverrideUrlLoading(activity.showView, "http://localhost/a"));
        assertFalse(client.shouldOverrideUrlLoading(activity.showView, "https://localhost/b"));
        assertTrue(client.shouldOverrideUrlLoading(activity.showView, "tel:10086"));
    }

    @Test
    public void backGoesBackInHistoryElseAsksToPressAgain() {
        // While history exists, back goes back one page and no toast appears.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.showView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.showView).getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // With no history, a single press only shows the toast; goBack stays at 1 and the activity
        // does not finish.
        shadowOf(activity.showView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.showView).getGoBackInvocations());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fullScreenViewFillsLayerOnceAndLeavesInPortrait() {
        WebChromeClient chrome = chrome(activity.showView);
        View video = new View(activity);
        // Counts calls to the CustomViewCallback, which is how a full-screen request gets turned
        // down.
        int[] refused = {0};
        chrome.onShowCustomView(video, () -> refused[0]++);
        assertSame(video, activity.fullscreenLayout.getChildAt(0));
        assertEquals(View.VISIBLE, activity.fullscreenLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A second request while one view is shown is refused through its callback, and the layer
        // keeps its single child.
        chrome.onShowCustomView(new View(activity), () -> refused[0]++);
        assertEquals(1, refused[0]);
        assertEquals(1, activity.fullscreenLayout.getChildCount());

        // Hiding empties the layer, sets it to GONE and requests portrait again.
        chrome.onHideCustomView();
        assertEquals(0, activity.fullscreenLayout.getChildCount());
        assertEquals(View.GONE, activity.fullscreenLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
