/*
 * Runs a screen for posting a wanted-item request with a title, a category picked from two linked
 * wheels, a description, and up to maxImage photos, plus an inline login panel shown when the
 * stored user is logged out. Photos from the camera or a gallery picker are shrunk, written as
 * local copies, and listed in filesList and in the product_imgs row. Publishing checks the form,
 * then uploads the local copies one at a time, collecting the returned addresses in
 * uploadFilesOnServer. Once every file is uploaded, or at once if there are none, commitData sends
 * the request through ProductsEngine. The category tree, loaded by initCategories, is shared by
 * the wheel adapters and by showSelectType, which turns the wheel positions into category ids.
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
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.RequestProduct;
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
import java.util.Iterator;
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

public class QiugouActivity extends BaseActivity {

    public String TAG = QiugouActivity.class.getSimpleName();
    /**
     * Caps the photo count; the pick button refuses once filesList reaches it, and choosePhoto
     * asks the gallery only for the slots still free.
     */
    int maxImage = 2;
    PopupWindow popPhoto = null;
    PopupWindow popType = null;
    int imgWidth = 0;
    int imgHeight = 0;
    private Uri photoUri;

    /**
     * Leaf and parent category ids set by showSelectType; both stay 0 until a selection has been
     * made, and only the leaf id is sent with the request.
     */
    int product_type_id = 0;
    int product_type_id_big = 0;
    /**
     * filesList holds local thumbnail paths in display order; uploadFilesOnServer gets one server
     * address per finished upload, in that same order, and the upload chain ends when the two
     * sizes match.
     */
    List<String> filesList = new ArrayList<String>();
    List<String> uploadFilesOnServer = new ArrayList<String>();
    RequestProduct product = null;
    /**
     * Content view of popType, kept so the dim overlay and wheels can be reached after the popup
     * is built.
     */
    View popView = null;

    /**
     * 布局
     */
    @ViewInject(R.id.product_name)
    private EditText product_name;
    @ViewInject(R.id.product_type)
    private TextView product_type;
    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;
    @ViewInject(R.id.product_size)
    private EditText product_size;
    @ViewInject(R.id.product_info)
    private EditText product_info;
    @ViewInject(R.id.product_phone)
    private EditText product_phone;
    @ViewInject(R.id.product_price)
    private EditText product_price;
    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;
    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;
    @ViewInject(R.id.add_img)
    private ImageButton addImgBtn;
    @ViewInject(R.id.publish_btn)
    private Button publish_btn;

    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;

    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;

    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        // The two checkboxes exclude each other, so checking one always unchecks the other before
        // the price fields are set.
        fmp_cb.setChecked(false);
        if (my_cb.isChecked()) {
            product_price_text.setText("面议");
            product_price_text.setVisibility(View.VISIBLE);
            // The hidden price field holds "0" while the label shows the negotiable text;
            // unchecking restores an empty, visible field.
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
            // Same pattern as myClick, but the hidden price field holds "-1" for the not-for-sale
            // case.
            product_price.setText("-1");
            product_price.setVisibility(View.GONE);
        } else {
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }
    }


    // 选择
    @OnClick(R.id.product_price_text)
    public void product_price_click(View view) {
        // Tapping the price label returns to free entry: the field is shown empty and both
        // checkboxes are cleared.
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }

    @OnClick({R.id.button_cancel, R.id.button_back})
    public void onclickBack(View v) {
        // Closes the screen with the backward slide animation, the reverse of the one used when
        // opening sign-up or password screens.
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @OnClick(R.id.product_type)
    public void product_type(View v) {
        // Hides the keyboard first so it does not cover the full-screen category popup.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = ((InputMethodManager) this
                    .getSystemService(Activity.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The popup and its wheels are built only on the first tap; later taps reuse them, so the
        // wheels reopen at the last chosen position.
        if (popType == null) {
            popView = LayoutInflater.from(this).inflate(
                    R.layout.select_type, null);

            popType = new PopupWindow(popView,
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

            popType.setBackgroundDrawable(new BitmapDrawable());

            popType.setOutsideTouchable(true);
            popType.setFocusable(true);

            popView.findViewById(R.id.button_ok).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            popType.dismiss();
                        }
                    });

            // Every way of closing the popup (OK button, dim overlay, outside touch) ends here, so
            // closing always commits the current wheel positions as the selected category.
            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    showSelectType();
                }
            });
            // initWheel reads the wheels through popType.getContentView(), so it has to run after
            // popType is assigned above.
            initWheel();
        }

        // The dim overlay is made visible and given a closing click on every show; showSelectType
        // hides it again on dismiss.
        View v1 = popView.findViewById(R.id.dim);
        v1.setVisibility(View.VISIBLE);
        v1.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                popType.dismiss();
            }
        });

        popType.showAtLocation((View) findViewById(android.R.id.content),
                Gravity.CENTER, 0, 0);
    }

    public void showSelectType() {
        // Turns the two wheel positions into a category: the first wheel's index picks a root
        // category, and the second wheel's index picks a child name under it.
        popView.findViewById(R.id.dim).setVisibility(View.GONE);

        WheelView country = (WheelView) popType.getContentView().findViewById(
                R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(
                R.id.city);
        // For example, with the first wheel on index 1, the id of categoriesRoot.get(1) becomes
        // product_type_id_big and keys the list of child names.
        product_type_id_big = categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
        List<String> list = productCategoriesMap.get(product_type_id_big);
        // If the chosen root has no children, the text and product_type_id keep their previous
        // values even though product_type_id_big has changed.
        if (list != null && !list.isEmpty() && city != null) {
            String smallTypeName = list.get(city.getCurrentItem());
            product_type.setText(smallTypeName);
            // The leaf id is found by scanning all categories for the matching name; the parent
            // check keeps a name that appears under several roots from matching the wrong one.
            Iterator<ProductCategories> iterator = categoriesAll.iterator();
            while ((iterator.hasNext())) {
                ProductCategories cate = iterator.next();
                if (cate.getTypeName().equals(smallTypeName) && cate.getParentId() == product_type_id_big) {
                    product_type_id = cate.getCategoriesId();
                    break;
                }
            }
        }
    }

    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        getLoginUser();

        // getLoginUser refreshes user; an auth key of "0" is treated as logged out and blocks
        // publishing.
        if (user.getAuthKey().equals("0")) {
            showToast("您还未登录");
        } else {

            String name = product_name.getText().toString().trim();
            String type = product_type.getText().toString().trim();
            String info = product_info.getText().toString().trim();
            String phone = user.getPhone();

            // Fields are checked in order (title, type, description), and only the first empty one
            // is reported.
            if (name.equals("")) {
                showToast("请填写求购标题");
            } else if (type.equals("")) {
                showToast("请选择求购类型");
            } else if (info.equals("")) {
                showToast("请填写求购描述");
            } else {
                // 处理对象
                product = new RequestProduct();
                product.setTitle(name);
                product.setRequireContent(info);
                // product_type_id is 0 here only if no child category was ever resolved, but the
                // type text check above normally requires a selection.
                product.setProdClassId(product_type_id);// 产品种类id
                product.setProdImgsArr(uploadFilesOnServer);

                // Emptied so the upload chain starts counting from zero; a failed earlier attempt
                // may have left addresses in it.
                uploadFilesOnServer.clear();
                promptManager.showCommonProgressDialog();
                // With no photos the request is sent at once; otherwise uploadFile(0) starts the
                // chain, and the last upload's callback calls commitData.
                if (filesList.size() == 0) {
                    commitData();
                } else {
                    uploadFile(0);
                }
            }

        }

    }


    public void commitData() {
        new MyHttpTask<UserInfo>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... params) {
                ProductsEngine engine = new ProductsEngine();
                // Runs off the UI thread and hands the engine both the built product and the
                // logged-in user.
                return engine.requirementAdd(product, user);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                // Success is the exact string "true"; any other result shows the busy message and
                // leaves the form, photos and local files in place for a retry.
                if (result.equals("true")) {
                    showToast("请等待审核");

                    product_name.setText("");
                    product_type.setText("");
                    product_info.setText("");
                    product_phone.setText("");

                    // Removes every photo item but keeps the last child, which processImg always
                    // keeps at the end as the add-image button.
                    product_imgs.removeViews(0,
                            product_imgs.getChildCount() - 1);
                    // Deletes the local scaled copies that processImg wrote, then empties both
                    // lists so no state carries over.
                    for (String path : filesList) {
                        FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();

                    // RESULT_OK tells whoever started this screen for a result that a request was
                    // submitted.
                    setResult(RESULT_OK);
                    QiugouActivity.this.finish();
                } else {
                    showToast("服务器忙，请稍后重试!");
                }
            }
        }.executeProxy();
    }

    /**
     * 登录
     */
    private static final int REQUEST_CODE_LOGIN = 2;

    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.main_page)
    private LinearLayout main_page;

    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {
        // Flag 0 hides the keyboard even if it was shown explicitly.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0); // 强制隐藏键盘

        // Checks run on trimmed input: a blank or one-character name, or a blank or
        // under-six-character password, is rejected before any request is made.
        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();


        // 校验输入框内容
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("登录名不能为空");
        } else if (username.length() < 2) {
            promptManager.showToast("登录名2位以上");
        } else if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
        } else {
            // 调用登录接口传递数据
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(username);
            userInfo.setPassword(password);
            // Sends the login asynchronously; the reply comes back through handler as message 20.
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

    /**
     * Created on the UI thread, so callBackLogin runs there and may touch views directly.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            // Only message 20, the successful login, is handled; any other code is ignored.
            switch (msg.what) {
                // 登录成功
                case 20:
                    callBackLogin(msg);
                    break;

                default:
                    break;
            }
        }
    };

    private void callBackLogin(android.os.Message msg) {
        // A null user in the message bundle leaves the login panel showing with no feedback.
        user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            // 将用户信息保存到本地sqlLLite
            DbUtils db = DbUtils.create(getApplicationContext(),
                    "scdx");
            try {
                // Dropping the table before saving leaves the new user as the only stored row; a
                // database error is only printed, and the panels still switch.
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // 更新极光ID
            AccountUtils.updateJPushID(user.getUserId());

            // Switches from the login panel to the form without reloading the screen.
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the queued requests tagged with TAG, the same tag getServiceLoginInfo uses, so a
        // login reply cannot arrive after the screen stops.
        AppController.getInstance().cancelRequests(TAG);
    }

    /**
     * 调用登录接口
     *
     * @param userInfo
     */
    private void getServiceLoginInfo(UserInfo userInfo) {
        UserInfoEngine engine = new UserInfoEngine();
        // The engine builds the Volley request and ties it to handler for the reply.
        JsonObjectRequest request = engine.login(handler, userInfo);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, TAG);
    }


    @Override
    protected void initCreate() {
        // ViewUtils.inject fills the @ViewInject fields and binds the @OnClick methods, so it must
        // follow setContentView and come before any field is used.
        setContentView(R.layout.qiugou);
        ViewUtils.inject(this);

        imgWidth = addImgBtn.getLayoutParams().width;
        imgHeight = addImgBtn.getLayoutParams().height;

        // 初始化分类
        initCategories();

        // 初始化控件
        getLoginUser();
        // Chooses the starting panel: logged-out users see the login form, others see the request
        // form.
        if (user.getAuthKey().equals("0")) {
            showToast("请先登录");
            login_page.setVisibility(View.VISIBLE);
            main_page.setVisibility(View.GONE);
        } else {
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();
    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();

    /**
     * 初始化分类
     */
    public void initCategories() {
        // Both lists are read from local storage through the engine; categoriesRoot feeds the
        // first wheel and categoriesAll feeds the child lookup.
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        categoriesAll = engine.getProductCategoriesOnDesk(this);

        // Rebuilt from scratch on each call so repeated loading cannot duplicate names.
        productCategoriesMap = new HashMap<Integer, List<String>>();
        try {
            for (ProductCategories cate : categoriesAll) {
                // Parent id 0 marks a root, so roots are left out of the child map.
                if (cate.getParentId() != 0) {
                    // Groups child names by parent in categoriesAll order; for example, children A
                    // and B under parent 118 give the entry 118 -> [A, B].
                    List<String> l = productCategoriesMap.get(cate.getParentId());
                    if (l == null) {
                        l = new ArrayList<String>();
                    }
                    l.add(cate.getTypeName());
                    productCategoriesMap.put(cate.getParentId(), l);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Set while the first wheel is being dragged, so its intermediate changes do not rebuild the
     * second wheel.
     */
    private boolean scrolling = false;

    private void initWheel() {
        // Shows three root entries at a time, drawn by CountryAdapter from categoriesRoot.
        final WheelView country = (WheelView) popType.getContentView().findViewById(
                R.id.country);
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));


        // Makes sure each listed parent id has a list, even an empty one, so the array building
        // below never reads a null entry.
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

        String[] childNames118 = {};
        // Each array is sized to its list, so toArray fills it and returns it directly.
        String[] stockArr118 = new String[productCategoriesMap.get(118).size()];
        childNames118 = productCategoriesMap.get(118).toArray(stockArr118);


        String[] childNames119 = {};
        String[] stockArr119 = new String[productCategoriesMap.get(119).size()];
        childNames119 = productCategoriesMap.get(119).toArray(stockArr119);

        String[] childNames120 = {};
        String[] stockArr120 = new String[productCategoriesMap.get(120).size()];
        childNames120 = productCategoriesMap.get(120).toArray(stockArr120);

        String[] childNames121 = {};
        String[] stockArr121 = new String[productCategoriesMap.get(121).size()];
        childNames121 = productCategoriesMap.get(121).toArray(stockArr121);

        String[] childNames122 = {};
        String[] stockArr122 = new String[productCategoriesMap.get(122).size()];
        childNames122 = productCategoriesMap.get(122).toArray(stockArr122);


        String[] childNames123 = {};
        String[] stockArr123 = new String[productCategoriesMap.get(123).size()];
        childNames123 = productCategoriesMap.get(123).toArray(stockArr123);

        String[] childNames132 = {};
        String[] stockArr132 = new String[productCategoriesMap.get(132).size()];
        childNames132 = productCategoriesMap.get(132).toArray(stockArr132);

        String[] childNames124 = {};
        String[] stockArr124 = new String[productCategoriesMap.get(124).size()];
        childNames124 = productCategoriesMap.get(124).toArray(stockArr124);


        // Row n of this array feeds the second wheel when the first wheel is on index n, in the
        // fixed id order shown here; a first-wheel index past the last row has no array.
        String cities[][] =
                {childNames118, childNames119, childNames120, childNames121, childNames122, childNames123, childNames132, childNames124};


        final WheelView city = (WheelView) popType.getContentView().findViewById(
                R.id.city);
        // The second wheel shows five entries at a time.
        city.setVisibleItems(5);

        /**
         * 监听change事件
         */
        country.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Taps and programmatic changes update the second wheel at once; drags wait for
                // onScrollingFinished.
                if (!scrolling) {
                    updateCities(city, cities, newValue);
                }
            }
        });

        /**
         * 监听滚动效果
         */
        country.addScrollingListener(new OnWheelScrollListener() {

            // A drag has begun, so the change listener holds off.
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            // After the drag settles, the second wheel is rebuilt once, for the final root index.
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());
            }
        });

        // Starts on the second root; if the wheel was on another item, this change fires the
        // listener above and fills the second wheel.
        country.setCurrentItem(1);
    }

    /**
     * 更新二级分类
     *
     * @param city   二级 类型
     * @param cities 二级数组
     * @param index  一级分类索引
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        // Replaces the second wheel's contents with the names for the chosen root.
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        // The preselected entry is the middle one: 5 names select index 2, 4 names index 2, and an
        // empty row index 0.
        city.setViewAdapter(adapter);
        // 默认选中中间位置
        city.setCurrentItem(cities[index].length / 2);
    }

    /**
     * 适配器
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {

        protected CountryAdapter(Context context) {
            // Each entry uses the country_layout row, with the text placed in R.id.country_name.
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The base adapter fills in the text; the root's image is then loaded into the flag
            // view of the same row.
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            imageLoader.displayImage(categoriesRoot.get(index).getImageUrl(), img);
            return view;
        }

        @Override
        public int getItemsCount() {
            // One entry per root category, so the first wheel tracks categoriesRoot.
            return categoriesRoot.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return categoriesRoot.get(index).getTypeName();
        }
    }


    public void choosePhoto() {
        Intent i = new Intent();
        // Asks the picker for several images at once; request code 1 marks the reply in
        // onActivityResult.
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        // Passes only the free slots: with maxImage 2 and one photo already added, size is 1.
        int size = maxImage - filesList.size();
        i.putExtra("size", size);
        startActivityForResult(i, 1);
    }

    private void takePhoto() {
        //判断sdcard是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Runs only when external storage is mounted; otherwise a toast explains that no
            // storage card was found.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            /***
             * 需要说明一下，以下操作使用照相机拍照，拍照后的图片会存放在相册中的
             * 这里使用的这种方式有一个好处就是获取的图片是拍照后的原图
             * 如果不实用ContentValues存放照片路径的话，拍照后获取的图片为缩略图不清晰
             */
            ContentValues values = new ContentValues();
            // Inserting an empty row into the image store gives a URI for the camera to write the
            // full-size picture to; photoUri keeps it for the result, which uses request code 2.
            photoUri = QiugouActivity.this.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取返回的图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip all handling and go straight to the superclass.
        if (Activity.RESULT_OK == resultCode) {
            if (2 == requestCode) {/* 拍照*/
                // Without the URI saved by takePhoto there is nothing to read, so an error toast
                // is shown.
                if (photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Reads the file path of the new picture from the image store's DATA column, using
                // the first row of the query.
                Cursor cursor = getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);
            } else if (1 == requestCode) {
                // The picker returns every chosen path in the "all_path" array, and each one is
                // added in turn.
                String[] all_path = data.getStringArrayExtra("all_path");

                for (String s : all_path) {
                    processImg(s);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void processImg(String picPath) {
        if (null != picPath) {
            // A null path, from a store row without a file path, shows the not-found dialog
            // instead of adding a photo.
            Bitmap bitMap = ImageUtils.getSmallBitmap(picPath);
//				获取图片后缀
            String tempName = picPath.lastIndexOf(".") < 0 ? "" : picPath.substring(picPath.lastIndexOf("."), picPath.length());
//				生成本地缩略图
            String tempPath = null;
            try {
                // The copy is named by the current time in milliseconds; if the root directory
                // lookup throws, the path stays null.
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime() + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The scaled bitmap, not the source file, is what gets uploaded; a write error is
                // only printed.
                ImageUtils.write(bitMap, tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The path is recorded even if writing failed, so filesList always matches the item
            // rows.
            filesList.add(tempPath);

            View convertView = LayoutInflater.from(this).inflate(
                    R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(bitMap);


            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            // The delete button removes its item row from the image strip, drops the path from
            // filesList and deletes the local copy.
            final String tempPath2 = tempPath;
            del.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    ((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
                    filesList.remove(tempPath2);
                    FileUtils.deleteFile(new File(tempPath2));
                }
            });

            // Inserted just before the last child so the add-image button stays at the end of the
            // row.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {

            alert();

        }
    }

    private void alert() {
        // A one-button notice whose button only closes the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("找不到图片，请选择其他图片。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }

                }).create();

        dialog.show();
    }


    public String uploadFileSync(String picPath) {
        // Returns an empty string unless the server reports success, so callers must check for "".
        String resultUrl = "";
        File file = new File(picPath);

        RequestParams params = new RequestParams();

        // Same form fields as uploadFile, but the call blocks the calling thread until the
        // response arrives.
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");

        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");// 上传文件类型
        params.addBodyParameter("Filedata", file);// 上传文件

        HttpUtils http = new HttpUtils();
        try {
            ResponseStream rs = http
                    .sendSync(
                            HttpRequest.HttpMethod.POST,
                            Constants.uploadImgUrl,
                            params);
            String str = rs.readString();
            try {
                JSONObject jsonObj = new JSONObject(str);

                // Only a JSON reply with "success" true yields an address, taken from "data".
                if (jsonObj != null && jsonObj.getBoolean("success")) {
                    resultUrl = jsonObj
                            .getString("data");
                }
            } catch (JSONException e) {
                promptManager.closeProgressDialog();
                e.printStackTrace();
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他异常忽略，返回空地址
        }
        // Any HTTP, IO, JSON or other failure falls through to the empty default.
        return resultUrl;
    }


    public void uploadFile(final int uploadIndex) {
        // Uploads the file at this index only; the next upload starts from this one's success
        // callback, so the files go up strictly one after another.
        String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);

        RequestParams params = new RequestParams();

        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");

        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");// 上传文件类型
        params.addBodyParameter("Filedata", file);// 上传文件
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                Constants.uploadImgUrl,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The toast numbers photos from 1, so index 0 shows as the first image.
                        showToast("正在上传第" + (uploadIndex + 1) + "张图片");
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObj = new JSONObject(
                                    responseInfo.result);

                            // The reply must be JSON with "success" true; its "data" address is
                            // appended to uploadFilesOnServer.
                            if (jsonObj != null && jsonObj.getBoolean("success")) {
                                uploadFilesOnServer.add(jsonObj
                                        .getString("data"));

                                // For two files: index 0 succeeds, 1 != 2, so index 1 uploads;
                                // then 2 == 2, and commitData runs.
                                if (uploadFilesOnServer.size() == filesList.size()) {
                                    commitData();
                                } else {
                                    uploadFile(uploadIndex + 1);
                                }
                            } else {
                                // A rejected upload closes the progress dialog and stops the
                                // chain; publishing again clears the collected addresses and
                                // restarts from index 0.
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
                        // A network failure ends the chain the same way, with the progress dialog
                        // closed and a retry message.
                        promptManager.closeProgressDialog();
                        ToastUtil.showToast("您的网络不稳定，请重试");
                    }
                });
    }


    @OnClick(R.id.button_pick_photo_pop)
    public void onclickPickPhotoButton(View v) {
        // The limit is checked before the popup appears, so a full strip never opens the picker or
        // camera.
        if (filesList.size() >= maxImage) {
            showToast("最多上传" + maxImage + "张照片");
        } else {
            if (getCurrentFocus() != null) {
                InputMethodManager manager = ((InputMethodManager) this
                        .getSystemService(Activity.INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(getCurrentFocus()
                                .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // The choice popup is built once; each option closes it before starting the gallery or
            // the camera.
            if (popPhoto == null) {
                View view = LayoutInflater.from(this).inflate(
                        R.layout.ui_choose_photo_way, null);
                LinearLayout choose_photo = (LinearLayout) view
                        .findViewById(R.id.choose_photo);

                LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);

                choose_photo.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        popPhoto.dismiss();
                        choosePhoto();
                    }
                });

                take_photo.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        popPhoto.dismiss();
                        takePhoto();
                    }
                });


                popPhoto = new PopupWindow(view,
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        false);
                popPhoto.setBackgroundDrawable(new BitmapDrawable());

                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);

                // Closing the popup hides the dim2 overlay, which is shown again below on each
                // open.
                popPhoto.setOnDismissListener(new OnDismissListener() {

                    public void onDismiss() {
                        QiugouActivity.this.findViewById(R.id.dim2).setVisibility(
                                View.GONE);
                    }
                });

            }
            View v1 = QiugouActivity.this.findViewById(R.id.dim2);
            v1.setVisibility(View.VISIBLE);
            // The popup is centred on the add-image button, which places it over the photo strip.
            popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);
        }
    }

}
