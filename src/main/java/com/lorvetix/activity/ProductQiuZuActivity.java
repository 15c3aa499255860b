/*
 * Shows the details of one rental request, whose id arrives as the "inid" extra, along with the
 * offers made for it, and lets a signed-in user go on to answer it. initCreate loads the cached
 * categories and sends the detail request. Volley replies come back through the shared handler,
 * whose message code picks callBackData to fill the page or callBackLogin to store a user who
 * signed in on the inline login page. The publish button checks the login key and opens the reply
 * screen, or the login page when the key is "0". The class also holds a category wheel popup,
 * price checkboxes and a photo picker; the picker compresses images into filesList, which
 * uploadFile sends one by one before commitData posts the request and clears the form.
 */
package com.lorvetix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.DemandLease;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;
import com.lorvetix.utils.DirectoryManager;
import com.lorvetix.utils.FileUtils;
import com.lorvetix.utils.ImageUtils;
import com.lorvetix.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 发布产品需求
 */
public class ProductQiuZuActivity extends BaseActivity {

    /**
     * Tag attached to every Volley request this screen queues, so onStop can cancel the login and
     * detail requests together.
     */
    public String TAG = ProductQiuZuActivity.class.getSimpleName();

    private static final int REQUEST_CODE_LOGIN = 2;

    /*******************************
     * 用户登录相关
     ****************************************************/

    @ViewInject(R.id.login_page)
    private LinearLayout login_page;

    /**
     * Shown in place of login_page once callBackLogin has stored a user.
     */
    @ViewInject(R.id.main_page)
    private LinearLayout main_page;

    /**
     * Read and trimmed by btnLogin, which requires at least two characters.
     */
    @ViewInject(R.id.username_et)
    private EditText username_et;

    /**
     * Trimmed before checking, so a password made only of spaces counts as blank; six characters
     * is the minimum.
     */
    @ViewInject(R.id.password_et)
    private EditText password_et;

    @ViewInject(R.id.btnLogin)
    private Button btnLogin;

    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;

    /********************************************************************/

    @ViewInject(R.id.product_name)
    private TextView product_name;
    @ViewInject(R.id.product_info)
    private TextView product_info;
    @ViewInject(R.id.product_time)
    private TextView product_time;
    @ViewInject(R.id.publis_date)
    private TextView publis_date;
    /**
     * Holds the price value; the two checkboxes overwrite it with a code and hide it behind
     * product_price_text.
     */
    @ViewInject(R.id.product_price)
    private TextView product_price;
    /**
     * Label shown instead of product_price while one of the checkboxes is ticked.
     */
    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;
    /**
     * Tapping opens the category wheel popup; showSelectType writes the chosen small-category name
     * here.
     */
    @ViewInject(R.id.product_type)
    private TextView product_type;
    @ViewInject(R.id.product_size)
    private TextView product_size;
    @ViewInject(R.id.product_phone)
    private EditText product_phone;
    /**
     * Row of image previews whose last child stays at the end: previews are inserted before it,
     * and clearing removes every child but that one.
     */
    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;
    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;
    @ViewInject(R.id.publish_btn)
    private Button publish_btn;

    /**
     * Negotiable-price box; ticking it stores "0" as the price. It and fmp_cb exclude each other.
     */
    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;

    /**
     * Not-for-sale box; ticking it stores "-1" as the price.
     */
    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;


    /**
     * Shows how many offers the detail response lists.
     */
    @ViewInject(R.id.gonghuo_count)
    private TextView gonghuo_count;

    /**
     * Receives one inflated row per offer in callBackData; rows are only appended here.
     */
    @ViewInject(R.id.gonghuo_list)
    private LinearLayout gonghuo_list;

    /**
     * Both back controls close the screen; the transition call comes right after finish so the
     * reverse slide replaces the default animation.
     */
    @OnClick({R.id.head_back, R.id.btBack})
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        // Clearing the other box first keeps the two price modes exclusive, so the box just
        // clicked decides the price alone.
        fmp_cb.setChecked(false);
        // Ticked: the hidden price field holds "0" while the label shows the negotiable text.
        // Unticked: both are emptied and the editable field comes back.
        if (my_cb.isChecked()) {
            product_price_text.setText("面议");
            product_price_text.setVisibility(View.VISIBLE);
            product_price.setText("0");
            product_price.setVisibility(View.GONE);
        } else {
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }

    }

    @OnClick(R.id.fmp_cb)
    public void fmpClick(View v) {
        // Same exclusion as myClick, from the other side.
        my_cb.setChecked(false);
        // Ticked: the hidden field holds "-1" and the label shows the not-for-sale text. Unticked:
        // the editable empty field returns.
        if (fmp_cb.isChecked()) {
            product_price_text.setText("非卖品");
            product_price_text.setVisibility(View.VISIBLE);
            product_price.setText("-1");
            product_price.setVisibility(View.GONE);
        } else {
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }

    }


    @OnClick(R.id.product_price)
    public void product_price_click(View v) {
        // Tapping the price field drops any checkbox mode: the field is shown and emptied and both
        // boxes are cleared, so the next number typed is the price.
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }

    /**
     * Upper bound on attached photos; the picker button refuses at this count, and the gallery is
     * asked only for the slots still free.
     */
    int maxImage = 2;

    @OnClick(R.id.product_type)
    public void product_type(View v) {
        // Hides the keyboard first so it does not sit over the full-screen popup.
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        // Popup and wheels are built once and reused; later taps only show the popup again, so the
        // last wheel positions remain.
        if (popType == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.select_type, null);
            popType = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);
            popView.findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popType.dismiss();
                }
            });

            // Any dismissal, whether from the OK button, the dim layer or an outside touch, copies
            // the wheel selection back through showSelectType.
            popType.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    showSelectType();
                }
            });
            // initWheel reads popType's content view, so it has to run after the PopupWindow
            // exists.
            initWheel();
        }
        // showSelectType hides the dim layer, so it is shown again and its listener set on every
        // opening.
        View dim = popView.findViewById(R.id.dim);
        dim.setVisibility(View.VISIBLE);
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popType.dismiss();
            }
        });

        // Opens centered over the activity's content root; being MATCH_PARENT both ways, it covers
        // the whole screen.
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

    }

    /**
     * 显示选中的分类
     */
    public void showSelectType() {
        popView.findViewById(R.id.dim).setVisibility(View.GONE);
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        // Example: with the left wheel on item 2, the id of categoriesRoot item 2 becomes
        // product_type_id_big, and the right wheel's index then picks from that root's name list,
        // which has to be in the same order as the row updateCities showed.
        product_type_id_big = categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
        // The big-category id keys the list of small-category names. If it has no entry, or the
        // list is empty, the selection keeps its previous text and id.
        List<String> list = productCategoriesMap.get(product_type_id_big);
        if (list != null && !list.isEmpty() && city != null) {
            String smallTypeName = list.get(city.getCurrentItem());
            product_type.setText(smallTypeName);
            // 按名称和父分类查找小分类id
            for (ProductCategories cate : categoriesAll) {
                // Names are only unique per parent, so the match also checks the parent id; the
                // first match wins, and if none matches, product_type_id keeps its old value.
                if (cate.getTypeName().equals(smallTypeName) && cate.getParentId() == product_type_id_big) {
                    product_type_id = cate.getCategoriesId();
                    break;
                }
            }
        }
    }

    /**
     * popupwindow弹出
     */
    PopupWindow popPhoto = null;
    /**
     * Category popup, created lazily in product_type and reused afterwards.
     */
    PopupWindow popType = null;
    /**
     * Content view of popType, also used to toggle its dim layer.
     */
    View popView = null;

    int imgWidth = 0;
    int imgHeight = 0;
    /**
     * Id of the chosen small category, 0 until showSelectType finds a match.
     */
    int product_type_id = 0;
    /**
     * Id of the root category picked on the left wheel; it is the key into productCategoriesMap.
     */
    int product_type_id_big = 0;
    /**
     * Request object handed to publishQiuZi in commitData.
     */
    DemandLease product = null;
    /**
     * Id of the rental request shown here, read from the "inid" extra (0 if absent); sent with the
     * detail request and passed on to the reply screen.
     */
    int inid = 0;

    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        // Refreshes user before its auth key is read; a key of "0" is treated as signed out.
        getLoginUser();
        if (user.getAuthKey().equals("0")) {
            showToast("您还未登录");
            jumpToLogin();
        } else {
            // The reply screen gets the same inid so that it answers this request.
            Intent intent = new Intent();
            intent.setClass(this, PublishGongHuoActivity.class);
            intent.putExtra("inid", inid);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        }

    }

    /**
     * Runs publishQiuZi in MyHttpTask's background step and handles the result in onPostExecute;
     * uploadFile calls it once every picked image has a server URL.
     */
    public void commitData() {
        new MyHttpTask<UserInfo>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... u) {
                ProductsEngine engine = new ProductsEngine();
                return engine.publishQiuZi(product, user);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The server reply is compared with the string "true"; anything else leaves the
                // form as it is and only shows the busy message.
                promptManager.closeProgressDialog();
                if (result.equals("true")) {
                    showToast("请等待审核");
                    // 清空数据
                    product_name.setText("");
                    product_info.setText("");
                    product_price.setText("");
                    product_time.setText("1个月");
                    // Removes every preview but the last child, the trailing element that
                    // processImg inserts in front of.
                    product_imgs.removeViews(0, product_imgs.getChildCount() - 1);
                    // The compressed copies made by processImg are deleted from disk, then both
                    // path lists are emptied.
                    for (String path : filesList) {
                        FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();
                    // RESULT_OK tells the calling screen that the submission went through.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast("服务器忙，请稍后重试!");
                }
            }
        }.executeProxy();
    }


    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view) {

        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the password field's window token to close the keyboard for this window.
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        //获得输入框中的用户名、密码
        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();

        //验证用户名密码格式是否符合要求
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("登录名不能为空");
        } else if (username.length() < 2) {
            promptManager.showToast("登录名2位以上");
        } else if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
        } else {
            // Only name and password are set; getServiceLoginInfo sends this object together with
            // handler, whose callBackLogin branch stores the result.
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(username);
            userInfo.setPassword(password);
            getServiceLoginInfo(userInfo);
        }
    }

    @OnClick(R.id.tv_forget)
    private void onclicBtnForget(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }


    /**
     * 求租详情回调处理
     *
     * @param msg
     */
    private void callBackData(Message msg) {
        // Both values travel as strings in the message bundle: inquiry holds one JSON object and
        // data a JSON array of offers.
        String data = (String) msg.getData().getSerializable("data");
        String inquiry = (String) msg.getData().getSerializable("inquiry");
        // Without an inquiry string nothing on the page is filled in.
        if (inquiry != null) {
            try {
                JSONObject inquiryJson = new JSONObject(inquiry);
                JSONArray dataJson = new JSONArray(data);
                product_name.setText(inquiryJson.getString("title"));
                product_info.setText(inquiryJson.getString("contentText"));
                product_time.setText(inquiryJson.getString("timeLimit"));
                // Example: a price of "30" shows as "30元/天", and three offers make gonghuo_count
                // read "3位藏家供货".
                product_price.setText(inquiryJson.getString("price") + "元/天");
                gonghuo_count.setText(dataJson.length() + "位藏家供货");
                publis_date.setText("发布日期：" + inquiryJson.getString("addeddate"));

                // Options shared by every offer thumbnail: the default product image stands in
                // while loading, on failure and for an empty URL, and RGB_565 with in-sample
                // scaling keeps the decoded bitmaps small.
                imgOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.product_default)
                        .showImageOnFail(R.drawable.product_default).showImageOnLoading(R.drawable.product_default).resetViewBeforeLoading(true)
                        .cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

                if (dataJson.length() > 0) {
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    for (int i = 0; i < dataJson.length(); i++) {
                        JSONObject item = dataJson.getJSONObject(i);
                        View view = mInflater.inflate(R.layout.product_qiuzu_item_gonghuo, null);
                        ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
                        TextView biaoti = (TextView) view.findViewById(R.id.biaoti);
                        TextView zujin = (TextView) view.findViewById(R.id.zujin);
                        TextView zuqi = (TextView) view.findViewById(R.id.zuqi);

                        // Each row shows the offer's image, name, daily rent and lease term from
                        // the same JSON item.
                        imageLoader.displayImage(item.getString("img"), imgHead, imgOptions);
                        biaoti.setText(item.getString("name"));
                        zujin.setText("租金：" + item.getString("price") + "元/天");
                        zuqi.setText("租期：" + item.getString("timeLimit"));

                        // Copied into a final local so that each row's listener opens its own
                        // offer; the id goes out as the "ieid" extra.
                        final int ieid = item.getInt("ieid");
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent();
                                intent.putExtra("ieid", ieid);
                                intent.setClass(ProductQiuZuActivity.this, ProductChuZuActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                            }
                        });

                        gonghuo_list.addView(view);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 关闭进度款
            promptManager.closeProgressDialog();
        }
    }

    /**
     * 登录回调处理
     *
     * @param msg
     */
    private void callBackLogin(Message msg) {

        // The "response" key carries the signed-in user; when it is null nothing changes and the
        // login page stays up.
        user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            // Opens the local database named "scdx"; dropping the UserInfo table before saving
            // leaves only this user stored, replacing any earlier login.
            DbUtils db = DbUtils.create(this.getApplicationContext(), "scdx");
            try {
                // 删除 userInfo 表格
                db.dropTable(UserInfo.class);
                // 更新 用户信息
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            AccountUtils.updateJPushID(user.getUserId());

            // Swaps the inline login form for the main content without restarting the screen.
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);

        }
    }

    /**
     * handle 回调处理
     */
    Handler handler = new Handler() {

        // Created on the main thread, so both callbacks may touch views directly; codes other than
        // 14 and 20 are ignored.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 14:
                    callBackData(msg);
                    break;
                case 20:
                    callBackLogin(msg);
                    break;
            }

        }
    };

    /**
     * volley 请求结束
     */
    @Override
    protected void onStop() {
        // Cancelling by TAG drops the pending detail and login requests so their results are not
        // delivered to a stopped screen.
        super.onStop();

        AppController.getInstance().cancelRequests(TAG);
    }


    /**
     * 请求服务器 自动登录信息
     */
    private void getServiceLoginInfo(UserInfo userInfo) {
        UserInfoEngine engine = new UserInfoEngine();
        // The request carries handler, so its reply comes back through handleMessage.
        JsonObjectRequest request = engine.login(handler, userInfo);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }


    /**
     * 初始化oncreat页面
     */
    @Override
    protected void initCreate() {
        //保存当前view窗体
        setContentView(R.layout.product_qiuzu);
        // Must follow setContentView: injection looks up each @ViewInject id, and binds each
        // @OnClick id, in the inflated layout.
        ViewUtils.inject(this);
        //傳入參數
        inid = getIntent().getIntExtra("inid", 0);
        initCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Top-level categories in display order; CountryAdapter and showSelectType index into this
     * list with the left wheel's position.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    /**
     * Every cached category; showSelectType searches it by name and parent to recover an id.
     */
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();
    /**
     * Maps a parent id to its children's names in categoriesAll order; initWheel turns eight of
     * these entries into the right wheel's rows.
     */
    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();

    public void initCategories() {
        // The category wheels read the categories cached at launch, each root's children by name.
        ProductCategoriesEngine categoriesEngine = new ProductCategoriesEngine();
        categoriesRoot = categoriesEngine.getProductCategoriesRootOnDesk(this);
        categoriesAll = categoriesEngine.getProductCategoriesOnDesk(this);
        // Categories with parent 0 are roots and are skipped; example: children named A and B
        // under parent 5 give 5 → [A, B].
        for (ProductCategories cate : categoriesAll) {
            if (cate.getParentId() != 0) {
                List<String> l = productCategoriesMap.get(cate.getParentId());
                if (l == null) {
                    l = new ArrayList<String>();
                    productCategoriesMap.put(cate.getParentId(), l);
                }
                l.add(cate.getTypeName());
            }
        }
        // 查询求租详情
        promptManager.showCommonProgressDialog();
        ProductsEngine engine = new ProductsEngine();
        // The detail request carries this screen's inid and the current user, and its reply
        // returns through handler.
        JsonObjectRequest request = engine.getInquiryDetail(handler, inid, user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Updates the city wheel
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        // Example: a row of five names gets index 2, the middle, selected; an empty row selects 0.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        city.setCurrentItem(cities[index].length / 2);
    }

    /**
     * Adapter for countries
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {

        protected CountryAdapter(Context context) {
            // Items use the country_layout layout with their text in country_name; getItem adds
            // the root's image to the flag view.
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            // The image is loaded by URL every time an item view is produced, including recycled
            // views.
            imageLoader.displayImage(categoriesRoot.get(index).getImageUrl(), img);
            return view;
        }

        @Override
        public int getItemsCount() {
            // The left wheel has exactly one item per root category.
            return categoriesRoot.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return categoriesRoot.get(index).getTypeName();
        }
    }

    /**
     * True while the left wheel is being dragged or flung; it holds back the per-step updates of
     * the right wheel.
     */
    private boolean scrolling = false;

    /**
     * 初始化分类选择
     */
    private void initWheel() {


        final WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        // The left wheel shows three rows and the right wheel five.
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));

        // Each of these eight parent ids gets an empty list when it has no children, so the
        // toArray calls below never see null; showSelectType later reads the same lists.
        if (productCategoriesMap.get(118) == null) {
            productCategoriesMap.put(118, new ArrayList<String>());
        }

        if (productCategoriesMap.get(119) == null) {
            productCategoriesMap.put(119, new ArrayList<String>());
        }

        if (productCategoriesMap.get(120) == null) {
            productCategoriesMap.put(120, new ArrayList<String>());
        }

        if (productCategoriesMap.get(121) == null) {
            productCategoriesMap.put(121, new ArrayList<String>());
        }

        if (productCategoriesMap.get(122) == null) {
            productCategoriesMap.put(122, new ArrayList<String>());
        }

        if (productCategoriesMap.get(123) == null) {
            productCategoriesMap.put(123, new ArrayList<String>());
        }

        if (productCategoriesMap.get(132) == null) {
            productCategoriesMap.put(132, new ArrayList<String>());
        }

        if (productCategoriesMap.get(124) == null) {
            productCategoriesMap.put(124, new ArrayList<String>());
        }

        // Row i of cities is shown while the left wheel is on item i, so this row order has to
        // match the order of categoriesRoot for the right wheel's index to land on the right name
        // in showSelectType.
        String citiesA[] = new String[productCategoriesMap.get(118).size()];
        final String cities[][] = {productCategoriesMap.get(118).toArray(citiesA)

                , productCategoriesMap.get(119).toArray(new String[productCategoriesMap.get(119).size()])
                , productCategoriesMap.get(120).toArray(new String[productCategoriesMap.get(120).size()])
                , productCategoriesMap.get(121).toArray(new String[productCategoriesMap.get(121).size()])
                , productCategoriesMap.get(122).toArray(new String[productCategoriesMap.get(122).size()])
                , productCategoriesMap.get(123).toArray(new String[productCategoriesMap.get(123).size()])
                , productCategoriesMap.get(132).toArray(new String[productCategoriesMap.get(132).size()])
                , productCategoriesMap.get(124).toArray(new String[productCategoriesMap.get(124).size()])
        };

        final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        city.setVisibleItems(5);

        // Updates the right wheel on each change only when no scroll is running, as with
        // programmatic moves.
        country.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCities(city, cities, newValue);
                }
            }
        });

        // Scrolling listener
        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
            // The right wheel is rebuilt once, for the final position, when a scroll ends.
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());
            }
        };
        country.addScrollingListener(scrolledListener);

        // Moving off the default first item fires the changing listener, which fills the right
        // wheel with row 1 before the popup first shows.
        country.setCurrentItem(1);
    }

    /**
     * 打开相机文件路径
     */
    List<String> filesList = new ArrayList<String>();
    /**
     * Server URLs gathered by uploadFile, one per finished upload; once its size reaches
     * filesList's size, the chain ends in commitData.
     */
    List<String> uploadFilesOnServer = new ArrayList<String>();

    /**
     * 相册Activity
     */
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        // Example: with maxImage 2 and one photo attached, the gallery is told it may return one
        // more. Its result comes back under request code 1.
        int size = maxImage - filesList.size();
        i.putExtra("size", size);
        startActivityForResult(i, 1);
    }

    /**
     * 系统照相页面
     */
    private Uri photoUri;

    private void takePhoto() {

        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            ContentValues values = new ContentValues();

            // Inserting an empty row yields a Uri to pass as EXTRA_OUTPUT, so the camera saves the
            // full picture there instead of returning a thumbnail.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 系统activity返回的参数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (2 == requestCode) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                if (photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                // Looks up the file path behind the camera's Uri through the DATA column, then
                // closes the cursor before processing the image.
                Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);
            } else if (1 == requestCode) {

                // The gallery returns every chosen path in the "all_path" extra, and each one is
                // processed in turn.
                String[] all_path = data.getStringArrayExtra("all_path");
                for (String s : all_path) {
                    processImg(s);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理图片
     *
     * @param picPath
     */
    public void processImg(String picPath) {
        if (picPath != null) {

            // A reduced bitmap serves both as the saved copy and as the preview, so only the
            // reduced copy's path goes into filesList.
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
            // Example: "/sdcard/DCIM/a.jpg" keeps ".jpg", and the copy's path becomes the external
            // root directory plus "/" plus the current milliseconds plus ".jpg".
            String tempName = picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null;
            try {
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime() + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ImageUtils.write(smallBitmap, tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            filesList.add(tempPath);

            /**
             * 添加图片预览
             */
            View convertView = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            // Final copy of the path, so the delete button removes this image's own entry.
            final String savedPath = tempPath;
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ((ViewGroup) arg0.getParent().getParent()).removeView((View) arg0.getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // Inserted before the last child so the row's trailing element stays at the end.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {
            // A null path, as when the camera lookup finds no file path, shows the not-found
            // dialog instead.
            alert();
        }
    }

    /**
     * 找不到图片弹出对话框
     */
    private void alert() {
        // The OK button only closes the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("找不到图片，请选择其他图片。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();// 创建对话框
        dialog.show();// 显示对话框
    }

    /**
     * 同步上传图片
     *
     * @param picPath
     * @return
     */
    public String uploadFileSync(String picPath) {
        // Blocking upload: sendSync waits for the reply, so this has to run off the main thread.
        // Returns the "data" URL when the reply has success true, and an empty string on any
        // failure.
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);

        HttpUtils http = new HttpUtils();
        String resultUrl = "";
        try {
            ResponseStream rs = http.sendSync(HttpMethod.POST, Constants.uploadImgUrl, params);
            final String string = rs.readString();

            try {
                JSONObject jsonObj = new JSONObject(string);
                if (jsonObj != null && jsonObj.getBoolean("success") == true) {
                    resultUrl = jsonObj.getString("data");
                }
            } catch (JSONException e) {
                promptManager.showCommonProgressDialog();
                e.printStackTrace();
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他异常忽略
        }
        return resultUrl;
    }

    /**
     * 上传操作
     */
    public void uploadFile(final int uploadIndex) {
        // Uploads filesList entries one at a time from the given index, and each success starts
        // the next index. Example with two files: uploadFile(0) gives one URL, 1 ≠ 2, so
        // uploadFile(1) runs; two URLs then equal two files, so commitData runs.
        String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);

        HttpUtils http = new HttpUtils();
        http.send(HttpMethod.POST, Constants.uploadImgUrl, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // The toast counts from one: index 0 reads as the first image.
                showToast("正在上传第" + (uploadIndex + 1) + "张图片");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObj = new JSONObject(responseInfo.result);
                    // A reply without success true stops the chain and shows the unstable-network
                    // message.
                    if (jsonObj != null && jsonObj.getBoolean("success") == true) {
                        uploadFilesOnServer.add(jsonObj.getString("data"));
                        if (uploadFilesOnServer.size() == filesList.size()) {
                            commitData();
                        } else {
                            uploadFile(uploadIndex + 1);
                        }
                    } else {
                        ToastUtil.showToast("您的网络不稳定，请重试");
                    }
                } catch (JSONException e) {
                    promptManager.showCommonProgressDialog();
                    e.printStackTrace();
                }

            }

            // An HTTP failure makes no further call, so the chain ends here.
            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    @OnClick(R.id.product_pick_photo)
    public void onclickPickPhotoButton(View v) {
        // Example: with maxImage 2 and two pictures already attached, the button only shows the
        // limit message.
        if (filesList.size() >= maxImage) {
            showToast("最多上传" + maxImage + "张照片");
        } else {
            if (getCurrentFocus() != null)
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            // Built once; each of the two choices dismisses the popup before starting the gallery
            // or the camera.
            if (popPhoto == null) {
                View view = LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);

                LinearLayout choose_photo = (LinearLayout) view.findViewById(R.id.choose_photo);
                LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);

                choose_photo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        choosePhoto();
                    }
                });

                take_photo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popPhoto.dismiss();
                        takePhoto();
                    }
                });

                popPhoto = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

                popPhoto.setBackgroundDrawable(new BitmapDrawable());
                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);

                popPhoto.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        findViewById(R.id.dim2).setVisibility(View.GONE);
                    }
                });
            }

            // The dim layer is shown behind the popup; the popup's dismiss listener hides dim2
            // again.
            View dim2 = findViewById(R.id.dim2);
            dim2.setVisibility(View.VISIBLE);
            popPhoto.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
    }
}
