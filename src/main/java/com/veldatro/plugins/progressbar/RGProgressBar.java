package com.veldatro.plugins.progressbar;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.monstertruck.ProgressBarView_MT;
import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/**
 * Class Name: RGProgressBar
 *
 * Description:
 * This class is used to maintain the showing and hiding of progress bar. It also has the methods to set the images for progress bar.
 */

@SuppressWarnings("Convert2Diamond")
public class RGProgressBar implements RGDebugTags {

    /**
     * enum to decide which game's progress bar to load
     */
    private enum GameName {
        /**
         * Names must match the gameName string exactly, since valueOf is case-sensitive. Only
         * Drones2 and MonsterTrucks produce a view; the other names leave the bar unset.
         */
        Drones2,
        Hotel_Transylvania_2,
        MonsterTrucks,
        NONE
    }

    /**
     * Progress Bar View
     */
    private static RGProgressBarView progressBarView;

    /**
     * function to set the images for progress bar,
     *
     * @param context   context of current application activity
     * @param gameName  gamename to decide which bar to load e.g Drones2, MonsterTrucks etc
     * @param imageData bytes of image
     */
    public static void setImagesAndLayout(Context context, String gameName, byte[] imageData) {
        // Only the first call that yields a view takes effect, and later calls with another game
        // or other images are ignored. If getView returned null, the field stays null and a later
        // call can try again.
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Initializing ProgressBar View Start, gameName:" + gameName);
            progressBarView = getView(context, gameName, imageData);
        }
    }

    /**
     * function to set the images for progress bar,
     *
     * @param context    context of current application activity
     * @param gameName   gamename to decide which bar to load e.g Drones2, MonsterTrucks etc
     * @param imageData1 bytes of first image
     * @param imageData2 bytes of second image
     */
    public static void setImagesAndLayout(Context context, String gameName, byte[] imageData1, byte[] imageData2) {
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Initializing ProgressBar View Start, gameName:" + gameName);
            progressBarView = getView(context, gameName, imageData1, imageData2);
        }
    }

    /**
     * function to check if images already set for progress bar
     *
     * @return true or false, whether the images are already set
     */
    public static boolean isImagesAlreadyInitialized() {
        // This stays false after a call with a game name that has no view.
        return progressBarView != null;
    }

    /**
     * function to show the progress bar on current screen
     *
     * @param context      context of current application activity
     * @param positionName position of where progrss bar to show on screen
     * @param padding      padding from edges ( left, right, top, bottom)
     * @param screenWidth  Width of Screen for current application
     * @param screenHeight height of Screen for current application
     */
    public static void showProgressBar(final Context context, final String positionName, final int padding, final int screenWidth, final int screenHeight) {
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Please set images first");
            return;
        }

        // The flag is static on RGProgressBarView, so it is shared by every bar, including the one
        // kept by ProgressBarCircleManager. While it is set, this call does nothing.
        if (RGProgressBarView.isProgressBarRunning) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Progress Bar is already running");
            return;
        }

        RGPluginsLog.importantLog("RG_ProgressBar", "Start Showing Progress bar");

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The context must be an Activity, otherwise a ClassCastException is thrown. The
                // bar is added to the window's content frame.
                final ViewGroup vg = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

                // A view may have only one parent, so it is added only if it is not already a
                // child. It must not still be attached to another activity's content frame.
                if (vg.indexOfChild(progressBarView) < 0) {
                    vg.addView(progressBarView);
                }

                // The position is set before drawing starts, so the first frame already appears at
                // the requested place.
                progressBarView.resetPosition(positionName, padding, screenWidth, screenHeight);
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
        // Any failure here, such as a context that is not an Activity, is caught and only printed.
        try {
            ViewGroup vgActivity = (ViewGroup) ((Activity) context).getWindow().getDecorView();

            if (progressBarView != null) {
                // Drawing stops at once, but the view is detached only 100 ms later on the UI
                // thread, and not if it has been shown again by then.
                stopProgressBar();
                final ViewGroup vg = (ViewGroup) vgActivity.findViewById(android.R.id.content);
                vg.postDelayed(new Runnable() {
                    public void run() {
                        // removeView ignores a view that is not a child, so calling hide twice
                        // does no harm.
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
     * @param context    Context of current application activity
     * @param gameName   name of game for which bar to return e.g Drones2, MonsterTrucks etc
     * @param imageBytes images bytes array
     * @return ProgressBarView based on the game requirement
     */
    private static RGProgressBarView getView(Context context, String gameName, byte[]... imageBytes) {
        // A null or unknown name makes valueOf throw. The exception is swallowed, leaving NONE.
        GameName game = GameName.NONE;
        try {
            game = GameName.valueOf(gameName);
        } catch (Exception e) {
        }
        RGProgressBarView view;

        switch (game) {
            case Drones2:
                // Only Drones2 passes the screen size from Util; the MonsterTrucks view takes only
                // the images.
                view = new ProgressBarView(context, Util.getScreenWidth(context), Util.getScreenHeight(context), imageBytes);
                break;
            case MonsterTrucks:
                view = new ProgressBarView_MT(context, imageBytes);
                break;
            // Hotel_Transylvania_2 and NONE end here, so the caller's field stays null.
            default:
                view = null;
                break;
        }
        return view;
    }


    /**
     * To get the screen orientation 1 -> portrait, 2 -> Landscape
     *
     * @param context -> Context of current application activity
     * @return Screen Orientation (1 -> portrait, 2 -> Landscape)
     */
    public static int getDeviceOrientation(Context context) {
        // Returns the Configuration constants, 1 for portrait and 2 for landscape, or 0 when
        // undefined.
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean isProgressBarRunning() {
        // This is the same static flag checked by ProgressBarCircleManager.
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
