package com.veldatro.plugins.progressbar.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Class Name: ProgressBarCircle
 * <p/>
 * Description:
 * Progress Bar UI-view for loading images with rotate
 */

@SuppressWarnings("Convert2Diamond")
public class ProgressBarCircle extends RGProgressBarView implements RGDebugTags {

    /**
     * image bitmap of progress bar to draw up on screen
     */
    private Bitmap bitmapRotate;
    /**
     * image bitmap of progress bar to draw up on screen
     */
    private Bitmap bitmapNotRotate;
    /**
     * hold the matrix of bitmaps to preform on progress bar rotaion
     */
    private Matrix matrixProgressBar;
    /**
     * centerX of progress bar image
     */
    private float progressBarCenterX;
    /**
     * centerY of progress bar image
     */
    private float progressBarCenterY;
    /**
     * current rotation in degrees of progress bar
     */
    private float rotateDegrees;
    /**
     * Padding of image from screen edge,(left,right,top,bottom)
     */
    private int padding;
    /**
     * Original width of the rotating image
     */
    private static int baseBitmapRotateWidth;

    /**
     * Constructor for ProgressBarCircle
     *
     * @param context         context of current application
     * @param imageBytes      image bytes for image with no padding
     * @param secondImageData image bytes for 2nd image with no padding
     * @param screenWidth     Width of Application Screen
     * @param screenHeight    Height of Application Screen
     */
    public ProgressBarCircle(Context context, byte[] imageBytes, byte[] secondImageData, int screenWidth, int screenHeight) {
        // this(...) runs first, so bitmapRotate and baseBitmapRotateWidth already exist when the
        // second image is resized.
        this(context, imageBytes, screenWidth, screenHeight);

        // decodeByteArray returns null for bytes it cannot decode, and then the log line throws.
        bitmapNotRotate = BitmapFactory.decodeByteArray(secondImageData, 0, secondImageData.length);
        RGPluginsLog.importantLog("RG_Utils: ", "Second Image Data Rotate Loaded Successfully, Height:" + bitmapNotRotate.getHeight());
        // The second image is resized to the rotating image's box, whatever its own size, so the
        // two overlay exactly.
        bitmapNotRotate = resizeProgressBarImage(bitmapNotRotate);
    }

    /**
     * Constructor for ProgressBarCircle
     *
     * @param context      context of current application
     * @param imageBytes   image bytes for image with no padding
     * @param screenWidth  Width of Application Screen
     * @param screenHeight Height of Application Screen
     */
    public ProgressBarCircle(Context context, byte[] imageBytes, int screenWidth, int screenHeight) {
        super(context, screenWidth, screenHeight);

        // Padding is 5 reference pixels scaled to the screen width. With a factor of 1.778 this
        // gives (int) 8.89 = 8.
        padding = 5;
        matrixProgressBar = new Matrix();
        bitmapRotate = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        RGPluginsLog.importantLog("RG_Utils: ", "First Image Loaded Successfully, Height:" + bitmapRotate.getHeight());

        // This is static and must be set before resizeProgressBarImage, which reads it. Each new
        // instance overwrites it.
        baseBitmapRotateWidth = bitmapRotate.getWidth();
        padding = (int) getScaledWidth(padding);
        // The result is a square whose side is the scaled original width. For example, 96 × 1.778
        // gives 170x170.
        bitmapRotate = resizeProgressBarImage(bitmapRotate);

        // The pivot is the centre of the resized bitmap, so the image spins in place.
        progressBarCenterX = bitmapRotate.getWidth() / 2f;
        progressBarCenterY = bitmapRotate.getHeight() / 2f;
    }

    @Override
    public void resetPosition(String positionName, int currentPadding, int screenWidth, int screenHeight) {
        // The position is taken from the rotating bitmap. The second bitmap has the same size, so
        // it lines up with it.
        setPosition(bitmapRotate, positionName, currentPadding, screenWidth, screenHeight);
    }

    @Override
    public void drawProgressBar() {

        startRedrawLoop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Once the flag is cleared, nothing is drawn, so the view is blank while it waits to
            // be removed.
            if (shouldDraw) {
                // The matrix is rebuilt every frame. It rotates about the bitmap's own centre
                // first and only then moves the bitmap to its screen position; the reverse order
                // would change the pivot.
                matrixProgressBar.reset();
                matrixProgressBar.postRotate(rotateDegrees, progressBarCenterX, progressBarCenterY);
                matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
                canvas.drawBitmap(bitmapRotate, matrixProgressBar, paintBitmap);
                if (bitmapNotRotate != null) {
                    canvas.drawBitmap(bitmapNotRotate, bitmapLeft, bitmapTop, paintBitmap);
                }
                // At about 50 frames per second, 4 degrees per frame is about 200 degrees per
                // second.
                rotateDegrees += 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resize the progress bar image bitmap
     *
     * @param bitmap smaller/original image for progress bar
     * @return resized image bitmap with padding
     */
    private Bitmap resizeProgressBarImage(Bitmap bitmap) {
        // Both sides use the base width. createScaledBitmap throws if the scaled size is 0 or
        // less, for example when no scale factor has been set.
        return Bitmap.createScaledBitmap(bitmap, (int) getScaledWidth(baseBitmapRotateWidth), (int) getScaledWidth(baseBitmapRotateWidth), true);
    }
}
