package com.veldatro.plugins.progressbar.circle;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/**
 * Class Name: ProgressBarCircleManager
 * <p/>
 * Description:
 * This class is used to maintain the showing and hiding of progress bar. It also has the methods to set the images for progress bar.
 */

@SuppressWarnings("Convert2Diamond")
public class ProgressBarCircleManager implements RGDebugTags {

    /**
     * Progress Bar View
     */
    private static RGProgressBarView progressBarView;

    /**
     * function to set the images for progress bar,
     *
     * @param context   context of current application activity
     * @param imageData bytes of image
     */
    public static void setImagesAndLayout(Context context, byte[] imageData) {
        // Only the first call builds the view. This field is separate from the one in
        // RGProgressBar, but the scale factors are shared through RGProgressBarView.
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Initializing ProgressBar View Start");
            progressBarView = new ProgressBarCircle(context, imageData, Util.getScreenWidth(context), Util.getScreenHeight(context));
        }
    }

    /**
     * function to set the images for progress bar,
     *
     * @param context    context of current application activity
     * @param imageData1 bytes of first image
     * @param imageData2 bytes of second image
     */
    public static void setImagesAndLayout(Context context, byte[] imageData1, byte[] imageData2) {
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Initializing ProgressBar View Start");
            // The empty game name is ignored; getView always builds a ProgressBarCircle.
            progressBarView = getView(context, "", imageData1, imageData2);
        }
    }

    /**
     * function to check if images already set for progress bar
     *
     * @return true or false, whether the images are already set
     */
    public static boolean isImagesAlreadyInitialized() {
        // True once either setImagesAndLayout overload has built a view.
        return progressBarView != null;
    }

    /**
     * function to show the progress bar on current screen
     *
     * @param context      context of current application activity
     * @param positionName position of where progrss bar to show on screen
     * @param padding      padding from edges ( left, right, top, bottom)
     */
    public static void showProgressBar(final Context context, final String positionName, final int padding) {

        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Please set images first");
            return;
        }

        // The running flag is static and shared with RGProgressBar, so while it is set the call
        // returns for both managers.
        if (progressBarView != null
                && RGProgressBarView.isProgressBarRunning) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Progress Bar is already running");
            return;
        }

        RGPluginsLog.importantLog("RG_ProgressBar", "Start Showing Progress bar");

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The context must be an Activity, otherwise a ClassCastException is thrown.
                final ViewGroup vg = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

                // A view may have only one parent, so it is added only if it is not already a
                // child. It must not still be attached to another activity.
                if (vg.indexOfChild(progressBarView) < 0) {
                    vg.addView(progressBarView);
                }

                // This uses the content frame's current size, not the screen size. Before the
                // first layout that size is 0, so right and bottom positions come out negative.
                progressBarView.resetPosition(positionName, padding, vg.getWidth(), vg.getHeight());
                // Starts the redraw loop, which runs until hideProgressBar clears shouldDraw.
                progressBarView.drawProgressBar();
            }
        });
    }

    /**
     * function to hide the progress bar from screen
     *
     * @param context context of current application activity
     */
    public static void hideProgressBar(Context context) {
        // Any failure, including a context that is not an Activity, is caught and only printed.
        try {
            ViewGroup vgActivity = (ViewGroup) ((Activity) context).getWindow().getDecorView();

            if (progressBarView != null) {
                // Drawing stops at once; the view is detached 100 ms later on the UI thread, unless
                // it has been shown again by then.
                stopProgressBar();
                final ViewGroup vg = (ViewGroup) vgActivity.findViewById(android.R.id.content);
                vg.postDelayed(new Runnable() {
                    public void run() {
                        // removeView ignores a view that is not a child, so hiding twice does no
                        // harm.
                        if (vg != null && progressBarView != null && !progressBarView.shouldDraw) {
                            vg.removeView(progressBarView);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * function to stop the progress bar's updating from current android Thread
     */
    private static void stopProgressBar() {
        progressBarView.shouldDraw = false;
    }

    /**
     * function to return the view of required bar
     *
     * @param context         Context of current application activity
     * @param gameName        name of game (not used)
     * @param imageBytes      Image one bytes
     * @param secondImageData Image two bytes for image one rotation
     * @return ProgressBarView based on the game requirement
     */
    private static RGProgressBarView getView(Context context, String gameName, byte[] imageBytes, byte[] secondImageData) {
        // The scale uses the screen size from Util, while showProgressBar positions the bar within
        // the content frame's size.
        return new ProgressBarCircle(context, imageBytes, secondImageData, Util.getScreenWidth(context), Util.getScreenHeight(context));
    }

    public static boolean isProgressBarRunning() {
        // This reads the same static flag as RGProgressBar.isProgressBarRunning.
        return RGProgressBarView.isProgressBarRunning;
    }

    /**
     * Print Log
     *
     * @param message -> Message which will display
     */
    public static void printLog(String message) {
        RGPluginsLog.d("RG_Utils: ", message);
    }
}
