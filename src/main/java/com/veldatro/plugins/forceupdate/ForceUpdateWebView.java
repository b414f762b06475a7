/*
 * Shows one shared web page over the activity's content area, sized as a percentage of the screen,
 * and passes button presses from the page back to Unity. getWebView builds a single static WebView
 * with JavaScript enabled and a bridge named "Android", and both showHTMLView and hideProgressBar
 * work on that same instance. showHTMLView wraps it in a transparent full-screen frame and adds
 * the frame on the UI thread. hideProgressBar later finds that frame among the content children,
 * removes it and detaches the WebView so a later show can attach it again.
 */
package com.veldatro.plugins.forceupdate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

public class ForceUpdateWebView {
    /**
     * The single WebView kept across calls; it is bound to the Context of the first caller, and
     * its page is loaded only once.
     */
    private static WebView webView;

    /**
     * Builds and loads the view only on the first call; later calls return the same view whatever
     * context they pass.
     */
    public static View getWebView(final Context context) {
        if (webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // Page script reaches onButtonClicked through the global "Android"; a fresh instance
            // is enough because the method uses no instance state.
            webView.addJavascriptInterface(new ForceUpdateWebView(), "Android");
            webView.loadUrl("https://staging.studio.example/forceupdate/forceupdate.html");
        }
        return webView;
    }


    public static void showHTMLView(final Context context, final int widthPercentage, final int heightPercentage) {

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup mainView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
                ViewGroup contentLayout = (ViewGroup) mainView.findViewById(android.R.id.content);
                // A view with a parent is already on screen, so a repeat show does nothing;
                // without this check addView would throw, since a view may have only one parent.
                if (getWebView(context).getParent() == null) {
                    // Equal margins centre the view: at 80% of a 1080 px width the view is 864 px,
                    // leaving (1080 - 864) / 2 = 108 px per side; integer division truncates, and
                    // a percentage over 100 gives negative margins.
                    final int leftMargin = (Util.getScreenWidth(context) - ((widthPercentage * Util.getScreenWidth(context)) / 100)) / 2;
                    final int topMargin = (Util.getScreenHeight(context) - ((heightPercentage * Util.getScreenHeight(context)) / 100)) / 2;
                    final int rightMargin = (Util.getScreenWidth(context) - ((widthPercentage * Util.getScreenWidth(context)) / 100)) / 2;
                    final int bottomMargin = (Util.getScreenHeight(context) - ((heightPercentage * Util.getScreenHeight(context)) / 100)) / 2;
                    // The frame fills the content area so the margins are measured from the screen
                    // edges.
                    LinearLayout frame = new LinearLayout(context);
                    frame.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    frame.setBackgroundColor(Color.TRANSPARENT);
                    frame.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    webViewParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    frame.addView(getWebView(context), webViewParams);
                    contentLayout.addView(frame);
                }
            }
        });
    }


    /**
     * Despite its name, this removes the web page frame added by showHTMLView; the work is posted
     * so it runs on the UI thread.
     */
    public static void hideProgressBar(Context context) {
        try {
            ViewGroup mainView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            if(webView != null) {
                final ViewGroup layout = (ViewGroup) mainView.findViewById(android.R.id.content);
                layout.post(new Runnable() {
                    @Override
                    public void run() {

                        for (int i = 0; i < layout.getChildCount(); i++) {
                            View child = layout.getChildAt(i);

                            // The frame is found as the WebView's current parent, so other content
                            // children are left alone.
                            if (child == webView.getParent()) {
                                layout.removeViewAt(i);
                                ((ViewGroup) child).removeView(webView);
                                // The delayed redraw clears what the removed frame left on screen.
                                layout.postInvalidateDelayed(100);
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures such as a non-Activity context are only printed, and the page stays as it
            // was.
            e.printStackTrace();
        }
    }

    /**
     * Called from page script on a WebView thread, not the UI thread; forwards the button name to
     * Unity's "RGPluginManager" object.
     */
    @JavascriptInterface
    public void onButtonClicked(String buttonName){
        Log.d("TAG", "onButtonClicked: " + buttonName);
        UnityController.sendMessageToUnity("RGPluginManager", "onWebViewButtonClicked", buttonName);
    }
}
