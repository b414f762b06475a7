package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Class Name: RGProgressBarView
 * <p/>
 * Description:
 * The base class for ProgressBar UI-Views
 */

@SuppressWarnings("Convert2Diamond")
public abstract class RGProgressBarView extends View {

    /**
     * field defining whether the view can draw progress bar
     */
    public boolean shouldDraw;
    /**
     * field defining whether the progress bar is running
     */
    public static boolean isProgressBarRunning;
    /**
     * paint used to draw the bitmaps
     */
    protected Paint paintBitmap;
    /**
     * left corner of bitmap
     */
    public int bitmapLeft;
    /**
     * top corner of bitmap
     */
    public int bitmapTop;
    /**
     * scale factor for width
     */
    private static float scaleFactorForWidth;
    /**
     * scale factor for height
     */
    private static float scaleFactorForHeight;

    /**
     * constructor for RGProgressBarView
     *
     * @param context      context of current application activity
     * @param screenWidth  Width of Current Application Screen
     * @param screenHeight Height of Current Application Screen
     */
    public RGProgressBarView(Context context, int screenWidth, int screenHeight) {
        // The scale factors are static, so each new view overwrites them for every view. The
        // static getScaledWidth and getScaledHeight always use the factors of the most recently
        // constructed view.
        super(context);
        // The reference size is 1080 wide and 720 high. For example, a 1920x1080 screen gives a
        // width factor of 1920/1080 ≈ 1.778 and a height factor of 1080/720 = 1.5.
        scaleFactorForWidth = getScaleFactorWidth(context, 1080, screenWidth);
        scaleFactorForHeight = getScaleFactorHeight(context, 720, screenHeight);

        // Dither, anti-alias and filtering smooth the bitmaps when they are scaled or rotated.
        paintBitmap = new Paint();
        paintBitmap.setDither(true);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
    }

    /**
     * function to calculate the scaling factor for width of view
     *
     * @param context        context of current application activity
     * @param baseScreenSize base size from which current size to find factor
     * @param screenSize     current application screen size
     * @return the scaling factor for width
     */
    protected float getScaleFactorWidth(Context context, int baseScreenSize, int screenSize) {
        // The float casts avoid integer division: 540 / 1080 gives 0.5 here instead of 0. A screen
        // size of 0 gives a factor of 0.
        float scale = (float) screenSize / (float) baseScreenSize;
        RGProgressBar.printLog("baseWidth: " + baseScreenSize
                + ",ScreenWidth: " + screenSize
                + ", ScaleFactorWidth: " + scale);
        return scale;
    }

    /**
     * function to calculate the scaling factor for height of view
     *
     * @param context        context of current application activity
     * @param baseScreenSize base size from which current size to find factor
     * @param screenSize     current application screen size
     * @return the scaling factor for height
     */
    protected float getScaleFactorHeight(Context context, int baseScreenSize, int screenSize) {
        float scale = (float) screenSize / (float) baseScreenSize;
        RGProgressBar.printLog("baseHeight: " + baseScreenSize
                + ",ScreenHeight: " + screenSize
                + ", ScaleFactorHeight: " + scale);
        return scale;
    }

    /**
     * function to get scaled height for current height
     *
     * @param currentHeight current view height
     * @return the scale height
     */
    public static float getScaledHeight(float currentHeight) {
        // Before any view has been constructed the factor is 0f, so the result is 0.
        return currentHeight * scaleFactorForHeight;
    }

    /**
     * function to get scaled width for current view width
     *
     * @param currentWidth current view width
     * @return the scaled width
     */
    public static float getScaledWidth(float currentWidth) {
        // Example: with a factor of 1.778, a width of 5 becomes 8.89.
        return currentWidth * scaleFactorForWidth;
    }

    /**
     * function to set the position for bitmap on screen
     *
     * @param bitmap       image to be drawn and set the positon
     * @param positionName name of position where bitmap to draw on screen
     * @param padding      padding from edges of screen
     * @param screenWidth  Width of Screen
     * @param screenHeight Height of Screen
     */
    public void setPosition(Bitmap bitmap, String positionName, int padding, int screenWidth, int screenHeight) {
        RGPluginsLog.d("Progress Bar Position: " + positionName + ", Padding: " + padding);
        // Matching ignores case, and a null name throws. An unknown name leaves bitmapLeft and
        // bitmapTop at their previous values, which start at 0.
        switch (positionName.toLowerCase()) {
            case "right_bottom":
                // Example: a screen 1920 wide, a bitmap 96 wide and padding 10 give 1920 - 96 - 10
                // = 1814. A bitmap wider than the screen gives a negative value.
                bitmapLeft = screenWidth - bitmap.getWidth() - padding;
                bitmapTop = screenHeight - bitmap.getHeight() - padding;
                break;
            case "right_top":
                bitmapLeft = screenWidth - bitmap.getWidth() - padding;
                bitmapTop = padding;
                break;
            case "left_top":
                bitmapLeft = padding;
                bitmapTop = padding;
                break;
            case "left_bottom":
                bitmapLeft = padding;
                bitmapTop = screenHeight - bitmap.getHeight() - padding;
                break;
            case "center":
                // Integer division, so the centre may be off by up to a pixel. For example, 1920/2
                // - 96/2 = 912.
                bitmapLeft = (screenWidth / 2) - (bitmap.getWidth() / 2);
                bitmapTop = (screenHeight / 2) - (bitmap.getHeight() / 2);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the redraw loop of drawProgressBar; the bar is running while the loop runs.
     */
    protected void startRedrawLoop() {
        // A background loop requests a redraw about every 20 ms, roughly 50 frames per second.
        // postInvalidate is the variant that may be called off the UI thread. Each call starts its
        // own loop, and every loop ends once shouldDraw is cleared. Both flags are set before the
        // loop starts, so a hide that comes before it still stops it. The loop runs on the thread
        // pool, since on the shared serial executor it would hold up every other queued task.
        shouldDraw = true;
        isProgressBarRunning = true;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                while (shouldDraw) {
                    try {
                        Thread.sleep(20);
                        postInvalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isProgressBarRunning = false;
            }
        });
    }

    /**
     * Abstract method to be implemented to draw progress bar on screen
     */
    public abstract void drawProgressBar();

    /**
     * Abstract method to be implemented to reset position for progress bar on screen
     *
     * @param positionType position of bitmap on screen
     * @param padding      padding from edges of screen
     * @param screenWidth  width of application's screen
     * @param screenHeight height of application's screen
     */
    public abstract void resetPosition(String positionType, int padding, int screenWidth, int screenHeight);
}
