/*
 * Shows a services tab with a banner slider of advertisements above a grid of content items, both
 * filled from one network response. initCreate sizes the banner, builds the grid's image options
 * and calls getData, which queues a request built around handler; the reply arrives as message 15
 * and callback splits it into banners and contents. The slider is built only when banners exist,
 * and the grid is then filled. Slider clicks and most grid clicks go to jumpDetail with the item's
 * link, while two titled grid items open their own activities. Slider auto-cycling stops in
 * onPause and onStop and restarts in onResume.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.engine.ServiceEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.view.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabServiceActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    /**
     * Serves as the log tag and as the request tag, so getData and onStop use the same tag value
     * for the queue.
     */
    public static final String TAG = TabServiceActivity.class.getSimpleName();
    @ViewInject(R.id.serviceGrid)
    private MyGridView serviceGrid;
    @ViewInject(R.id.wrapImage)
    private RelativeLayout wrapImage;
    @ViewInject(R.id.slider)
    private SliderLayout mDemoSlider;
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;

    /**
     * Rebuilt on each showServiceList call that has content; it keeps a reference to contentArry
     * rather than a copy.
     */
    ItemAdapter adapter;

    /**
     * Both lists are replaced wholesale by callback from the response map, and grid positions
     * index contentArry directly.
     */
    List<Advertisement> bannerAdArry;
    List<CMSContent> contentArry;

    /**
     * Passed to the engine in getData; only message 15 is acted on, and other values fall through
     * and are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 15:
                    // services info response
                    callback(msg);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only a non-empty list gets a click listener and a fresh adapter; null or empty input leaves
     * the grid as it was.
     */
    public void showServiceList() {
        if (contentArry != null && !contentArry.isEmpty()) {

            serviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Titles are compared exactly against two fixed strings, so a title differing
                    // in any character falls through to jumpDetail.
                    if ("藏品融资".equals(contentArry.get(position).getTitle())) {
                        Intent intent = new Intent();
                        intent.setClass(TabServiceActivity.this, CprzPublishActivity.class);
                        startActivity(intent);
                    } else if ("藏品租赁".equals(contentArry.get(position).getTitle())) {
                        Intent intent = new Intent();
                        intent.setClass(TabServiceActivity.this, Cpzl_Activity.class);
                        startActivity(intent);
                    } else {
                        jumpDetail(contentArry.get(position).getLinkUrl());
                    }
                }

            });
            // The adapter stores this same list object, so position in onItemClick and in getView
            // refer to the same element.
            adapter = new ItemAdapter(TabServiceActivity.this, contentArry);
            serviceGrid.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            // Swaps a null list for an empty one so later reads of contentArry do not meet null.
            contentArry = new ArrayList<CMSContent>();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check sends the exit broadcast once per press, not again for each
        // auto-repeat while Back is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent msgIntent = new Intent("BROADCAST_EXIT");
            sendBroadcast(msgIntent);
        }
        // Back is consumed, so it never finishes this activity by default; other keys (volume)
        // keep their default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void rongzi(View v) {
    }


    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_tab_service);
        ViewUtils.inject(this);

        // banner height keeps a 720:400 ratio to the screen width
        WindowManager wm = this.getWindowManager();
        // Multiplying before dividing keeps precision: a 1080-pixel width gives 1080 * 400 / 720 =
        // 600, whereas 1080 / 720 * 400 would truncate to 400.
        int width = wm.getDefaultDisplay().getWidth();
        int h = width * 400 / 720;
        wrapImage.getLayoutParams().height = h;

        // Must be built before getData runs, because the grid adapter's getView passes imgOptions
        // to every image load.
        imgOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .build();

        getData();
    }

    public void initSlideImgs() {
        DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.exhibition_default)
                .showImageOnFail(R.drawable.exhibition_default)
                .showImageOnLoading(R.drawable.exhibition_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .build();
        // The first banner is shown as a static cover over the slider while the slides load.
        imageLoader.displayImage(bannerAdArry.get(0).getFileUrl(), sliderCover, imgOptions_head, null);
        sliderCover.setVisibility(View.VISIBLE);
        mDemoSlider.setVisibility(View.VISIBLE);

        // Zero duration and a stopped cycle keep the slider still until the delayed runnable below
        // starts it.
        mDemoSlider.setDuration(0);
        mDemoSlider.stopAutoCycle();

        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.addOnPageChangeListener(this);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

        for (Advertisement advertisement : bannerAdArry) {
            DefaultSliderView textSliderView = new DefaultSliderView(this);

            // Fills the {0} placeholder in the URL with a fixed token; a URL without the
            // placeholder is used unchanged.
            String imgurl = advertisement.getFileUrl().replace(
                    "{0}", "T150X360");
            textSliderView.description("")
                    .image(imgurl)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);
            // Each slide carries its own link under "extra", which onSliderClick reads back.
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", advertisement.getLinkUrl());
            mDemoSlider.addSlider(textSliderView);
        }
        mDemoSlider.setCurrentPosition(0);

        // show the cover image first, then start cycling the slides
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sliderCover.setVisibility(View.GONE);
                mDemoSlider.setDuration(6000);
                mDemoSlider.startAutoCycle();
            }
        }, 2000);
    }

    public void callback(Message msg) {
        // A null map means nothing changes; missing keys leave the matching list null, and each
        // later step handles that case.
        HashMap<String, List> mapData = (HashMap) msg.getData().getSerializable("response");
        if (mapData != null) {
            bannerAdArry = mapData.get("bannerAdArry");
            contentArry = mapData.get("contentArry");
            // With no banners the slider is left out and the grid is still filled.
            if (bannerAdArry != null && !bannerAdArry.isEmpty()) {
                // initSlideImgs reads bannerAdArry.get(0), so it depends on the non-empty check
                // above.
                initSlideImgs();
            }
            showServiceList();
        }
    }

    public void getData() {
        // A new engine is made for each call, and the request it returns reports back through
        // handler.
        ServiceEngine engine = new ServiceEngine();
        JsonObjectRequest request = engine.getServicesInfoList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers calls that happen before the view is injected.
        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
        }
        // Uses the same TAG that getData queued the request under.
        AppController.getInstance().cancelRequests(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts cycling after onPause or onStop stopped it.
        if (mDemoSlider != null) {
            mDemoSlider.startAutoCycle();
        }
    }


    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads the link that initSlideImgs stored under "extra" for this slide.
        String data = (String) slider.getBundle().get("extra");
        jumpDetail(data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    public class ItemAdapter extends BaseAdapter {
        /**
         * Starts empty, so a null list in the constructor gives a count of 0 and no rows.
         */
        private List<CMSContent> mList = new ArrayList<CMSContent>();
        private LayoutInflater mInflater;

        public ItemAdapter(Context context, List<CMSContent> contentArry) {
            mInflater = LayoutInflater.from(context);
            if (contentArry != null) {
                mList = contentArry;

            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the content's own id rather than its position.
            return mList.get(position).getContentId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null && convertView == null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Inflates service_item and keeps its image and text views in a ViewHolder set as
                // the row's tag.
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.service_item, null);

                holder.item_img = (ImageView) convertView.findViewById(R.id.item_img);
                holder.item_btn = (TextView) convertView.findViewById(R.id.item_btn);

                convertView.setTag(holder);
            }
            // Fills the {0} placeholder with a fixed token before loading, and uses imgOptions
            // from initCreate.
            String img = mList.get(position).getFileUrl()
                    .replace("{0}", "T350X350_");
            imageLoader.displayImage(img, holder.item_img, imgOptions, null);
            holder.item_btn.setText(mList.get(position).getTitle());

            return convertView;
        }


        /**
         * Holds the two child views that getView fills for each row.
         */
        public class ViewHolder {
            public ImageView item_img;
            public TextView item_btn;
        }
    }
}
