/*
 * Shows the detail page of one rental item. onCreate reads the item id from the "ieid" extra and
 * asks ProductsEngine for the detail, and both kinds of network answer come back through the
 * shared handler, which routes them by message code to one of two callbacks. The detail callback
 * stores the product, its image list, favorite and review in fields, fills the views and then asks
 * for the review list, whose callback shows the first listed reviewer. The click handlers read
 * these same fields, so most of them depend on the detail having arrived. Requests are tagged with
 * TAG so that onStop can cancel them.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Favorite;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.engine.ProductReviewEngine;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChuZuActivity extends BaseActivity implements
        BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    /**
     * Used both as the log tag and as the request-queue tag, so onStop can cancel all of this
     * screen's queued requests with one call.
     */
    public final static String TAG = ProductChuZuActivity.class.getSimpleName();
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.user_time)
    private TextView user_time;
    @ViewInject(R.id.publis_date)
    private TextView publis_date;
    @ViewInject(R.id.info)
    private TextView proInfo;
    @ViewInject(R.id.title)  
    private TextView proTitle;
    @ViewInject(R.id.size_tv)
    private TextView size_tv;
    @ViewInject(R.id.price)
    private TextView proPrice;
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;    
    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;    
    @ViewInject(R.id.enterHall)
    private Button enterHall;			
    private SliderLayout mDemoSlider;
    boolean flag = false;
    /**
     * Starts as an empty Product and is replaced when the detail callback runs, so the first
     * getComment call from onResume uses this empty object's id.
     */
    Product product = new Product();
    /**
     * Stays null until the detail arrives; onclickShare and onRestart use null here to mean the
     * detail is not loaded yet.
     */
    List<String> homeBanners;
    Favorite favorite;
    /**
     * Read from the "ieid" intent extra and is 0 when that extra is absent.
     */
    int proid;
    int hallId;
    ProductReview productReview;

    DisplayImageOptions imgOptions;
    /**
     * Set to this at the start of onCreate and used as the Context for injection, intents and
     * slider views, and cast back to register this class as a slider listener.
     */
    public Activity activity;

    /**
     * 处理网络请求回调：7 为评论列表，10 为商品详情
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    callbackGetProductReviewsByPId(msg);
                    break;
                case 10:
                    callbackgGetProductData(msg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ACTION_DIAL opens the dialer with Constants.PHONE filled in, and the user still has to press
     * call; unlike onclickCallPhone, no login is required.
     */
    @OnClick(2131165417)
    public void onclickBuy(View v) {

        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + Constants.PHONE);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * 联系谈论，打开聊天的对话框
     * @param v
     */
    @OnClick(R.id.talk)
    public void onclickChat(View v) {
        // A logged-out user only gets a toast. Otherwise the extras pass the seller's nickname and
        // id, the item id and name, and the supplier id as "hallId" so that ChatUI can open the
        // matching conversation.
        if (!isLogin())
            showToast(getString(R.string.login_hint));
        else {
            Intent i = new Intent();
            i.setClass(this, ChatUI.class);
            i.putExtra("nickname", product.getNickname());
            i.putExtra("userId", product.getUserId());
            i.putExtra("proid", product.getId());
            i.putExtra("hallId", product.getSupplierId());
            i.putExtra("proName", product.getName());
            this.startActivity(i);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }
    /**
     * 分享
     * @param view
     */
    @OnClick(R.id.share)
    private void onclickShare(View view) {
        // Nothing to share until the detail has arrived.
        if (homeBanners == null) {
            return;
        }
        String url = Constants.IP + "/m/Product/Detail/" + product.getId();
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("『收藏兑线』 " + product.getName());
        oks.setTitleUrl(url);
        String text = product.getDescription().replace("&nbsp;", "").trim();
        // The description has "&nbsp;" removed and is trimmed, then cut to at most 30 characters
        // for the share text. A 50-character text keeps its first 30, and a 12-character text
        // stays whole.
        int len = text.length() > 30 ? 30 : text.length();
        text = text.substring(0, len);
        oks.setText("『收藏兑线』 " + text);
        // The cover URL is built the same way as in initSlideImgs: the "{0}" placeholder becomes
        // the size prefix and Constants.IP is put in front, so "/img/{0}a.jpg" becomes
        // Constants.IP + "/img/T350X350_a.jpg".
        String imgurlCover = homeBanners.get(0).replace("{0}", "T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        oks.setImageUrl(imgurlCover);
        oks.setUrl(url);
        oks.setComment("收藏兑线全国最大收藏平台");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(url);
        oks.show(this);
    }
    /**
     * 回退
     * @param v
     */
    @OnClick(R.id.backBtn)
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * 打电话
     * @param v
     */
    @OnClick(R.id.call)
    public void onclickCallPhone(View v) {
        // Unlike chat, a logged-out user is also sent to LoginActivity, not just shown a toast.
        if (!isLogin()) {
            showToast("请您先登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // The number is trimmed before the check, so a phone made only of spaces counts as not
            // provided.
            if (product==null || product.getTelPhone().trim().equals("")) {
                showToast("藏家未提供电话");
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + product.getTelPhone());
                intent.setData(data);
                startActivity(intent);
            }

        }
    }

    /**
     * 单个商品的评论
     * @param v
     */
    @OnClick(R.id.more_comment)
    public void onclickMoreComment(View v) {
        // The hint shows only when the user is logged out and the item has no comments. A
        // logged-out user can still open an item with 3 comments, and a logged-in user can always
        // open the list.
        if (!isLogin() && product.getCommentCount() <= 0)
            showToast(getString(R.string.login_hint));
        else {
            Intent i = new Intent();
            i.putExtra("proid", product.getId());
            i.setClass(this, CommentActivity.class);
            this.startActivity(i);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    @OnClick(R.id.enterHall)
    public void onclickEnterHall(View v) {
        // The supplier id of the loaded product becomes the "hallId" that HallActivity opens.
        if (product != null) {
            Intent intent = new Intent();
            intent.putExtra("hallId", product.getSupplierId());
            intent.setClass(activity, HallActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "initCreate!!!!!!!!");
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_chuzu);
        user = AccountUtils.getLoginUser(activity);
        // The slider is looked up by hand and kept hidden until initSlideImgs decides whether
        // there are enough images to show it.
        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        mDemoSlider.setVisibility(View.INVISIBLE);

        // Injection runs after setContentView so the @ViewInject fields and @OnClick methods bind
        // to views of the inflated layout.
        ViewUtils.inject(activity);
        proid = getIntent().getIntExtra("ieid", 0);
        // Loading, empty and failed images all show the default product drawable. Images are
        // cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of the 4 used
        // by ARGB_8888.
        imgOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The progress dialog opened here is closed in callbackgGetProductData, on both the found
        // and the removed path.
        getProductData();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause!!!!!!!!!!!!!!");
        super.onPause();
        // Auto-cycling stops while the screen is paused and resumes in onResume.
        if (mDemoSlider != null)
            mDemoSlider.stopAutoCycle();
    }

    @Override
    protected void initCreate() {
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());
        super.onResume();
        // The review summary is fetched again each time the screen returns to the foreground, for
        // example after coming back from CommentActivity.
        getComment();
        if (mDemoSlider != null)
            mDemoSlider.startAutoCycle();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A detail request that onStop cancelled before its answer came is sent again.
        if (homeBanners == null)
            getProductData();
    }

    /**
     * 获取评论
     */
    private void getComment() {
        ProductReviewEngine engine = new ProductReviewEngine();
        JsonObjectRequest request = engine.getProductReviewsByPId(handler, product.getId(), 1, 1);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!!!!!!!!!!");
        super.onStop();
        // This cancels every pending request tagged TAG, including a detail request that has not
        // been answered; onRestart sends that request again.
        AppController.getInstance().cancelRequests(TAG);
    }

    /**
     * The response is a serialized HashMap with "product", "favorite" and "productReview" entries.
     * A null map is treated as a removed item, so the screen shows a toast and closes.
     */
    public void callbackgGetProductData(Message msg) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> productInfo = (HashMap<String, Object>) msg.getData().getSerializable("response");
        promptManager.closeProgressDialog();
        if (productInfo == null) {
            ToastUtil.showToast("藏品已下架");
            finish();
        } else {
            product = (Product) productInfo.get("product");
            homeBanners = product.getImgList();
            favorite = (Favorite) productInfo.get("favorite");
            productReview = (ProductReview) productInfo.get("productReview");

            this.fillDate();
            // Reviews are requested again here because the earlier request from onResume used the
            // empty placeholder product's id.
            getComment();
        }
    }

    public void callbackGetProductReviewsByPId(Message msg) {
        // A false result gets the same removed-item toast as the detail callback and leaves the
        // views unchanged.
        if (msg.getData().getBoolean("result") == false) {
            showToast("藏品已下架");
        } else {
            String tmp = msg.getData().getString("response");
            JSONObject json = null;
            try {
                // If parsing fails, json stays null and the block below is skipped, so the views
                // keep their values.
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<ProductReview> list = null;
            int list_count = 0;
            if (json != null && json.length() != 0) {
                try {
                    // list_count is read only after the "commonlist" array has been parsed, so a
                    // missing key or a parse error leaves it at 0 and nothing is shown.
                    JSONArray jsonArray = json.getJSONArray("commonlist");
                    String resultContent = jsonArray.toString();
                    list = JSON.parseArray(resultContent, ProductReview.class);
                    list_count = json.getInt("list_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (list_count > 0) {
                    ProductReview peview = list.get(0);
                    peview.getUserLogo();
                    // The first review in the list overwrites the name and time that fillDate may
                    // have set from the detail's own review.
                    user_name.setText(peview.getUserNickName());
                    user_time.setText(peview.getCreatedDate());
                }
            }
        }
    }

    private void getProductData() {
        promptManager.showCommonProgressDialog();
        ProductsEngine engine = new ProductsEngine();
        JsonObjectRequest request = engine.getProductDetailByLease(handler, proid, user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * The views are filled only from the fields set in callbackgGetProductData, so this must run
     * after product and homeBanners have been assigned.
     */
    private void fillDate() {
        initSlideImgs();
        proTitle.setText(product.getName());
        proInfo.setText("藏品详情："
                + Html.fromHtml((product.getDescription())));
        proPrice.setText("租金 " + product.getPrice()+"元/天");
        publis_date.setText("发布日期：" + product.getAddeddate());
        // An empty size string clears the label instead of showing "尺寸：" with nothing after it.
        if (!product.getProdsize().equals(""))
            size_tv.setText("尺寸：" + product.getProdsize());
        else size_tv.setText("");
        // The detail's productReview is read only when the product reports at least one comment.
        if (product.getCommentCount() > 0) {
            productReview.getUserLogo();
            user_name.setText(productReview.getUserNickName());
            user_time.setText(productReview.getCreatedDate());
        }
    }	
    /**
     * The first image is always shown as a static cover. When the list holds more than one image,
     * a slider is built from all of them and replaces the cover after a delay. With a single
     * image, only the cover is shown.
     */
    public void initSlideImgs() {

        String imgurlCover = homeBanners.get(0).replace("{0}", "T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);
        sliderCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // The gallery receives the source image list from getImgListSrc rather than the
                // sized URLs, and it opens at index 0.
                ArrayList<String> list=(ArrayList<String>) product.getImgListSrc();
                i.putExtra("urls", list);
                i.putExtra("index", 0);
                i.putExtra("proid", proid);
                i.setClass(activity, GalleryUrlActivity.class);
                startActivity(i);
            }
        });
        sliderCover.setVisibility(View.VISIBLE);
        mDemoSlider.setVisibility(View.INVISIBLE);
        // Clearing the slider first means that running this method again rebuilds the slides
        // instead of adding them to the earlier ones.
        mDemoSlider.removeAllSliders();
        if (homeBanners.size() != 1) {
            mDemoSlider.setVisibility(View.INVISIBLE);
            // A duration of 0 with auto-cycle stopped keeps the hidden slider from advancing while
            // the cover is still visible.
            mDemoSlider.setDuration(0);
            mDemoSlider.stopAutoCycle();
            mDemoSlider
                    .setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.addOnPageChangeListener((ProductChuZuActivity) activity);
            mDemoSlider
                    .setPresetTransformer(SliderLayout.Transformer.Default);
            for (String imgurl : homeBanners) {
                DefaultSliderView textSliderView = new DefaultSliderView(
                        activity);
                imgurl = imgurl.replace("{0}", "T350X350_");
                imgurl = Constants.IP + imgurl;
                textSliderView
                        .description("")
                        .image(imgurl)
                        .setScaleType(
                                BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener(
                                (ProductChuZuActivity) activity);
                // add your extra information
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putString("extra", "");
                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setCurrentPosition(0);
            // After 2000 ms the cover is removed, the slider is shown and it starts advancing
            // every 6000 ms. For example, with 3 images the cover is visible for 2 seconds and
            // then the 3 slides rotate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sliderCover.setVisibility(View.GONE);
                    mDemoSlider.setVisibility(View.VISIBLE);
                    mDemoSlider.setDuration(6000);
                    mDemoSlider.startAutoCycle();
                }
            }, 2000);
        }
    }
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent i = new Intent();
        ArrayList<String> list=(ArrayList<String>) product.getImgListSrc();
        i.putExtra("urls", list);
        i.putExtra("index", mDemoSlider.getCurrentPosition());
        i.setClass(this, GalleryUrlActivity.class);
        startActivity(i);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("proid", proid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "mission complete！！！！");
    }

}
