/* Stand-in for TouchGallery's BasePagerAdapter: the pages of a GalleryViewPager, one per resource, and which of them is shown. */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * TouchGallery's adapter extends PagerAdapter; this one extends nothing.
 */
public abstract class BasePagerAdapter {

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}

	protected final Context mContext;
	protected final List<String> mResources;
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	public int getCount() {
		return mResources.size();
	}

	/** Makes the view of the page at position; the pager adds it to container. */
	public abstract View instantiateItem(ViewGroup container, int position);

	/** Called by the pager when the page at position is the one shown. */
	void setPrimaryItem(int position) {
		if (position != mCurrentPosition) {
			mCurrentPosition = position;
			if (mOnItemChangeListener != null) {
				mOnItemChangeListener.onItemChange(position);
			}
		}
	}

	/** The shown page, -1 before any is shown. */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	public void setOnItemChangeListener(OnItemChangeListener l) {
		mOnItemChangeListener = l;
	}
}
