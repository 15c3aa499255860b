/*
 * Runs a form for publishing a collection item for financing, together with a login panel for
 * users who are not yet signed in. The form collects a name, a price, a term in months from a seek
 * bar, a description edited on a separate screen, a category picked from two linked wheels in a
 * popup, and up to five photos. Photos come from the gallery or the camera and are saved as scaled
 * local copies. Publishing validates the form and uploads the copies one after another, collecting
 * the server's address for each. It then submits the product on a background task and clears the
 * form on success. The fields shared by these steps are filesList, uploadFilesOnServer,
 * product_type_id and product.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.ProductRz;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field marked with ViewInject and every OnClick method is bound by ViewUtils.inject in
 * initCreate, so none of them may be used before that call.
 */
public class CprzPublishActivity extends BaseActivity {

    /**
     * Moving this bar writes the term text that publishBtn later reads and requires.
     */
    @ViewInject(R.id.seekBar) private SeekBar seekBar;
    @ViewInject(R.id.add_img) private ImageButton addImgBtn;
    @ViewInject(R.id.product_imgs) private LinearLayout product_imgs;
    @ViewInject(R.id.chooseType) private LinearLayout chooseType;
    @ViewInject(R.id.product_name) private EditText product_name;
    @ViewInject(R.id.product_price) private EditText product_price;
    @ViewInject(R.id.product_price_text) private TextView product_price_text;
    @ViewInject(R.id.product_info) private TextView product_info;
    @ViewInject(R.id.product_time) private TextView product_time;
    @ViewInject(R.id.help_btn) private Button help_btn;
    @ViewInject(R.id.publish_btn) private Button publish_btn;
    @ViewInject(R.id.my_cb) private CheckBox my_cb;
    @ViewInject(R.id.fmp_cb) private CheckBox fmp_cb;
    /**
     * login_page and main_page are the two panels that callBackLogin switches between after a
     * successful login.
     */
    @ViewInject(R.id.login_page) private LinearLayout login_page;
    @ViewInject(R.id.main_page) private LinearLayout main_page;
    @OnClick(R.id.backBtn)
    public void backBtnClick(View v){
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }
    @OnClick(R.id.help_btn)
    public void onclickHelp(View v){
        jumpToWebView(Constants.CPRZ_URL, "藏品融资规则");
    }
    /**
     * The two price boxes exclude each other: checking one first unchecks the other. A checked box
     * hides the typed field and stores the fixed value "0" in it, which the check in publishBtn
     * lets through. Unchecking restores an empty typed field.
     */
    @OnClick(R.id.my_cb)
    public void myClick(View v){
        fmp_cb.setChecked(false);
        if(my_cb.isChecked()){
            product_price_text.setText("面议");
            product_price_text.setVisibility(View.VISIBLE);
            product_price.setText("0");
            product_price.setVisibility(View.GONE);
        }else{
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Request code 3 is matched in onActivityResult, which copies the returned "text" extra back
     * into product_info.
     */
    @OnClick(R.id.product_info)
    public void onClickEditTextUI(View v){
        Intent intent = new Intent();
        intent.putExtra("title", "藏品介绍");//标题
        intent.setClass(this, EditTextUI.class);
        intent.putExtra("text", product_info.getText().toString());//当前文字
        startActivityForResult(intent, 3);
    }
    /**
     * Back is consumed, so only an unrepeated back press acts, and it closes the screen without the
     * transition animation used by the back button; other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    /**
     * Works like myClick for the second box, except that the hidden field gets "-1", so a
     * submitted price of "-1" marks this choice and "0" marks the other.
     */
    @OnClick(R.id.fmp_cb)
    public void fmpClick(View v){
        my_cb.setChecked(false);
        if(fmp_cb.isChecked()){
            product_price_text.setText("非卖品");
            product_price_text.setVisibility(View.VISIBLE);
            product_price.setText("-1");
            product_price.setVisibility(View.GONE);
        }else{
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Tapping the label shown for a checked box goes back to a typed price: the field is emptied
     * and both boxes are cleared, so publishBtn again requires a positive integer.
     */
    @OnClick(R.id.product_price_text)
    public void product_price_click(View view){
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }
    /**
     * The keyboard is hidden first so it does not cover the full-screen category popup.
     */
    @OnClick(R.id.chooseType)
    public void product_type(View v) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The popup and its wheels are built only on first use and reused afterwards, so the
        // wheels keep their last positions between openings.
        if(popType == null){
            popView = LayoutInflater.from(this).inflate(R.layout.select_type, null);
            popType = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);
            popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popType.dismiss();
                }
            });
            // Every dismissal, whether by the OK button, a tap on the dim layer or an outside
            // touch, goes through showSelectType, so the wheel positions at that moment become the
            // chosen category.
            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showSelectType();
                }
            });
            initWheel();
        }
        // The dim layer is shown again on each opening because showSelectType hides it on every
        // dismissal.
        View dim = popView.findViewById(R.id.dim);
        dim.setVisibility(View.VISIBLE);
        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popType.dismiss();
            }
        });
        //这个是取得整个布局
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }
    /**
     * Converts the two wheel positions into ids. The first wheel's index picks a root category and
     * its id; that id selects the list of child names, and the second wheel's index picks a name
     * in that list. The id is then found by scanning all categories.
     */
    public void showSelectType(){
        popView.findViewById(R.id.dim).setVisibility(View.GONE);

        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        product_type_id_big = categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
        List<String> list = productCategoriesMap.get(product_type_id_big);
        try {
            // For example, if the child list is ["A","B"] and the second wheel is on item 1, the
            // name is "B". If the list is empty, get throws and the catch leaves product_type_id
            // unchanged.
            String smallTypeName = list.get(city.getCurrentItem());
            for (ProductCategories cate : categoriesAll) {
                if (cate.getTypeName().equals(smallTypeName)) {
                    // The name alone is not enough, because the same name may sit under more than
                    // one parent, so the parent id must also match the chosen root.
                    if (cate.getParentId() == product_type_id_big) {
                        product_type_id = cate.getCategoriesId();
                        break;
                    }
                }
            }

        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }
    /**
     * Fields are checked in this order: name, price, term, description, photos. The first failure
     * shows its message and stops, so at most one message appears per tap.
     */
    @OnClick(R.id.publish_btn)
    public void publishBtn(View v){
        getLoginUser();
        Log.d(TAG, "!!!!!商城!");
        // An authKey of "0" is the logged-out state checked here and in onResume.
        if(user.getAuthKey().equals("0")){
            showToast("您还未登录");
            return;
        }else{
            String name = product_name.getText().toString().trim();
            String info = product_info.getText().toString().trim();
            String time = product_time.getText().toString().trim();
            String price_text = product_price.getText().toString().trim();
            if(name.equals("")){
                showToast("请填写项目名称");
                return;
            }
            if(price_text.equals("")){
                showToast("请填写融资金额");
                return;
            }else{
                try {
                    // Rejects typed zero, negative and non-integer amounts, and values too large
                    // for an int, all with the same message. The 0 and -1 that the two boxes write
                    // pass this check.
                    if(Integer.parseInt(price_text)<=0 && !my_cb.isChecked() && !fmp_cb.isChecked()){
                        throw new NumberFormatException();
                    }
                }catch (Exception e){
                    showToast("融资金额请填写大于0的整数");
                    return;
                }
            }
            if(time.equals("")){
                showToast("请选择融资期限");
                return;
            }
            if(info.equals("")){
                showToast("请填写藏品描述");
                return;
            }
            // At least one photo is required. The upload chain starts at index 0, so it needs a
            // non-empty filesList.
            if(filesList.size()==0){
                showToast("请至少选择上传一张照片");
                return;
            }

            product = new ProductRz();
            product.setProdName(name);
            product.setProdDesc(info);
            // If no category was ever picked, 0 is sent as the category id.
            product.setCategoryId(String.valueOf(product_type_id));
            product.setPrice(price_text);
            product.setTimeLimit(time);
            product.setProdImgsArr(uploadFilesOnServer);
            // The address list is emptied before the chain starts, so the size comparison in
            // uploadFile counts only addresses from this run.
            uploadFilesOnServer.clear();

            promptManager.showCommonProgressDialog();
            // The button stays disabled during the upload and submit chain so it cannot start a
            // second chain. Every failure path and the success path enable it again.
            publish_btn.setEnabled(false);
            publish_btn.setText("正在上传，请稍等...");
            // Only the first upload is started here. Each successful upload starts the next one,
            // and the last one calls commitData.
            uploadFile(0);
        }
    }
    /**
     * Runs after every photo address has been collected. The product and the logged-in user are
     * sent from a background thread, and the result is handled back on the UI thread.
     */
    public void commitData(){
        new MyHttpTask<UserInfo>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(UserInfo... params) {
                ProductsEngine engine = new ProductsEngine();
                return engine.productRZ(product, user);
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                // Anything other than "true", including the returned object's string form of any
                // failure, is treated as server busy. The publish button is then given back.
                if(result.equals("true")){
                    publish_btn.setEnabled(true);
                    publish_btn.setText("发布");
                    product_name.setText("");
                    product_info.setText("");
                    product_price.setText("");
                    // Removes every image item but keeps the last child, which processImg always
                    // inserts before, so the add-photo slot survives.
                    product_imgs.removeViews(0, product_imgs.getChildCount()-1);
                    // The scaled copies written by processImg are no longer needed once they are
                    // on the server, so they are deleted from storage.
                    for(String path: filesList){
                        FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();
                    final View rootView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
                    // The success dialog's only button closes this screen, so a new publish needs
                    // a fresh screen.
                    final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(CprzPublishActivity.this);
                    final View view = LayoutInflater.from(CprzPublishActivity.this).inflate(R.layout.custom_view, null);
                    TextView msg = (TextView) view.findViewById(R.id.msg);
                    msg.setText("发布成功");
                    dialogBuilder
                            .withTitle("提示")
                            .withTitleColor("#3d4245")
                            .withDividerColor("#11000000")
                            .withMessage(null)
                            .withMessageColor("#3d4245")
                            .withDialogColor("#f1f1f1")
                            .isCancelableOnTouchOutside(true)
                            .withDuration(0)
                            .withEffect(Effectstype.RotateBottom)
                            .withButton1Text("确定")
                            .setCustomView(view, rootView.getContext())
                            .setButton1Click(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CprzPublishActivity.this.finish();
                                    dialogBuilder.dismiss();
                                }
                            })
                            .show();
                }else{
                    publish_btn.setEnabled(true);
                    publish_btn.setText("发布");
                    showToast("服务器忙，请稍后重试!");
                }
            }
        }.executeProxy();
    }

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view){
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    /**
     * Login runs only when the username is not blank and has at least 2 characters after trimming,
     * and the password is not blank and has at least 6. For example, "ab" with "123456" passes,
     * while "ab" with "12345" shows the password-length message.
     */
    @OnClick(R.id.btnLogin)
    public void btnLogin(View view){
        //取消键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();

        if(StringUtils.isBlank(username)){
            promptManager.showToast("登录名不能为空");
        }else{
            if(username.length()<2){
                promptManager.showToast("登录名2位以上");
            }else{
                if(StringUtils.isBlank(password)){
                    promptManager.showToast("密码不能为空");
                }else{
                    if(password.length()<6) {
                        promptManager.showToast("密码6位以上");
                    }else{
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserName(username);
                        userInfo.setPassword(password);
                        getServiceLoginInfo(userInfo);
                    }
                }
            }
        }




    }
    @OnClick(R.id.btnForget)
    private void onclicBtnForget(View view){
        Intent intent = new Intent();
        intent.setClass(this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    /**
     * Tag that marks this screen's login requests in the shared request queue so onStop can cancel
     * them.
     */
    public String TAG = CprzPublishActivity.class.getSimpleName();
    /**
     * Top-level categories; the position on the first wheel is an index into this list.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();//一级分区
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();//所有分区

    PopupWindow popPhoto = null;
    PopupWindow popType = null;
    int imgWidth = 0;
    int imgHeight = 0;
    /**
     * Child category id sent with the product. It stays 0 until showSelectType finds a match, and
     * product_type_id_big holds the chosen root id.
     */
    int product_type_id = 0;
    int product_type_id_big = 0;
    /**
     * Paths of the scaled local copies, at most five, in the order chosen. uploadFile walks this
     * list by index.
     */
    List<String> filesList = new ArrayList<String>();//选择的文件列表
    /**
     * Server addresses returned by uploads, appended in the same order as filesList.
     */
    List<String> uploadFilesOnServer = new ArrayList<String>();//已上传到服务器的图片地址
    ProductRz product = null;

    View popView = null;
    /**
     * Handles the login reply delivered through handler. A null user leaves the login panel as it
     * is.
     */
    private void callBackLogin(Message msg){
        user = (UserInfo) msg.getData().getSerializable("response");
        if (null != user) {
            DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
            try {
                // Dropping the table before saving leaves the logged-in user as the only stored
                // UserInfo row.
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            AccountUtils.updateJPushID(user.getUserId());
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Passed to the login engine. Messages with what equal to 20 are routed to callBackLogin on
     * the UI thread, and all others are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20:
                    //登录回调
                    callBackLogin(msg);
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * Cancelling requests tagged with TAG keeps a late login reply from reaching handler after the
     * screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }
    /**
     * 用户请求，用户登录
     *
     * @param user
     */
    private void getServiceLoginInfo(UserInfo user) {
        // The request is queued with TAG so that onStop can cancel it. The result arrives later
        // through handler, not as a return value.
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest request = engine.login(handler, user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * The layout must be set before ViewUtils.inject, since injection looks the views up in it.
     * initCategories fills the data that the category wheels read later.
     */
    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_rz_publisth);
        ViewUtils.inject(this);
        imgWidth = addImgBtn.getLayoutParams().width;
        imgHeight = addImgBtn.getLayoutParams().height;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is zero-based, so progress 0 shows "1个月" and progress 11 shows "12个月".
                String text = String.valueOf(i+1);
                product_time.setText(text + "个月");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        initCategories();
    }

    /**
     * Runs on every return to the screen. A logged-out user is sent to login, and this screen
     * closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getLoginUser();
        if (user.getAuthKey().equals("0")) {
            showToast("请先登录");
            jumpToLogin();
            finish();
        }
    }

    /**
     * Groups child category names by parent id. Entries with parent id 0 are top-level and are
     * skipped. Names keep the order of categoriesAll, so if parent 7 has children "X" then "Y",
     * the map holds 7 → ["X","Y"]. That order matches the positions of the second wheel.
     */
    public void initCategories(){
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        categoriesAll = engine.getProductCategoriesOnDesk(this);
        productCategoriesMap = new HashMap<Integer, List<String>>();
        try {
            for (ProductCategories cate : categoriesAll) {
                if (cate.getParentId() != 0) {
                    List<String> l = productCategoriesMap.get(cate.getParentId());
                    if (l == null) {
                        l = new ArrayList<String>();
                    }
                    l.add(cate.getTypeName());
                    productCategoriesMap.put(cate.getParentId(), l);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Parent id to its child names in display order. showSelectType and initWheel both read this
     * map.
     */
    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();
    /**
     * Checks if the country is scrolling
     */
    private boolean scrolling = false;

    /**
     * Sets up the first wheel from categoriesRoot and builds one array of child names per fixed
     * parent id. Changes on the first wheel reload the second.
     */
    private void initWheel() {
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));

        // Each of the fixed parent ids gets an empty list when it has no children, so the arrays
        // below can always be built. Such a parent shows an empty second wheel.
        if(productCategoriesMap.get(118) == null)productCategoriesMap.put(118, new ArrayList<String>());
        if(productCategoriesMap.get(119) == null)productCategoriesMap.put(119, new ArrayList<String>());
        if(productCategoriesMap.get(120) == null)productCategoriesMap.put(120, new ArrayList<String>());
        if(productCategoriesMap.get(121) == null)productCategoriesMap.put(121, new ArrayList<String>());
        if(productCategoriesMap.get(122) == null)productCategoriesMap.put(122, new ArrayList<String>());
        if(productCategoriesMap.get(123) == null)productCategoriesMap.put(123, new ArrayList<String>());
        if(productCategoriesMap.get(132) == null)productCategoriesMap.put(132, new ArrayList<String>());
        if(productCategoriesMap.get(124) == null)productCategoriesMap.put(124, new ArrayList<String>());
        String[] stockArr118 = new String[productCategoriesMap.get(118).size()];
        stockArr118 = productCategoriesMap.get(118).toArray(stockArr118);

        String[] stockArr119 = new String[productCategoriesMap.get(119).size()];
        stockArr119 = productCategoriesMap.get(119).toArray(stockArr119);

        String[] stockArr120 = new String[productCategoriesMap.get(120).size()];
        stockArr120 = productCategoriesMap.get(120).toArray(stockArr120);

        String[] stockArr121 = new String[productCategoriesMap.get(121).size()];
        stockArr121 = productCategoriesMap.get(121).toArray(stockArr121);

        String[] stockArr122 = new String[productCategoriesMap.get(122).size()];
        stockArr122 = productCategoriesMap.get(122).toArray(stockArr122);

        String[] stockArr123 = new String[productCategoriesMap.get(123).size()];
        stockArr123 = productCategoriesMap.get(123).toArray(stockArr123);

        // The order of the cities array below follows 118..123, then 132, then 124. Position i of
        // cities must line up with position i of categoriesRoot, because the country wheel index
        // is used to pick the city list.
        String[] stockArr132 = new String[productCategoriesMap.get(132).size()];
        stockArr132 = productCategoriesMap.get(132).toArray(stockArr132);

        String[] stockArr124 = new String[productCategoriesMap.get(124).size()];
        stockArr124 = productCategoriesMap.get(124).toArray(stockArr124);

        // The first wheel's index selects a row of this array in updateCities, so a first wheel
        // with more entries than rows would index past the end.
        final String cities[][] = new String[][]
                {stockArr118,
                        stockArr119,
                        stockArr120,
                        stockArr121,
                        stockArr122,
                        stockArr123,
                        stockArr132,
                        stockArr124
                };

        final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        city.setVisibleItems(5);
        // country
        country.addChangingListener(new OnWheelChangedListener() {
            // Changes while the wheel is scrolling are skipped. Otherwise each passing item would
            // rebuild the second wheel.
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCities(city, cities, newValue);
                }
            }
        });
        country.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            // Once scrolling stops, the second wheel is rebuilt a single time for the item the
            // first wheel settled on.
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());
            }
        });
        // Starts the first wheel on its second entry. The second wheel is filled when the change
        // or scroll listeners above call updateCities.
        country.setCurrentItem(1);
    }
    /**
     * Updates the city wheel
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        // A new adapter replaces the old one each time, so the second wheel shows only the chosen
        // parent's names.
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        // Centres the second wheel in its list: 5 names give item 2, 4 names give item 2, and 0
        // names give item 0.
        city.setCurrentItem(cities[index].length / 2);
    }


    /**
     * Adapter for countries
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {

        /**
         * Constructor
         */
        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        /**
         * Adds the category image to each row. Count, text and image all read categoriesRoot at
         * the same index, so rows stay in step with showSelectType.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            imageLoader.displayImage(categoriesRoot.get(index).getImageUrl(), img);
            return view;
        }

        @Override
        public int getItemsCount() {
            return categoriesRoot.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return categoriesRoot.get(index).getTypeName();
        }
    }

    /**
     * 选取照片
     */
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        // Only the remaining places under the five-photo limit may be picked: with 2 photos
        // already chosen, the gallery is asked for 3.
        int size = 5-filesList.size();
        i.putExtra("size", size);
        startActivityForResult(i, 1);
    }
    private Uri photoUri;
    /**
     * 拍照
     */
    private void takePhoto() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // An empty row is inserted into the media store to obtain a URI, and the camera is
            // told to write the photo there. The same URI is read back under request code 2.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RESULT_OK is handled. Request code 1 is the gallery, 2 is the camera and 3 is the
     * description editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (2 == requestCode) {
                if (photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                // The file path is read from the media store's DATA column of the row created in
                // takePhoto.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(photoUri,filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);//文件路径
                cursor.close();
                processImg(picturePath);
            }else if(1==requestCode){
                // The gallery returns every chosen path in the "all_path" array, and each one is
                // scaled and added in turn.
                String[] all_path = data.getStringArrayExtra("all_path");
                for(String s: all_path){
                    processImg(s);
                }
            }else if(3==requestCode){
                String text = data.getStringExtra("text");
                if(text!=null) {
                    //处理文字
                    product_info.setText(text);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scales the picked image, writes it as a new file and registers the copy. The original
     * picture is never touched, and only the copy is uploaded or deleted.
     */
    public void processImg(String picPath){
        if(picPath!=null){
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
            // The extension is kept from the last dot on, so "/pics/a.jpg" gives ".jpg".
            String tempName = picPath.substring(picPath.lastIndexOf("."), picPath.length());
            //保存图片
            String tempPath = null;
            try {
                // The current time in milliseconds forms the file name, e.g. a path ending
                // "/1700000000000.jpg", so copies made at different moments get different names.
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
            View convertView = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            final String savedPath = tempPath;
            // Deleting removes the item's view from the strip, its path from filesList and the
            // copy from storage, so the count under the five-photo limit goes down as well.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup)view.getParent().getParent()).removeView((View)view.getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // New items go just before the last child, so the add-photo slot stays at the end of
            // the strip.
            product_imgs.addView(convertView, product_imgs.getChildCount()-1);
        }else{
            alert();
        }
    }

    private void alert() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("找不到图片，请选择其他图片。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }
    /**
     * Blocking version of the upload in uploadFile, with the same request fields. It returns the
     * "data" address when the reply's success flag is true, and an empty string when the flag is
     * false or the request fails.
     */
    public String uploadFileSync(String picPath) {
        File file = new File(picPath);

        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();
        String resultUrl = "";
        try{
            try {
                // sendSync blocks the calling thread until the reply arrives.
                ResponseStream rs = http.sendSync(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params);
                String string = rs.readString();
                try {
                    JSONObject jsonObj = new JSONObject(string);
                    if (jsonObj != null && jsonObj.getBoolean("success")) {//文件上传成功
                        resultUrl = jsonObj.getString("data");
                    }
                } catch (JSONException e) {
                    promptManager.closeProgressDialog();
                    e.printStackTrace();
                }
            } catch (HttpException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            return resultUrl;
        }

    }
    /**
     * Uploads the photo at uploadIndex asynchronously. On success the callback either starts the
     * next index or calls commitData, so the photos go up strictly one after another.
     */
    public void uploadFile(final int uploadIndex){
        final String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);

        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // The message counts from 1, so index 0 shows "第1张".
                showToast("正在上传第"+(uploadIndex+1)+"张图片");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObj = new JSONObject(responseInfo.result);
                    if(jsonObj != null && jsonObj.getBoolean("success")) {//文件上传成功
                        uploadFilesOnServer.add(jsonObj.getString("data"));
                        // Uploads run one at a time: each success appends the returned address and
                        // then starts the next index, so the list grows in the same order as
                        // filesList. Only when both lists are the same size is the product
                        // submitted. A server reply whose success flag is false ends the chain
                        // after a toast, and the publish button is given back.
                        if(uploadFilesOnServer.size()==filesList.size()){
                            commitData();
                        }else{
                            uploadFile(uploadIndex+1);
                        }
                    }else{
                        promptManager.closeProgressDialog();
                        publish_btn.setEnabled(true);
                        publish_btn.setText("发布");
                        ToastUtil.showToast("您的网络不稳定，请重试");
                    }
                } catch (JSONException e) {
                    promptManager.closeProgressDialog();
                    publish_btn.setEnabled(true);
                    publish_btn.setText("发布");
                    ToastUtil.showToast("您的网络不稳定，请重试");
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
                promptManager.closeProgressDialog();
                publish_btn.setEnabled(true);
                publish_btn.setText("发布");
                ToastUtil.showToast("您的网络不稳定，请重试");
            }
        });
    }
    @OnClick(R.id.add_img)
    public void onclickPickPhotoButton(View v){
        // The limit is checked before the popup opens, so a sixth photo cannot be requested.
        if(filesList.size()>=5){
            showToast("最多上传5张照片");
            return;
        }
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The popup is built once and reused. Both of its actions dismiss it before starting the
        // gallery or the camera.
        if(popPhoto == null){
            View view = LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);
            LinearLayout choose_photo = (LinearLayout) view.findViewById(R.id.choose_photo);
            LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);

            choose_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //相册选择照片
                    popPhoto.dismiss();
                    choosePhoto();
                }
            });
            take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //拍照上传照片
                    popPhoto.dismiss();
                    takePhoto();
                }
            });

            popPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popPhoto.setBackgroundDrawable(new BitmapDrawable());
            popPhoto.setOutsideTouchable(true);
            popPhoto.setFocusable(true);
            popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    findViewById(R.id.dim2).setVisibility(View.GONE);
                }
            });
        }
        // The dim layer is shown on each opening, and the dismiss listener hides it however the
        // popup closes.
        View dim2 = findViewById(R.id.dim2);
        dim2.setVisibility(View.VISIBLE);
        popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);
    }
}
