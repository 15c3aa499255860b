/*
 * Shows one product's detail screen. onCreate reads proid and sfid from the launching intent and
 * queues a detail request under TAG, and the reply comes back through handler to
 * callbackgGetProductData. That callback parses the JSON into product, productReview, homeBanners
 * and userCount, then fillDate fills the views and initSlideImgs builds the cover image and
 * slider. The click handlers open login, booking, chat, dialer, comment, hall, share and gallery
 * screens, and most of them wait until product is non-null, that is, until the detail has loaded.
 * onStop cancels pending requests and clears the slides, and onRestart either requests again or
 * rebuilds the slides from the data it already holds.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the slider click and page change listeners so that initSlideImgs can register this
 * activity on every slide and on the SliderLayout itself.
 */
public class ProductQFActivity extends BaseActivity implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {
    /**
     * Serves both as the log tag and as the request-queue tag, so the cancelRequests call in
     * onStop matches the request added in getProductData.
     */
    public static final String TAG = ProductQFActivity.class.getSimpleName();

    /**
     * Holds this instance and is set first thing in onCreate; it is used as the Context for
     * intents and cast back to ProductQFActivity to register the slider listeners.
     */
    public Activity activity;
    /**
     * This field and the annotated views below are bound by ViewUtils.inject in onCreate, after
     * setContentView, and stay null before that call.
     */
    @ViewInject(R.id.pageTitle)
    private TextView pageTitle;
    @ViewInject(R.id.chatBtn)
    private Button chatBtn;
    @ViewInject(R.id.favorBtn)
    private ToggleButton favorBtn;
    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;
    @ViewInject(R.id.title)
    private TextView proTitle;
    @ViewInject(R.id.info)
    private TextView proInfo;
    @ViewInject(R.id.price)
    private TextView proPrice;
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;
    @ViewInject(R.id.enterHall)
    private Button enterHall;
    @ViewInject(R.id.buy_btn)
    private Button buy_btn;
    @ViewInject(R.id.more_btn)
    private Button more_btn;
    @ViewInject(R.id.commentCount)
    private TextView commentCount;
    @ViewInject(R.id.commentText)
    private TextView commentText;
    @ViewInject(R.id.size_tv)
    private TextView size_tv;
    @ViewInject(R.id.publis_date)
    private TextView publis_date;
    @ViewInject(R.id.user_info)
    private LinearLayout user_info;
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.user_time)
    private TextView user_time;

    /**
     * Stays null until a detail response parses successfully, which is why the click handlers
     * check it before reading from it.
     */
    Product product = null;
    /**
     * proid and sfid come from the launching intent and default to 0 when the extra is missing;
     * sfid is the id used in the detail request.
     */
    int proid, hallId, sfid;
    /**
     * Read as a string from the response's "userCount" key and passed unchanged to the booking
     * screen.
     */
    String userCount;
    /**
     * Holds the product's image paths. Each path carries a "{0}" placeholder that is replaced with
     * "T350X350_" and then prefixed with Constants.IP before loading, so "/a/{0}x.jpg" becomes IP
     * + "/a/T350X350_x.jpg".
     */
    List<String> homeBanners;
    Favorite favorite;
    /**
     * Built in onCreate and used only for the static cover image.
     */
    DisplayImageOptions imgOptions;
    private SliderLayout mDemoSlider;
    /**
     * Newest comment taken from the detail response; fillDate reads it only when the product's
     * comment count is above zero.
     */
    ProductReview productReview;


    /**
     * Does nothing when the product is missing or its status is 2. A logged-out user is sent to
     * LoginActivity. Otherwise the booking screen receives the first image, name, price text, id,
     * userCount and sfid, which requires the image list to hold at least one entry.
     */
    @OnClick(R.id.buy_btn)
    public void onclickBuy(View v) {
        // Short-circuit evaluation means getStatus is called only once product is known to be
        // non-null.
        if (product == null || product != null && product.getStatus() == 2) {
            // 藏品不存在或已抢光时不处理
        } else {
            if (!isLogin()) {
                showToast("请您先登录");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ProductQFBookActivity.class);
                intent.putExtra("imgs", product.getImgList().get(0));
                intent.putExtra("title", product.getName());
                intent.putExtra("price", product.getLowestsalepriceText());
                intent.putExtra("proid", product.getId());
                intent.putExtra("userCount", userCount);
                intent.putExtra("sfid", sfid);
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in,
                        R.anim.tran_next_out);
            }

        }

    }


    /**
     * A logged-out user goes to login. A logged-in user opens ChatUI with the product id, the
     * supplier id as hallId, and the name. If the user is logged in but the detail has not loaded
     * yet, nothing happens.
     */
    @OnClick(R.id.chatBtn)
    public void onclickChat(View v) {
        if (!isLogin()) {
            showToast("请您先登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (product != null) {
            Intent intent = new Intent();
            intent.setClass(this, ChatUI.class);
            intent.putExtra("nickname", product.getNickname());
            intent.putExtra("userId", 240);
            intent.putExtra("nickname", "在线咨询");
            intent.putExtra("proid", product.getId());
            intent.putExtra("hallId", product.getSupplierId());
            intent.putExtra("proName", product.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in,
                    R.anim.tran_next_out);

        }
    }

    @OnClick(R.id.shareBtn)
    private void onclickShare(View view) {
        // Nothing to share until the detail has loaded.
        if (product == null) {
            return;
        }
        // The same detail URL serves as the title link, the content link and the site link.
        String url = Constants.IP + "/m/Product/Detail/" + product.getId();
        // The share SDK is initialised on every tap, before the share dialog is built.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("『收藏兑线』 " + product.getName());
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本，截取前30个字符
        String text = product.getDescription().replace("&nbsp;", "").trim();
        // With a 45-character cleaned description this keeps the first 30 characters; a
        // 12-character one is kept whole.
        text = text.substring(0, text.length() <= 30 ? text.length() : 30);
        oks.setText("『收藏兑线』 " + text);
        // The share image is the first product image with the same placeholder replacement
        // initSlideImgs uses, so the image list must not be empty.
        String imgurlCover = homeBanners.get(0).replace("{0}", "T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        oks.setImageUrl(imgurlCover);
        oks.setUrl(url);
        // comment是我对这条分享的评论
        oks.setComment("收藏兑线全国最大收藏平台");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * finish comes first, and the override then plays the reverse transition instead of the
     * default one.
     */
    @OnClick(R.id.backBtn)
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in,
                R.anim.tran_pre_out);
    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call. A logged-out user goes to login instead.
     */
    @OnClick(R.id.callBtn)
    public void onclickCallPhone(View v) {
        if (!isLogin()) {
            showToast("请您先登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + Constants.PHONE_QF);
            intent.setData(data);
            startActivity(intent);
        }
    }

    @OnClick(R.id.more_btn)
    public void onclickMoreComment(View v) {
        // The hint is shown only when the user is logged out and there are no comments yet (or the
        // detail has not loaded). In every other case the comment list opens, using the proid from
        // the launching intent.
        if (!isLogin() && (product == null || product.getCommentCount() <= 0)) {
            showToast(getString(R.string.login_hint));
        } else {
            Intent intent = new Intent();
            intent.putExtra("proid", proid);
            intent.setClass(this, CommentActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in,
                    R.anim.tran_next_out);
        }
    }

    /**
     * Opens the supplier's hall using its supplier id as hallId; the tap is ignored until the
     * detail has loaded.
     */
    @OnClick(R.id.enterHall)
    public void onclickEnterHall(View v) {

        if (product != null) {
            Intent intent = new Intent();
            intent.putExtra("hallId", product.getSupplierId());
            intent.setClass(activity, HallActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in,
                    R.anim.tran_next_out);
        }
    }


    /**
     * Left empty; all setup happens in the onCreate override below.
     */
    @Override
    protected void initCreate() {

    }


    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and may touch views. Only what == 25 is handled, and other messages are ignored.
     * getProductData passes this handler to the engine.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 25:
                    callbackgGetProductData(msg);
                    break;
            }
        }
    };

    /**
     * The order matters here. setContentView must run before findViewById and ViewUtils.inject,
     * which look views up in that layout. user must be read before getProductData, because the
     * request is built with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "initCreate!!!!!!!!");
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_qf);
        user = AccountUtils.getLoginUser(activity);
        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        // The slider stays invisible until initSlideImgs decides whether to reveal it.
        mDemoSlider.setVisibility(View.INVISIBLE);
        ViewUtils.inject(activity);
        Intent intent = this.getIntent();
        // Missing extras give 0 for both ids.
        proid = intent.getIntExtra("proid", 0);
        sfid = intent.getIntExtra("sfid", 0);
        // Loading, empty-URI and failed loads all show the default product drawable. Images are
        // cached in memory and on disk, and are decoded at RGB_565 with integer down-sampling.
        imgOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        getProductData();
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "onPause!!!!!!!!!!!!!!");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!!!!!!!!!!");
        super.onStop();
        // Auto-cycling and slides are torn down when the screen is no longer visible, and built
        // again in onRestart.
        if (mDemoSlider != null) {
            mDemoSlider.removeAllSliders();
            mDemoSlider.stopAutoCycle();
        }
        // Pending requests are cancelled by the same TAG they were queued with in getProductData.
        // This keeps a late response from being delivered once the screen has stopped; onRestart
        // sends a cancelled detail request again.
        AppController.getInstance().cancelRequests(ProductQFActivity.TAG);
    }

    /**
     * A null product means the first request never finished, for example because onStop cancelled
     * it, so the detail is requested again. Otherwise only the slides removed in onStop are
     * rebuilt from homeBanners, without any network call.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (product == null) {
            getProductData();
        } else {
            initSlideImgs();
        }
    }




    /**
     * Parses the "response" string from the message bundle. A null or empty string, a
     * JSONException (for example a missing "userCount" or "product" key) or a null parse result
     * closes the progress dialog and finishes the screen. On success, product, productReview and
     * homeBanners are assigned before fillDate, which reads all three. The dialog is closed on
     * every path.
     */
    public void callbackgGetProductData(Message msg) {
        String str = msg.getData().getString("response");
        JSONObject json;
        try {
            if (str == null || str.equals("")) {
                promptManager.closeProgressDialog();
                this.finish();
            } else {
                json = new JSONObject(str);
                // getString throws when the key is absent, which lands in the catch block and
                // finishes the screen.
                userCount = json.getString("userCount");
                JSONObject productInfo = json.getJSONObject("product");
                if (productInfo == null) {
                    promptManager.closeProgressDialog();
                    this.finish();
                } else {
                    // fastjson maps the product object's fields onto Product.
                    Product result = JSON.parseObject(
                            productInfo.toString(), Product.class);
                    if (result == null) {
                        promptManager.closeProgressDialog();
                        ToastUtil.showToast("藏品已下架");
                        this.finish();
                    } else {
                        product = result;
                        // optString returns an empty string instead of throwing when
                        // "productreview" is absent.
                        productReview = JSON.parseObject(json.optString("productreview"), ProductReview.class);
                        homeBanners = product.getImgList();
                        fillDate();
                        promptManager.closeProgressDialog();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            promptManager.closeProgressDialog();
            this.finish();
        }
    }

    /**
     * Needs a true "result" flag, otherwise it shows a toast and stops. The "commonlist" array
     * becomes ProductReview entries and "list_count" gives the total. A response that does not
     * parse leaves the views unchanged.
     */
    public void callbackGetProductReviewsByPId(Message msg) {
        boolean result = msg.getData().getBoolean("result");
        String tmp = "";
        if (!result) {
            showToast("藏品已下架");
        } else {
            tmp = msg.getData().getString("response");
            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A reply that does not parse leaves json null, and an empty object has length 0; in
            // both cases nothing is updated.
            if (json != null && json.length() != 0) {
                List<ProductReview> list = null;
                int list_count = 0;
                try {

                    JSONArray jsonArray = json.getJSONArray("commonlist");
                    String resultContent = jsonArray.toString();
                    list = JSON.parseArray(resultContent, ProductReview.class);
                    list_count = json.getInt("list_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With list_count 3, the first entry fills the name, time and text views, the
                // count label shows 3, and the button switches to the view-all text. With 0, the
                // preview is hidden and the button invites a first comment.
                if (list_count > 0) {
                    ProductReview peview = list.get(0);
                    peview.getUserLogo();
                    user_name.setText(peview.getUserNickName());
                    user_time.setText(peview.getCreatedDate());
                    commentText.setText(peview.getPeviewText());

                    user_info.setVisibility(View.VISIBLE);
                    commentText.setVisibility(View.VISIBLE);
                    commentCount.setText("评论" + list_count + "条");
                    more_btn.setText("查看全部评论");

                } else {
                    user_info.setVisibility(View.GONE);
                    commentText.setVisibility(View.GONE);
                    more_btn.setText("我来评论");

                }
            }

        }
    }

    /**
     * 获取藏品详情
     */
    private void getProductData() {
        // The progress dialog shown here is closed by every branch of callbackgGetProductData.
        promptManager.showCommonProgressDialog();
        ProductReviewEngine engine = new ProductReviewEngine();
        // The request is built from sfid and the logged-in user, not from proid, and the engine
        // delivers its result through handler.
        JsonObjectRequest request = engine.getProductDetailByReimburseId(handler, sfid, user);
        // Queued under TAG so that onStop can cancel it by the same tag.
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Copies the loaded product into the views and then builds the images. It does nothing when
     * product is null, and it expects productReview to be present whenever the comment count is
     * above zero.
     */
    private void fillDate() {
        if (product != null) {
            initSlideImgs();
            pageTitle.setText(product.getSupplierName());
            proTitle.setText(product.getName());
            // The description is rendered as HTML here, while the share text only strips "&nbsp;"
            // from it.
            proInfo.setText(Html.fromHtml(product.getDescription()));
            proPrice.setText("全返价：" + product.getLowestsalepriceText());
            commentCount.setText("评论" + product.getCommentCount() + "条");
            publis_date.setText("下架日期：" + product.getEnddate());
            // An empty size clears the label; the size value itself must not be null.
            if (!product.getProdsize().equals("")){
            size_tv.setText("尺寸：" + product.getProdsize());
            }else{
                size_tv.setText("");
            }
            // The preview comment is the detail response's newest comment (productReview).
            if (product.getCommentCount() > 0) {

                productReview.getUserLogo();
                user_name.setText(productReview.getUserNickName());
                user_time.setText(productReview.getCreatedDate());
                commentText.setText(productReview.getPeviewText());

                user_info.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.VISIBLE);
                more_btn.setText("查看全部评论");

            } else {
                user_info.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                more_btn.setText("我来评论");
            }
            // Status 1 leaves the buy button as laid out, and status 2 changes its colour and
            // text. Any other value also leaves the button untouched.
            if (product.getStatus() == 1) {

            } else if (product.getStatus() == 2) {
                buy_btn.setBackgroundColor(getResources().getColor(R.color.text_more));
                buy_btn.setText("抢光了");

            }
            // Only a flag of exactly 1 shows the item as favourited.
            if (product.getFlag() == 1) {
                favorBtn.setChecked(true);
            } else {
                favorBtn.setChecked(false);
            }
        }

    }


    /**
     * Always shows the first image as a static cover, and tapping it opens the gallery at index 0.
     * With more than one image, it also fills the slider while the slider is hidden, then swaps it
     * in after two seconds. With exactly one image, the cover stays and the slider stays hidden.
     * An empty list fails at get(0).
     */
    public void initSlideImgs() {
        String imgurlCover = homeBanners.get(0).replace("{0}", "T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);
        sliderCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The gallery is given the source image list, which is separate from homeBanners.
                ArrayList<String> list = (ArrayList<String>) product
                        .getImgListSrc();
                intent.putExtra("urls", list);
                intent.putExtra("index", 0);
                intent.putExtra("proid", proid);
                intent.setClass(activity,
                        GalleryUrlActivity.class);
                ProductQFActivity.this.startActivity(intent);
            }
        });

        sliderCover.setVisibility(View.VISIBLE);
        mDemoSlider.setVisibility(View.INVISIBLE);
        // Clearing the slides first keeps a rebuild from onRestart from adding the same slides a
        // second time.
        mDemoSlider.removeAllSliders();
        // 多余一张时添加轮播
        if (homeBanners.size() != 1) {
            mDemoSlider.setVisibility(View.INVISIBLE);
            // Zero duration with auto-cycle stopped keeps the slider still while slides are added
            // behind the cover.
            mDemoSlider.setDuration(0);
            mDemoSlider.stopAutoCycle();
            mDemoSlider
                    .setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.addOnPageChangeListener((ProductQFActivity) activity);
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
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener((ProductQFActivity) activity);
                // add your extra information
                textSliderView.bundle(new Bundle());
                // Each slide carries a bundle with an empty "extra" string.
                textSliderView.getBundle().putString("extra", "");
                mDemoSlider.addSlider(textSliderView);
            }

            mDemoSlider.setCurrentPosition(0);
            // Posted on the main thread. Until the 2000 ms delay passes the cover stays visible;
            // after it, the slider is shown and turns every 6000 ms.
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


    /**
     * Opens the gallery with every source image, starting at the slider's current position, so a
     * tap on the third slide passes index 2.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent intent = new Intent();
        ArrayList<String> list = (ArrayList<String>) product.getImgListSrc();
        intent.putExtra("urls", list);
        intent.putExtra("index", mDemoSlider.getCurrentPosition());
        intent.setClass(this, GalleryUrlActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // 总是先调用父类
        super.onRestoreInstanceState(savedInstanceState);
    }

    // 在Activity销毁前保存它的状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Besides the fixed sample values, proid is saved into the bundle.
        super.onSaveInstanceState(outState);

        outState.putBoolean("MyBoolean", true);
        outState.putDouble("myDouble", 1.9);
        outState.putInt("MyInt", 1);
        outState.putString("MyString", "Welcome back to Android");
        outState.putInt("proid", proid);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "mission complete！！！！");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only logs the selected position; the other two page callbacks are empty because the
        // listener interface requires them.
        Log.d(TAG, "Page Changed: " + position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
