/*
 * Runs the screen for publishing a rental listing: it requires a logged-in user, collects name,
 * description, size, price, rental term, category and up to five photos, uploads the photos one by
 * one to Constants.uploadImgUrl, and then submits the listing through
 * ProductsEngine.publishGongHuo. processImg writes a downscaled copy of each picked or captured
 * photo and records its path in filesList. publishBtn validates the form and starts uploadFile at
 * index 0, which appends each returned server URL to uploadFilesOnServer and calls commitData once
 * both lists are the same size. The category popup fills two linked wheels from
 * productCategoriesMap, and showSelectType maps the chosen names back to product_type_id.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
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
import com.lorvetix.bean.Lease;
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

/**
 * Members used here but not declared in this class (user, promptManager, imageLoader, showToast,
 * getLoginUser, MyHttpTask and the initCreate hook) come from BaseActivity or its ancestors.
 */
public class PublishGongHuoActivity extends BaseActivity {


    /**
     * Serves as the log tag and also as the Volley request tag, so onStop can cancel every request
     * this screen queued.
     */
    public String TAG = PublishGongHuoActivity.class.getSimpleName();


    /**
     * Upper bound on photos; onclickPickPhotoButton refuses at this count and choosePhoto passes
     * the remaining slots, e.g. with 3 photos already chosen the gallery is allowed 5 - 3 = 2
     * more.
     */
    int maxImage = 5;//最多上传的图片


    /**
     * Both popups are built lazily on first use and then reused, so their listeners are attached
     * only once.
     */
    PopupWindow popPhoto = null;
    PopupWindow popType = null;

    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.main_page)
    private LinearLayout main_page;
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    @ViewInject(R.id.add_img)
    private ImageButton addImgBtn;
    int imgWidth = 0;
    int imgHeight = 0;
    @ViewInject(R.id.product_name)
    private EditText product_name;//藏品名称
    @ViewInject(R.id.product_info)
    private TextView product_info;//藏品描述
    @ViewInject(R.id.product_price)
    private EditText product_price;//租金
    @ViewInject(R.id.product_size)
    private EditText product_size;//尺寸
    @ViewInject(R.id.product_type)
    private TextView product_type;//藏品分类
    @ViewInject(R.id.product_phone)
    private EditText product_phone;//联系方式
    @ViewInject(R.id.product_time)
    private TextView product_time;//期限
    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;
    @ViewInject(R.id.seekBar)
    private SeekBar seekBar;
    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;
    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;
    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;
    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;

    /**
     * Child category id, set by showSelectType when a child name under the selected parent is
     * matched; it stays 0 until then.
     */
    int product_type_id = 0;
    /**
     * Id of the root category under the first wheel, looked up through categoriesRoot at the
     * wheel's position.
     */
    int product_type_id_big = 0;
    /**
     * Paths of the compressed local copies in display order; uploadFile walks this list by index,
     * so the upload order follows it.
     */
    List<String> filesList = new ArrayList<String>();
    /**
     * Server URLs in upload order; when its size reaches filesList's size the upload chain hands
     * over to commitData.
     */
    List<String> uploadFilesOnServer = new ArrayList<String>();
    /**
     * Built by publishBtn on the main thread and read by commitData's background task.
     */
    Lease product = null;
    /**
     * Content view of popType, kept so the dim overlay inside it can be shown on open and hidden
     * in showSelectType.
     */
    View popView = null;
    /**
     * Opens the EditTextUI editor with the current description; request code 3 is handled in
     * onActivityResult, which copies the returned "text" back only when it is not null.
     */
    @OnClick(R.id.flag)
    public void onClickEditTextUI(View v) {
        Intent it = new Intent();
        it.putExtra("title", "藏品描述");
        it.setClass(this, EditTextUI.class);
        it.putExtra("text", product_info.getText().toString());
        this.startActivityForResult(it, 3);
    }

    @OnClick({R.id.btnBack,R.id.btn_titile_back})
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * The two price checkboxes exclude each other: the other box is unchecked first. While
     * checked, the hidden price field holds "0" so publishBtn's empty check passes and its
     * positive-number check is skipped because a box is checked; unchecking clears the field so a
     * price must be typed.
     */
    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        fmp_cb.setChecked(false);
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

    /**
     * Same scheme as myClick, but the hidden field holds "-1"; the checked box is what lets this
     * non-positive value through publishBtn.
     */
    @OnClick(R.id.fmp_cb)
    public void fmpClick(View v) {
        my_cb.setChecked(false);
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

    /**
     * Tapping the fixed price label returns to a typed price: the field reappears empty and both
     * boxes are cleared, so the old "0" or "-1" cannot be submitted.
     */
    @OnClick(R.id.product_price_text)
    public void product_price_click(View view) {
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }

    /**
     * Hides the keyboard, builds the category popup on the first call and shows it full screen.
     * The dismiss listener calls showSelectType on every close, whether from the OK button, a tap
     * on the dim area, an outside touch or the back key, so any close takes the current wheel
     * positions as the choice.
     */
    @OnClick(R.id.chooseType)
    public void product_type(View v) {
        if (this.getCurrentFocus() != null)// 如果不为空，就先隐藏软键盘
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (null == popType) {
            popView = LayoutInflater.from(PublishGongHuoActivity.this).inflate(R.layout.select_type, null);
            // Created non-focusable and then made focusable below; the background drawable is what
            // lets back presses and outside touches reach the popup and dismiss it.
            popType = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());//响应popView返回事件须设置背景
            popType.setOutsideTouchable(true);//点击其他区域，POP消失
            popType.setFocusable(true); //设置pop可获得焦点
            popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popType.dismiss();
                }
            });
            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showSelectType();
                }
            });

            // Must run after popType exists, because initWheel finds both wheels through
            // popType.getContentView().
            initWheel();
        }
        // The dim overlay is turned on for each showing and off again in showSelectType; its click
        // handler is set again on each call.
        popView.findViewById(R.id.dim).setVisibility(View.VISIBLE);
        popView.findViewById(R.id.dim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popType.dismiss();
            }
        });
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * 显示选择的分类
     */
    public void showSelectType() {
        // Reads both wheel positions. The first position indexes categoriesRoot to get the parent
        // id, the second picks a name from that parent's child list, and categoriesAll is then
        // searched for the first entry with that name and parent. Example: root at position 1 with
        // id P and child name N at position 2 give product_type_id = id of the first category
        // named N whose parent is P. When the parent has no children, the label and
        // product_type_id keep their previous values while product_type_id_big still changes.
        popView.findViewById(R.id.dim).setVisibility(View.GONE);
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        product_type_id_big = categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
        List<String> list = productCategoriesMap.get(product_type_id_big);
        if (null != list && !list.isEmpty() && null != city) {
            String name = list.get(city.getCurrentItem());
            product_type.setText(name);
            for (ProductCategories cate : categoriesAll) {
                if (cate.getTypeName().equals(name) && cate.getParentId() == product_type_id_big) {
                    product_type_id = cate.getCategoriesId();
                    break;
                }
            }
        }
    }



    /**
     * Refreshes the logged-in user first and treats an auth key of "0" as logged out. The fields
     * are then checked in order (name, type, size, price, term, description, photos) and the first
     * failure shows its message and stops; nothing is sent until all pass.
     */
    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        getLoginUser();
        if (user.getAuthKey().equals("0")) {
            showToast("您还未登录");
            return;
        }
        String name_text = product_name.getText().toString().trim();
        String type_text = product_type.getText().toString().trim();
        String info_text = product_info.getText().toString().trim();

        String price_text = product_price.getText().toString().trim();
        String size_text = product_size.getText().toString().trim();
        String time_text = product_time.getText().toString().trim();

        if (name_text.equals("")) {
            showToast("请填写藏品名称");
            return;
        }
        if (type_text.equals("")) {
            showToast("请选择藏品类型");
            return;
        }
        if (size_text.equals("")) {
            showToast("请填写藏品尺寸");
            return;
        }
        if (price_text.equals("")) {
            showToast("请填写租金");
            return;
        } else {
            try {
                // A typed price must parse as a float greater than 0; the 面议 and 非卖品 boxes pass
                // with their fixed values. Non-numeric text also lands in the catch and shows the
                // same message.
                if (Float.parseFloat(price_text) <= 0 && !my_cb.isChecked() && !fmp_cb.isChecked()) {
                    throw new NumberFormatException();
                }
            } catch (Exception e) {
                showToast("租金请填写大于0的数字");
                return;
            }
        }
        if (time_text.equals("")) {
            showToast("请填写租期");
            return;
        }
        if (info_text.equals("")) {
            showToast("请填写藏品描述");
            return;
        }
        // At least one photo is required, so the upload chain below always has an index 0 to start
        // from.
        if (filesList.size() == 0) {
            showToast("请至少选择上传一张照片");
            return;
        }

            // The listing id comes from the "inid" intent extra, which is 0 when the screen was
            // opened without it.
            this.product = new Lease();
            this.product.setName(name_text);
            this.product.setProdDesc(info_text);
            this.product.setClassId(product_type_id);
            this.product.setProdImgsArr(uploadFilesOnServer);
            this.product.setId(inid);
            this.product.setPrice(price_text);
            this.product.setProdSize(size_text);
            this.product.setTimeLimit(time_text);


            // Clearing before the uploads makes the size comparison in uploadFile count only this
            // attempt's URLs; a retry after a failed upload would otherwise start with leftover
            // entries and could call commitData too early.
            uploadFilesOnServer.clear();
            this.promptManager.showCommonProgressDialog();
            if (filesList.size() == 0) {
                commitData();
            } else {
                // The progress dialog stays open through the whole chain and is closed when an
                // upload fails or in commitData's onPostExecute.
                uploadFile(0);
            }
    }

    /**
     * Sends product and user through ProductsEngine.publishGongHuo on a background task and treats
     * only the string "true" as success. On success the local copies are deleted, both lists are
     * emptied and a confirmation dialog is shown; otherwise a toast appears and filesList is kept
     * so the user can publish again.
     */
    public void commitData() {
        new MyHttpTask<UserInfo>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... params) {
                ProductsEngine engine = new ProductsEngine();
                return engine.publishGongHuo(product, user);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                if (result.equals("true")) {
                    // Deletes only the compressed copies written by processImg; the originally
                    // picked or captured images are left in place.
                    for (String path : filesList) {
                        FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();

                    //动画
                    final View rootView = ((ViewGroup) ((ViewGroup) getWindow().getDecorView()).findViewById(android.R.id.content)).getChildAt(0);
                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(PublishGongHuoActivity.this);
                    View vDialog = LayoutInflater.from(PublishGongHuoActivity.this).inflate(R.layout.custom_view, null);
                    ((TextView) vDialog.findViewById(R.id.msg)).setText("提交成功，请等待审核");
                    // isCancelable(false) keeps the back key from closing the dialog, while
                    // isCancelableOnTouchOutside(true) still allows closing by an outside touch,
                    // which leaves the activity open without a result.
                    dialogBuilder.withTitle("提示").withTitleColor("#3d4245").withDividerColor("#11000000").withMessage(null).isCancelable(false).withMessageColor("#3d4245").withDialogColor("#f1f1f1").isCancelableOnTouchOutside(true).withDuration(0).withEffect(Effectstype.RotateBottom).withButton1Text("确定").setCustomView(vDialog, rootView.getContext()).setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // RESULT_OK tells the activity that started this screen that the
                            // listing was submitted, before this screen finishes.
                            setResult(RESULT_OK);
                            finish();
                            dialogBuilder.dismiss();
                        }
                    }).show();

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

    /**
     * Hides the keyboard, then checks the trimmed inputs in order: user name not blank and at
     * least 2 characters, password not blank and at least 6 characters. For example "ab" with
     * "123456" passes, while "a" stops at the length message. Only a passing pair is sent to
     * getServiceLoginInfo.
     */
    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        String username = this.username_et.getText().toString().trim();
        String password = this.password_et.getText().toString().trim();
        if (StringUtils.isBlank(username)) {
            this.promptManager.showToast("登录名不能为空");
        } else if (username.length() < 2) {
            this.promptManager.showToast("登录名2位以上");
        } else if (StringUtils.isBlank(password)) {
            this.promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            this.promptManager.showToast("密码6位以上");
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(username);
            userInfo.setPassword(password);

            getServiceLoginInfo(userInfo);
        }
    }

    @OnClick(R.id.btnForget)
    private void onclicBtnForget(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }



    private final static int REQUEST_CODE_LOGIN = 2;
    /**
     * 处理登录返回的消息
     *
     * @param msg
     */
    private void callBackLogin(Message msg) {

        // The login reply arrives as the Serializable "response" in the message bundle. On a
        // non-null user the UserInfo table in the "scdx" database is dropped before saving, so
        // only the latest user row is kept, the push id is updated, and the login panel is swapped
        // for the form. A null reply leaves the login panel showing.
        this.user = (UserInfo) msg.getData().getSerializable("response");
        if (this.user != null) {
            DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
            try {
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(this.user);
            } catch (DbException e) {
                e.printStackTrace();
            }

            AccountUtils.updateJPushID(user.getUserId());

            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels every queued request tagged with TAG, so a login reply does not reach handler after
     * the screen has stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }

    /**
     * Created on the main thread, so callBackLogin runs there and may touch views; only message
     * code 20 is acted on, and other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20: // 登录返回
                    callBackLogin(msg);
                    break;
            }
        }
    };

    /**
     * 登录请求
     */
    private void getServiceLoginInfo(UserInfo userInfo) {
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest loginRequest = engine.login(this.handler, userInfo);
        AppController.getInstance().addToRequestQueue(loginRequest, TAG);
    }

    int inid = 0;

    /**
     * Views must be injected before anything reads them, since the size of the add button is taken
     * from its layout params right after. A logged-out user is sent to LoginActivity and this
     * activity is finished, though the rest of the setup below still runs on it.
     */
    @Override
    protected void initCreate() {
        setContentView(R.layout.publish_gonghuo);
        ViewUtils.inject(this);


        imgWidth = addImgBtn.getLayoutParams().width;
        imgHeight = addImgBtn.getLayoutParams().height;
        inid = getIntent().getIntExtra("inid", 0);

        getLoginUser();

        if (user.getAuthKey().equals("0")) {
            showToast("请先登录");
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            finish();
        }

        // Progress is 0-based, so the label shows progress + 1 months: progress 0 gives "1个月" and
        // progress 11 gives "12个月". The term field is only written here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String value = String.valueOf(progress + 1);
                product_time.setText(value + "个月");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        product_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Keeps at most two decimals. For "12.345" the dot is at index 2 and substring(0, 5)
            // gives "12.34", which replaces the text. For "12.3" the same substring runs past the
            // end and throws, the catch leaves tem equal to temp, and nothing changes. A trailing
            // dot returns at once so "12." can be typed. The setText re-enters this watcher, which
            // then finds the strings equal and stops, and the cursor is moved to the end.
            @Override
            public void afterTextChanged(Editable s) {
                String temp = product_price.getText().toString();
                String tem = temp.toString();
                try {
                    if (temp.endsWith(".")) {
                        return;
                    } else {
                        if (temp.contains(".")) {
                            tem = temp.substring(0, temp.indexOf(".") + 3);
                            Log.d(TAG, tem);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!temp.equals(tem)) {
                    product_price.setText(tem);
                    product_price.setSelection(tem.length());
                }
            }
        });
        initCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化藏品类目
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();
    /**
     * Maps a parent id to its child names, in the order they appear in categoriesAll.
     */
    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();

    /**
     * Loads root and full category lists through ProductCategoriesEngine, then groups every entry
     * with a non-zero parent id under that parent. Example: children A and B under parent P and C
     * under parent Q give {P: [A, B], Q: [C]}; entries with parent 0 are roots and are skipped.
     */
    public void initCategories() {
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        categoriesAll = engine.getProductCategoriesOnDesk(this);

        //按父类目分组子类目名称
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化分类选择滚轮
     */
    private void initWheel() {

        // The first wheel shows three rows and draws its names and icons from categoriesRoot
        // through CountryAdapter.
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));
        // Each of the eight fixed parent ids gets an empty list when it has no children, so the
        // array building below can call size() and toArray without a null.
        if (null == productCategoriesMap.get(118)) {
            productCategoriesMap.put(118, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(119)) {
            productCategoriesMap.put(119, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(120)) {
            productCategoriesMap.put(120, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(121)) {
            productCategoriesMap.put(121, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(122)) {
            productCategoriesMap.put(122, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(123)) {
            productCategoriesMap.put(123, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(132)) {
            productCategoriesMap.put(132, new ArrayList<String>());
        }
        if (null == productCategoriesMap.get(124)) {
            productCategoriesMap.put(124, new ArrayList<String>());
        }
        // Row i of this table holds the child names shown for first-wheel position i in
        // updateCities, while showSelectType reads names through the id of categoriesRoot at that
        // position; keep this id order in step with categoriesRoot so both give the same list.
        String listDatas[][] = new String[8][];
        String[] listDatas1 = new String[productCategoriesMap.get(118).size()];
        listDatas[0] = productCategoriesMap.get(118).toArray(listDatas1);
        String[] listDatas2 = new String[productCategoriesMap.get(119).size()];
        listDatas[1] = productCategoriesMap.get(119).toArray(listDatas2);
        String[] listDatas3 = new String[productCategoriesMap.get(120).size()];
        listDatas[2] = productCategoriesMap.get(120).toArray(listDatas3);
        String[] listDatas4 = new String[productCategoriesMap.get(121).size()];
        listDatas[3] = productCategoriesMap.get(121).toArray(listDatas4);
        String[] listDatas5 = new String[productCategoriesMap.get(122).size()];
        listDatas[4] = productCategoriesMap.get(122).toArray(listDatas5);
        String[] listDatas6 = new String[productCategoriesMap.get(123).size()];
        listDatas[5] = productCategoriesMap.get(123).toArray(listDatas6);
        String[] listDatas7 = new String[productCategoriesMap.get(132).size()];
        listDatas[6] = productCategoriesMap.get(132).toArray(listDatas7);
        String[] listDatas8 = new String[productCategoriesMap.get(124).size()];
        listDatas[7] = productCategoriesMap.get(124).toArray(listDatas8);

        // Final copy for the anonymous listeners below.
        final String cities[][] = listDatas;

        final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);

        city.setVisibleItems(5);
        // While the first wheel is being flung, intermediate changes are skipped and the second
        // wheel is refilled once when scrolling finishes; a change without scrolling refills it
        // immediately.
        country.addChangingListener(new OnWheelChangedListener() {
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

            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());
            }
        });


        // Starts the first wheel on its second entry.
        country.setCurrentItem(1);
    }

    /**
     * Updates the city wheel
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        // A new adapter is built for each change, and the second wheel is centered on the middle
        // entry: 5 names select index 2, 4 names select 2, and an empty row selects 0.
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        city.setCurrentItem(cities[index].length / 2);
    }

    /**
     * True only between the first wheel's scrolling start and finish callbacks.
     */
    private boolean scrolling = false;

    //从相册选择图片
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        int size = maxImage - this.filesList.size();
        i.putExtra("size", size);
        startActivityForResult(i, 1);
    }

    /**
     * Target URI for the camera output, created before the camera starts and read back when
     * request code 2 returns.
     */
    private Uri photoUri;

    /**
     * Needs mounted external storage. Inserting an empty MediaStore row gives the URI the camera
     * writes to, and request code 2 sends the result to onActivityResult.
     */
    private void takePhoto() {
        final String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);

        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RESULT_OK is handled. Code 2 queries the DATA column of photoUri to turn the camera URI
     * into a file path, code 1 processes each gallery path, and code 3 takes back the edited
     * description.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            // 拍照返回
            if (2 == requestCode) {
                if (photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);

            } else if (1 == requestCode) {
                final String[] all_path = data.getStringArrayExtra("all_path");
                for (String s : all_path) {
                    processImg(s);
                }
            } else if (3 == requestCode) {
                String result = data.getStringExtra("text");
                if (null != result) {
                    product_info.setText(result);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null path shows the alert instead. Otherwise the downscaled bitmap is written to a new
     * file, its path is appended to filesList, and a thumbnail row with a delete button is
     * inserted before the container's last child, which keeps that child at the end.
     */
    public void processImg(String picPath) {
        if (null != picPath) {
            Bitmap bitmap = ImageUtils.getSmallBitmap(picPath);

            // Keeps the extension with its dot, for example ".jpg" (none when the path has no dot).
            // The copy is named with the current millisecond time, so repeated picks do not
            // overwrite each other.
            final String photoName = picPath.lastIndexOf(".") < 0 ? "" : picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String newPath = null;
            try {
                newPath = DirectoryManager.getExternalRootDirectory() + "/" + (new Date().getTime()) + photoName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ImageUtils.write(bitmap, newPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            filesList.add(newPath);
            View view = LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            img.setImageBitmap(bitmap);
            ImageButton del = (ImageButton) view.findViewById(R.id.del);
            // Final copy of the new path for the delete listener.
            final String savedPath = newPath;
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
                    filesList.remove(savedPath);
                    FileUtils.deleteFile(new File(savedPath));
                }
            });

            product_imgs.addView(view, product_imgs.getChildCount() - 1);
        } else {
            alert();
        }
    }

    /**
     * Shown when processImg receives no path; its button only closes the dialog.
     */
    private void alert() {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("找不到图片，请选择其他图片。").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        dialog.show();


    }

    /**
     * Blocking form of the upload, so it must not run on the main thread. It returns the "data"
     * URL when the reply has "success" true and an empty string otherwise; the return in finally
     * applies to every path, and only a JSON parse error also closes the progress dialog.
     */
    public String uploadFileSync(String picPath) {
        final File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();
        String url = "";
        try {
            ResponseStream stream = http.sendSync(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params);
            String result = stream.readString();
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (null != jsonObj && jsonObj.getBoolean("success")) {
                    url = jsonObj.getString("data");
                }
            } catch (JSONException e) {
                promptManager.closeProgressDialog();
                e.printStackTrace();
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            return url;
        }
    }

    /**
     * Uploads one photo asynchronously and chains to the next from onSuccess. With three photos:
     * index 0 makes the URL list size 1, then index 1 makes it 2, then index 2 makes it 3, which
     * equals filesList's size and calls commitData. Any failure closes the progress dialog, shows
     * a toast and ends the chain, and a new publish starts again at index 0.
     */
    public void uploadFile(final int uploadIndex) {
        String picPath = filesList.get(uploadIndex);
        final File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);
        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // Reports the photo number as 1-based, so index 0 shows as photo 1.
                        showToast("正在上传第" + (uploadIndex + 1) + "张图片");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            if (null != jsonObj && jsonObj.getBoolean("success")) {

                                uploadFilesOnServer.add(jsonObj.getString("data"));

                                if (uploadFilesOnServer.size() == filesList.size()) {
                                    commitData();
                                } else {
                                    uploadFile(uploadIndex + 1);
                                }


                            } else {
                                promptManager.closeProgressDialog();
                                ToastUtil.showToast("您的网络不稳定，请重试");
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


    /**
     * Refuses once maxImage photos are chosen, hides the keyboard, and builds the chooser popup on
     * the first call. The dim2 overlay is shown on each opening and hidden in the dismiss
     * listener, however the popup closes.
     */
    @OnClick(R.id.add_img)
    public void onclickPickPhotoButton(View v) {
        if (filesList.size() >= maxImage) {
            showToast("最多上传" + maxImage + "张照片");
            return;
        }
        if (this.getCurrentFocus() != null)// 如果不为空，就先隐藏软键盘
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


        if (null == popPhoto) {
            View view = LayoutInflater.from(PublishGongHuoActivity.this).inflate(R.layout.ui_choose_photo_way, null);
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


            // Sized to its content and centered over the add button when shown.
            popPhoto = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            popPhoto.setBackgroundDrawable(new BitmapDrawable());//响应popView返回事件须设置背景
            popPhoto.setOutsideTouchable(true);//点击其他区域，POP消失
            popPhoto.setFocusable(true); //设置pop可获得焦点
            popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    findViewById(R.id.dim2).setVisibility(View.GONE);
                }
            });
        }
        findViewById(R.id.dim2).setVisibility(View.VISIBLE);
        popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);


    }

    /**
     * Adapter for root categories
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {
        /**
         * Constructor
         */
        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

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
}
