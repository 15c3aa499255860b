/*
 * Shows one collectible product: onCreate takes the product id from a deep link's "id" query
 * parameter or from the "proid" extra, then queues a product request through ProductsEngine on the
 * shared Volley queue under TAG. Answers come back as Messages on handler, which sends them by
 * what value to callbackgGetProductData (10) or callbackGetProductReviewsByPId (7); these fill the
 * views. Every onResume asks for the latest review again, onStop cancels all requests tagged TAG,
 * and onRestart resends the product request if no product arrived. homeBanners stays null until
 * product data arrives, so it also marks whether the screen is loaded. Buttons pass product fields
 * on to the chat, hall, comment, gallery and buy screens.
 */
package com.lorvetix.activity;

import android.content.Intent;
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

/**
 * 藏品介绍界面
 */

public class ProductActivityWeb extends BaseActivity
        implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener {

    /**
     * Used both as the log tag and as the request-queue tag, so the cancellation in onStop reaches
     * every request this screen queued.
     */
    public static final String TAG = ProductActivityWeb.class.getSimpleName();

    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;
    @ViewInject(R.id.pageTitle)
    private TextView pageTitle;
    @ViewInject(R.id.title)
    private TextView proTitle;
    @ViewInject(R.id.info)
    private TextView proInfo;
    @ViewInject(R.id.price)
    private TextView proPrice;
    @ViewInject(R.id.favorBtn)
    private ToggleButton favorBtn;
    @ViewInject(R.id.commentCount)
    private TextView commentCount; //评论数量
    @ViewInject(R.id.commentText)
    private TextView commentText; //评论内容
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover; //幻灯片封面
    @ViewInject(R.id.size_tv)
    private TextView size_tv; //尺寸
    @ViewInject(R.id.publis_date)
    private TextView publis_date; //发布日期
    @ViewInject(R.id.user_info)
    private LinearLayout user_info; //评论 用户信息和评论容器
    @ViewInject(R.id.user_name)
    private TextView user_name; //评论 用户名
    @ViewInject(R.id.user_time)
    private TextView user_time; //评论 时间
    @ViewInject(R.id.more_btn)
    private Button more_btn; //评论更多按钮（文字高亮）
    @ViewInject(R.id.chatBtn)
    private Button chatBtn; //联系卖家
    @ViewInject(R.id.enterHall)
    private Button enterHall; //进入藏家

    /**
     * Holds an empty Product until callbackgGetProductData replaces it with the one from the
     * server answer.
     */
    Product product = new Product();

    /**
     * Set from the deep link or the "proid" extra; stays 0 when the extra is absent or the link
     * names neither hall nor product.
     */
    int proid; //产品ID

    int hallId; //藏家ID

    Favorite favorite;

    ProductReview productReview;

    /**
     * Image paths that contain a "{0}" placeholder for the size prefix.
     */
    List<String> homeBanners;


    private SliderLayout mDemoSlider;

    DisplayImageOptions imgOptions;


    /**
     * Any what value other than 10 or 7 falls through the switch and is ignored.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10: //获取商品数据
                    callbackgGetProductData(msg);
                    break;
                case 7: //查询评论
                    callbackGetProductReviewsByPId(msg);
                    break;
            }
        }
    };

    /**
     * 立即购买操作
     */
    @OnClick(R.id.btnBuy)
    public void onclickBuy(View v) {
        Intent intent = new Intent();
        intent.setClass(this,BuyActivity.class);
        startActivity(intent);
        /*执行动画*/
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }


    /**
     * 联系卖家 操作
     */
    @OnClick(R.id.chatBtn)
    public void onclickChat(View v) {

        //判断用户是否登录
        if (!isLogin()) {
            //提示语
            showToast(getString(R.string.login_hint));
        } else {
            Intent intent = new Intent();
            intent.setClass(this, ChatUI.class);
            //会员昵称
            intent.putExtra("nickname",product.getNickname());
            //会员id
            intent.putExtra("userId",product.getUserId());
            //产品id
            intent.putExtra("proid",product.getId());
            //藏家id
            intent.putExtra("hallId",product.getSupplierId());
            //产品名称
            intent.putExtra("proName",product.getName());
            //跳转到聊天界面
            startActivity(intent);
            // 执行动画
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }


    /**
     * 分享操作
     */
    @OnClick(R.id.shareImgbtn)
    private void onclickShare(View view) {
        // Nothing to share until the product data has arrived.
        if (homeBanners == null) {
            return;
        }
        // The same link serves as title link, content link and site link in the share sheet below.
        String url = Constants.IP+"/m/Product/Detail/" + product.getId();

        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("『收藏兑线』 "+product.getName());
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本，最多取描述的前30个字符
        String text = product.getDescription().replace("&nbsp;","").trim();
        // Caps the share text at 30 chars: a 45-char description gives substring(0, 30), a 12-char
        // one is kept whole.
        int length = text.length() <= 30 ? text.length() : 30;
        String desc = text.substring(0, length);
        oks.setText("『收藏兑线』 "+desc);
        // First banner path with "{0}" replaced by "T350X350_" and prefixed by Constants.IP, so
        // "/p/{0}a.jpg" becomes Constants.IP + "/p/T350X350_a.jpg"; initSlideImgs builds the cover
        // the same way.
        String imgurlCover = homeBanners.get(0).replace("{0}","T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        oks.setImageUrl(imgurlCover);
        // url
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
     * 收藏
     */
    @OnClick(R.id.favorBtn)
    public void onclickFavor(View view) {
        // The toggle has already flipped when this runs, so a logged-out tap is undone by
        // unchecking it. When logged in, the request carries only user and proid, not the toggle's
        // new state.
        if (!isLogin()) {
            showToast(getString(R.string.login_hint));
            favorBtn.setChecked(false);
        } else {
            ProductsEngine engine = new ProductsEngine();
            JsonObjectRequest jr = engine.doProductFav(handler, user, proid);
            //请求队列
            AppController.getInstance().addToRequestQueue(jr, TAG);
        }
    }

    /**
     * 返回前一页
     */
    @OnClick(R.id.backBtn)
    public void onclickBack(View v) {
        finish();
        /*执行动画*/
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * 打电话
     */
    @OnClick(R.id.tel)
    public void onclickCallPhone(View v) {
        // A logged-out user is sent to the login screen instead of the dialer.
        if (!isLogin()) {
            showToast("您还没有登录");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // Empty or whitespace-only phone numbers get a toast instead of the dialer.
            if (product == null || product.getTelPhone().trim().equals("")) {
                showToast("藏家未提供电话");
            } else {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + product.getTelPhone());
                intent.setData(data);
                startActivity(intent);
            }
        }

    }

    /**
     * 查看更多评论
     */
    @OnClick(R.id.more_btn)
    public void onclickMoreComment(View v) {

        // Blocked only when the user is logged out and there are no comments; a logged-out user
        // can still open existing comments, and a logged-in user can always go on.
        if (!isLogin() && product.getCommentCount() <= 0) {
            showToast(getString(R.string.login_hint));
        } else {
            Intent intent = new Intent();
            intent.putExtra("proid", proid);
            intent.setClass(this, CommentActivity.class);
            startActivity(intent);
            /*执行动画*/
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }

    /**
     * 进入藏家
     */
    @OnClick(R.id.enterHall)
    public void onclickEnterHall(View v) {

        if (product != null) {
            Intent intent = new Intent();
            // The hall screen gets the product's supplier id, not the hallId field.
            intent.putExtra("hallId", product.getSupplierId());
            intent.setClass(this, HallActivity.class);
            startActivity(intent);
            /*执行动画*/
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "initCreate!!!!!!!!");


        Intent i_getvalue = getIntent();
        // Only an ACTION_VIEW intent with a URI is read as a deep link; any other intent takes the
        // "proid" extra.
        String action = i_getvalue.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = i_getvalue.getData();
            if (uri != null) {
                String		name = uri.getQueryParameter("name");
                String 		id = uri.getQueryParameter("id");

                // A missing or empty id leaves proid at 0.
                if (id != null && !id.equals("")) {

                    if ("hall".equals(name)) { //进入藏家
                        jumpToHall(id);
                        // This screen is only a relay for hall links. It closes and returns at
                        // once so no product request is made; the platform still needs
                        // super.onCreate called.
                        super.onCreate(savedInstanceState);
                        finish();
                        return;
                    } else if ("product".equals(name)) {  //进入藏品

                        Intent intent = new Intent();
                        intent.putExtra("proid", Integer.valueOf(id));
                        // The id must be decimal integer text, because Integer.valueOf throws
                        // NumberFormatException for anything else.
                        proid = Integer.valueOf(id);

                    }

                }

            }
        } else {
            //开启新页面获得Intent 传输的值
            proid = getIntent().getIntExtra("proid",0);
        }

        // Must run before setContentView. user is read before getProductData because the product
        // request carries it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);
        user = AccountUtils.getLoginUser(this);
        //图像控件
        mDemoSlider = (SliderLayout)findViewById(R.id.slider);
        //隐藏幻灯片
        mDemoSlider.setVisibility(View.INVISIBLE);
        //inject View
        ViewUtils.inject(this);


        // Runs once per creation; onRestart repeats it only while homeBanners is still null.
        getProductData();

    }


    @Override
    protected void onPause() {
        Log.d(TAG,"onPause!!!!!!!!!!!!!!");
        // Stops slide cycling while the screen is hidden; onResume starts it again.
        super.onPause();
        if (mDemoSlider != null) {
            //停止自动播放
            mDemoSlider.stopAutoCycle();
        }


    }

    @Override
    protected void initCreate() {

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!!!!!!!!!!"+this.toString());
        super.onResume();

        // Runs on every resume, so coming back from the comment screen shows the newest review. On
        // first start it races the product request, and whichever answer the handler gets last
        // sets the comment views.
        getComment();

        if (mDemoSlider != null) {
            //启动自动播放
            mDemoSlider.startAutoCycle();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A product request that onStop cancelled before its answer came is sent again.
        if (homeBanners == null) {
            // onStop cancels requests, so a product answer still pending at that time never
            // arrives; homeBanners still being null shows this.
            getProductData();
        }
    }

    private void getComment() {
        ProductReviewEngine engine = new ProductReviewEngine();
        //获得当前收藏品的评论
        JsonObjectRequest jr = engine.getProductReviewsByPId(handler, proid, 1, 1);
        //请求队列
        AppController.getInstance().addToRequestQueue(jr, TAG);
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"onStop!!!!!!!!!!!!!!");
        super.onStop();
        //取消请求
        AppController.getInstance().cancelRequests(TAG);
    }

    /**
     * 获取收藏品数据回调
     * @param msg
     */
    public void callbackgGetProductData(Message msg) {
        // A missing "response" is taken as a product taken off sale: the progress dialog is closed
        // and the screen ends.
        HashMap<String ,Object> productInfo = (HashMap<String ,Object>) msg.getData().getSerializable("response");
        if (productInfo == null) { //藏品已下架

            promptManager.closeProgressDialog();
            ToastUtil.showToast("藏品已下架");
            finish();
        } else {
            //返回收藏品对象
            product = (Product) productInfo.get("product");
            //生成banners对象
            homeBanners = product.getImgList();
            //获取收藏品标志
            favorite = (Favorite) productInfo.get("favorite");
            //获取收藏品评论
            productReview = (ProductReview) productInfo.get("productReview");

            // Called after product, homeBanners, favorite and productReview are set, since
            // fillDate and initSlideImgs read them.
            fillDate();
            //设置会话可用
            chatBtn.setVisibility(View.VISIBLE);
            // Closes the dialog that getProductData opened.
            promptManager.closeProgressDialog();
        }
    }

    /**
     * 获取收藏品评论回调
     * @param msg
     */
    public void callbackGetProductReviewsByPId(Message msg) {
        // A false "result" shows the same off-sale toast but keeps the screen open.
        if (!msg.getData().getBoolean("result")) {
            showToast("藏品已下架");
        } else {
            String tmp = msg.getData().getString("response");
            JSONObject json = null;
            try {
                // On a parse failure json stays null and the comment views are left as they were.
                json = new JSONObject(tmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null && json.length() != 0) {

                JSONArray jsonArray = null;
                List<ProductReview> list = null;

                // Stays 0 if reading "commonlist" or "list_count" throws, so a broken answer takes
                // the no-comment branch.
                int list_count = 0;

                try {

                    //对象转成数组
                    jsonArray = json.getJSONArray("commonlist");

                    String resultContent = jsonArray.toString();
                    list = JSON.parseArray(resultContent, ProductReview.class);

                    //获取评论数量
                    list_count = json.getInt("list_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // list_count is the total reported by the server, while only the first review is
                // shown; with list_count 5 the header reads "评论5条" above one review.
                if (list_count > 0) {
                    ProductReview peview = list.get(0);
                    String userLogo = peview.getUserLogo();
                    String nickName = peview.getUserNickName();
                    String createdDate = peview.getCreatedDate();
                    String text = peview.getPeviewText();

                    user_name.setText(nickName);
                    user_time.setText(createdDate);
                    //设置评论消息
                    commentText.setText(text);
                    //显示用户信息
                    user_info.setVisibility(View.VISIBLE);
                    //显示信息
                    commentText.setVisibility(View.VISIBLE);
                    //显示评论总数
                    commentCount.setText("评论"+list_count+"条");
                    //按钮消息
                    more_btn.setText("查看全部评论");

                } else {
                    //隐藏用户信息
                    user_info.setVisibility(View.GONE);
                    //隐藏评论消息
                    commentText.setVisibility(View.GONE);
                    //设置按钮所需要显示的文字
                    more_btn.setText("我来评论");
                }
            }
        }
    }

    /**
     * 获取收藏品信息
     */
    private void getProductData() {
        //显示对话框
        promptManager.showCommonProgressDialog();
        ProductsEngine engine = new ProductsEngine();
        // The answer arrives on handler with what 10 and is handled by callbackgGetProductData.
        JsonObjectRequest jr = engine.getProductByProId(handler, proid, user);
        //请求队列
        AppController.getInstance().addToRequestQueue(jr, TAG);
    }

    /**
     * 主界面绑定收藏品数据
     */
    private void fillDate() {

        //初始化幻灯片
        initSlideImgs();

        pageTitle.setText(product.getSupplierName());
        proTitle.setText(product.getName());
        // The description is stored as HTML and rendered as such; onclickShare strips "&nbsp;"
        // from the same text.
        proInfo.setText(Html.fromHtml(product.getDescription()));
        //参考价
        proPrice.setText("参考价："+product.getLowestsalepriceText());
        //评论数量
        commentCount.setText("评论" + product.getCommentCount() + "条");
        publis_date.setText("发布日期:"+product.getAddeddate());
        // An empty size clears the label, so no "尺寸:" prefix is left without a value.
        if (!product.getProdsize().equals("")) {
            size_tv.setText("尺寸:" + product.getProdsize());
        } else {
            size_tv.setText("");
        }

        //评论不等于零则有评论信息
        if (product.getCommentCount() > 0) {
            String userLogo = productReview.getUserLogo();
            String nickName = productReview.getUserNickName();
            String createdDate = productReview.getCreatedDate();
            String text = productReview.getPeviewText();
            user_name.setText(nickName);
            user_time.setText(createdDate);
            //设置评论消息
            commentText.setText(text);
            //显示用户信息
            user_info.setVisibility(View.VISIBLE);
            //显示信息
            commentText.setVisibility(View.VISIBLE);
            //按钮消息
            more_btn.setText("查看全部评论");

        } else {
            //隐藏用户信息
            user_info.setVisibility(View.GONE);
            //隐藏评论消息
            commentText.setVisibility(View.GONE);
            //设置按钮所需要显示的文字
            more_btn.setText("我来评论");
        }

        // 设定收藏按钮状态
        if (product.getFlag() == 1) { //已收藏
            favorBtn.setChecked(true);
        } else {
            favorBtn.setChecked(false);
        }
    }

    /**
     * 界面图片幻灯片
     */
    public void initSlideImgs() {

        //banner大小设置
        String imgurlCover = homeBanners.get(0).replace("{0}","T350X350_");
        imgurlCover = Constants.IP + imgurlCover;
        //绑定图像
        imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);
        //点击封面查看大图
        sliderCover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The gallery gets the full-size image list, opens at index 0, and also gets
                // proid, which onSliderClick does not pass.
                ArrayList<String> list = (ArrayList<String>) product.getImgListSrc();
                intent.putExtra("urls", list);
                intent.putExtra("index", 0);
                intent.putExtra("proid", proid);
                intent.setClass(ProductActivityWeb.this,GalleryUrlActivity.class);
                startActivity(intent);
            }
        });
        //图像显示
        sliderCover.setVisibility(View.VISIBLE);

        mDemoSlider.setVisibility(View.INVISIBLE);
        // Clearing old slides keeps a repeat call, such as the refetch in onRestart, from adding
        // the same images twice.
        mDemoSlider.removeAllSliders();

        //多张图片时才使用幻灯片
        if (homeBanners.size() != 1) {

            mDemoSlider.setVisibility(View.INVISIBLE);
            //毫秒为单位
            mDemoSlider.setDuration(0);
            //停止自动播放
            mDemoSlider.stopAutoCycle();

            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.addOnPageChangeListener(this);

            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

            // Each slide uses the same "{0}" to "T350X350_" rewrite and Constants.IP prefix as the
            // cover, and each one reports clicks to onSliderClick.
            for (String resourceUrl : homeBanners) {

                DefaultSliderView textSliderView = new DefaultSliderView(this);

                String imgurl = resourceUrl.replace("{0}","T350X350_");
                imgurl = Constants.IP + imgurl;
                textSliderView
                        .description("")
                        .image(imgurl)
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .setOnSliderClickListener(this);

                //add your extra information
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", "");

                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setCurrentPosition(0);

            //延迟显示幻灯片
            Handler mHandler = new Handler();
            // After 2000 ms the cover is swapped for the slider, which then advances every 6000
            // ms. The runnable is posted to a new Handler on the main thread, so it runs even if
            // the screen has been paused by then.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    //隐藏封面图像
                    sliderCover.setVisibility(View.GONE);
                    //显示幻灯片
                    mDemoSlider.setVisibility(View.VISIBLE);
                    //毫秒为单位
                    mDemoSlider.setDuration(6000);
                    //启动自动播放
                    mDemoSlider.startAutoCycle();
                }
            }, 2000);
        }
    }



    @Override
    public void onSliderClick(BaseSliderView slider) {
        //查看大图
        Intent intent = new Intent();
        // Opens the gallery at the slide currently shown, read from the slider at click time.
        ArrayList<String> list = (ArrayList<String>) product.getImgListSrc();
        intent.putExtra("urls", list);
        intent.putExtra("index", mDemoSlider.getCurrentPosition());
        intent.setClass(this, GalleryUrlActivity.class);
        startActivity(intent);
    }

    /**
     * 恢复界面状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "喔嗯嗯嗯！！！");
    }



    /**
     * 保存界面状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("MyBoolean", true);
        outState.putDouble("myDouble", 1.9);
        outState.putInt("MyInt", 1);
        outState.putString("MyString", "Welcome back to Android");
        // proid is saved under "proid", but onCreate reads the id only from the Intent.
        outState.putInt("proid",proid);
        Log.d(TAG, "啊 哈哈哈哈！！！");
        super.onSaveInstanceState(outState);
    }


    /**
     * 界面销毁时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "mission complete！！！！");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page changes are only logged; the current index is read from the slider when a slide is
        // clicked.
        Log.d(TAG, "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
