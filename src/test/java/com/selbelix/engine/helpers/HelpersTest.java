/*
 * Checks helper classes one by one: colour blending and listeners in AnimationHelper, the resize
 * and width animations, the saturation animation, the reference counting of
 * RecyclableBitmapDrawable, CircularProgressDrawable drawing and DelayedTask. Animations are
 * stepped by calling applyTransformation with a fraction, and timed work is moved forward by
 * idling the main looper for a set duration.
 */
package com.selbelix.engine.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.selbelix.engine.EngineTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class HelpersTest extends EngineTestCase {

    private final View view = new View(RuntimeEnvironment.getApplication());

    @Test
    public void blendColorsMixesEachChannel() {
        // Each channel is blended as a + (b − a) × t: alpha 255 − 200 × 0.25 = 205, red 200 − 25 =
        // 175, green 0 + 50 = 50, and blue stays 40. A fraction of 0 returns the first colour.
        int c = AnimationHelper.blendColors(Color.argb(255, 200, 0, 40), Color.argb(55, 100, 200, 40), 0.25f);
        assertEquals(Color.argb(205, 175, 50, 40), c);
        assertEquals(Color.RED, AnimationHelper.blendColors(Color.RED, Color.BLUE, 0f));
    }

    @Test
    public void animatorListenersHideViewsRunRunnablesAndColourTheStatusBar() {
        final int[] runs = new int[1];
        // The listeners accept a null animator: the runnable runs once and the view is set to
        // GONE.
        AnimationHelper.listenerForRunnable(() -> runs[0]++).onAnimationEnd(null);
        AnimationHelper.listenerForView(view).onAnimationEnd(null);
        assertEquals(1, runs[0]);
        assertEquals(View.GONE, view.getVisibility());

        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // The animation runs from red to blue over 100 ms; idling for 200 ms goes past its end, so
        // the status bar holds the final colour.
        AnimationHelper.animateStatusBarColor(Color.RED, Color.BLUE, 100, window);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.BLUE, window.getStatusBarColor());
    }

    @Test
    public void resizeAndWidthAnimationsStepTheLayoutParams() {
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
        // From 100×50 toward 300×150 at half way: width 100 + 200 × 0.5 = 200 and height 50 + 100
        // × 0.5 = 100. The width animation then starts at 200 and heads to 0, so at 0.25 it gives
        // 200 − 50 = 150.
        new ViewResizeAnimation(view, 300, 150).applyTransformation(0.5f, new Transformation());
        assertEquals(200, view.getLayoutParams().width);
        assertEquals(100, view.getLayoutParams().height);
        ViewWidthAnimation width = new ViewWidthAnimation(view, 0);
        width.applyTransformation(0.25f, new Transformation());
        assertEquals(150, view.getLayoutParams().width);
    }

    @Test
    public void saturationAnimationFiltersTheImage() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        // A single step sets a colour filter on the image.
        new SaturationAnimation(image, 0f, 1f).applyTransformation(0.3f, new Transformation());
        assertNotNull(image.getColorFilter());
    }

    @Test
    public void recyclableBitmapIsRecycledWhenTheLastReferenceGoes() {
        RecyclableBitmapDrawable d = new RecyclableBitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The drawable sits two LayerDrawables deep; retainDrawable and releaseDrawable reach it
        // through the layers.
        LayerDrawable layers = new LayerDrawable(new Drawable[] { new LayerDrawable(new Drawable[] { d }) });
        RecyclableBitmapDrawable.retainDrawable(layers);
        d.retain();
        // It was retained twice, through the layers and directly, so one release leaves the bitmap
        // intact and the last one recycles it.
        RecyclableBitmapDrawable.releaseDrawable(layers);
        assertFalse(d.getBitmap().isRecycled());
        d.release();
        assertTrue(d.getBitmap().isRecycled());
    }

    @Test
    public void circularProgressDrawsOnlyBetweenTheEnds() {
        // Level 0 and level 10000, the two ends, draw nothing, and level 5000 draws two counted
        // shapes.
        CircularProgressDrawable d = new CircularProgressDrawable();
        d.setBounds(0, 0, 20, 20);
        d.setCenter(10, 10);
        assertEquals(0, drawn(d, 0));
        assertEquals(0, drawn(d, 10000));
        assertEquals(2, drawn(d, 5000));
    }

    private int drawn(CircularProgressDrawable d, int level) {
        final int[] calls = new int[1];
        d.setLevel(level);
        // Only rectangles and circles with a positive radius are counted; other drawing calls go
        // uncounted.
        d.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, android.graphics.Paint p) {
                calls[0]++;
            }

            @Override
            public void drawCircle(float x, float y, float radius, android.graphics.Paint p) {
                calls[0] += radius > 0 ? 1 : 0;
            }
        });
        return calls[0];
    }

    @Test
    public void delayedTaskRunsAfterItsDelay() {
        final int[] runs = new int[1];
        // The task schedules itself when it is built, so no reference is kept. After 400 ms it has
        // not run; 200 ms more passes the 500 ms delay and it runs once.
        new DelayedTask(this, 500) {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, runs[0]);
    }
}
