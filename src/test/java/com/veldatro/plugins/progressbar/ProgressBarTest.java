/*
 * Robolectric tests of the two progress-bar managers, RGProgressBar for game images and
 * ProgressBarCircleManager for a circle image. Both add an RGProgressBarView to the content frame,
 * and both report the one static flag RGProgressBarView.isProgressBarRunning. A game bar is
 * therefore not added while the circle runs. setUp clears both static view fields, and tearDown
 * hides both bars and waits for the flag to drop. Image sizes scale with screen width over 1080.
 */
package com.veldatro.plugins.progressbar;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.circle.ProgressBarCircleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {

    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(RGProgressBar.class, "progressBarView", null);
        ReflectionHelpers.setStaticField(ProgressBarCircleManager.class, "progressBarView", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        RGProgressBar.hideProgressBar(activity);
        ProgressBarCircleManager.hideProgressBar(activity);
        awaitRunning(false);
    }

    /**
     * A blank transparent image of the given size, PNG-encoded with desktop ImageIO; the tests use
     * only its size.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Polls the flag up to 200 times, 10 ms apart, about two seconds in all. It then checks that
     * both managers report the same value.
     */
    private static void awaitRunning(boolean running) throws InterruptedException {
        for (int i = 0; i < 200 && RGProgressBarView.isProgressBarRunning != running; i++) {
            Thread.sleep(10);
        }
        assertEquals(running, RGProgressBar.isProgressBarRunning());
        assertEquals(running, ProgressBarCircleManager.isProgressBarRunning());
    }

    private RGProgressBarView shownBar() {
        assertEquals(1, content.getChildCount());
        return (RGProgressBarView) content.getChildAt(0);
    }

    /**
     * The looper runs for 100 ms so that a posted removal can finish before the test checks the
     * frame.
     */
    private void hide() {
        RGProgressBar.hideProgressBar(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void gameBarIsPlacedAndRunsUntilHidden() throws Exception {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Sides scale to screen width over 1080 and truncate: at width 1080 a 96-pixel image stays
        // 96, and at 540 it becomes 48.
        int side = (int) (96 * (screenWidth / 1080f));
        RGProgressBar.setImagesAndLayout(activity, "Drones2", png(96, 96), png(96, 96));
        assertTrue(RGProgressBar.isImagesAlreadyInitialized());

        RGProgressBar.showProgressBar(activity, "right_bottom", 10, 1000, 500);
        RGProgressBarView bar = shownBar();
        // right_bottom with margin 10 in a 1000 by 500 area: left = 1000 - side - 10 and top = 500
        // - side - 10, so 894 and 394 when side is 96.
        assertEquals(1000 - side - 10, bar.bitmapLeft);
        assertEquals(500 - side - 10, bar.bitmapTop);
        awaitRunning(true);
        // A task queued on AsyncTask's serial executor is expected to run within two seconds while
        // the bar runs, so the bar does not hold that executor.
        CountDownLatch queuedTask = new CountDownLatch(1);
        AsyncTask.execute(queuedTask::countDown);
        assertTrue(queuedTask.await(2, TimeUnit.SECONDS));

        // Showing again while running leaves the bar where right_bottom put it.
        RGProgressBar.showProgressBar(activity, "left_top", 10, 1000, 500);
        assertEquals(1000 - side - 10, bar.bitmapLeft);

        String[] positions = {"right_top", "left_top", "left_bottom", "center"};
        // center ignores the margin and centres the image, so with side 96 it sits at 452, 202.
        // The corners keep margin 10 from their edges.
        int[][] places = {{1000 - side - 10, 10}, {10, 10}, {10, 500 - side - 10}, {500 - side / 2, 250 - side / 2}};
        for (int i = 0; i < positions.length; i++) {
            bar.resetPosition(positions[i], 10, 1000, 500);
            assertEquals(positions[i], places[i][0], bar.bitmapLeft);
            assertEquals(positions[i], places[i][1], bar.bitmapTop);
        }

        hide();
        assertEquals(0, content.getChildCount());
        awaitRunning(false);
    }

    @Test
    public void monsterTrucksBarKeepsItsImageSizeAndUnknownGamesGetNoBar() throws Exception {
        // An unrecognised game name loads no images, so showing adds nothing.
        RGProgressBar.setImagesAndLayout(activity, "Unknown", png(40, 8));
        assertFalse(RGProgressBar.isImagesAlreadyInitialized());
        RGProgressBar.showProgressBar(activity, "center", 0, 1000, 500);
        assertEquals(0, content.getChildCount());

        RGProgressBar.setImagesAndLayout(activity, "MonsterTrucks", png(40, 8));
        RGProgressBar.showProgressBar(activity, "right_bottom", 0, 1000, 500);
        // MonsterTrucks images are not scaled: 40 by 8 at right_bottom with margin 0 lands at 960,
        // 492.
        assertEquals(1000 - 40, shownBar().bitmapLeft);
        assertEquals(500 - 8, shownBar().bitmapTop);
    }

    @Test
    public void circleBarIsPlacedInTheContentFrameAndRunsUntilHidden() throws Exception {
        ProgressBarCircleManager.setImagesAndLayout(activity, png(96, 96));
        assertTrue(ProgressBarCircleManager.isImagesAlreadyInitialized());

        ProgressBarCircleManager.showProgressBar(activity, "center", 0);
        RGProgressBarView circle = shownBar();
        int side = (int) (96 * (activity.getResources().getDisplayMetrics().widthPixels / 1080f));
        // The circle gets no area argument and centres on the content frame's own width.
        assertEquals(content.getWidth() / 2 - side / 2, circle.bitmapLeft);
        awaitRunning(true);

        RGProgressBar.setImagesAndLayout(activity, "Drones2", png(96, 96));
        RGProgressBar.showProgressBar(activity, "center", 0, 1000, 500);
        // The game bar is not added while the circle runs, so the frame still has one child.
        assertEquals(1, content.getChildCount());

        ProgressBarCircleManager.hideProgressBar(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, content.getChildCount());
        awaitRunning(false);
    }
}
