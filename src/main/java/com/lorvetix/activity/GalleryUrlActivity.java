/*
 * Shows a swipeable full-screen gallery of images whose relative paths arrive in the "urls" intent
 * extra, opening at the page given by the "index" extra. Each path is prefixed with Constants.IP
 * to form the URL the pager loads, and a tap on any page closes the screen. The long-click handler
 * rebuilds the current page's URL the same way and saves that image to the device's photo gallery.
 */
package com.lorvetix.activity;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.lorvetix.R;
import com.lorvetix.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.truba.touchgallery.GalleryWidget.BasePagerAdapter;
import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class GalleryUrlActivity extends BaseActivity implements View.OnLongClickListener{

    private static final String TAG = GalleryUrlActivity.class.getSimpleName();
    private GalleryViewPager mViewPager;
    UrlPagerAdapter pagerAdapter = null;
    ArrayList<String> list = null;
    int proid = 0;
    
    @Override
    protected void initCreate() {
    	setContentView(R.layout.gallery_url_activity);
		list = getIntent().getStringArrayListExtra("urls");
		proid = getIntent().getIntExtra("proid", 0);
		int index = getIntent().getIntExtra("index",0);
        // Without a "urls" extra no adapter or pager is set up, so the screen stays empty.
        if (list!=null){
            Object[] paths=list.toArray();
            String[] urls = new String[paths.length];
            for(int i=0;i<paths.length;i++){
            	// For example, a path "/a.jpg" becomes Constants.IP followed by "/a.jpg".
            	urls[i] = Constants.IP + (String) paths[i];
            }
        List<String> items = new ArrayList<String>();

        Collections.addAll(items, urls);
        pagerAdapter = new UrlPagerAdapter(GalleryUrlActivity.this, items);
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
            }
        });

        mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
        // Keeps one page on each side of the visible one loaded.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(pagerAdapter);
            mViewPager.setCurrentItem(index);
            mViewPager.setOnItemClickListener(new GalleryViewPager.OnItemClickListener() {
                @Override
                public void onItemClicked(View view, int position) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory!!!");
        super.onDestroy();
    }
    
    @Override
    /**
     * 保存当前图片到相册
     */
    public boolean onLongClick(View v) {
    	// The adapter position indexes the original path list, so both lists must stay in the same
    	// order; the image loader fetches the bitmap synchronously before it is inserted through
    	// MediaStore.
    	String url = Constants.IP + list.get(pagerAdapter.getCurrentPosition());
    	Bitmap bitmap = imageLoader.loadImageSync(url);
    	MediaStore.Images.Media.insertImage(
    			getContentResolver(),
    			bitmap,
    			"收藏对线",
    			"");
    	showToast("已保存到相册");
		// Returning false reports the long click as not consumed.
		return false;
    }
}
