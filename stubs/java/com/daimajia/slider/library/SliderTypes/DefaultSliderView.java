/* Stand-in for daimajia AndroidImageSlider's DefaultSliderView: a slide that is just its picture. */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class DefaultSliderView extends BaseSliderView {

	private ImageView mView;

	public DefaultSliderView(Context context) {
		super(context);
	}

	/** Made on first use, once the slide's picture and listener are set. */
	@Override
	public View getView() {
		if (mView == null) {
			mView = new ImageView(mContext);
			bindImage(mView);
		}
		return mView;
	}
}
