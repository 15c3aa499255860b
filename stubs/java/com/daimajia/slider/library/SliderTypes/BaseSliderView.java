/* Stand-in for daimajia AndroidImageSlider's BaseSliderView: one slide (a picture URL, its click listener and a bundle of extras). */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseSliderView {

	/** How the picture fills the slide: cropped to fill it, or whole inside it. */
	public enum ScaleType {
		CenterCrop, FitCenterCrop
	}

	public interface OnSliderClickListener {
		void onSliderClick(BaseSliderView slider);
	}

	protected final Context mContext;
	private String mDescription;
	private String mUrl;
	private ScaleType mScaleType = ScaleType.CenterCrop;
	private OnSliderClickListener mOnSliderClickListener;
	private Bundle mBundle;

	protected BaseSliderView(Context context) {
		mContext = context;
	}

	/** The slide's text, given to its picture as content description. */
	public BaseSliderView description(String description) {
		mDescription = description;
		return this;
	}

	/** The picture's URL, loaded with Universal-Image-Loader. */
	public BaseSliderView image(String url) {
		mUrl = url;
		return this;
	}

	public BaseSliderView setScaleType(ScaleType type) {
		mScaleType = type;
		return this;
	}

	public BaseSliderView setOnSliderClickListener(OnSliderClickListener l) {
		mOnSliderClickListener = l;
		return this;
	}

	public BaseSliderView bundle(Bundle bundle) {
		mBundle = bundle;
		return this;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	/** The view SliderLayout shows for this slide. */
	public abstract View getView();

	/** Loads the picture into target, and makes a click on it reach the slide's listener. */
	protected void bindImage(ImageView target) {
		target.setScaleType(mScaleType == ScaleType.CenterCrop ? ImageView.ScaleType.CENTER_CROP
				: ImageView.ScaleType.FIT_CENTER);
		target.setContentDescription(mDescription);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSliderClickListener != null) {
					mOnSliderClickListener.onSliderClick(BaseSliderView.this);
				}
			}
		});
		// This stub loads through Universal-Image-Loader; the library's slides load their pictures
		// with Picasso.
		ImageLoader.getInstance().displayImage(mUrl, target);
	}
}
