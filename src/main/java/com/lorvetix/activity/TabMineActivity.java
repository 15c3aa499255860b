/*
 * Runs the "mine" tab, which shows a login form while the signed-in user's auth key is "0" and a
 * profile page otherwise. Network work goes through engine classes that build Volley requests.
 * Each request is queued on AppController under TAG. Results come back through the handler, which
 * picks a callback by the message's what code. Login and profile responses are written to the
 * local "scdx" database before the page is filled in, and the supplier gallery response is kept in
 * hall for sharing. A broadcast receiver keeps the unread badge current, and most click handlers
 * open another activity or a titled web page.
 */
package com.lorvetix.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorvetix.R;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.ChatUtils;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * user, getLoginUser(), promptManager and jumpToWebView() are not declared here and no static
 * imports supply them, so they come from BaseActivity.
 */
public class TabMineActivity extends BaseActivity {

    /**
     * Every request this activity queues carries this tag, and onStop cancels by the same tag.
     */
    public String TAG = TabMineActivity.class.getSimpleName();
    
    @ViewInject(R.id.unreadTV)
    private TextView unreadTV;

    @ViewInject(R.id.minePage)
    private RelativeLayout minePage;
    
    // 登陆页面
    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    // end 登陆界面
    
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.user_logo)
    private ImageButton user_logo;

    @ViewInject(R.id.user_myProducts)
    private TextView user_myProducts;
    @ViewInject(R.id.user_myFavProducts)
    private TextView user_myFavProducts;
    @ViewInject(R.id.user_myFavSupplier)
    private TextView user_myFavSupplier;
    @ViewInject(R.id.coin)
    private TextView coin;
    
    @ViewInject(R.id.settingBtn)
    private Button settingBtn;
    @ViewInject(R.id.pwdChange)
    private Button pwdChange;
    @ViewInject(R.id.zdBtn)
    private Button zdBtn;
    
    /**拍照*/
    private Uri photoUri;
    /**
     * Built on the first tap of onclickPickPhotoButton and reused on later taps.
     */
    PopupWindow popPhoto = null;
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Stays null until the first gallery callback, and showShare does nothing while it is null.
     */
    SupplierList hall = null;

    DisplayImageOptions imgOptions_Rounded = null;
    
    /**
     * Set in initCreate, so it holds the most recently created instance.
     */
    static TabMineActivity activity = null;

    public BroadcastReceiver Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The constant comes first, so a broadcast without an action is ignored instead of
            // throwing.
            if ("BROADCAST_UNREAD_CHANGE".equals(action)) {
                Log.i(TAG, "显示数字发生变化");
                showUnread();
            }
        }
    };
    
    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_tab_mine);
        ViewUtils.inject(this);
        // Registered once here and unregistered in onDestroy, so each create is matched by one
        // destroy.
        registerReceiver();
        
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888. The app icon stands in
        // while loading, on failure and for an empty URI, and corners are rounded with radius 100.
        imgOptions_Rounded = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.icon)
                .showImageOnFail(R.drawable.icon).showImageOnLoading(R.drawable.icon)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(100)).build();

        activity = this;
        getLoginUser();
        // An auth key of "0" is how this class recognises a signed-out user, both here and in
        // onResume.
        if(getLoginUser().getAuthKey().equals("0")){
            login_page.setVisibility(View.VISIBLE);
            minePage.setVisibility(View.INVISIBLE);
        }else{
            initUserData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLoginUser();
        // Checked on every resume, so the page follows sign-in state changes made while another
        // screen was on top.
        if(!user.getAuthKey().equals("0")){
            // Three independent requests may come back in any order. The handler treats each by
            // its own what code.
            refreshData();
            LoadSupplierGallery();
            showUnread();
        } else {
            login_page.setVisibility(View.VISIBLE);
            minePage.setVisibility(View.INVISIBLE);
        }
        
    }

    public void registerReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // Priority only affects ordered broadcasts, where it places this receiver ahead of
        // lower-priority ones.
        myIntentFilter.setPriority(Integer.MAX_VALUE);
        myIntentFilter.addAction("BROADCAST_UNREAD_CHANGE");
        registerReceiver(Receiver, myIntentFilter);
    }
    
    @Override
    protected void onDestroy() {
        // Must match the registerReceiver call in initCreate, otherwise the receiver would leak
        // with the destroyed activity.
        unregisterReceiver(Receiver);
        super.onDestroy();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels queued requests tagged TAG once the activity is hidden; onResume queues them
        // again.
        AppController.getInstance().cancelRequests(TAG);
    }

    public void showUnread() {
        // A count of 3 shows "3" on the badge, while 0 or a negative value removes the badge from
        // the layout.
        int count = ChatUtils.countAllUnread(this);
        if(count > 0) {
            unreadTV.setText(String.valueOf(count));
            unreadTV.setVisibility(TextView.VISIBLE);
        } else {
            unreadTV.setVisibility(TextView.GONE);
        }
    }
    
    public void refreshData() {
        UserInfoEngine engine = new UserInfoEngine();
        // The handler is passed to the engine, and the response is read back in handleMessage
        // under what code 18.
        JsonObjectRequest jb = engine.getMineList(handler, user);
        AppController.getInstance().addToRequestQueue(jb, TAG);
    }

    public void callbackGetMine(Message msg) {
        // This local variable shadows the inherited user field, so only the database copy is
        // replaced here. initUserData then calls getLoginUser().
        UserInfo user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
            try {
                // Dropping the table first means the saved row replaces any earlier stored user
                // instead of sitting beside it. A DbException is only printed, and the page is
                // refreshed regardless.
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            initUserData();
        }
    }
    
    public void callbackLoadSupplierGallery(Message msg) {
        // The response arrives under what code 1.
        hall = (SupplierList) msg.getData().getSerializable("response");
        if (hall == null) {
            // A missing response still yields an object, so once this callback has run, showShare
            // never sees hall as null.
            hall = new SupplierList();
        }

        // The supplier id always comes from the current user, overriding whatever the response
        // carried. It forms the store path in showShare.
        hall.setSupplierId(user.getSupplierId());
    }
    
    private void callbackLogin(Message msg){
        // Unlike callbackGetMine, this assigns the inherited user field directly. A null response
        // leaves the form visible and queues nothing.
        user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
            try {
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }

            // 绑定极光推送ID
            AccountUtils.updateJPushID(user.getUserId());
            // Gallery loading waits for a successful login because the request is built from the
            // user just received.
            initUserData();
            LoadSupplierGallery();
        }
    }
    
    private void LoadSupplierGallery() {
        SupplierEngine engine = new SupplierEngine();
        JsonObjectRequest jb = engine.LoadSupplierGallery(handler, user);
        AppController.getInstance().addToRequestQueue(jb, TAG);
    }
    
    private void getServiceLoginInfo(UserInfo info) {
        UserInfoEngine engine = new UserInfoEngine();
        // Called only from onClickLogin after validation. The response returns under what code 20.
        JsonObjectRequest jb = engine.login(handler, info);
        AppController.getInstance().addToRequestQueue(jb, TAG);
    }
    
    public void initUserData() {
        getLoginUser();
        // The login page is hidden here and set INVISIBLE again below, so it ends INVISIBLE while
        // minePage becomes VISIBLE.
        login_page.setVisibility(View.GONE);

        // Appending "" turns each count into a String, so setText never takes a number as a string
        // resource id.
        user_myProducts.setText(user.getMyProducts() + "");
        user_myFavProducts.setText(user.getMyFavProducts() + "");
        user_myFavSupplier.setText(user.getMyFavSupplier() + "");
        user_name.setText(user.getNickName());
        // Each part appears only when its value is non-null. Balance label "B" with 10 and coin
        // label "C" with 3 give "B：10" plus seven spaces plus "C：3". If both are null the text is
        // empty.
        String wallet = "";
        if (user.getBalance() != null) {
            wallet += user.getBalanceTxt() + "：" + user.getBalance() + " " + "      ";
        }
        if (user.getCollectCoin() != null) {
            wallet += user.getCollectCoinTxt() + "：" + user.getCollectCoin();
        }
        coin.setText(wallet);
        // A null or failing head image shows the rounded app icon, per imgOptions_Rounded.
        imageLoader.displayImage(user.getHeadImage(), user_logo, imgOptions_Rounded);
        login_page.setVisibility(View.INVISIBLE);
        minePage.setVisibility(View.VISIBLE);
    }
    
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 18, 20 and 1 match the three engine requests. Any other code is ignored.
            switch (msg.what) {
            case 18:
                callbackGetMine(msg);
                break;
            case 20:
                callbackLogin(msg);
                break;    
                case 1:
                    callbackLoadSupplierGallery(msg);
                    break;
            default:
                break;
            }
        }
    };
    
    @OnClick(R.id.btnLogin)
    public void onClickLogin(final View v) {
        
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it closes whether or not a toast follows.
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);
        // Both fields are trimmed first, so surrounding spaces neither pass the blank checks nor
        // count toward the lengths. Checks run in order and only the first failure is shown. For
        // example, "ab" with "12345" passes the username checks and stops at the 6-character
        // password rule.
        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();
        // 效验
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("请填入手机号");
        } else if (username.length() < 2) {
            promptManager.showToast("请填入正确的手机号");
        } else if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
        } else {
            // 登录
            UserInfo user = new UserInfo();
            // This request object is local. The inherited user field changes only when
            // callbackLogin receives the response.
            user.setUserName(username);
            user.setPassword(password);
            getServiceLoginInfo(user);
        }
    }

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View v) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        this.startActivity(intent);
        // Every navigation handler here plays the same slide pair right after startActivity.
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick(R.id.btnForget)
    private void onclicBtnForget(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.settingBtn)
    private void gotoSetting(View v) {
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    
    /**
     * 处理图片-----------------------------------------------------
     */
    // 选择上传图片类型
    public void onclickPickPhotoButton(View v) {
        // 显示上传图片类型框
        if (popPhoto == null) {
            // The two choice rows each dismiss the popup before starting their own action.
            View view = LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);
            LinearLayout choose_photo = (LinearLayout) view.findViewById(R.id.choose_photo);
            LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);
            choose_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popPhoto.dismiss();
                    choosePhoto();
                }
            });

            take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popPhoto.dismiss();
                    takePhoto();
                }
            });

            popPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // A background drawable is set so that touches outside the popup dismiss it.
            popPhoto.setBackgroundDrawable(new BitmapDrawable());
            popPhoto.setOutsideTouchable(true);
            popPhoto.setFocusable(true);
            // All ways of closing the popup, whether a choice or an outside touch, go through this
            // listener, so the dim2 overlay is always hidden again.
            popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    findViewById(R.id.dim2).setVisibility(View.GONE);
                }
            });
        }

        // The overlay is shown before every display, including reuses of the cached popup.
        View dimView = findViewById(R.id.dim2);
        dimView.setVisibility(View.VISIBLE);

        popPhoto.showAtLocation(v, Gravity.CENTER, 0, 0);
    }
    
    // 选择照片
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        // Request code 1 marks a gallery pick, and 2 marks a camera shot in takePhoto.
        startActivityForResult(i, 1);
    }

    // 拍摄照片
    private void takePhoto() {
        String sdcardState = Environment.getExternalStorageState();
        // The camera is offered only when external storage is mounted, since the photo is written
        // there.
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserting an empty row gives the camera a MediaStore Uri to write into. photoUri
            // keeps it for reading the result later.
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.pwdChange)
    public void onclickProfile(View v){
        Intent intent = new Intent();
        intent.setClass(this, ProfileActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }


    @OnClick(R.id.tejia_ll)
    public void onclicTejia_ll(View v) {
        // Each order and record entry below builds its page URL from Constants with this context
        // and opens it with a fixed title.
        String url = Constants.tejiaURL(this);
        jumpToWebView(url, "特价订单");
    }

    @OnClick(R.id.touzi_ll)
    public void onclicktouzi_ll(View v) {
        String url = Constants.touZiDingDanURL(this);
        jumpToWebView(url, "投资订单");
    }

    @OnClick({R.id.zdBtn, R.id.zhangdanView})
    private void onclickZD(View v) {
        String url = Constants.woDeZhangDangURL(this);
        jumpToWebView(url, "我的账单");
    }

    @OnClick(R.id.qiugouView)
    public void onclickQiugou(View v) {
        String url = Constants.woDeQiuGouURL(this);
        jumpToWebView(url, "我的求购");
    }

    @OnClick(R.id.rongziView)
    public void onclickRongzi(View v) {
        String url = Constants.woDeRongziURL(this);
        jumpToWebView(url, "我的融资");
    }
    
    @OnClick(R.id.chuzuView)
    public void onclickChuzu(View v) {
        String url = Constants.woDeChuzuURL(this);
        jumpToWebView(url, "我的出租");
    }
    
    @OnClick(R.id.qiuzuView)
    public void onclickQiuzu(View v) {
        String url = Constants.woDeQiuzuURL(this);
        jumpToWebView(url, "我的求租");
    }

    @OnClick(R.id.zhongchou_ll)
    public void onclickZhongchou_ll(View v) {
        String url = Constants.woDeDuoBaoURL(this);
        jumpToWebView(url, "夺宝记录");
    }
    
    @OnClick(R.id.quanfan_ll)
    public void onclickquanfan_ll(View v){
        String url = Constants.woDeQuanFanURL(this);
        jumpToWebView(url, "全返订单");
    }
    
    @OnClick(R.id.helpView)
    public void onclicHelp(View v){
        jumpToWebView(Constants.IP + "/m/Article/Details/1559", "帮助");
    }
    
    @OnClick(R.id.headLogo)
    public void onclickUserLogo(View v){
        Intent intent = new Intent();
        intent.setClass(this, ProfileActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick(R.id.myHall)
    public void myHall(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MyProductActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick(R.id.hallSetting_ll)
    public void hallSetting_ll(View v) {
        Intent intent = new Intent();
        intent.setClass(this, HallSettingActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick(R.id.publishNewsBtn_ll)
    public void publishNewsBtn_ll(View v) {
        jumpToWebView(Constants.woDeKuaiXunURL(this), "我的快讯");
    }

    public void jumpPublishNews() {
        Intent intent = new Intent();
        intent.setClass(this, PublishNews.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick(R.id.myFavProducts_ll)
    public void myFavProducts_ll(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MyFaveProductActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.myFavHall_ll)
    public void myFavHall_ll(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MyFaveHallActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.msgSession)
    public void clickMsgSession(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ChatSessionActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    
    @OnClick({R.id.shareBtn})
    private void showShare(View v) {
        if (hall == null) {
            return;
        }
        // Example: supplier id 57 yields Constants.IP followed by "/m/Store/57". The same URL
        // serves as title link, content link and site link.
        String url = Constants.IP + "/m/Store/" + hall.getSupplierId();
        // The SDK is initialised on each share before OnekeyShare is built.
        ShareSDK.initSDK(this);

        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle("欢迎参观我的展厅：" + hall.getShopName());
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本，最多取前60个字符
        String text = StringUtils.trimToEmpty(hall.getIntroduction());
        // An introduction of 75 characters is cut to its first 60, while one of 40 is kept whole.
        // A null introduction becomes "" through trimToEmpty, so substring always gets a valid
        // range.
        text = text.substring(0, (text.length() <= 60 ? text.length() : 60));
        oks.setText("『珍品坊』" + text);
        // imageUrl是图片的网络路径
        String imgurlCover = hall.getLogo();
        oks.setImageUrl(imgurlCover);
        oks.setUrl(url);
        // comment是对这条分享的评论
        oks.setComment("珍品坊全国最大收藏平台");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(url);
        // 启动分享GUI
        oks.show(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the exit broadcast only on the first press, not on key repeats. Back is
        // consumed, so it never reaches the default handling here; other keys do.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent msgIntent = new Intent("BROADCAST_EXIT");
            sendBroadcast(msgIntent);
        }
        // Any other key falls through to the default handling and returns its result.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
