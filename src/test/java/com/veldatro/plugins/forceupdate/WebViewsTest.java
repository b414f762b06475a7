/*
 * Robolectric tests for the force-update page and the web-view dialog, each on a fresh activity
 * with both classes' static view and dialog cleared. They check that the page is attached once to
 * the content view with margins from the given percentages, that the JavaScript interface named
 * Android passes clicks to Unity, and that the dialog shows only after its page finishes, is sized
 * from the percentages and reports errors and failures as empty messages.
 */
package com.veldatro.plugins.forceupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.veldatro.plugins.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {

    private Activity activity;
    private int screenWidth;
    private int screenHeight;

    @Before
    public void setUp() {
        // Both classes keep their view and dialog in static fields, which would otherwise carry
        // over from an earlier test.
        ReflectionHelpers.setStaticField(ForceUpdateWebView.class, "webView", null);
        WebViewDialog.dialog = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    @Test
    public void forceUpdatePageIsShownOnceReachesUnityAndHidesAndShowsAgain() {
        ForceUpdateWebView.showHTMLView(activity, 50, 80);
        // A second call must not add a second copy, as the child count of one below checks.
        ForceUpdateWebView.showHTMLView(activity, 50, 80);

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ForceUpdateWebView.getWebView(activity);
        View frame = (View) webView.getParent();
        assertEquals(1, content.getChildCount());
        assertSame(content, frame.getParent());
        assertEquals("https://staging.studio.example/forceupdate/forceupdate.html", shadowOf(webView).getLastLoadedUrl());
        LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // The first percentage sets the width: on a 320-pixel screen, 50 gives 160 and a margin of
        // (320 - 160) / 2 = 80 on each side.
        assertEquals((screenWidth - screenWidth / 2) / 2, margins.leftMargin);
        assertEquals((screenWidth - screenWidth / 2) / 2, margins.rightMargin);
        // The second percentage sets the height the same way.
        assertEquals((screenHeight - screenHeight * 80 / 100) / 2, margins.topMargin);
        assertEquals((screenHeight - screenHeight * 80 / 100) / 2, margins.bottomMargin);

        ((ForceUpdateWebView) shadowOf(webView).getJavascriptInterface("Android")).onButtonClicked("update");
        assertEquals(Collections.singletonList("update"), UnityMessages.to("RGPluginManager", "onWebViewButtonClicked"));

        ForceUpdateWebView.hideProgressBar(activity);
        // The main looper is idled before the check, so any work that hideProgressBar posts there
        // has run.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
        assertNull(webView.getParent());

        // Showing again re-attaches the same WebView rather than making a new one.
        ForceUpdateWebView.showHTMLView(activity, 50, 80);
        assertSame(content, ((View) webView.getParent()).getParent());
    }

    @Test
    public void dialogShowsLoadedPageAtItsSizeAndReportsButtonsAndErrors() {
        String url = "https://example.org/offer.html";
        WebViewDialog.showDialog(activity, url, 50, 80, "Shop", "OnOffer");
        WebView firstPage = WebViewDialog.webView;
        WebViewClient client = shadowOf(firstPage).getWebViewClient();
        AlertDialog first = WebViewDialog.dialog;
        assertEquals(url, shadowOf(firstPage).getLastLoadedUrl());
        // Nothing is shown until the page has finished loading.
        assertFalse(first.isShowing());

        client.onPageFinished(firstPage, url);
        assertTrue(first.isShowing());
        WindowManager.LayoutParams size = first.getWindow().getAttributes();
        // Unlike showHTMLView, the dialog takes its width from the second percentage and its
        // height from the first.
        assertEquals(screenWidth * 80 / 100, size.width);
        assertEquals(screenHeight * 50 / 100, size.height);

        ((WebViewDialog) shadowOf(firstPage).getJavascriptInterface("Android")).onButtonClicked("buy");
        // The older error callback with a code and description; like the request form below, it
        // sends Unity an empty message.
        client.onReceivedError(firstPage, -2, "offline", url);
        // A request for the page itself: isForMainFrame, the one method the dialog calls, answers true.
        WebResourceRequest pageRequest = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, arguments) -> true);
        // The null is cast so that the call resolves to the overload taking a WebResourceError.
        client.onReceivedError(firstPage, pageRequest, (WebResourceError) null);
        // One click message, then one empty message for each of the two errors.
        assertEquals(Arrays.asList("buy", "", ""), UnityMessages.to("Shop", "OnOffer"));

        WebViewDialog.showDialog(activity, url, 50, 80, "Shop", "OnOffer");
        // Showing a dialog again dismisses the one already shown.
        assertFalse(first.isShowing());
        shadowOf(WebViewDialog.webView).getWebViewClient().onPageFinished(WebViewDialog.webView, url);
        assertTrue(WebViewDialog.dialog.isShowing());
        WebViewDialog.dismissDialog();
        assertFalse(WebViewDialog.dialog.isShowing());
    }

    @Test
    public void dialogThatCannotBeShownTellsUnityWithAnEmptyMessage() {
        // The application context is not an activity, so the dialog can't be shown, and that
        // failure reaches Unity as one empty message.
        WebViewDialog.showDialog(RuntimeEnvironment.getApplication(), "https://example.org", 50, 80, "Shop", "OnOffer");

        assertEquals(Collections.singletonList(""), UnityMessages.to("Shop", "OnOffer"));
    }
}
