/*
 * Drives the home tab: it sizes a header banner area to the screen width, builds a category icon
 * grid from disk, and fills the page from a cached map read through IndexEngine, sending a network
 * request tagged with TAG when that map is null or empty. The cached map feeds a banner slider, a
 * two-line news ticker, several image ad blocks and a recommended-products grid, whose images and
 * pages open jumpDetail with their link. onResume starts the slider cycle and the ticker; onPause,
 * onStop and onDestroy remove the ticker posts, and onStop also cancels queued requests. The
 * ticker alternates two runnables every 4000 ms, sharing newIndex, flag, newsLink and newsTitle
 * with animation and getNew.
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.engine.IndexEngine;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.view.MyGridView;
import com.lorvetix.view.MyScrollView;
import com.lorvetix.view.ScrollViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to its own slider for clicks and page changes, and to rootContent for scroll offsets
 * that show or hide the back-to-top button.
 */
public class TabIndexActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener,
		ScrollViewListener {
    /**
     * Serves both as the log tag and as the Volley request tag that onStop cancels.
     */
    public static final String TAG = TabIndexActivity.class.getSimpleName();
    /**
     * Container whose height initCreate derives from the screen width.
     */
    @ViewInject(R.id.wrapImage)
    private RelativeLayout wrapImage;

    /**
     * Recommended-products grid; it is looked up and given an adapter only when showZSTJList finds
     * entries.
     */
    private MyGridView gridview;
    private ItemAdapter adapter;
    private SliderLayout mDemoSlider ;

    /**
     * Still image of the first banner, laid over the slider for its first 2000 ms; see
     * initSlideImgs.
     */
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;

    // 历史试用 活动
    @ViewInject(R.id.my_1_img)
    private ImageView my_1_img;
    @ViewInject(R.id.my_2_img)
    private ImageView my_2_img;
    @ViewInject(R.id.my_3_img)
    private ImageView my_3_img;
    @ViewInject(R.id.my_4_img)
    private ImageView my_4_img;
    @ViewInject(R.id.my_5_img)
    private ImageView my_5_img;
    @ViewInject(R.id.my_6_img)
    private ImageView my_6_img;

    @Override
    protected void initCreate() {
        // The layout must be set before findViewById and ViewUtils.inject, since both look views
        // up in it.
        setContentView(R.layout.ui_tab_index);
        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        // The slider stays INVISIBLE until initSlideImgs runs, which happens only when cached
        // banners exist.
        mDemoSlider.setVisibility(View.INVISIBLE);
        // 注入控件
        ViewUtils.inject(this);
        // Shared by every displayImage call in this class: the product placeholder covers loading,
        // empty URL and failure, and RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
        imgOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default).showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // Keeps a 720:220 ratio to the display width, e.g. 1080 px wide gives 1080*220/720 = 330
        // px; multiplying first matters, because 220/720 in integer math is 0.
        int h = width * 220 / 720;
        wrapImage.getLayoutParams().height = h;

        initGridTypeView(); //加载商品分类. 图标形式
        // Either fills every content area from the cache or, with no cache, only sends the network
        // request.
        loadDateAndshowDate();//初始化网络获取数据。
        //TODO：为什么下面的代码要写在初始化里面呢？？？
        EditText search_input = (EditText) TabIndexActivity.this.findViewById(R.id.search_input);
        // A tap that just gives the field focus reaches the focus listener, and taps on an already
        // focused field reach this click listener, so between them every tap opens the search
        // page.
        search_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToSearchPage();
            }
        });

        search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    jumpToSearchPage();
                }
            }
        });


        // rootContent is injected by ViewUtils.inject above, so this must stay after it; scroll
        // offsets then arrive in onScrollChanged.
        rootContent.setScrollViewListener(this);
    }


    // 新闻滚动条的，动画效果
    public void animation() {
        // Steps back one so the ticker restarts on the entry shown last: after getNew returned
        // entry 2, newIndex is 3, becomes 2, and entry 2 shows again. If newIndex had wrapped to 0
        // it becomes -1, getNew clamps it to 0 and entry 0 shows, which on the cache path equals
        // the copy of entry 0 at the list's end.
        newIndex--;
        CMSContent c = getNew();
        // Both lines start on the same entry; runnable2, posted DELAYED ms later, then brings in
        // the following one.
        news_title1.setText(c.getTitle());
        news_title2.setText(c.getTitle());
        //set new link
        newsLink = c.getLinkUrl();
        newsTitle = c.getTitle();
        newsScoll2.postDelayed(runnable2, DELAYED);
    }
    /**
     * Returns the entry at newIndex and advances it, wrapping to 0 after the last entry; a
     * negative index is first clamped to 0. With a null or empty list it returns a new CMSContent
     * and leaves newIndex at its clamped value. For A,B,C,A successive calls return A,B,C,A,A,B
     * while newIndex goes 1,2,3,0,1,2.
     */
    private CMSContent getNew() {
    	if(newIndex<0){
    		newIndex = 0;
    	}
    	CMSContent content;
    	if(newsListData==null||newsListData.isEmpty()){
            content = new CMSContent();
    	}else{
    		content = newsListData.get(newIndex);
    		newIndex++;
    		if(newIndex>=newsListData.size()){
    			newIndex=0;
    		}
    	}
    	return content;
	}
    //需要在OnPause和OnStop的时候调用
    public void newsStop(){
        // Either runnable can be the pending one, depending on flag, so both handlers are cleared.
        newsScoll2.removeCallbacks(runnable2);
        newsScoll3.removeCallbacks(runnable3);
    }
    /**
     * Link and title of the ticker entry most recently set into a TextView; animation and both
     * runnables rewrite them.
     */
    String newsLink = "";
    String newsTitle = "";
    // 新闻下标
    int newsPosition;
    // 新闻滚动条距离
    int scollDistance;
    /**
     * Stays null when the cache is empty; getNew then treats it like an empty list, so the ticker
     * still runs.
     */
    List<CMSContent> newsListData = null;
    /**
     * Replaced in initGridTypeView by the categories read from disk.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();

    public void jumpToSearchPage(){
    	Intent intent = new Intent();
    	intent.setClass(TabIndexActivity.this, SearchProductActivity.class);
    	startActivity(intent);
    	// overridePendingTransition has to follow startActivity to replace the default transition
    	// with tran_next_in/out.
    	overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    public TabIndexActivity() {
        super();
    }

    /**
     * Fills the slots item_1_img to item_4_img inside viewGroup in order. ads must be non-null,
     * since size() is called outside the try. With two entries, slots 1 and 2 are filled, get(2)
     * throws IndexOutOfBoundsException, the catch swallows it, and slots 3 and 4 keep what they
     * had; an empty list returns before any slot changes.
     */
    private void displayTuijian(ViewGroup viewGroup, ArrayList<Advertisement> ads) {
		if (ads.size() == 0) {
			return;
		}
		try {
            Advertisement ad1 = ads.get(0);
			ImageView img = (ImageView) viewGroup.findViewById(R.id.item_1_img);
			imageLoader.displayImage(ad1.getFileUrl(), img, imgOptions, null);
			// The link is copied into a final local, so the listener keeps this entry's URL even
			// if the list is changed later.
			final String link1 = ad1.getLinkUrl();
            img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link1);
				}
			});

            Advertisement ad2 = ads.get(1);
			ImageView img1 = (ImageView) viewGroup.findViewById(R.id.item_2_img);
			imageLoader.displayImage(ad2.getFileUrl(), img1, imgOptions, null);
			final String link2 = ad2.getLinkUrl();
			img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link2);
				}
			});

            Advertisement ad3 = ads.get(2);
			ImageView img2 = (ImageView) viewGroup.findViewById(R.id.item_3_img);
			imageLoader.displayImage(ad3.getFileUrl(), img2, imgOptions, null);
			final String link3 = ad3.getLinkUrl();
			img2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link3);
				}
			});

            Advertisement ad4 = ads.get(3);
			ImageView img3 = (ImageView) viewGroup.findViewById(R.id.item_4_img);
			imageLoader.displayImage(ad4.getFileUrl(), img3, imgOptions, null);
			final String link4 = ad4.getLinkUrl();
			img3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link4);
				}
			});

		} catch (Exception e) {

		}
	}
    
    /**
     * Same in-order filling as displayTuijian but over seven slots, each also made clickable; with
     * five entries, slots 1 to 5 are filled and get(5) ends the run inside the catch.
     */
    private void displayRecommend(ViewGroup viewGroup, ArrayList<Advertisement> ads) {
		if (ads.size() == 0) {
			return;
		}
		try {
            Advertisement ad1 = ads.get(0);
			ImageView img = (ImageView) viewGroup.findViewById(R.id.item_1_img);
			imageLoader.displayImage(ad1.getFileUrl(), img, imgOptions, null);
			final String link1 = ad1.getLinkUrl();
			img.setClickable(true);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link1);
				}
			});

            Advertisement ad2 = ads.get(1);
			ImageView img1 = (ImageView) viewGroup.findViewById(R.id.item_2_img);
			imageLoader.displayImage(ad2.getFileUrl(), img1, imgOptions, null);
			final String link2 = ad2.getLinkUrl();
			img1.setClickable(true);
			img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link2);
				}
			});

            Advertisement ad3 = ads.get(2);
			ImageView img2 = (ImageView) viewGroup.findViewById(R.id.item_3_img);
			imageLoader.displayImage(ad3.getFileUrl(), img2, imgOptions, null);
			final String link3 = ad3.getLinkUrl();
			img2.setClickable(true);
			img2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link3);
				}
			});

            Advertisement ad4 = ads.get(3);
			ImageView img3 = (ImageView) viewGroup.findViewById(R.id.item_4_img);
			imageLoader.displayImage(ad4.getFileUrl(), img3, imgOptions, null);
			final String link4 = ad4.getLinkUrl();
			img3.setClickable(true);
			img3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link4);
				}
			});

			 Advertisement ad5 = ads.get(4);
				ImageView img4 = (ImageView) viewGroup.findViewById(R.id.item_5_img);
				imageLoader.displayImage(ad5.getFileUrl(), img4, imgOptions, null);
				final String link5 = ad5.getLinkUrl();
				img4.setClickable(true);
				img4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(link5);
					}
				});

                Advertisement ad6 = ads.get(5);
				ImageView img5 = (ImageView) viewGroup.findViewById(R.id.item_6_img);
				imageLoader.displayImage(ad6.getFileUrl(), img5, imgOptions, null);
				final String link6 = ad6.getLinkUrl();
				img5.setClickable(true);
				img5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(link6);
					}
				});

                Advertisement ad7 = ads.get(6);
			ImageView img6 = (ImageView) viewGroup.findViewById(R.id.item_7_img);
			imageLoader.displayImage(ad7.getFileUrl(), img6, imgOptions, null);
			final String link7 = ad7.getLinkUrl();
			img6.setClickable(true);
			img6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpDetail(link7);
				}
			});
		} catch (Exception e) {

		}
	}
    
    /* 显示展示的列表 */
	public void showZSTJList() {
		// Only a non-empty list wires the grid; otherwise recommendList is replaced by an empty
		// list, so later readers such as ItemAdapter never see null. The click handler reads
		// recommendList at click time, matching the list the adapter shows.
		if (recommendList != null && !recommendList.isEmpty()) {
			gridview = (MyGridView) findViewById(R.id.pull_refresh_grid_index);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					jumpDetail(recommendList.get(position).getLinkUrl());
				}
			});

			// recommendList itself is passed, so the adapter's mList and this field name the same
			// list.
			adapter = new ItemAdapter(this, recommendList);
			gridview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

		} else {
			recommendList = new ArrayList<Advertisement>();
		}
	}

    /* 获取首页列表api */
	private void getIndexList() {
		// Tagged with TAG so the cancelRequests call in onStop can drop it while queued.
		IndexEngine engine = new IndexEngine();
        JsonObjectRequest request = engine.getIndexList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
	}
    /* 加载主页数据 */
	private void loadDateAndshowDate() {
		IndexEngine engine = new IndexEngine();
		// The map is keyed by section name; null or empty means no cache, and the network request
		// is sent instead.
		HashMap<String, List> map = engine.getIndexListOnDisk(this);
		if (map != null && !map.isEmpty()) {
            // banner, news and collectYpggt are dereferenced below without null checks, and the
            // lists handed to displayTuijian and displayRecommend must be non-null too, so a
            // non-empty cache map is expected to hold all of these keys.
            homeBanners = (ArrayList<Advertisement>) map.get("banner");
			newsListData = (ArrayList<CMSContent>) map.get("news");
            recommend = (ArrayList<Advertisement>) map.get("recommend");
            final ArrayList<Advertisement> collectShuhua = (ArrayList<Advertisement>) map.get("collectShuhua");
            final ArrayList<Advertisement> collectZhenmu = (ArrayList<Advertisement>) map.get("collectZhenmu");
            final ArrayList<Advertisement> collectTaoci = (ArrayList<Advertisement>) map.get("collectTaoci");
            final ArrayList<Advertisement> collectCcshy = (ArrayList<Advertisement>) map.get("ccshy");
            final ArrayList<Advertisement> collectYpggt = (ArrayList<Advertisement>) map.get("collectYpggt");
			// 显示历史试用
			syzq = (ArrayList<Advertisement>) map.get("syzq");
			// The six images are filled and made tappable only when at least six entries exist.
			// Fewer than six leaves all of them on their default drawable, with no click.
			if (syzq != null && syzq.size() >= 6) {
				imageLoader.displayImage(syzq.get(0).getFileUrl(), my_1_img, imgOptions, null);
				imageLoader.displayImage(syzq.get(1).getFileUrl(), my_2_img, imgOptions, null);
				imageLoader.displayImage(syzq.get(2).getFileUrl(), my_3_img, imgOptions, null);
				imageLoader.displayImage(syzq.get(3).getFileUrl(), my_4_img, imgOptions, null);
				imageLoader.displayImage(syzq.get(4).getFileUrl(), my_5_img, imgOptions, null);
				imageLoader.displayImage(syzq.get(5).getFileUrl(), my_6_img, imgOptions, null);

				my_1_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(0).getLinkUrl());
					}
				});
				my_2_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(1).getLinkUrl());
					}
				});
				my_3_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(2).getLinkUrl());
					}
				});
				my_4_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(3).getLinkUrl());
					}
				});
				my_5_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(4).getLinkUrl());
					}
				});
				my_6_img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(syzq.get(5).getLinkUrl());
					}
				});
			}

			// Only the first collectYpggt entry is used, for banner1; any further entries are
			// ignored.
			if (collectYpggt.size() > 0) {
                Advertisement ad = collectYpggt.get(0);
				ImageView banner1 = (ImageView) findViewById(R.id.banner1);
				imageLoader.displayImage(ad.getFileUrl(), banner1, imgOptions, null);
				final String link1 = ad.getLinkUrl();
				banner1.setClickable(true);
				banner1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpDetail(link1);
					}
				});
			}

			 // Null when the cache has no zstj entry; showZSTJList then replaces it with an empty
			 // list.
			 recommendList = (ArrayList<Advertisement>) map.get("zstj");

			// The slider is built from homeBanners, which was read from the cache above; with no
			// banners it stays hidden.
			if (!homeBanners.isEmpty()) {
				initSlideImgs();
			}
			// Each block is its own ViewGroup holding the same child ids, so slots are looked up
			// inside the given group rather than across the whole layout.
			displayTuijian((ViewGroup) findViewById(R.id.item_1), recommend);
			displayRecommend((ViewGroup) findViewById(R.id.item_2), collectShuhua);
			displayRecommend((ViewGroup) findViewById(R.id.item_3), collectZhenmu);
			displayRecommend((ViewGroup) findViewById(R.id.item_4), collectTaoci);
			displayRecommend((ViewGroup) findViewById(R.id.item_5), collectCcshy);
			// A,B,C becomes A,B,C,A; the copy counts in size(), so getNew wraps only after four
			// entries.
			if (!newsListData.isEmpty()) {
				newsListData.add(newsListData.get(0));// 首尾元素相同
			}
			showZSTJList();
		} else {
			getIndexList();
		}
	}
    
    @Override
	protected void onPause() {
        super.onPause();
		Log.d(TAG, "onPause");
		if (mDemoSlider != null) {
			mDemoSlider.stopAutoCycle();
        }
		// Empties the image loader's in-memory bitmaps; images shown later are read again from the
		// disk cache or the network.
		ImageLoader.getInstance().clearMemoryCache();
        newsStop();
	}

	@Override
	protected void onStop() {
		// Repeats the stops from onPause, then cancels every request tagged TAG from getIndexList
		// or initGridView.
		super.onStop();
		Log.d(TAG, "onStop");
		if (mDemoSlider != null) {
			mDemoSlider.stopAutoCycle();
        }
        newsStop();
        //取消请求
        AppController.getInstance().cancelRequests(TAG);
	}

	@Override
	protected void onResume() {
		// animation posts runnable2 afresh, which is why onPause and onStop must have removed the
		// earlier posts; otherwise two ticker chains would run side by side.
		super.onResume();
		Log.d(TAG, "onResume");
		if (mDemoSlider != null) {
			mDemoSlider.startAutoCycle();
		}
        animation();// 首页新闻滚动条
	}

	@Override
	protected void onDestroy() {
        // Removes pending ticker posts before the superclass teardown, so no queued runnable runs
        // against this activity after it is destroyed.
        newsStop();
		super.onDestroy();
	}

	/**
	 * Reads the root categories from disk synchronously; this local gridview is separate from the
	 * gridview field that showZSTJList sets. A tap stores the tapped position as categoryIndex on
	 * the intent member from BaseActivity before animNextActivity is called with
	 * ProductTypeActivity.
	 */
	private void initGridTypeView() {
		ProductCategoriesEngine engine = new ProductCategoriesEngine();
		categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
		GridView gridview = (GridView) findViewById(R.id.GridView);
		CategoriesItemAdapter saItem = new CategoriesItemAdapter(this, categoriesRoot);
		gridview.setAdapter(saItem);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				intent.putExtra("categoryIndex", index);
				animNextActivity(ProductTypeActivity.class);
			}

		});
	}

	/**
	 * Requires a non-empty homeBanners. Slides are added with transition duration 0 and cycling
	 * stopped; 2000 ms later the cover is hidden, the duration set to 6000 ms and auto cycling
	 * started. Each slide keeps its link under the bundle key extra, which onSliderClick reads
	 * back.
	 */
	public void initSlideImgs() {
        //这段加载图片是有用的, 用来设置sliderCover的图片, 等slider初始化完成后, 隐藏sliderCover
        imageLoader.displayImage(homeBanners.get(0).getFileUrl(), sliderCover, imgOptions, null);
		sliderCover.setVisibility(View.VISIBLE);
		mDemoSlider.setVisibility(View.VISIBLE);
        mDemoSlider.setDuration(0);
		mDemoSlider.stopAutoCycle();
		mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		mDemoSlider.addOnPageChangeListener(this);//页面变化的监听事件
		mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

        for (Advertisement a : homeBanners) {
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            String imgurl = a.getFileUrl();
            textSliderView.description("")
                    .image(imgurl)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", a.getLinkUrl());
            // 添加图片
            mDemoSlider.addSlider(textSliderView);
        }
        mDemoSlider.setCurrentPosition(0);//设置初始显示哪个图片!
        // Created on the UI thread, so the runnable runs there; it is not removed in onPause or
        // onStop, so it still fires if the activity stops within the 2000 ms.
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
		// Reads back the link that initSlideImgs stored for this slide.
		String data = (String) slider.getBundle().get("extra");
		jumpDetail(data);
	}

    @Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

    @Override
	public void onPageSelected(int position) {
		Log.d(TAG, "Page Changed: " + position);
	}

    @Override
	public void onPageScrollStateChanged(int state) {

	}

    /* 获取推荐商品 */
	private void initGridView() {
		IndexEngine engine = new IndexEngine();
        // Tagged with TAG like getIndexList, so onStop cancels it as well.
        JsonObjectRequest request = engine.productRecommendList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
	}

	private final static int COUNT= 180;
    int newIndex;
    /**
     * Starts empty, is replaced from the cache key zstj and possibly again by showZSTJList;
     * ItemAdapter reads it directly.
     */
    List<Advertisement> recommendList = new ArrayList<Advertisement>();
    public final static int PAGE_SIZE=  40;

    /**
     * The six image listeners read this field when tapped, not when they are set.
     */
    private ArrayList<Advertisement> syzq;
    private ArrayList<Advertisement> homeBanners;
    private ArrayList<Advertisement> recommend;

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // Shown only past 5000 px of vertical scroll; exactly 5000 keeps it hidden.
        if (y > 5000) {
            backTop.setVisibility(View.VISIBLE);
        } else {
            backTop.setVisibility(View.GONE);
        }
    }

    @ViewInject(R.id.backTop)
    private ImageButton backTop;
    @ViewInject(R.id.rootContent)
    private MyScrollView rootContent;

    @OnClick(R.id.backTop)
    public void onclickBackTop(View v) {
        // After the smooth scroll, onScrollChanged hides this button once y falls to 5000 or
        // below.
        rootContent.smoothScrollTo(0, 0);
    }
    @OnClick(R.id.barcode)
    public void onclickImgBarcodeClick(View v) {
        Intent intent = new Intent();
        intent.setClass(TabIndexActivity.this, BarcodeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    @OnClick(R.id.barcode2)
    public void onclickMailClick(View v) {
        Intent intent = new Intent();
        intent.setClass(TabIndexActivity.this, MailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    /**
     * Picks which runnable each ticker step posts next: true posts runnable3 and sets false, false
     * posts runnable2 and sets true. Starting true, the order is runnable2, runnable3, runnable2
     * and so on. After a stop with flag false, animation posts runnable2, which posts runnable2
     * again before runnable3 resumes, so the order follows flag, not the runnable that ran last.
     */
    boolean flag = true;

    public final int WHAT_SCOLL = 2;
    /**
     * Pause in ms between ticker steps; the slide itself takes DELAYED_TRANSLATE of the following
     * step.
     */
    final int DELAYED = 4000; // 延迟4秒进行切换

    private Handler newsScoll2 =new Handler();
    /**
     * Slides news_title1 up 100 px out of view and hides it at the end, while news_title2 takes
     * the next entry and slides up from 100 px below into place; ABSOLUTE deltas are pixels and
     * both slides run together. newsLink and newsTitle switch to the entry now on news_title2.
     */
    private Runnable runnable2 = new Runnable() {
        public void run() {
            TranslateAnimation myAnimation_Translate1 = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,-0, Animation.ABSOLUTE, -100);
            myAnimation_Translate1.setDuration(DELAYED_TRANSLATE);
            myAnimation_Translate1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    news_title1.setVisibility(View.GONE); // 设置标签不可见
                }
            });
            news_title1.startAnimation(myAnimation_Translate1); // 开始动画
            // 重设文字
            CMSContent c = getNew();
            news_title2.setText(c.getTitle());
            newsLink = c.getLinkUrl(); // set new link
            newsTitle = c.getTitle();

            news_title2.setVisibility(View.VISIBLE);
            // 重设为最初位置 以便为任务3做准备
            TranslateAnimation myAnimation_Translate2 = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0);
            myAnimation_Translate2.setDuration(DELAYED_TRANSLATE);
            myAnimation_Translate2.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            news_title2.startAnimation(myAnimation_Translate2); // 开始动画
            if (flag) {
                flag = false;
                newsScoll3.postDelayed(runnable3, DELAYED);
            } else {
                flag = true;
                newsScoll2.postDelayed(runnable2, DELAYED);
            }
        }
    };
    /**
     * Length in ms of every ticker slide in both runnables.
     */
    final int DELAYED_TRANSLATE = 500;
    private Handler newsScoll3 =new Handler();
    /**
     * Mirror of runnable2: news_title1 takes the next entry and slides up from 100 px below, made
     * visible as its animation starts, while news_title2 slides up out of view and is set GONE at
     * the end.
     */
    private Runnable runnable3  = new Runnable() {
        public void run() {
            // 重设文字
            CMSContent c = getNew();
            news_title1.setText(c.getTitle());
            //set new link
            newsLink = c.getLinkUrl();
            newsTitle = c.getTitle();

            // 实现向上滚动
            TranslateAnimation myAnimation_Translate1 = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0);
            myAnimation_Translate1.setDuration(DELAYED_TRANSLATE); // 操作1完成
            myAnimation_Translate1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    news_title1.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            news_title1.startAnimation(myAnimation_Translate1); // 操作2开始

            news_title2.setVisibility(View.VISIBLE);
            TranslateAnimation myAnimation_Translate2 = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -100);

            myAnimation_Translate2.setDuration(DELAYED_TRANSLATE);
            myAnimation_Translate2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    news_title2.setVisibility(View.GONE);
                }
            });
            news_title2.startAnimation(myAnimation_Translate2);
            // 准备动画2，同步进行准备工作
            if (flag) {
                flag = false;
                newsScoll3.postDelayed(runnable3, DELAYED);
            } else {
                flag = true;
                newsScoll2.postDelayed(runnable2, DELAYED);
            }
        }
    };

    public Handler handler=new Handler(){ // 返回信息处理
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
            }
        }
    };

    @ViewInject(R.id.news_title2)
    private TextView news_title2;
    @ViewInject(R.id.news_title1)
    private TextView news_title1;
    /**
     * Backs the recommended-products grid. getCount, getItem and getItemId read the activity's
     * recommendList while getView reads mList; showZSTJList hands in recommendList itself, so both
     * name one list as long as the field is not reassigned.
     */
    public class ItemAdapter extends BaseAdapter{

        private List<Advertisement> mList = new ArrayList<Advertisement>();
        private LayoutInflater mInflater;

        public class ViewHolder{
            public ImageView img;
            public TextView title;
            public TextView price;
        }

        public ItemAdapter(Context context, List<Advertisement> recommendList) {
            mInflater = LayoutInflater.from(context);
            if (recommendList != null) {
                mList = recommendList;
            }
        }

        @Override
        public int getCount() {
            return recommendList.size();
        }

        @Override
        public Object getItem(int position) {
            return recommendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return recommendList.get(position).getAdvertisementId() ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated once and then reused; the ViewHolder in its tag keeps the child
            // lookups, so findViewById runs only on inflation.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_search_prd, null);
               holder.img = (ImageView) convertView.findViewById(R.id.prod_img);
                holder.title = (TextView) convertView.findViewById(R.id.prod_title);
                holder.price = (TextView) convertView.findViewById(R.id.prod_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The {0} placeholder in the URL is replaced with T350X350_ before loading; a URL
            // without it is loaded as it is.
            String img = mList.get(position).getFileUrl().replace("{0}","T350X350_");
            imageLoader.displayImage(img, holder.img, imgOptions, null);
            holder.title.setText(mList.get(position).getAdvertisementTitle());
            holder.price.setText(mList.get(position).getPrice());
            return convertView;
        }

    }

    /**
     * Backs the category icon grid. Every read uses mList, which stays an empty list when null is
     * passed in, so the grid then shows nothing; item ids are each category's parentId.
     */
    public class CategoriesItemAdapter extends BaseAdapter{

        private List<ProductCategories> mList = new ArrayList<ProductCategories>();
        private LayoutInflater mInflater;

        public class ViewHolder{
            public ImageView ItemImage;
            public TextView ItemText;
        }

        public CategoriesItemAdapter(Context context, List<ProductCategories> recommendList) {
            mInflater = LayoutInflater.from(context);
            if (recommendList != null) {
                mList = recommendList;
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
            return mList.get(position).getParentId() ;
        }
        //单元格载入
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.icon_item, null);
                holder.ItemImage =  (ImageView)convertView.findViewById(R.id.ItemImage);
                holder.ItemText = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            imageLoader.displayImage(mList.get(position).getImageUrl(), holder.ItemImage, imgOptions, null);
            holder.ItemText.setText(mList.get(position).getTypeName());
            return convertView;
        }
    }

    /**
     * List adapter for news rows. Counts come from mList, but getView takes each title from the
     * activity's newsListData at the same position.
     */
    public class ItemAdapterNews extends BaseAdapter {
        private List<CMSContent> mList = new ArrayList<CMSContent>();
        private LayoutInflater mInflater;

        public class ViewHolder {
            public TextView news_title;
        }

        public ItemAdapterNews(Context context, List<CMSContent> recommendList) {
            mInflater = LayoutInflater.from(context);
            if (recommendList != null) {
                mList = recommendList;
            }
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                mList = new ArrayList<CMSContent>();
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mList.get(position).getContentId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_news, null);
                holder.news_title = (TextView) convertView.findViewById(R.id.news_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.news_title.setText(newsListData.get(position).getTitle());
            // A newly inflated row has not been laid out yet, so its height reads 0 at this point;
            // a recycled row gives its measured height.
            scollDistance = convertView.getHeight();
            return convertView;
        }
    }

    @OnClick(R.id.navi_tijiao)
    public void onclickQF(View v) {
        jumpToQF();
    }

	/**
	 * 重写OnKeydown事件
	 */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sends the exit broadcast only on its first press, so held-key repeats send
		// nothing more. Back is consumed, so it never finishes this activity directly; other keys
		// (volume) keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent msgIntent = new Intent("BROADCAST_EXIT");
			sendBroadcast(msgIntent);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

    public void onClickTestButton(View v){
		String url;
		url = Constants.test_url;
		jumpToWebView(url, "");
	}

    @OnClick({ R.id.zhenping, R.id.kuaixun, R.id.kuaixun_img })
    public void onClickKuaixun(View v) {
        String url;
        url = Constants.kuaiXunURL(this);
        jumpToWebView(url, "最新快讯");
    }
}
