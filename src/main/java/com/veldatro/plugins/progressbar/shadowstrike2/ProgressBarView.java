package com.veldatro.plugins.progressbar.shadowstrike2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Class Name: ProgressBarView
 * <p/>
 * Description:
 * Progress Bar UI-view for Drones2: a bar that fills. The first image is the bar and the last its
 * fill, drawn from the bar's left edge over a width that grows with each redraw and starts again
 * once full. With one image, that image fills.
 */
public class ProgressBarView extends RGProgressBarView implements RGDebugTags {

    /**
     * image bitmap of the bar, null when only one image is given
     */
    private Bitmap bitmapBar;
    /**
     * image bitmap of the fill
     */
    private Bitmap bitmapFill;
    /**
     * width of the fill drawn in the current frame
     */
    private int fillWidth;

    /**
     * Constructor for ProgressBarView
     *
     * @param context      context of current application
     * @param screenWidth  Width of Application Screen
     * @param screenHeight Height of Application Screen
     * @param imageBytes   image bytes of the bar and of its fill
     */
    public ProgressBarView(Context context, int screenWidth, int screenHeight, byte[]... imageBytes) {
        super(context, screenWidth, screenHeight);

        Bitmap bar = BitmapFactory.decodeByteArray(imageBytes[0], 0, imageBytes[0].length);
        byte[] fillBytes = imageBytes[imageBytes.length - 1];
        Bitmap fill = imageBytes.length > 1 ? BitmapFactory.decodeByteArray(fillBytes, 0, fillBytes.length) : bar;
        RGPluginsLog.importantLog("RG_Utils: ", "Bar Images Loaded Successfully, Height:" + bar.getHeight());

        // Both sides use the width factor, as in ProgressBarCircle, and the fill takes the bar's
        // box so that the two overlay exactly.
        int width = (int) getScaledWidth(bar.getWidth());
        int height = (int) getScaledWidth(bar.getHeight());
        bitmapFill = Bitmap.createScaledBitmap(fill, width, height, true);
        if (imageBytes.length > 1) {
            bitmapBar = Bitmap.createScaledBitmap(bar, width, height, true);
        }
    }

    @Override
    public void resetPosition(String positionName, int currentPadding, int screenWidth, int screenHeight) {
        setPosition(bitmapFill, positionName, currentPadding, screenWidth, screenHeight);
    }

    @Override
    public void drawProgressBar() {
        startRedrawLoop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDraw) {
            if (bitmapBar != null) {
                canvas.drawBitmap(bitmapBar, bitmapLeft, bitmapTop, paintBitmap);
            }
            int height = bitmapFill.getHeight();
            canvas.drawBitmap(bitmapFill, new Rect(0, 0, fillWidth, height),
                    new Rect(bitmapLeft, bitmapTop, bitmapLeft + fillWidth, bitmapTop + height), paintBitmap);
            // At about 50 frames per second the bar fills in about a second.
            int width = bitmapFill.getWidth();
            fillWidth = fillWidth < width ? Math.min(width, fillWidth + Math.max(1, width / 50)) : 0;
        }
    }
}
