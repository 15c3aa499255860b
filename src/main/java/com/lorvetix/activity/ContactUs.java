/*
 * Shows two contact entries, each with a phone, a cellphone and an address, and also carries a
 * product detail flow. initCreate fills the contact views from Constants, and the four dial
 * handlers pass the same constants to callPhone. Tapping an address copies that location into
 * shared fields and then opens a popup; the popup's two map choices build launch intents from
 * whatever those fields hold at that moment. Product data, favorite results and review summaries
 * come back as network responses through handler, which routes them to callbacks that fill the
 * views, the cover image and the slider. Requests carry TAG so that onStop can cancel them
 * together.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.lorvetix.R;
import com.lorvetix.bean.Favorite;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.engine.ProductReviewEngine;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.ToastUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the slide click listener and the page change listener, so initSlideImgs can
 * register the activity itself with each slide and with the slider layout.
 */
public class ContactUs extends BaseActivity implements BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {

    /**
     * Serves as the request queue tag for the requests added in getProductData, getComment and
     * onclickFavor, which onStop cancels as a group.
     */
    public static final String TAG = ContactUs.class.getSimpleName();

    @ViewInject(R.id.commentCount)
    private TextView commentCount;

    @ViewInject(R.id.commentText)
    private TextView commentText;

    @ViewInject(R.id.size_tv)
    private TextView size_tv;

    /**
     * Each dial handler passes a fixed number from Constants to the inherited callPhone; it is the
     * same constant initCreate writes into the matching view.
     */
    @OnClick(R.id.phone2)
    public void onclickPhone2(final View view) {
        callPhone(Constants.CONTACT_US_PHONE_2);
    }

    @OnClick(R.id.phone1)
    public void onclickPhone1(final View view) {
        callPhone(Constants.CONTACT_US_PHONE_1);
    }

    @OnClick(R.id.cellphone2)
    public void onclickCellPhone2(final View view) {
        callPhone(Constants.CONTACT_US_CELLPHONE_2);
    }

    @OnClick(R.id.cellphone1)
    public void onclickCellPhone1(final View view) {
        callPhone(Constants.CONTACT_US_CELLPHONE_1);
    }

    /**
     * The six location fields must be set before onShow, because the popup listeners read them
     * only when a map choice is tapped. Each map app takes its own coordinate pair, so both pairs
     * are stored.
     */
    @OnClick(R.id.address2)
    public void onclickAddress2(final View view) {

        BAIDU_LONGITUDE = Constants.CONTACT_US_LONGITUDE_2;
        BAIDU_LATITUDE = Constants.CONTACT_US_LATITUDE_2;
        // Kept as strings because openAmap concatenates them directly into the lon and lat query
        // parameters.
        AMAP_LONGITUDE = "102.6589268525";
        AMAP_LATITUDE = "25.0699901240";
        TITLE = "艺术文化空间";
        CONTENT = Constants.CONTACT_US_ADDRESS_2;

        onShow(view);
    }

    /**
     * Mirrors onclickAddress2 with the first address's values; whichever address was tapped last
     * decides what both map choices open.
     */
    @OnClick(R.id.address1)
    public void onclickAddress1(final View view) {

        BAIDU_LONGITUDE = Constants.CONTACT_US_LONGITUDE_1;
        BAIDU_LATITUDE = Constants.CONTACT_US_LATITUDE_1;
        AMAP_LONGITUDE = "102.6920759009";
        AMAP_LATITUDE = "25.0250347457";
        TITLE = "艺术收藏体验中心";
        CONTENT = Constants.CONTACT_US_ADDRESS_1;

        onShow(view);
    }

    /**
     * 打开百度地图
     */
    public void openBaidu() {
        try {
            // Parses an intent URI whose fragment names the scheme and the target package, with
            // latitude placed before longitude in location. A string that fails to parse lands in
            // the URISyntaxException branch, which only prints the stack trace.
            intent =
                    Intent.getIntent("intent://map/marker?location=" + BAIDU_LATITUDE + ","
                            + BAIDU_LONGITUDE + "&title=收藏兑线&content=" + CONTENT
                            + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            // The intent is started only when the package is installed. Otherwise the user just
            // gets a toast.
            if (isInstallByread("com.baidu.BaiduMap")) {
                startActivity(intent); // 启动调用
                Log.e("GasStation", "百度地图客户端已经安装");
            } else {
                Log.e("GasStation", "没有安装百度地图客户端");
                showToast("您没有安装百度地图客户端");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开高德地图
     */
    public void openAmap() {
        try {
            // Unlike openBaidu, this builds a local intent from a plain app-scheme URI, and it
            // puts longitude before latitude.
            Intent intent =
                    Intent.getIntent("androidamap://viewMap?sourceApplication=收藏兑线" + "&poiname="
                            + CONTENT + "&lon=" + AMAP_LONGITUDE + "&lat=" + AMAP_LATITUDE
                            + "&dev=0");
            // Uses the same package-name check as openBaidu. A missing app gives a log line and a
            // toast and starts no activity.
            if (isInstallByread("com.autonavi.minimap")) {
                startActivity(intent); // 启动调用
                Log.e("GasStation", "高德地图客户端已经安装");
            } else {
                Log.e("GasStation", "没有安装高德地图客户端");
                showToast("您没有安装高德地图客户端");
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily on the first onShow and reused after that, so its views and listeners are
     * built only once.
     */
    PopupWindow pop;
    /**
     * Written by the address click handlers and read by openBaidu and openAmap at click time, not
     * when the popup is built.
     */
    String BAIDU_LATITUDE;
    String BAIDU_LONGITUDE;
    String AMAP_LATITUDE, AMAP_LONGITUDE, TITLE, CONTENT;

    private void onShow(View v) {
        // Only the first call inflates and wires the popup; later calls go straight to showing the
        // overlay and the popup.
        if (pop == null) {
            View view =
                    LayoutInflater.from(ContactUs.this)
                            .inflate(R.layout.ui_choose_map_way, null);

            LinearLayout wayBaidu = (LinearLayout) view.findViewById(R.id.wayBaidu);
            LinearLayout wayAmap = (LinearLayout) view.findViewById(R.id.wayAmap);

            wayBaidu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBaidu();
                    // Dismissing after the launch fires the dismiss listener, which hides the dim
                    // overlay again.
                    pop.dismiss();
                }
            });

            wayAmap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAmap();
                    pop.dismiss();
                }
            });

            // The popup is created non-focusable and then made focusable. Because a background
            // drawable is set and outside touches are enabled, a touch outside the popup can close
            // it.
            pop = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, false);
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.setOutsideTouchable(true);
            pop.setFocusable(true);
            // Hides dim2 on every dismissal, whether it came from a map choice or an outside
            // touch, which undoes the VISIBLE that onShow sets.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    findViewById(R.id.dim2).setVisibility(View.GONE);
                }
            });
        }
        // The dim overlay is made visible before the popup appears and also serves as the parent
        // view that showAtLocation attaches the popup to.
        final View dim = findViewById(R.id.dim2);
        dim.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        // Centers the popup on the window with zero x and y offsets.
        pop.showAtLocation(dim, Gravity.CENTER, 0, 0);
    }

    /**
     * 检测手机是否安装该程序
     */
    private boolean isInstallByread(String packageName) {
        // Installation is judged by whether the package manager knows the package.
        try {
            // Flags of 0 request no extra package details; only the success or failure of the
            // lookup matters.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;

    @ViewInject(R.id.chatBtn)
    private Button chatBtn;

    @ViewInject(R.id.enterHall)
    private Button enterHall;

    @ViewInject(R.id.phone1)
    private TextView phone1;

    @ViewInject(R.id.cellphone1)
    private TextView cellphone1;

    @ViewInject(R.id.address1)
    private TextView address1;

    @ViewInject(R.id.phone2)
    private TextView phone2;

    @ViewInject(R.id.cellphone2)
    private TextView cellphone2;

    @ViewInject(R.id.address2)
    private TextView address2;

    /**
     * Opens BuyActivity with the same forward slide animation used by the other navigation
     * handlers.
     */
    @OnClick(2131165417)
    public void onclickBuy(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BuyActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.chatBtn)
    public void onclickChat(View v) {
        // Chat requires a logged-in user; a guest only sees a toast. The extras are read from
        // product, which is an empty Product until callbackgGetProductData replaces it.
        if (!isLogin()) {
            showToast(getString(R.string.login_hint));
        } else {
            Intent intent = new Intent();
            intent.setClass(this, ChatUI.class);

            intent.putExtra("nickname", product.getNickname());
            intent.putExtra("userId", product.getUserId());
            intent.putExtra("proid", product.getId());
            intent.putExtra("hallId", product.getSupplierId());
            intent.putExtra("proName", product.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    @ViewInject(R.id.title)
    private TextView proTitle;

    @ViewInject(R.id.info)
    private TextView proInfo;

    @ViewInject(R.id.price)
    private TextView proPrice;

    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;

    @ViewInject(R.id.user_name)
    private TextView user_name;

    @ViewInject(R.id.user_time)
    private TextView user_time;

    @ViewInject(R.id.user_info)
    private LinearLayout user_info;

    @ViewInject(R.id.more_btn)
    private Button more_btn;

    @ViewInject(R.id.pageTitle)
    private TextView pageTitle;

    @ViewInject(R.id.favorBtn)
    private ToggleButton favorBtn;

    @ViewInject(R.id.publis_date)
    private TextView publis_date;

    /**
     * Sent with every product, review and favorite request, passed on to the comment and gallery
     * screens, and written into the saved instance state.
     */
    int proid;

    /**
     * Image paths from product.getImgList(). Each entry holds a "{0}" placeholder that is replaced
     * with a size prefix, and Constants.IP is prepended to form the full URL.
     */
    List<String> homeBanners;

    DisplayImageOptions imgOptions;

    private SliderLayout mDemoSlider;

    @OnClick(2131165236)
    private void onclickShare(View view) {
        // The same URL is used as the title link, the content link and the site link of the share.
        String url = Constants.IP + "/m/Product/Detail/" + product.getId();

        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle("『收藏兑线』 " + product.getName());
        oks.setTitleUrl(url);
        // Share text has "&nbsp;" removed and is trimmed, then cut to at most 30 characters. A
        // 45-character description gives 30 characters, and a 12-character one is kept whole.
        String text = product.getDescription().replace("&nbsp;", "").trim();
        int len = text.length();
        text = text.substring(0, len > 30 ? 30 : len);
        // text是分享文本
        oks.setText("『收藏兑线』 " + text);
        // imageUrl是图片的网络路径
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

    @OnClick(R.id.favorBtn)
    public void onclickFavor(View view) {
        // By the time this runs the click has already toggled the button, so a guest's toggle is
        // forced back to unchecked. For a logged-in user the toggle keeps its new state while the
        // request result comes back through handler.
        if (!isLogin()) {
            showToast(getString(R.string.login_hint));
            favorBtn.setChecked(false);
        } else {
            ProductsEngine engine = new ProductsEngine();
            JsonObjectRequest request = engine.doProductFav(handler, this.user, proid);
            AppController.getInstance().addToRequestQueue(request, TAG);
        }
    }

    @OnClick(R.id.backBtn)
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @OnClick(R.id.contactBtn)
    public void onclickCallPhone(View v) {
        // Login is checked first and sends a guest to LoginActivity. After that, a missing product
        // or a phone that is empty after trimming, such as "  ", gives a toast instead of the
        // dialer.
        if (!isLogin()) {
            showToast("请您先登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);

            return;
        }

        if ((null == product) || (product.getTelPhone().trim().equals(""))) {
            showToast("藏家未提供电话");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + product.getTelPhone());
        intent.setData(data);
        startActivity(intent);
    }

    @OnClick(R.id.more_btn)
    public void onclickMoreComment(View v) {
        // Opens the comments screen if the user is logged in or the product has at least one
        // comment. For example, a guest with 3 comments gets the screen, but a guest with 0
        // comments gets the toast.
        if (!isLogin() && product.getCommentCount() <= 0) {
            showToast(getString(R.string.login_hint));
        } else {
            Intent intent = new Intent();
            intent.putExtra("proid", proid);
            intent.setClass(this, CommentActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    /**
     * Set to this in initCreate; used where inner listeners need the activity as a Context or cast
     * it to ContactUs as a listener.
     */
    public Activity activity;

    @OnClick(2131165414)
    public void onclickEnterHall(View v) {
        // product starts as a new Product, so this check passes even before the response arrives,
        // and the hall id is whatever that object holds at the time.
        if (product != null) {
            Intent intent = new Intent();
            intent.putExtra("hallId", product.getSupplierId());
            intent.setClass(activity, HallActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    /**
     * Starts as an empty Product so that handlers reading it before the response don't see null;
     * callbackgGetProductData replaces it entirely.
     */
    Product product = new Product();

    Favorite favorite;

    ProductReview productReview;

    int hallId;

    // 摧毁 -> onCreate() ===> onStart() ==> onResume() // onPause
    // ==>
    // onStop()
    // ==> onDestroy()
    @Override
    protected void onPause() {
        super.onPause();
        // Auto-cycling pauses while the screen is hidden and resumes in onResume. Both places
        // check for null because the slider field may be unset.
        if (mDemoSlider != null) {
            mDemoSlider.stopAutoCycle();
        }
    }

    @Override
    protected void initCreate() {
        // The layout must be set before ViewUtils.inject fills the @ViewInject fields and binds
        // the @OnClick methods, and the setText calls below rely on that injection.
        setContentView(R.layout.contact_us);
        ViewUtils.inject(this);
        activity = this;

        phone1.setText(Constants.CONTACT_US_PHONE_1);
        address1.setText(Constants.CONTACT_US_ADDRESS_1);
        cellphone1.setText(Constants.CONTACT_US_CELLPHONE_1);

        phone2.setText(Constants.CONTACT_US_PHONE_2);
        address2.setText(Constants.CONTACT_US_ADDRESS_2);
        cellphone2.setText(Constants.CONTACT_US_CELLPHONE_2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDemoSlider != null) {
            mDemoSlider.startAutoCycle();
        }
    }

    private void getComment() {
        ProductReviewEngine engine = new ProductReviewEngine();
        // The reply comes back through handler as message 7 and is handled in
        // callbackGetProductReviewsByPId.
        JsonObjectRequest request = engine.getProductReviewsByPId(handler, proid, 1, 1);
        // 设置TAG
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!!!!!!!!!!");
        super.onStop();
        // Cancels the requests from this screen that are still in flight under TAG.
        AppController.getInstance().cancelRequests(TAG);
    }

    public void callbackgGetProductData(Message msg) {
        // The response map is stored as a serializable under "response". Null means no product, so
        // the method closes the progress dialog, shows a toast and finishes the activity.
        HashMap<String, Object> productInfo =
                (HashMap<String, Object>) msg.getData().getSerializable("response");

        if (productInfo == null) {
            promptManager.closeProgressDialog();
            ToastUtil.showToast("藏品已下架");
            finish();
        } else {
            // homeBanners and productReview must be set before fillDate, because initSlideImgs and
            // the comment summary read them, and later the share does too.
            product = (Product) productInfo.get("product");
            homeBanners = product.getImgList();
            favorite = (Favorite) productInfo.get("favorite");
            productReview = (ProductReview) productInfo.get("productReview");

            fillDate();
            chatBtn.setVisibility(View.VISIBLE);

            // The progress dialog that getProductData opened is closed on both branches.
            promptManager.closeProgressDialog();
        }
    }

    public void callbackGetProductReviewsByPId(Message msg) {
        boolean result = msg.getData().getBoolean("result");

        // A false result shows the same toast as a missing product but leaves the activity open.
        if (!result) {
            showToast("藏品已下架");
        } else {
            String tmp = msg.getData().getString("response");

            // A parse failure leaves json null, which takes the same empty branch as an empty
            // object and leaves the comment views unchanged.
            JSONObject json = null;
            try {
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json == null || json.length() == 0) {

            } else {
                List<ProductReview> list = null;
                int list_count = 0;
                try {
                    JSONArray jsonArray = json.getJSONArray("commonlist");
                    String resultContent = jsonArray.toString();

                    list = JSON.parseArray(resultContent, ProductReview.class);// 转换

                    // If commonlist or list_count is missing, the JSONException leaves list_count
                    // at 0, so the no-comments branch below runs.
                    list_count = json.getInt("list_count");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Shows only the first review, but the count text uses the server's list_count
                // rather than the list size. For example, list_count 5 with one entry shows
                // "评论5条".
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

    private void getProductData() {
        // The dialog shown here is closed in callbackgGetProductData, which handles the reply as
        // message 10.
        promptManager.showCommonProgressDialog();

        ProductsEngine engine = new ProductsEngine();
        JsonObjectRequest request = engine.getProductByProId(handler, proid, user);
        // 设置TAG
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    private void fillDate() {
        // Runs first, and it needs homeBanners to be non-empty because it reads element 0.
        initSlideImgs();

        pageTitle.setText(product.getSupplierName());

        proTitle.setText(product.getName());
        // The description is treated as HTML and rendered through Html.fromHtml, while the share
        // code only strips "&nbsp;" from it.
        proInfo.setText(Html.fromHtml(product.getDescription()));
        proPrice.setText("参考价：" + product.getLowestsalepriceText());
        commentCount.setText("评论" + product.getCommentCount() + "条");

        publis_date.setText("发布日期：" + product.getAddeddate());

        // An empty size clears the text, so no label from an earlier fill remains.
        if (!product.getProdsize().equals("")) {
            size_tv.setText("尺寸：" + product.getProdsize());
        } else {
            size_tv.setText("");
        }

        // Uses the review embedded in the product response, with the same view layout as the
        // review callback; productReview must be non-null whenever the count is above 0.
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

        // A flag of exactly 1 checks the favorite toggle, and any other value unchecks it.
        if (product.getFlag() == 1) {
            favorBtn.setChecked(true);
        } else {
            favorBtn.setChecked(false);
        }
    }

    public void initSlideImgs() {
        // For an entry like "/img/{0}a.jpg", the cover URL becomes Constants.IP +
        // "/img/T350X350_a.jpg".
        String imgurlCover = homeBanners.get(0).replace("{0}", "T350X350_");
        imgurlCover = Constants.IP + imgurlCover;

        imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);

        // Tapping the cover opens the gallery at index 0 with the list from getImgListSrc, and the
        // cast requires that list to be an ArrayList.
        sliderCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                ArrayList<String> list = (ArrayList<String>) (product.getImgListSrc());
                intent.putExtra("urls", list);
                intent.putExtra("index", 0);
                intent.putExtra("proid", proid);
                intent.setClass(activity, GalleryUrlActivity.class);
                startActivity(intent);
            }
        });

        // The cover is shown, and the slider is hidden and emptied. With exactly one image the
        // method returns here, so the cover remains the only image.
        sliderCover.setVisibility(View.VISIBLE);
        mDemoSlider.setVisibility(View.INVISIBLE);

        mDemoSlider.removeAllSliders();

        if (homeBanners.size() == 1) {
            // 不添加
            return;
        }
        mDemoSlider.setVisibility(View.INVISIBLE);

        mDemoSlider.setDuration(0);
        mDemoSlider.stopAutoCycle();
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        // The casts of activity to ContactUs work because initCreate assigns this to activity.
        mDemoSlider.addOnPageChangeListener((ContactUs) activity);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

        for (String imgurl : homeBanners) {
            DefaultSliderView textSliderView = new DefaultSliderView(activity);

            imgurl = imgurl.replace("{0}", "T350X350_");
            imgurl = Constants.IP + imgurl;

            textSliderView.description("").image(imgurl)
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                    .setOnSliderClickListener((ContactUs) activity);

            // Each slide gets a bundle holding an empty "extra" string.
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", "");

            mDemoSlider.addSlider(textSliderView);
        }

        mDemoSlider.setCurrentPosition(0);// 默认第一个
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent intent = new Intent();

        ArrayList<String> list = (ArrayList<String>) (product.getImgListSrc());
        intent.putExtra("urls", list);
        intent.putExtra("index", mDemoSlider.getCurrentPosition());
        intent.setClass(this, GalleryUrlActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "Page Changed: " + position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("MyBoolean", true);
        outState.putDouble("myDouble", 1.9);
        outState.putInt("MyInt", 1);
        outState.putString("MyString", "Welcome back to Android");
        // proid is the only value here that this class also uses elsewhere.
        outState.putInt("proid", proid);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "mission complete！！！！");
    }

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so the callbacks
     * that touch views run on that thread. Message 10 goes to the product callback, 7 goes to the
     * review callback, and any other code is ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 10:
                    callbackgGetProductData(msg);
                    break;
                case 7:
                    callbackGetProductReviewsByPId(msg);
                    break;
            }
        }
    };
}
