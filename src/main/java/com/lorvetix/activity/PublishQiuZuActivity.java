/*
 * Collects a title, description, rent, rental term, category and up to two photos from a form,
 * checks them, and submits them as a DemandLease through ProductsEngine on a background task. The
 * category pop-up fills two linked wheels from a parent-id map that initCategories builds. Picked
 * or captured photos are scaled down and written to local copies whose paths go into filesList. On
 * publish these copies are uploaded one at a time, each upload's callback starting the next, and
 * only the last success calls commitData. A login panel on the same screen can sign the user in
 * and then swap to the main form.
 */
package com.lorvetix.activity;

import android.app.Activity;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PublishQiuZuActivity extends BaseActivity {
    /**
     * Used as the request-queue tag for login requests, so onStop can cancel exactly the requests
     * this screen queued.
     */
    public String TAG = PublishQiuZuActivity.class.getSimpleName();
    @ViewInject(R.id.product_name)
    private EditText product_name;

    @ViewInject(R.id.product_info)
    private EditText product_info;

    @ViewInject(R.id.product_price)
    private EditText product_price;

    @ViewInject(R.id.product_type)
    private TextView product_type;

    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;

    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;

    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;

    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;

    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;
    @ViewInject(R.id.publish_btn)
    private Button publish_btn;
    @ViewInject(R.id.product_phone)
    private EditText product_phone;

    @ViewInject(R.id.seekBar)
    private SeekBar seekBar;

    @ViewInject(R.id.product_time)
    private TextView product_time;

    //登录窗口
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;

    @ViewInject(R.id.btnLogin)
    private Button btnLogin;

    @ViewInject(R.id.username_et)
    private EditText username_et;

    @ViewInject(R.id.password_et)
    private EditText password_et;

    @ViewInject(R.id.login_page)
    private LinearLayout login_page;

    @ViewInject(R.id.main_page)
    private LinearLayout main_page;

    /**
     * Upper limit on photos. onclickPickPhotoButton refuses once filesList reaches it, and
     * choosePhoto passes the gallery only the slots still free.
     */
    int maxImage = 2;

    /**
     * Both pop-ups are built lazily on first use and then reused, so their listeners are attached
     * only once.
     */
    PopupWindow popPhoto = null;
    PopupWindow popType = null;
    int imgWidth = 0;
    int imgHeight = 0;

    //camera
    private Uri photoUri;
    private final static int REQUEST_CODE_CAMERA = 2;

    /**
     * Id of the chosen sub-category, set by showSelectType only when the name and parent both
     * match. It stays 0 until then.
     */
    int product_type_id = 0;
    /**
     * Id of the root category at the current position of the left wheel, refreshed each time the
     * category pop-up closes.
     */
    int product_type_id_big = 0;
    /**
     * Paths of the scaled local copies written by processImg, in the order they were added. The
     * upload chain reads them by index.
     */
    List<String> filesList = new ArrayList<String>();
    /**
     * Values in the "data" field of each successful upload, appended in upload order. Its size
     * reaching filesList's size is what ends the chain.
     */
    List<String> uploadFilesOnServer = new ArrayList<String>();

    /**
     * Built fresh on each valid publish and read by commitData's background task, so commitData
     * must run only after publishBtn has set it.
     */
    DemandLease product = null;

    /**
     * Content view of popType. Kept so the dim overlay inside it can be shown on open and hidden
     * in showSelectType.
     */
    View popView = null;

    /**
     * Closes the screen without setting a result. The transition call has to follow finish() to
     * replace the exit animation.
     */
    @OnClick({R.id.title_return, R.id.btn_back})
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        // The two checkboxes exclude each other: checking either one clears the other before the
        // price field is updated.
        fmp_cb.setChecked(false);
        if (my_cb.isChecked()) {
            product_price_text.setText("面议");
            product_price_text.setVisibility(View.VISIBLE);
            // Writes "0" into the hidden price field so the empty-price check in publishBtn passes
            // while the negotiable label is shown.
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
        my_cb.setChecked(false);
        if (fmp_cb.isChecked()) {
            product_price_text.setText("非卖品");
            product_price_text.setVisibility(View.VISIBLE);
            // Writes "-1" into the hidden field. It would fail the greater-than-zero check, but
            // publishBtn lets it through because fmp_cb is checked.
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
    public void product_price_click(View view) {
        // Tapping the price field always returns to a typed price. It clears the text and both
        // checkboxes, so an earlier "0" or "-1" cannot be submitted.
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }


    @OnClick(R.id.product_type)
    public void product_type(View v) {
        //隐藏软键盘
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The first open inflates the layout, wires the OK button and the dismiss listener, and
        // fills the wheels once through initWheel. Later opens reuse all of it, so the wheels keep
        // their last positions.
        if (popType == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.select_type, null);
            popType = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);
            popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popType.dismiss();
                }
            });
            //showSelectType
            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The selection is applied only when the pop-up closes, whether by OK, the dim
                    // overlay or an outside touch. Scrolling the wheels alone changes nothing on
                    // the form.
                    showSelectType();
                }
            });
            initWheel();
        }
        // The overlay is shown on every open and hidden again in showSelectType, so it is visible
        // only while the pop-up is up.
        View dim = popView.findViewById(R.id.dim);
        dim.setVisibility(View.VISIBLE);
        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popType.dismiss();
            }
        });
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    public void showSelectType() {
        // Reads both wheel positions. The root position picks a parent id from categoriesRoot, and
        // the sub position indexes that parent's name list in the map built by initCategories.
        popView.findViewById(R.id.dim).setVisibility(View.GONE);
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        product_type_id_big = categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
        List<String> list = productCategoriesMap.get(product_type_id_big);
        // A big category with no sub-types has no list here, or an empty one, and the type text and
        // id then keep whatever they held before.
        if (list != null && !list.isEmpty() && city != null) {
            String smallTypeName = list.get(city.getCurrentItem());
            product_type.setText(smallTypeName);
            // Only the names are kept in the map, so the sub id is recovered by scanning
            // categoriesAll for the first entry with the same name under the same parent.
            for (ProductCategories cate : categoriesAll) {
                if (cate.getTypeName().equals(smallTypeName) && cate.getParentId() == product_type_id_big) {
                    product_type_id = cate.getCategoriesId();
                    break;
                }
            }
        }
    }

    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        // Refreshes user before checking it. An auth key of "0" means not signed in, and the form
        // is then left untouched.
        getLoginUser();
        if (user.getAuthKey().equals("0")) {
            showToast("您还未登录");
            return;
        }
        //验证
        String name = product_name.getText().toString().trim();
        String info = product_info.getText().toString().trim();
        String price_text = product_price.getText().toString().trim();
        String timeLimitText = product_time.getText().toString().trim();

        // Checks run in a fixed order (title, rent, term, description), and only the first failure
        // is shown as a toast.
        if (name.equals("")) {
            showToast("请填写求租标题");
            return;
        } else if (price_text.equals("")) {
            showToast("请填写租金");
            return;
        } else {
            try {
                // Typed zero and negative numbers go to the same message as text that does not
                // parse. The "0" and "-1" written by the two checkboxes pass.
                if (Float.parseFloat(price_text) <= 0 && !my_cb.isChecked() && !fmp_cb.isChecked()) {
                    throw new NumberFormatException();
                }
            } catch (Exception e) {
                showToast("租金请填写大于0的数字");
                return;
            }
        }
        // The term text comes from the seek bar listener. It stays empty until the bar has been
        // moved.
        if (timeLimitText.equals("")) {
            showToast("请填写租期");
            return;
        }
        if (info.equals("")) {
            showToast("请填写求租描述");
            return;
        }
        // A new DemandLease per attempt, so a previous failed submit leaves no fields behind.
        product = new DemandLease();
        product.setTitle(name);
        product.setTimeLimit(timeLimitText);
        product.setTitle(name);
        product.setPrice(price_text);
        product.setContentText(info);

        // The progress dialog opened here is closed by commitData's result, by any failing upload
        // callback, or by a JSON error in uploadFileSync.
        promptManager.showCommonProgressDialog();
        if(filesList.size() == 0){
            commitData();
        }else {
            // Clears the URLs of any earlier partial attempt, because the chain's end test
            // compares this list's size with filesList's.
            uploadFilesOnServer.clear();
            uploadFile(0);
        }
    }

    public void commitData() {
        // The engine call runs in doInBackground, off the main thread, and the UI is touched only
        // in onPostExecute.
        new MyHttpTask<UserInfo>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... params) {
                ProductsEngine engine = new ProductsEngine();
                String result = engine.publishQiuZi(product, user);
                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                // Only the exact string "true" counts as success. Any other returned text shows
                // the server-busy toast and keeps the form for another try.
                if (result.equals("true")) {
                    ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                    View rootView = content.getChildAt(0);
                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(PublishQiuZuActivity.this);
                    View view = LayoutInflater.from(PublishQiuZuActivity.this).inflate(R.layout.custom_view, null);
                    ((TextView) view.findViewById(R.id.msg)).setText("提交成功，请等待审核");
                    dialogBuilder
                            .withTitle("提示").withTitleColor("#3d4245")
                            .withDividerColor("#11000000")
                            .withMessage(null)
                            .isCancelable(false)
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
                                    // Sets RESULT_OK before finishing so the screen that opened
                                    // this one can tell that a request was submitted.
                                    setResult(RESULT_OK);
                                    finish();
                                    dialogBuilder.dismiss();
                                }
                            })
                            .show();
                } else {
                    showToast("服务器忙，请稍后重试!");
                }
            }
        }.executeProxy();
    }

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view){
        Intent intent=new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {
        //隐藏软件盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first so toasts from the checks below are not covered by it.
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();

        // Checks stop at the first failure: blank name, a name under 2 characters, blank password,
        // a password under 6. For example "ab" with "12345" fails only on the password length.
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("登录名不能为空");
        } else if (username.length() < 2) {
            promptManager.showToast("登录名2位以上");
        } else if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(username);
            userInfo.setPassword(password);
            // Nothing is shown here. The result arrives later as a message to handler, which sends
            // it on to callBackLogin.
            getServiceLoginInfo(userInfo);
        }
    }

    @OnClick(R.id.btnForget)
    private void onclicBtnForget(View view){
        Intent intent=new Intent();
        intent.setClass(this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }


    /**
     * Runs on the main thread through handler. A null "response" leaves the login panel showing
     * and changes nothing.
     */
    private void callBackLogin(Message msg) {
        user = (UserInfo) msg.getData().getSerializable(
                "response");
        if (user != null) {
            // 将用户信息存入数据库
            DbUtils db = DbUtils.create(this.getApplicationContext(),
                    "scdx");
            try {
                // Dropping the table before saving removes every stored user row, so the saved
                // login replaces any earlier one.
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // 更新当前用户的极光推送id
            AccountUtils.updateJPushID(user.getUserId());

            // On success the form takes the place of the login panel within this activity, with no
            // new screen opened.
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every queued request tagged with TAG, so a login reply cannot reach handler
        // after the screen stops.
        AppController.getInstance().cancelRequests(TAG);
    }

    private void getServiceLoginInfo(UserInfo userInfo) {
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest request = engine.login(handler, userInfo);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Messages with what equal to 20 go to callBackLogin. Any other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20:
                    callBackLogin(msg);
                    break;
            }
        }
    };


    @Override
    protected void initCreate() {
        // Layout and injection must come first. Until ViewUtils.inject runs, every @ViewInject
        // field is still null.
        setContentView(R.layout.publish_qiuzu);
        ViewUtils.inject(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based and the term is one-based: progress 0 shows "1个月" and
                // progress 5 shows "6个月".
                String month = String.valueOf(progress + 1);
                product_time.setText(month + "个月");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        getLoginUser();
        // finish() does not return from this method, so the listener setup and category loading
        // below still run before the screen closes.
        if (user.getAuthKey().equals("0")) {
            showToast("请先登录");
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            finish();
        }

        product_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cuts the typed price to at most two decimals. "12.345" has its dot at 2, so
                // substring(0, 5) gives "12.34". "12." returns early so a dot can still be typed.
                String temp = product_price.getText().toString();
                String tem_s = temp.toString();
                try {
                    if (temp.endsWith(".")) {
                        return;
                    }
                    if (temp.contains(".")) {
                        // With fewer than two decimals, for example "12.3", the end index 5 is
                        // past the text's length 4 and the substring throws. The catch leaves
                        // tem_s equal to temp, so the text is unchanged.
                        tem_s = temp.substring(0, temp.indexOf(".") + 3);
                        Log.d(TAG, tem_s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!temp.equals(tem_s)) {
                    // setText triggers this watcher again. The second pass finds the text already
                    // cut and stops, and moving the cursor to the end keeps typing after the last
                    // digit.
                    product_price.setText(tem_s);
                    product_price.setSelection(tem_s.length());
                }
            }

        });


        initCategories();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initCategories() {
        // Loads the root and full category lists, then groups child names by parent id. For
        // example children A and B under parent 5 give {5: [A, B]}, in the order categoriesAll
        // lists them.
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        categoriesAll = engine.getProductCategoriesOnDesk(this);
        productCategoriesMap = new HashMap<Integer, List<String>>();

        try{
            for (ProductCategories cate : categoriesAll) {
                // Entries with parent id 0 are roots and stay out of the map. They appear only
                // through categoriesRoot.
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
     * The wheels and showSelectType read these three after initCategories has replaced them. The
     * initial values only cover access before that.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();
    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();


    /**
     * True while the root wheel is being dragged, so the sub wheel is rebuilt once when scrolling
     * stops rather than on every step.
     */
    private boolean scrolling = false;

    private void initWheel() {

        // Root wheel rows come from categoriesRoot through CountryAdapter, three rows visible at a
        // time.
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));
        // Ensures each of the eight fixed parent ids has a list, so the toArray calls below never
        // meet a null even when a parent has no children.
        if (productCategoriesMap.get(new Integer(118)) == null) {
            productCategoriesMap.put(new Integer(118), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(119)) == null) {
            productCategoriesMap.put(new Integer(119), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(120)) == null) {
            productCategoriesMap.put(new Integer(120), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(121)) == null) {
            productCategoriesMap.put(new Integer(121), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(122)) == null) {
            productCategoriesMap.put(new Integer(122), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(123)) == null) {
            productCategoriesMap.put(new Integer(123), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(132)) == null) {
            productCategoriesMap.put(new Integer(132), new ArrayList<String>());
        }
        if (productCategoriesMap.get(new Integer(124)) == null) {
            productCategoriesMap.put(new Integer(124), new ArrayList<String>());
        }


        String[] stockArr118 = new String[productCategoriesMap.get(new Integer(118)).size()];
        stockArr118 = productCategoriesMap.get(new Integer(118)).toArray(stockArr118);
        String[] stockArr119 = new String[productCategoriesMap.get(new Integer(119)).size()];
        stockArr119 = productCategoriesMap.get(new Integer(119)).toArray(stockArr119);

        String[] stockArr120 = new String[productCategoriesMap.get(new Integer(120)).size()];
        stockArr120 = productCategoriesMap.get(new Integer(120)).toArray(stockArr120);

        String[] stockArr121 = new String[productCategoriesMap.get(new Integer(121)).size()];
        stockArr121 = productCategoriesMap.get(new Integer(121)).toArray(stockArr121);

        String[] stockArr122 = new String[productCategoriesMap.get(new Integer(122)).size()];
        stockArr122 = productCategoriesMap.get(new Integer(122)).toArray(stockArr122);

        String[] stockArr123 = new String[productCategoriesMap.get(new Integer(123)).size()];
        stockArr123 = productCategoriesMap.get(new Integer(123)).toArray(stockArr123);

        String[] stockArr132 = new String[productCategoriesMap.get(new Integer(132)).size()];
        stockArr132 = productCategoriesMap.get(new Integer(132)).toArray(stockArr132);

        String[] stockArr124 = new String[productCategoriesMap.get(new Integer(124)).size()];
        stockArr124 = productCategoriesMap.get(new Integer(124)).toArray(stockArr124);

        // Rows are taken by root wheel position. Row k must belong to categoriesRoot's k-th entry,
        // so the order of these eight arrays has to match that list's order.
        final String cities[][] = new String[][]{stockArr118, stockArr119, stockArr120, stockArr121, stockArr122, stockArr123, stockArr132, stockArr124};

        final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        city.setVisibleItems(5);
        country.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Skipped during a drag. The scrolling listener's finish callback then does one
                // update for the final position.
                if (!scrolling) {
                    updateCities(city, cities, newValue);
                }
            }
        });

        country.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());
            }
        });

        // Starts the root wheel at its second entry, not the first.
        country.setCurrentItem(1);
    }

    /**
     * Updates the city wheel
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        // Swaps in a new adapter for the chosen row and centres the selection: a row of 5 names
        // selects index 2, a row of 1 selects 0, and an empty row selects 0.
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        city.setCurrentItem(cities[index].length/2);
    }

    /**
     * Adapter for the root category wheel
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {

        /**
         * Each row inflates country_layout. Its text goes into country_name, and the icon slot is
         * filled in getItem.
         */
        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            // Loads the root category's image URL into the row's icon through imageLoader each
            // time a row view is produced.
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

    public void choosePhoto() {
        Intent intent = new Intent();
        intent.setAction("luminous.ACTION_MULTIPLE_PICK");
        intent.setClass(PublishQiuZuActivity.this, CustomGalleryActivity.class);
        // Asks the gallery for only the free slots. With maxImage 2 and one photo already added,
        // size is 1.
        int size = maxImage - filesList.size();
        intent.putExtra("size", size);
        startActivityForResult(intent, 1);
    }

    private void takePhoto() {
        // Capturing needs external storage mounted. Otherwise only a toast is shown and no camera
        // is started.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserts an empty MediaStore image row to get a content URI for the camera to write
            // into. onActivityResult later looks up that row's file path.
            photoUri = PublishQiuZuActivity.this.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The gallery uses request code 1.
            startActivityForResult(intent,REQUEST_CODE_CAMERA);
        } else {
            Toast.makeText(PublishQiuZuActivity.this, "内存卡不存在",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK (a cancelled camera or gallery) are ignored, and the super
        // call still runs for every result.
        if (resultCode == Activity.RESULT_OK) {
            if (REQUEST_CODE_CAMERA == requestCode) {
                if (photoUri == null) {
                    Toast.makeText(PublishQiuZuActivity.this, "选择图片文件出错",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Reads the DATA column of the row inserted in takePhoto to turn the content URI
                // into a file path that processImg can open.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);
            } else if (1 == requestCode) {
                // The gallery returns its picks as a string array under "all_path". Each path is
                // handled the same way as a camera capture.
                String[] all_path = data.getStringArrayExtra("all_path");
                for (String path : all_path) {
                    processImg(path);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void processImg(String picPath) {
        if (picPath != null) {
            // Works on a scaled-down bitmap. The copy written below is what gets uploaded, never
            // the picked file itself.
            Bitmap bitmap = ImageUtils.getSmallBitmap(picPath);
            // Keeps the extension, dot included, and names the copy by the current milliseconds.
            // "/x/a.jpg" becomes root + "/" + millis + ".jpg".
            String tempName = picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null;
            try {
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime() + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ImageUtils.write(bitmap, tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            filesList.add(tempPath);
            View convertView = LayoutInflater.from(PublishQiuZuActivity.this).inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(bitmap);
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            final String savedPath = tempPath;
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) v.getParent().getParent()).removeView((View) v.getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });
            // Inserts before the container's last child, so that child stays at the end as new
            // thumbnails are added.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {
            // Reached when a null path comes in, such as a camera row with no DATA value.
            alert();
        }
    }

    private void alert() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("找不到图片，请选择其他图片。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialog.show();
    }

    public String uploadFileSync(String picPath) {
        // Blocks the calling thread until the response is read. Returns the "data" URL only when
        // "success" is true, and "" for any HTTP, IO or parse failure.
        String resultUrl = "";
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();
        try {
            ResponseStream rs = http.sendSync(
                    HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params);
            JSONObject jsonObj = null;
            String string = rs.readString();
            try {
                jsonObj = new JSONObject(string);
                if (jsonObj != null) {
                    if (jsonObj.getBoolean("success")) {
                        resultUrl = jsonObj.getString("data");
                    }
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON also closes the shared progress dialog, unlike
                // the HTTP and IO failures below.
                promptManager.closeProgressDialog();
                e.printStackTrace();
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            return resultUrl;
        }

    }

    public void uploadFile(final int uploadIndex) {
        // Uploads filesList[uploadIndex] asynchronously. The success callback starts the next
        // index, so with two files, index 0's success leaves the sizes at 1 and 2 and calls
        // uploadFile(1), and index 1's success makes both 2 and calls commitData.
        String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl,
                params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // Numbers the toast from one for the user: index 0 shows the first
                        // picture.
                        showToast("正在上传第" + (uploadIndex + 1) + "张图片");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(responseInfo.result);
                            if (jsonObj != null) {
                                if (jsonObj.getBoolean("success")) {
                                    // 上传成功之后
                                    uploadFilesOnServer.add(jsonObj.getString("data"));
                                    if(uploadFilesOnServer.size() == filesList.size()){
                                        commitData();
                                    }else {
                                        uploadFile(uploadIndex+1);
                                    }
                                }else {
                                    // A reply with success false, a parse error, or a transport
                                    // failure stops the chain and closes the dialog. The user must
                                    // press publish again, which restarts from index 0.
                                    promptManager.closeProgressDialog();
                                    ToastUtil.showToast("您的网络不稳定，请重试");
                                }
                            }
                        } catch (JSONException e) {
                            promptManager.closeProgressDialog();
                            ToastUtil.showToast("您的网络不稳定，请重试");
                            e.printStackTrace();
                        }

                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        promptManager.closeProgressDialog();
                        ToastUtil.showToast("您的网络不稳定，请重试");
                    }
                });
    }

    @OnClick(R.id.do_publish_book)
    public void onclickPickPhotoButton(View v) {
        // Checks the limit before opening the chooser, so no picker starts once maxImage photos
        // are held.
        if (filesList.size() >= maxImage) {
            showToast("最多上传" + maxImage + "张照片");
            return;
        }
        //隐藏软键盘
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (popPhoto == null) {
            // Both choices dismiss the pop-up before starting their picker. The dismiss listener
            // then hides dim2, which is shown again on every open.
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
            popPhoto = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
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
        View dim2 = findViewById(R.id.dim2);
        dim2.setVisibility(View.VISIBLE);
        popPhoto.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

}
