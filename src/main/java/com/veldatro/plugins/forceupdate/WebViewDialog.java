/*
 * Shows a web page in a titleless, non-cancelable AlertDialog sized to screen percentages, and
 * reports back to a Unity object and method chosen on each call. showDialog stores the size and
 * that target in static fields, then builds the dialog through createDialog. The dialog stays
 * hidden until the page finishes loading, when onPageFinished shows it. A main-frame load error
 * sends an empty string to the stored target, and a button press from the page sends the button's
 * name. Because this state is static, callbacks from any instance go to the target of the latest
 * showDialog call.
 */
package com.veldatro.plugins.forceupdate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

public class WebViewDialog extends WebViewClient {

    /**
     * Shared between the static setup methods and the client instance's callbacks.
     */
    protected static AlertDialog dialog;
    protected static WebView webView;
    private static int dialogHeight;
    private static int dialogWidth;
    private static String unityGameObject;
    private static String unityFunction;

    public static void showDialog(final Context context,String urlAddress, int heightPercentage, int widthPercentage, String gameObjectName, String functionName) {
        try {
            // An open dialog is cancelled first so two never stack.
            dismissDialog();
            RGPluginsLog.d("WebViewDialog.showDialog()->>urlAddress:" + urlAddress);
            RGPluginsLog.d("WebViewDialog.showDialog()->>heightPercentage:" + heightPercentage);
            RGPluginsLog.d("WebViewDialog.showDialog()->>widthPercentage:" + widthPercentage);
            // Pixel size from percentages, e.g. 70% of a 1920 px height gives 1344 px.
            dialogWidth = (widthPercentage * Util.getScreenWidth(context)) / 100;
            dialogHeight = (heightPercentage * Util.getScreenHeight(context)) / 100;
            // Stored before createDialog, because the load and button callbacks read these fields.
            unityGameObject = gameObjectName;
            unityFunction = functionName;
            Activity anActivity = (Activity) context;
            dialog = createDialog(context,urlAddress);

        } catch (Exception e) {
            // On any failure Unity still gets a reply, an empty string, the same signal a load
            // error sends.
            UnityController.sendMessageToUnity(gameObjectName, functionName, "");
            e.printStackTrace();
        }
    }

    /**
     * Only a dialog that is currently showing is cancelled.
     */
    public static  void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Builds but does not show the dialog; one client object serves as both WebViewClient and
     * JavaScript bridge, and the window size comes from the fields set by showDialog.
     */
    public static AlertDialog createDialog(Context context,String urlAddress) {

        WebViewDialog client = new WebViewDialog();
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(client, "Android");
        webView.setWebViewClient(client);
        webView.loadUrl(urlAddress);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(webView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // The title must be dropped before the dialog is first shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setLayout(dialogWidth, dialogHeight);
        return dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog != null) {
            RGPluginsLog.d("WebViewDialog.onPageFinished()->>Web View Load Complete");
            // A dialog's window takes its own size when it is first shown, so the size is set after.
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("TAG", "Received error in Deprecated API, Web View");
        // Unity receives an empty string, so it cannot tell an error from a button with an empty
        // name.
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
    }

    // Error callback used on API 23 and above. Like the old one, only the page's own failure counts.
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        Log.d("TAG", "Received error in New API, Web View");
        // Failures of sub-resources such as images are ignored.
        if (req.isForMainFrame()) {
            UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
        }
    }

    @JavascriptInterface
    public void onButtonClicked(String buttonName){
        Log.d("TAG", "onButtonClicked: " + buttonName);
        // Goes to the object and method stored by the most recent showDialog.
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, buttonName);
    }
}
