/*
 * Exercises AssetImageView's URL loading, its loading styles, its aspect-ratio measuring and its
 * scaling names. Real downloads come from the stub server's files path, shared with
 * AssetLoaderTest, and await polls until the onLoaded lambda has recorded the request's tag.
 * onBitmapReady is also called directly with a tag to act as the loader's reply, since the view
 * itself takes the bitmap callback and uses the tag to tell stale replies from the current one.
 */
package com.selbelix.engine.asset;

import com.selbelix.engine.EngineTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.selbelix.engine.helpers.RecyclableBitmapDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AssetImageViewTest extends EngineTestCase {

    private final AssetImageView view = new AssetImageView(RuntimeEnvironment.getApplication());
    /**
     * Tags passed to onLoaded, in order; their count tells how many loads were reported.
     */
    private final List<Object> loaded = new ArrayList<Object>();
    /**
     * A small bitmap used as a hand-made loader reply.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

    @Test
    public void loadingStylesShowPlaceholderNothingOldImageOrSpinner() throws Exception {
        // The default style shows a RecyclableBitmapDrawable placeholder at once; after the load
        // the drawable is no longer of that class.
        view.setImageFromUrl(AssetLoaderTest.FILES + "logo.png", AssetLoader.CachePolicy.NoCache, (v, tag) -> loaded.add(tag), "first");
        assertTrue(view.getDrawable() instanceof RecyclableBitmapDrawable);
        await(() -> loaded.size() == 1);
        assertEquals("first", loaded.get(0));
        assertNotSame(RecyclableBitmapDrawable.class, view.getDrawable().getClass());

        // KeepOld leaves the previous drawable showing while the new request runs.
        view.setLoadingStyleFromString("KeepOld");
        Object old = view.getDrawable();
        view.setImageFromUrl(AssetLoaderTest.FILES + "logo.png", AssetLoader.CachePolicy.NoCache);
        assertSame(old, view.getDrawable());

        // An unknown name leaves the style as it was, so it stays KeepOld.
        view.setLoadingStyleFromString("Unknown");
        assertEquals(AssetImageView.LoadingStyle.KeepOld, view.loadingStyle);
        // Transparent clears the drawable while the image loads.
        view.setLoadingStyleFromString("Transparent");
        view.setImageFromUrl(AssetLoaderTest.FILES + "logo.png", AssetLoader.CachePolicy.NoCache);
        assertNull(view.getDrawable());

        // The spinner style shows progressBar during the request and hides it once onLoaded has
        // fired.
        view.setLoadingStyleFromString("ActivityIndicatorDark");
        view.setImageFromUrl(AssetLoaderTest.FILES + "logo.png", AssetLoader.CachePolicy.NoCache, (v, tag) -> loaded.add(tag), "spin");
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        await(() -> loaded.size() == 2);
        assertEquals(View.GONE, view.progressBar.getVisibility());
        // a failed request hides the spinner too, without onLoaded
        view.setImageFromUrl(AssetLoaderTest.FILES + "missing.png", AssetLoader.CachePolicy.NoCache, (v, tag) -> loaded.add(tag), "failed");
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        await(() -> view.progressBar.getVisibility() == View.GONE);
        // The count is still 2, so the failed request never called onLoaded.
        assertEquals(2, loaded.size());
    }

    @Test
    public void onlyTheLatestRequestIsShownAndReportedOnce() {
        Object first = new Object(), second = new Object();
        // Replies are delivered by hand through onBitmapReady, each carrying one of these tags.
        view.setImageFromUrl("http://localhost:1/a.png", AssetLoader.CachePolicy.Cache, (v, tag) -> loaded.add(tag), first);
        view.setImageFromUrl("http://localhost:1/b.png", AssetLoader.CachePolicy.Cache, (v, tag) -> loaded.add(tag), second);
        // A reply tagged for the superseded request is ignored, and a second reply for the latest
        // request is reported only once.
        view.onBitmapReady(bitmap, first);
        assertTrue(loaded.isEmpty());
        view.onBitmapReady(bitmap, second);
        view.onBitmapReady(bitmap, second);
        assertEquals(1, loaded.size());
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // A null url clears the image.
        view.setImageFromUrl(null, AssetLoader.CachePolicy.Cache);
        assertNull(view.getDrawable());
    }

    @Test
    public void aspectRatioDerivesTheMissingSide() {
        // The ratio is height over width. An exact width of 300 gives height 300 × 1.5 = 450; an
        // exact height of 200 gives width 200 / 1.5 = 133.3, cut to 133; an at-most width of 100
        // with unspecified height gives height 150.
        view.aspectRatio = 1.5f;
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(450, view.getMeasuredHeight());
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(133, view.getMeasuredWidth());
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void scalingNamesMapToScaleTypes() {
        // Center maps to FIT_CENTER, Crop to CENTER_CROP and Stretch to FIT_XY; an unknown name
        // keeps the previous scale type.
        view.setScalingFromString("Center");
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.imageView.getScaleType());
        view.setScalingFromString("Crop");
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.imageView.getScaleType());
        view.setScalingFromString("Bogus");
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.imageView.getScaleType());
        view.setScalingFromString("Stretch");
        assertEquals(ImageView.ScaleType.FIT_XY, view.imageView.getScaleType());
    }
}
