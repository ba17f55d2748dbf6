/*
 * Shows an image that AssetLoader fetches, inside a frame that holds one ImageView and, for the
 * spinner styles, a progress bar added on first use. setImageFromUrl cancels any running request,
 * shows the loading state that loadingStyle picks, stores the caller's callback and tag, and asks
 * the loader for the image. The loader answers through onBitmapReady or onError, which act only
 * when the answer's tag is the stored object. A finished or failed request clears callback and
 * tag, so later answers for it are ignored. onDone detaches the ImageView, and the image setters
 * then do nothing.
 */
package com.selbelix.engine.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.selbelix.engine.helpers.ActionCallback;
import com.selbelix.engine.helpers.AnimationHelper.AnimationType;
import com.selbelix.engine.helpers.BitmapDecoder;
import com.selbelix.engine.helpers.MaterialDesignImageAnimator;
import com.selbelix.engine.helpers.OverlayActivityIndicator;
import com.selbelix.engine.helpers.RecyclableBitmapDrawable;
import com.wix.touch.visualizer.R;

public class AssetImageView extends FrameLayout implements BitmapCallback, ActionCallback {

	/**
	 * Called at most once per request, after the bitmap has been shown, with the tag that was
	 * given to setImageFromUrl.
	 */
	public interface LoadCallback {
		public void onLoaded(AssetImageView imageView, Object tag);
	}
	
	/**
	 * What the view shows while a request runs: the bundled placeholder, nothing, the current
	 * image left in place (KeepOld), or nothing plus a centered spinner.
	 */
	public static enum LoadingStyle {
		Placeholder, 
		Transparent, 
		KeepOld, 
		ActivityIndicatorLight, 
		ActivityIndicatorDark
	};
	
	protected String url;
	public LoadingStyle loadingStyle;
	public AnimationType fadeStyle;
	public boolean animationEnabled;
	/**
	 * Height divided by width, and 0 turns the ratio sizing off. For example, with 0.5 a view 400
	 * pixels wide is measured 200 high.
	 */
	public float aspectRatio = 0;
	
	protected ImageView imageView;
	protected LoadCallback callback;
	protected Object tag;
	protected ProgressBar progressBar;
	
	/**
	 * Set when a request starts, so that onBitmapReady can tell a slow load from a quick one.
	 */
	private long requestTime;
	/**
	 * Handle of the running request, kept so that the next setImageFromUrl can cancel it.
	 */
	private ImageLoader.ImageContainer pendingRequest; 
	
	public AssetImageView(Context context) {
		super(context);
		initView();
	}

	public AssetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AssetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Shared by every constructor: it resets the loading settings and adds the single full-size,
	 * centered ImageView that every image setter goes through.
	 */
	void initView() {
		this.url = null;
		this.loadingStyle = LoadingStyle.Placeholder;
		this.fadeStyle = AnimationType.FadeIn;
		this.animationEnabled = false;
		this.callback = null;
		this.tag = null;

		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		imageView = new ImageView(getContext());
		imageView.setLayoutParams(lp);
		addView(imageView, lp);
		
		// Children that are gone, such as a hidden spinner, still count when the frame measures
		// itself.
		setMeasureAllChildren(true);
		this.setWillNotDraw(false);
		this.setClipChildren(false);
	}

	///////////////////////////////////////////////
	// BitmapCallback
	
	@Override
	public void onBitmapReady(Bitmap bitmap, Object tag) {
		// A null bitmap is ignored, and the request's callback and tag stay in place.
		if (bitmap == null) return ;
		
		// Tags are compared by reference, so a bitmap carrying another request's tag object is
		// dropped.
		if (tag == this.tag && imageView != null) {
			imageView.setImageBitmap(bitmap);
			pendingRequest = null;
			// The animator runs only for styles other than Placeholder, and only when the answer
			// took over 150 ms. A bitmap that arrives 40 ms after the request is just set.
			if (loadingStyle.equals(LoadingStyle.Placeholder) == false && System.currentTimeMillis()-requestTime > 150) {
				MaterialDesignImageAnimator.animateToGrayscale(imageView, 1000L);
			}
			if (callback != null) {
				callback.onLoaded(this, this.tag);
			}
			// Cleared after the call, so the callback cannot fire a second time for the same tag.
			callback = null;
			this.tag = null;
			if (progressBar != null) progressBar.setVisibility(GONE);
		} 
	}

	/**
	 * A failed request ends as a loaded one does, without an image: the spinner goes, and its
	 * callback is cleared without onLoaded.
	 */
	@Override
	public void onError(Throwable error, Object tag) {
		if (tag == this.tag) {
			pendingRequest = null;
			callback = null;
			this.tag = null;
			if (progressBar != null) progressBar.setVisibility(GONE);
		}
	}

	@Override 
	public void onDone() {
		// After this the view owns no ImageView: getDrawable returns null, and the setters and
		// onBitmapReady skip their image work.
		callback = null;
		tag = null; 

		if (imageView != null) {
			imageView.setImageDrawable(null);
			removeView(imageView);
			imageView = null;
		}

	}


	///////////////////////////////////////////////////
	
	public Drawable getDrawable() {
		return imageView == null ? null : imageView.getDrawable();
	}
		
	@Override 
	protected void onMeasure(int widthSpec, int heightSpec) {
		
		// Only a side that the parent leaves open is derived, and it is derived from the sizes as
		// given. With ratio 0.75, width EXACTLY 400 and height AT_MOST give height EXACTLY 300,
		// and height EXACTLY 300 with width UNSPECIFIED 0 gives width EXACTLY 400. When both sizes
		// are non-zero and both specs are exact, or neither is, both specs pass through unchanged.
		if (aspectRatio != 0) {
			int widthMode = MeasureSpec.getMode(widthSpec);
			int heightMode = MeasureSpec.getMode(heightSpec);
			int width = MeasureSpec.getSize(widthSpec);
			int height = MeasureSpec.getSize(heightSpec);
			if (height == 0 && width != 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.round(width * aspectRatio), MeasureSpec.EXACTLY);
			} else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
				heightSpec = MeasureSpec.makeMeasureSpec(Math.round(width * aspectRatio), MeasureSpec.EXACTLY);
			}
			if (width == 0 && height != 0) {
				widthSpec = MeasureSpec.makeMeasureSpec(Math.round(height / aspectRatio), MeasureSpec.EXACTLY);						
			} else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
				widthSpec = MeasureSpec.makeMeasureSpec(Math.round(height / aspectRatio), MeasureSpec.EXACTLY);			
			}									
		}

		super.onMeasure(widthSpec, heightSpec);
	}

	public void setImageBitmap(Bitmap bm) {
		if (imageView != null) {
			imageView.setImageBitmap(bm);
		}
	}
	
	public void setImageDrawable(Drawable d) {
		if (imageView != null) {
			imageView.setImageDrawable(d);			
		}
	}
			
	/**
	 * A fresh Object serves as the tag, so only this request's answer can match it, and no
	 * callback is registered.
	 */
	public void setImageFromUrl(String url, AssetLoader.CachePolicy cachePolicy) {
		setImageFromUrl(url, cachePolicy, null, new Object());
	}
	
	public void setImageFromUrl(String url, AssetLoader.CachePolicy cachePolicy, LoadCallback callback, Object tag) {
		this.url = url;

		if (pendingRequest != null) {
			pendingRequest.cancelRequest();
		}
		
		// A null url still cancels the running request. It then clears the image and drops the
		// callback without calling it.
		if (url == null) {
			setImageDrawable(null);
			this.callback = null;
			this.tag = null;
		} else {
			// KeepOld matches none of these branches, so the current image stays until the new
			// bitmap replaces it.
			if (this.loadingStyle.equals(LoadingStyle.Placeholder)) {
				setImageDrawable(new RecyclableBitmapDrawable(getResources(), BitmapDecoder.loadBitmap(R.drawable.placeholder, getContext())));			
			} else if (this.loadingStyle.equals(LoadingStyle.Transparent)) {
				setImageDrawable(null);
			} else if (this.loadingStyle.equals(LoadingStyle.ActivityIndicatorLight) || this.loadingStyle.equals(LoadingStyle.ActivityIndicatorDark)) {
				setImageDrawable(null);
				// The spinner is created once and reused. onBitmapReady and onError hide it again.
				if (progressBar == null) {
					LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					progressBar = OverlayActivityIndicator.create(getContext());
					addView(progressBar, lp);
				}
				progressBar.setVisibility(VISIBLE);
			}
			
			// Stored before the request is issued, because onBitmapReady and onError check each
			// answer against this.tag.
			this.callback = callback;
			this.tag = tag;			
			// Only NoCache turns caching off. NoCacheLookup, Cache and CacheImportant all request
			// with the cache on.
			boolean useCache = cachePolicy != AssetLoader.CachePolicy.NoCache;
			requestTime = System.currentTimeMillis();
			// The current measured size is passed as the requested size, and it is 0 by 0 before
			// the first layout pass.
			pendingRequest = AssetLoader.getInstance().requestImage(this.url, this, this.tag, getMeasuredWidth(), getMeasuredHeight(), useCache);
		}
	}
	
	/**
	 * Names must match the enum constants exactly, case included. Null or any other string keeps
	 * the current style.
	 */
	public void setLoadingStyleFromString(String loadingStyle) {
		if (loadingStyle != null) {
			if (loadingStyle.equals("Placeholder")) {
				this.loadingStyle = LoadingStyle.Placeholder;
			} else if (loadingStyle.equals("Transparent")) {
				this.loadingStyle = LoadingStyle.Transparent;
			} else if (loadingStyle.equals("KeepOld")) {
				this.loadingStyle = LoadingStyle.KeepOld;
			} else if (loadingStyle.equals("ActivityIndicatorLight")) {
				this.loadingStyle = LoadingStyle.ActivityIndicatorLight;
			} else if (loadingStyle.equals("ActivityIndicatorDark")) {
				this.loadingStyle = LoadingStyle.ActivityIndicatorDark;
			}
		}
	}
		
	public void setScaleType(ImageView.ScaleType scaleType) {
		if (imageView != null) {
			imageView.setScaleType(scaleType);
		}
	}
		
	/**
	 * Matching is case-sensitive, and null or an unknown name leaves the scale type unchanged.
	 * After onDone nothing is changed.
	 */
	public void setScalingFromString(String scaling) {
		if (scaling != null) {
			if (scaling.equals("Center")) {
				setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else if (scaling.equals("Crop")) {
				setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (scaling.equals("Stretch")) {
				setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
	}

}
