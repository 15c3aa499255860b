/*
 * Builds the home tab. showDate reads cached index data from disk through IndexEngine and fills a
 * banner slider, four advertisement panels and an auto-scrolling news list; if the cache is empty
 * it requests the data, and the reply re-runs showDate through handler. A fixed grid of ten
 * categories and a grid of recommended products, loaded by a separate request, sit below. Screens
 * are opened through the static IndexActivity.activity. The lifecycle methods pause and resume the
 * news ticker and the slider's auto-cycle, and onDestroy cancels the requests queued under TAG.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.engine.IndexEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.view.MyGridView;
import com.lorvetix.view.MyScrollView;
import com.lorvetix.view.ScrollViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabIndexActivityBackUp extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, ScrollViewListener {

    /**
     * Also used as the request-queue tag for both network requests, so that onDestroy can cancel
     * them together.
     */
    public static final String TAG = TabIndexActivityBackUp.class.getSimpleName();

    public static final int PAGE_SIZE = 40;

    private static final int COUNT = 180;

    /**
     * Category labels, paired by index with PROD_TYPES_ICONS in initGridTypeView; the click
     * handler there treats positions 8 and 9 separately from positions 0 to 7.
     */
    public static final String[] PROD_TYPES = {
            "书画",
            "珍木",
            "陶瓷",
            "珠宝玉器",
            "邮票钱币",
            "奇石",
            "相机钟表",
            "杂项",
            "藏品众筹",
            "藏品定制"
    };

    /**
     * Must hold at least as many entries as PROD_TYPES, because initGridTypeView loops over the
     * label count and indexes this array with the same index.
     */
    public static final int[] PROD_TYPES_ICONS = {
            R.drawable.icon_index01,
            R.drawable.icon_index02,
            R.drawable.icon_index03,
            R.drawable.icon_index04,
            R.drawable.icon_index05,
            R.drawable.icon_index06,
            R.drawable.icon_index07,
            R.drawable.icon_index08,
            R.drawable.icon_index09,
            R.drawable.icon_index010
    };

    @ViewInject(R.id.newsListView)
    private ListView newsListView;

    /**
     * Cached news rows; showDate appends a copy of the first row so the ticker can wrap without a
     * visible jump.
     */
    List<CMSContent> newsListData = null;

    ItemAdapterNews newsAdapter = null;

    private MyGridView gridview;
    private ItemAdapter adapter;

    /**
     * Message code for a news tick; handler's cases 4 and 5 are the codes it handles for the
     * index-list and recommend-list replies.
     */
    public final int WHAT_SCOLL = 2;

    /**
     * Built without a Looper, so it runs its messages on the thread that constructs the activity;
     * it is the handler passed to both IndexEngine requests.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    callbackProductRecommendList(msg);
                    break;
                case 4:
                    callbackGetIndexList();
                    break;
                case WHAT_SCOLL:
                    callbackNewsScoll();
                    break;
            }
        }
    };

    /**
     * Kept apart from handler so that removeCallbacks in newsStop touches only the ticker
     * runnable.
     */
    private Handler newsScoll = new Handler();

    /**
     * Each run advances the ticker by one row and reposts itself, so ticks come every 3000 ms
     * until newsStop removes the pending post.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            callbackNewsScoll();
            newsScoll.postDelayed(this, 3000);
        }
    };


    /**
     * Index of the news row that should be at the top of the list; it runs from 0 up to the row
     * count and is then reset.
     */
    int newsPosition = 0;

    /**
     * Pixel height of one news row, the distance each tick scrolls.
     */
    int scollDistance = 0;

    public void callbackProductRecommendList(Message msg) {
        // The reply list travels in the message's data bundle under the key "response".
        recommendList = (List<ProductSupplier>) msg.getData().getSerializable("response");
        // On a null or empty reply the field gets a fresh empty list and no adapter is set, so the
        // grid keeps whatever it showed before.
        if (recommendList == null || recommendList.isEmpty()) {
            recommendList = new ArrayList<ProductSupplier>();
        } else {
            // The adapter is handed recommendList itself, so its getCount, which reads the field,
            // and its getView, which reads mList, see the same list.
            adapter = new ItemAdapter(this, recommendList);
            gridview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Re-running showDate reads the disk cache again; if it is still empty, showDate issues
     * another index request.
     */
    public void callbackGetIndexList() {
        showDate();
    }

    public void callbackNewsScoll() {
        if (newsListView != null && newsListView.getCount() > 0) {

            Log.d(TAG, "滚动");

            // Before the list has laid out any rows there is no child to measure, so the tick is
            // skipped.
            if(newsListView.getChildAt(0)==null){
                return;
            }

            scollDistance = newsListView.getChildAt(0).getMeasuredHeight();
            scollDistance = (int) (scollDistance + 0.5);

            newsPosition++;

            // With three news items the list holds four rows (A, B, C, A); ticks move newsPosition
            // to 1, 2 and 3 by smooth scrolling, and the fourth tick finds 4 not less than 4,
            // resets to 0 and jumps to row 0, which shows the same A as the last row.
            if (newsPosition < newsListData.size()) {
                newsListView.smoothScrollBy(scollDistance, 1000);
                // After the 1000 ms smooth scroll, setSelection places row newsPosition exactly at
                // the top.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        newsListView.setSelection(newsPosition);
                    }
                }, 1000);
            } else {
                newsPosition = 0;
                newsListView.setSelection(0);
            }
        }
    }

    List<ProductSupplier> recommendList = new ArrayList<>();


    @OnClick(R.id.backTop)
    public void onclickBackTop(View view) {
        // Once the offset falls to 5000 or below, onScrollChanged hides the back-to-top button
        // again.
        rootContent.smoothScrollTo(0, 0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of the back key, without repeats, is handed to IndexActivity. The back
        // key is consumed here; other keys (volume) keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            IndexActivity.activity.onKeyDown();
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @OnClick(R.id.mailClick)
    public void onclickMailClick(View view) {
        // The screen is started through the hosting IndexActivity.activity rather than this
        // activity, while the transition animation is set on this one.
        Intent intent = new Intent();
        intent.setClass(this, MailActivity.class);
        IndexActivity.activity.startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.imgBarcodeClick)
    public void onclickImgBarcodeClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, BarcodeActivity.class);
        IndexActivity.activity.startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }


    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;


    @ViewInject(R.id.backTop)
    private ImageButton backTop;

    @ViewInject(R.id.rootContent)
    private MyScrollView rootContent;

    @ViewInject(R.id.wrapImage)
    private RelativeLayout wrapImage;

    @Override
    protected void initCreate() {
        // The layout must be set before findViewById and ViewUtils.inject, since both look up
        // views in it.
        setContentView(R.layout.ui_tab_index);
        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        mDemoSlider.setVisibility(View.INVISIBLE);

        // Binds the @ViewInject fields and @OnClick methods; showDate and initSlideImgs below use
        // newsListView and sliderCover, so this must come before showDate.
        ViewUtils.inject(this);


        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();

        // Keeps the banner area at a 720 by 220 ratio of the screen width; multiplying before
        // dividing limits truncation, for example 1080 * 220 / 720 = 330 pixels.
        int h = width * 220 / 720;
        wrapImage.getLayoutParams().height = h;

        initGridTypeView();
        showDate();

        EditText search_input = (EditText) findViewById(R.id.search_input);
        // A click and a gain of focus both open the search screen, so the field is only used as an
        // entry point and never takes typed input here.
        search_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToSearchPage();
            }
        });
        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    jumpToSearchPage();
                }
            }
        });


        // The recommended-product grid, which the reply callback needs, is assigned here before
        // initGridView sends the request.
        gridview = (MyGridView) this.findViewById(R.id.pull_refresh_grid_index);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                // The long id goes through a string to become an Integer extra, for example 1234L
                // becomes "1234" and then 1234.
                intent.putExtra("proid", Integer.valueOf(adapter.getItemId(position) + ""));
                intent.setClass(TabIndexActivityBackUp.this, ProductActivity.class);
                IndexActivity.activity.startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            }
        });


        // Sent only after gridview and its click listener exist, so the reply callback can set the
        // adapter.
        initGridView();

        newsListView.setScrollContainer(false);

        // Registers this activity for onScrollChanged, which toggles the back-to-top button.
        rootContent.setScrollViewListener(this);
    }


    public void jumpToSearchPage() {
        Intent intent = new Intent();
        intent.setClass(this, SearchProductActivity.class);
        // The start is skipped when the hosting activity's static reference is null.
        if (IndexActivity.activity != null) {
            IndexActivity.activity.startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }


    /**
     * Backs the recommended-product grid; a row's item id is the product id passed to
     * ProductActivity.
     */
    public class ItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ProductSupplier> mList = new ArrayList<ProductSupplier>();

        public ItemAdapter(Context context, List<ProductSupplier> recommendList) {
            this.mInflater = LayoutInflater.from(context);
            if (recommendList != null) {
                mList = recommendList;
            }
        }

        @Override
        public int getCount() {
            // Count, item and id come from the outer recommendList field;
            // callbackProductRecommendList builds the adapter from that same list.
            return recommendList.size();
        }

        @Override
        public Object getItem(int i) {
            return recommendList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return recommendList.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // never true, so every row is inflated anew
            if (view != null && view == null) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.item_search_prd, null);

                viewHolder.img = (ImageView) view.findViewById(R.id.prod_img);
                viewHolder.title = (TextView) view.findViewById(R.id.prod_title);
                viewHolder.price = (TextView) view.findViewById(R.id.prod_price);
                view.setTag(viewHolder);
            }

            String img = mList.get(i).getImg();
            // The literal "{0}" in the stored URL is replaced by "T350X350_", so ".../{0}a.jpg"
            // becomes ".../T350X350_a.jpg" before loading.
            img = img.replace("{0}", "T350X350_");
            imageLoader.displayImage(img, viewHolder.img, imgOptions, null);

            viewHolder.title.setText(mList.get(i).getName());

            viewHolder.price.setText(mList.get(i).getLowestsalepriceText());

            return view;
        }

        public class ViewHolder {
            public ImageView img;
            public TextView title;
            public TextView price;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // t is the vertical scroll offset in pixels: at 5001 the button shows, at 5000 it is
        // hidden.
        if (t > 5000) {
            backTop.setVisibility(View.VISIBLE);
        } else {
            backTop.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the four image slots item_1_img to item_4_img inside viewGroup with the first four
     * ads, and a click on a slot opens that ad's link through jumpDetail.
     */
    private void displayTuijian(ViewGroup viewGroup, ArrayList<Advertisement> recommend) {

        // recommend must not be null, since size() is called before the try.
        if (recommend.size() == 0) {
            return;
        }

        // With fewer than four ads, get throws at the first missing index and the catch ends the
        // method; with two ads, slots 1 and 2 are filled and slots 3 and 4 keep their previous
        // content.
        try {

            Advertisement ad1 = recommend.get(0);
            ImageView img = (ImageView) viewGroup.findViewById(R.id.item_1_img);
            imageLoader.displayImage(ad1.getFileUrl(), img, imgOptions, null);
            final String link1 = ad1.getLinkUrl();
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link1);
                }
            });

            // Each link is copied into a final local so the click listener captures that ad's
            // value.
            Advertisement ad2 = recommend.get(1);
            ImageView img1 = (ImageView) viewGroup.findViewById(R.id.item_2_img);
            imageLoader.displayImage(ad2.getFileUrl(), img1, imgOptions, null);
            final String link2 = ad2.getLinkUrl();
            img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link2);
                }
            });

            Advertisement ad3 = recommend.get(2);
            ImageView img2 = (ImageView) viewGroup.findViewById(R.id.item_3_img);
            imageLoader.displayImage(ad3.getFileUrl(), img2, imgOptions, null);
            final String link3 = ad3.getLinkUrl();
            img2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link3);
                }
            });

            Advertisement ad4 = recommend.get(3);
            ImageView img3 = (ImageView) viewGroup.findViewById(R.id.item_4_img);
            imageLoader.displayImage(ad4.getFileUrl(), img3, imgOptions, null);
            final String link4 = ad4.getLinkUrl();
            img3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link4);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Same scheme as displayTuijian but with six slots, item_1_img to item_6_img, each made
     * clickable; a list shorter than six fills its leading slots and the catch stops at the first
     * missing index.
     */
    private void displayRecommend(ViewGroup viewGroup, ArrayList<Advertisement> recommend) {

        if (recommend.size() == 0) {
            return;
        }

        try {

            Advertisement ad1 = recommend.get(0);
            ImageView img = (ImageView) viewGroup.findViewById(R.id.item_1_img);
            imageLoader.displayImage(ad1.getFileUrl(), img, imgOptions, null);
            final String link1 = ad1.getLinkUrl();
            img.setClickable(true);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link1);
                }
            });

            Advertisement ad2 = recommend.get(1);
            ImageView img1 = (ImageView) viewGroup.findViewById(R.id.item_2_img);
            imageLoader.displayImage(ad2.getFileUrl(), img1, imgOptions, null);
            final String link2 = ad2.getLinkUrl();
            img1.setClickable(true);
            img1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link2);
                }
            });

            Advertisement ad3 = recommend.get(2);
            ImageView img2 = (ImageView) viewGroup.findViewById(R.id.item_3_img);
            imageLoader.displayImage(ad3.getFileUrl(), img2, imgOptions, null);
            final String link3 = ad3.getLinkUrl();
            img2.setClickable(true);
            img2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link3);
                }
            });

            Advertisement ad4 = recommend.get(3);
            ImageView img3 = (ImageView) viewGroup.findViewById(R.id.item_4_img);
            imageLoader.displayImage(ad4.getFileUrl(), img3, imgOptions, null);
            final String link4 = ad4.getLinkUrl();
            img3.setClickable(true);
            img3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link4);
                }
            });


            Advertisement ad5 = recommend.get(4);
            ImageView img4 = (ImageView) viewGroup.findViewById(R.id.item_5_img);
            imageLoader.displayImage(ad5.getFileUrl(), img4, imgOptions, null);
            final String link5 = ad5.getLinkUrl();
            img4.setClickable(true);
            img4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link5);
                }
            });


            Advertisement ad6 = recommend.get(5);
            ImageView img5 = (ImageView) viewGroup.findViewById(R.id.item_6_img);
            imageLoader.displayImage(ad6.getFileUrl(), img5, imgOptions, null);
            final String link6 = ad6.getLinkUrl();
            img5.setClickable(true);
            img5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpDetail(link6);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The reply comes back on handler, whose case 4 re-runs showDate.
     */
    private void getIndexList() {
        IndexEngine engine = new IndexEngine();
        JsonObjectRequest request = engine.getIndexList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    private ArrayList<Advertisement> homeBanners;
    private ArrayList<Advertisement> recommend;


    /**
     * The cached map holds lists under the keys "banner", "news", "recommend", "collectShuhua",
     * "collectZhenmu" and "collectTaoci"; a null or empty map sends the network request instead.
     */
    private void showDate() {
        IndexEngine engine = new IndexEngine();
        HashMap<String, List> indexListMap = engine.getIndexListOnDisk(this);
        if (indexListMap != null && !indexListMap.isEmpty()) {

            homeBanners = (ArrayList<Advertisement>) indexListMap.get("banner");
            newsListData = (ArrayList<CMSContent>) indexListMap.get("news");

            recommend = (ArrayList<Advertisement>) indexListMap.get("recommend");
            ArrayList<Advertisement> collectShuhua = (ArrayList<Advertisement>) indexListMap.get("collectShuhua");
            ArrayList<Advertisement> collectZhenmu = (ArrayList<Advertisement>) indexListMap.get("collectZhenmu");
            ArrayList<Advertisement> collectTaoci = (ArrayList<Advertisement>) indexListMap.get("collectTaoci");


            // initSlideImgs reads homeBanners.get(0), so it runs only when there is at least one
            // banner.
            if (!homeBanners.isEmpty()) {
                initSlideImgs();
            }

            ViewGroup viewGroup1 = (ViewGroup) findViewById(R.id.item_1);
            displayTuijian(viewGroup1, recommend);

            ViewGroup viewGroup2 = (ViewGroup) findViewById(R.id.item_2);
            displayRecommend(viewGroup2, collectShuhua);

            ViewGroup viewGroup3 = (ViewGroup) findViewById(R.id.item_3);
            displayRecommend(viewGroup3, collectZhenmu);

            ViewGroup viewGroup4 = (ViewGroup) findViewById(R.id.item_4);
            displayRecommend(viewGroup4, collectTaoci);

            // The copy of the first row at the end lets callbackNewsScoll return from the last row
            // to row 0 with no visible change.
            if (!newsListData.isEmpty()) {
                newsListData.add(newsListData.get(0));
            }
            newsFill();
            newsStart();

        } else {
            getIndexList();
        }
    }


    public void newsFill() {
        // Returning false leaves every touch to the list's own handling.
        newsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        newsAdapter = new ItemAdapterNews(this, newsListData);
        newsListView.setAdapter(newsAdapter);
        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The position maps straight into newsListData, including the appended copy, which
                // opens the same link as row 0.
                CMSContent cms = (CMSContent) newsAdapter.getItem(i);
                jumpToWebView(cms.getLinkUrl(), cms.getTitle());
            }
        });
    }


    /**
     * This is called from showDate and from onResume. Each call first removes a pending run of the
     * runnable, so only one ticker cycle runs.
     */
    public void newsStart() {
        newsStop();
        newsScoll.postDelayed(runnable, 3000);
    }

    /**
     * removeCallbacks removes every pending post of this runnable. It is called from onPause,
     * onStop, onDestroy and newsStart.
     */
    public void newsStop() {
        newsScoll.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        // The slider and ticker are stopped here and in onStop; onResume starts both again.
        super.onPause();
        Log.d(TAG, "onPause");

        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
        }
        newsStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
        }
        newsStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (mDemoSlider != null) {
            mDemoSlider.startAutoCycle();
        }

        newsStart();
    }

    @Override
    protected void onDestroy() {

        // The ticker is stopped before the requests are cancelled and the activity is torn down.
        newsStop();
        // Requests queued under TAG, the index list and the product recommendations, are cancelled
        // only here, so a reply that comes while the screen is stopped still fills it.
        AppController.getInstance().cancelRequests(TAG);

        super.onDestroy();
    }

    private void initGridTypeView() {

        int[] images = PROD_TYPES_ICONS;
        String[] menus = PROD_TYPES;

        // This local GridView is the category grid, separate from the gridview field that shows
        // recommended products.
        GridView gridview = (GridView) findViewById(R.id.GridView);
        ArrayList<HashMap<String, Object>> meumList = new ArrayList<>();
        // Each map pairs one icon with one label; SimpleAdapter binds the key "ItemImage" to
        // R.id.ItemImage and "ItemText" to R.id.ItemText.
        for (int i = 0; i < menus.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", images[i]);
            map.put("ItemText", menus[i]);
            meumList.add(map);
        }

        SimpleAdapter saItem = new SimpleAdapter(this, meumList, R.layout.icon_item, new String[]{"ItemImage", "ItemText"}, new int[]{R.id.ItemImage, R.id.ItemText});
        gridview.setAdapter(saItem);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                // getLoginUser runs before the branch; user is read only for position 8, to add
                // its auth key to the URL.
                getLoginUser();

                if (index == 8) {
                    jumpToWebView(Constants.IP + "/m/Article/Details/101?authkey=" + user.getAuthKey(), "藏品众筹");
                } else if (index == 9) {
                    jumpToWebView(Constants.IP + "/m/home/apply", "藏品定制");
                } else {
                    // The extra is put on the inherited intent field rather than on a new Intent,
                    // and animNextActivity then opens ProductTypeActivity for positions 0 to 7.
                    intent.putExtra("categoryIndex", index);

                    animNextActivity(ProductTypeActivity.class);
                }
            }
        });
    }


    /*************************************************
     * 加载幻灯片 Starts **************************************************/

    private SliderLayout mDemoSlider;

    public void initSlideImgs() {
        // Requires a non-empty homeBanners; the first banner's image is shown in sliderCover as a
        // still cover while the slider loads.
        final String imgurl1 = homeBanners.get(0).getFileUrl();
        imageLoader.displayImage(imgurl1, sliderCover, imgOptions, null);

        sliderCover.setVisibility(View.VISIBLE);
        mDemoSlider.setVisibility(View.VISIBLE);
        // A duration of 0 and a stopped auto-cycle keep the slider still while slides are added;
        // the delayed runnable below restores a 6000 ms cycle.
        mDemoSlider.setDuration(0);
        mDemoSlider.stopAutoCycle();

        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.addOnPageChangeListener(this);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

        for (Advertisement banner : homeBanners) {
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            String imgurl = banner.getFileUrl();
            textSliderView
                    .description("")
                    .image(imgurl)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());

            // Each slide's link is stored under "extra", and onSliderClick reads it back from
            // there.
            textSliderView.getBundle().putString("extra", banner.getLinkUrl());
            mDemoSlider.addSlider(textSliderView);
        }

        mDemoSlider.setCurrentPosition(0);

        // After 2000 ms the cover is hidden and auto-cycling begins, so the slider is revealed
        // only once its slides have had time to load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sliderCover.setVisibility(View.GONE);
                mDemoSlider.setDuration(6000);
                mDemoSlider.startAutoCycle();
            }
        }, 2000);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads the link stored by initSlideImgs and hands it to jumpDetail.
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

    /*************************************************
     * 加载幻灯片 Ends **************************************************/


    /*************************************************
     * 加载新闻动态 Starts **************************************************/

    public class ItemAdapterNews extends BaseAdapter {
        /**
         * Backs the news ticker list; a row's item id is the content id, and a click opens the
         * row's link in a web view.
         */
        private LayoutInflater mInflater;
        private List<CMSContent> mList = new ArrayList<CMSContent>();

        public ItemAdapterNews(Context context, List<CMSContent> recommendList) {
            this.mInflater = LayoutInflater.from(context);
            if (recommendList != null) {
                mList = recommendList;
            }
        }

        @Override
        public int getCount() {
            int count = 0;

            if (mList != null) {
                count = mList.size();
            } else {
                mList = new ArrayList<CMSContent>();
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return mList.get(i).getContentId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // A recycled row reuses the holder kept in its tag, so the title TextView is looked up
            // only once for each inflated row.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.item_news, null);

                viewHolder.news_title = (TextView) view.findViewById(R.id.news_title);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The title comes from the outer newsListData, which is the same list newsFill passes
            // in as mList.
            viewHolder.news_title.setText(newsListData.get(i).getTitle());

            // callbackNewsScoll overwrites this with the first child's measured height before each
            // scroll.
            scollDistance = view.getHeight();

            return view;
        }

        public class ViewHolder {
            public TextView news_title;
        }
    }

    /**
     * The reply comes back on handler, whose case 5 passes it to callbackProductRecommendList.
     */
    private void initGridView() {
        IndexEngine engine = new IndexEngine();
        JsonObjectRequest request = engine.productRecommendList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }
}
