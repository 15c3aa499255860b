/*
 * Lets a signed-in user publish an item, and shows a login form instead while the stored auth key
 * is "0". Login checks the fields and queues a Volley request, whose answer comes back through the
 * handler as message 20. The form collects a name, a category from a two-wheel popup built from
 * locally stored categories, a description from a separate editor, a price or one of two price
 * flags, and up to five photos saved as compressed copies. Publishing checks the form and uploads
 * the photos one at a time in list order, collecting the returned server URLs. Only after the last
 * upload succeeds does it submit the product in a background task; an upload failure or a rejected
 * submit re-enables the publish button.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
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
import com.lorvetix.R;
import com.lorvetix.bean.Product;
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


public class TabPublishActivity extends BaseActivity {
    /**
     * Tag for log lines and for the Volley requests queued here, so that onStop can cancel exactly
     * those requests by this value.
     */
    public String TAG = TabPublishActivity.class.getSimpleName();
    @ViewInject(R.id.main_page)
    private LinearLayout main_page;
    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.product_hall)
    private TextView product_hall;
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    @ViewInject(R.id.product_name)
    private EditText product_name;
    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;
    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;
    /**
     * Top-level categories, as read from local storage in initCategories. Their order sets the
     * rows of the left wheel and the index used in showSelectType.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<>();
    /**
     * Every stored category, top-level and child, searched in showSelectType to turn the chosen
     * child name back into an id.
     */
    List<ProductCategories> categoriesAll = new ArrayList<>();
    /**
     * Both popups are built on first use and kept, so later clicks only show them again.
     */
    PopupWindow popPhoto = null;
    PopupWindow popType = null;
    @ViewInject(R.id.add_img)
    private ImageButton addImgBtn;

    /**
     * Width and height of the add-image button as set in the layout, read once in initCreate after
     * injection.
     */
    int imgWidth = 0;
    int imgHeight = 0;
    @ViewInject(R.id.product_type)
    private TextView product_type;
    @ViewInject(R.id.product_info)
    private TextView product_info;
    @ViewInject(R.id.product_price)
    private EditText product_price;
    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;
    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;
    @ViewInject(R.id.product_size)
    private EditText product_size;
    /**
     * Id of the chosen child category, sent as the product's class id; it stays 0 until a wheel
     * choice matches an entry in categoriesAll.
     */
    int product_type_id = 0;
    /**
     * Id of the top-level category shown in the left wheel when the type popup was last dismissed.
     */
    int product_type_id_big = 0;
    /**
     * Local paths of the compressed photo copies, in the order they are uploaded. Thumbnails, the
     * five-photo limit and the delete buttons all work on this list.
     */
    List<String> filesList = new ArrayList<>();
    /**
     * Server URLs returned by each finished upload. Its size is compared with filesList to tell
     * when the last photo is done.
     */
    List<String> uploadFilesOnServer = new ArrayList<>();
    /**
     * Product being published, built in publishBtn and read by commitData's background task.
     */
    Product product = null;
    View popView = null;
    /**
     * Handles the my_cb price flag. Each flag box unchecks the other, so at most one is ever set.
     */
    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        // Clearing the other box first keeps the two price flags mutually exclusive.
        fmp_cb.setChecked(false);
        if (my_cb.isChecked()) {
            // A checked box hides the numeric field behind a label and puts "0" in the hidden
            // field, so publishBtn's parse gives a price of 0.
            product_price_text.setText("面议");
            product_price_text.setVisibility(View.VISIBLE);
            product_price.setText("0");
            product_price.setVisibility(View.GONE);
        } else {
            // Unchecking restores an empty, visible price field, so the user must type a price
            // again before publishing.
            product_price_text.setText("");
            product_price_text.setVisibility(View.GONE);
            product_price.setText("");
            product_price.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a separate text editor seeded with the current description. Its result comes back
     * under request code 3 and is written back in onActivityResult.
     */
    @OnClick(R.id.product_info)
    public void onClickEditTextUI(View v) {
        Intent intent = new Intent();
        intent.putExtra("title", "藏品介绍");
        intent.setClass(TabPublishActivity.this, EditTextUI.class);
        intent.putExtra("text",product_info.getText().toString());
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sends an exit broadcast once per press; repeat events are ignored. Back is consumed,
        // so the activity never finishes here by itself; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Intent msgIntent=new Intent("BROADCAST_EXIT");
            sendBroadcast(msgIntent);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }



    /**
     * Handles the fmp_cb price flag, the counterpart of myClick.
     */
    @OnClick(R.id.fmp_cb)
    public void fmpClick(View v) {
        my_cb.setChecked(false);
        if (fmp_cb.isChecked()) {
            // The hidden field gets "-1", so publishBtn's parse gives a price of -1 for this flag.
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
     * Tapping the price field drops both flags and empties the field, so a typed number replaces
     * any flag value.
     */
    @OnClick(R.id.product_price)
    public void product_price_click(View view) {
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }

    /**
     * Opens the category popup. The keyboard is hidden first so it does not cover the wheels.
     */
    @OnClick(R.id.product_type)
    public void product_type(View v) {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The popup, its buttons and its wheels are built only on the first call. initWheel must
        // run after popType is assigned because it reads the wheels from popType's content view.
        if (popType == null) {
            popView = LayoutInflater.from(
                    TabPublishActivity.this).inflate(
                    R.layout.select_type, null);
            popType = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);
            popView.findViewById(R.id.button_ok).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popType.dismiss();
                        }
                    });
            // Every dismissal, whether from the OK button, the dim overlay or an outside touch,
            // runs showSelectType, so closing the popup always commits the current wheel choice.
            popType.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    showSelectType();
                }
            });
            initWheel();
        }
        // The dim overlay is shown again on each opening because showSelectType hides it on
        // dismissal.
        View v1 = popView.findViewById(R.id.dim);
        v1.setVisibility(View.VISIBLE);
        v1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popType.dismiss();
            }
        });
        popType.showAtLocation((View) findViewById(android.R.id.content),
                Gravity.CENTER, 0, 0);
    }

    /**
     * Reads both wheels and turns their positions into a category. The left index picks a
     * top-level entry from categoriesRoot, and its id looks up the child names built by
     * initCategories. The right index then picks a name, and the first categoriesAll entry with
     * that name and that parent gives product_type_id. For example, left index 2 with root id 120
     * and right index 1 of ["A","B"] shows "B" and stores the id of the child "B" whose parent is
     * 120.
     */
    public void showSelectType() {
        popView.findViewById(R.id.dim).setVisibility(View.GONE);
        WheelView country = (WheelView) popType.getContentView()
                .findViewById(R.id.country);
        WheelView city = (WheelView) popType.getContentView().findViewById(
                R.id.city);
        product_type_id_big = categoriesRoot.get(country.getCurrentItem())
                .getCategoriesId();
        // The list can be null when the chosen root has no children and is not one of the keys
        // initWheel fills.
        List<String> list = productCategoriesMap.get(product_type_id_big);
        try {
            String smallTypeName = list.get(city.getCurrentItem());
            product_type.setText(smallTypeName);
            for (ProductCategories cate : categoriesAll) {
                // Matching on parent as well as name keeps children with the same name under
                // different parents apart.
                if (cate.getTypeName().equals(smallTypeName)&&cate.getParentId()==product_type_id_big) {
                    product_type_id = cate.getCategoriesId();
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form and starts the publish chain: uploadFile(0) → uploadFile(1) … → commitData.
     * Checks run in a fixed order (type, name, description, price text, price number, photos), and
     * only the first failure is shown.
     */
    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        // Reloads the stored user first, because login may have happened on this screen since
        // onResume.
        getLoginUser();
        Log.d(TAG, "!!!!!商城!");

        // An auth key of "0" is treated as signed out, the same test onResume uses to choose the
        // login page.
        if(user.getAuthKey().equals("0")){
            showToast("您还未登录");
        }else {
            String name = product_name.getText().toString().trim();
            String type = product_type.getText().toString().trim();
            String info = product_info.getText().toString().trim();
            String  size = product_size.getText().toString().trim();
            String price_text = product_price.getText().toString().trim();
            float price = 0;
            if(type.equals(""))
            {
                showToast("请选择藏品类型");
                return;
            }else if(name.equals(""))
            {
                showToast("请填写藏品名称");
                return ;
            }else if(info.equals(""))
            {
                showToast("请填写藏品介绍");
                return ;
            }
else if(price_text.equals("")){
                showToast("请填写藏品参考价");
                return ;
            }else {
                if(product_price.getText().toString().equals("面议"))
                {
                    price = 0;
                }else if(product_price.getText().toString().equals("非卖品"))
                {
                    price = -1;
                }else{
                    try {
                        // Typed text like "12.5" gives 12.5; with a flag checked the hidden field
                        // parses to 0 or -1. Any text Float cannot parse stops publishing with a
                        // toast.
                        price = Float.valueOf(product_price.getText().toString().trim());
                    } catch (Exception e) {
                        showToast("参考价只能为数字");
                        return ;
                    }
                }
                // At least one photo is required; the checks above have already passed at this
                // point.
                if(filesList.size()==0){
                    showToast("请至少选择上传一张照片");
                }else{
                    product = new Product();
                    product.setName(name);
                    product.setDescription(info);
                    // Class id is the child category chosen in showSelectType, sent as a string.
                    product.setClassId(String.valueOf(product_type_id));
                    product.setProdsize(size);
                    product.setLowestsaleprice(price);
                    product.setImgList(uploadFilesOnServer);
                    // Emptying the URL list before the first upload lets uploadFile count from
                    // zero, so its size equals filesList.size() only after every photo has
                    // uploaded.
                    uploadFilesOnServer.clear();
                    promptManager.showCommonProgressDialog();
                    // Disabling the button prevents a second submit while uploads run. It is
                    // re-enabled when an upload fails or commitData has the server's answer.
                    publish_btn.setEnabled(false);
                    publish_btn.setText("正在上传，请稍等...");
                    // Uploads start at index 0; each success in uploadFile starts the next index.
                    uploadFile(0);

                }

            }
        }
    }

    @ViewInject(R.id.publish_btn)
    private Button publish_btn;
    /**
     * Final step of publishing, run only after every photo upload has succeeded. It sends the
     * product and current user through ProductsEngine on a background thread. A result of "true"
     * counts as success; anything else shows a busy message and lets the user retry.
     */
    public void commitData(){
        new MyHttpTask<UserInfo>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... params) {
                ProductsEngine engine = new ProductsEngine();
                return engine.productAdd(product,user);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                if(result.equals("true"))
                {
                    TabPublishActivity.this.publish_btn.setEnabled(true);
                    publish_btn.setText("发布");
                    showToast("发布成功");
                    // Success empties the form so the next item starts blank.
                    product_name.setText("");
                    product_type.setText("");
                    product_info.setText("");
                    product_price.setText("");
                    product_size.setText("");
                    // Removes all thumbnails but the last child of product_imgs, matching
                    // processImg, which always inserts new items in front of that last child.
                    product_imgs.removeViews(0,product_imgs.getChildCount()-1);
                    // The compressed copies are deleted because they were made only for upload;
                    // the user's original images are not touched.
                    for(String path:filesList){
                                       FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();
                    Intent intent = new Intent();
                    intent.setClass(TabPublishActivity.this, MyProductActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
                }else{
                    publish_btn.setEnabled(true);
                    publish_btn.setText("发布");
                    showToast("服务器忙，请稍后重试!");
                }

            }

        }.executeProxy();
    }

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view) {
        Intent intent = new Intent();
        intent.setClass(TabPublishActivity.this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
    }

    /**
     * Checks the login fields before any network call: the username needs at least 2 characters
     * and the password at least 6, both after trimming. For example, "ab" with "12345" fails on
     * the password check. A passing pair is sent by getServiceLoginInfo.
     */
    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not cover the validation toasts or the main page that
        // follows.
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();


        if (StringUtils.isBlank(username)) {
            promptManager.showToast("登录名不能为空");
            return;
        }
        if (username.length() < 2) {
            promptManager.showToast("登录名2位以上");
            return;
        }
        if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
            return;
        }
        if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
            return;
        }
        UserInfo user = new UserInfo();
        user.setUserName(username);
        user.setPassword(password);
        getServiceLoginInfo(user);
    }



    @OnClick(R.id.forget_password_tv)
    private void onclicBtnForget(View view) {
        Intent intent = new Intent();
        intent.setClass(TabPublishActivity.this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);

    }
    /**
     * Runs on the main thread through the handler when the login request answers. A null user in
     * the message, meaning login failed, leaves the login page showing.
     */
    private void callBackLogin(Message msg) {
        user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            // The user table in the "scdx" database is dropped before saving, so the user just
            // logged in replaces any earlier record.
            DbUtils db = DbUtils.create(getApplicationContext(),"scdx");
            try {
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Registers this user's id for push messages before switching to the publish form.
            AccountUtils.updateJPushID(user.getUserId());

            product_hall.setText(user.getShopName());
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Cancels only the Volley requests tagged with this activity's TAG, so a login answer can't
     * reach this screen after it stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }

    /**
     * Receives results posted by UserInfoEngine.login. Only what == 20 is handled; other messages
     * are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // login response
                case 20:
                    callBackLogin(msg);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The request is tagged with TAG so onStop can cancel it; the reply goes to handler.
     */
    private void getServiceLoginInfo(UserInfo user){
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest request = engine.login(handler,user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_tab_publish);
        ViewUtils.inject(this);
        imgWidth = addImgBtn.getLayoutParams().width;
        imgHeight = addImgBtn.getLayoutParams().height;
        initCategories();
    }

    /**
     * Chooses between the login page and the publish form each time the screen returns, so a login
     * or logout done elsewhere shows up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getLoginUser();
        if(user.getAuthKey().equals("0")){
            login_page.setVisibility(View.VISIBLE);
            main_page.setVisibility(View.GONE);
        }else{
            product_hall.setText(user.getShopName());
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads categories from local storage and groups child names by parent id. Entries with parent
     * id 0 are top-level and skipped. For example, children "A" (parent 5) and "B" (parent 5) give
     * map 5 → ["A","B"], kept in categoriesAll order.
     */
    public void initCategories() {
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(TabPublishActivity.this);
        categoriesAll = engine.getProductCategoriesOnDesk(TabPublishActivity.this);
        productCategoriesMap = new HashMap<Integer, List<String>>();
        try {
            for (ProductCategories cate : categoriesAll) {
                if(cate.getParentId()!=0){
                    List<String> l = productCategoriesMap.get(cate.getParentId());
                    if(l==null){
                        l = new ArrayList<>();
                    }
                    l.add(cate.getTypeName());
                    productCategoriesMap.put(cate.getParentId(), l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Map<Integer,List<String>> productCategoriesMap = new HashMap<>();
    /**
     * Builds the two wheels in the type popup. The left wheel lists categoriesRoot; the right
     * wheel shows the child names of the left choice. Child lists are copied into a fixed table of
     * eight rows keyed by these parent ids, so that row i feeds the right wheel when left index i
     * is chosen.
     */
    private void initWheel() {
        final String cities[][];
        final WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));
        String cs[] = null;
        // A missing key gets an empty list so the toArray calls below never see null and an empty
        // row still gives an empty wheel.
        if(productCategoriesMap.get(118)==null)
            productCategoriesMap.put(118,new ArrayList<String>());
        if(productCategoriesMap.get(119)==null)
            productCategoriesMap.put(119,new ArrayList<String>());
        if(productCategoriesMap.get(120)==null)
            productCategoriesMap.put(120,new ArrayList<String>());
        if(productCategoriesMap.get(121)==null)
            productCategoriesMap.put(121,new ArrayList<String>());
        if(productCategoriesMap.get(122)==null)
            productCategoriesMap.put(122,new ArrayList<String>());
        if(productCategoriesMap.get(123)==null)
            productCategoriesMap.put(123,new ArrayList<String>());
        if(productCategoriesMap.get(132)==null)
            productCategoriesMap.put(132,new ArrayList<String>());
        if(productCategoriesMap.get(124)==null)
            productCategoriesMap.put(124,new ArrayList<String>());
        cs =  new String[productCategoriesMap.get(118).size()];
        String[] c118 = productCategoriesMap.get(118).toArray(cs);

        cs =  new String[productCategoriesMap.get(119).size()];
        String[] c119 = productCategoriesMap.get(119).toArray(cs);

        cs =  new String[productCategoriesMap.get(120).size()];
        String[] c120 = productCategoriesMap.get(120).toArray(cs);

        cs =  new String[productCategoriesMap.get(121).size()];
        String[] c121 = productCategoriesMap.get(121).toArray(cs);

        cs =  new String[productCategoriesMap.get(122).size()];
        String[] c122 = productCategoriesMap.get(122).toArray(cs);

        cs =  new String[productCategoriesMap.get(123).size()];
        String[] c123 = productCategoriesMap.get(123).toArray(cs);

        cs =  new String[productCategoriesMap.get(132).size()];
        String[] c132 = productCategoriesMap.get(132).toArray(cs);

        cs =  new String[productCategoriesMap.get(124).size()];
        String[] c124 = productCategoriesMap.get(124).toArray(cs);

        // updateCities picks a row by the left wheel's index, so this row order is what pairs each
        // row with the entry at the same position in categoriesRoot.
        cities = new String[][]{
                c118,
                c119,
                c120,
                c121,
                c122,
                c123,
                c132,
                c124
        };

        final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
        city.setVisibleItems(5);
        // While the left wheel is being dragged, changes are ignored; the scroll listener
        // refreshes the right wheel once, with the final index, when scrolling stops.
        country.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCities(city, cities, newValue);
                }
            }


        });

        country.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(city, cities, country.getCurrentItem());

            }
        });

        // Moving from the initial item 0 to item 1 is a change, so the changing listener above
        // runs and gives the right wheel its first list.
        country.setCurrentItem(1);

    }

    /**
     * Set only while the left wheel is being dragged, to hold back right-wheel refreshes until the
     * drag ends.
     */
    private boolean scrolling = false;

    /**
     * Adapter for the left wheel: item count, text and image all come from categoriesRoot at the
     * same index.
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {
        protected CountryAdapter(Context context) {
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets its text; only the image is
            // loaded here, from the category's image URL.
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
        imageLoader.displayImage(categoriesRoot
                .get(index).getImageUrl(),img);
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
     * Replaces the right wheel's list with the row for the given left index and centers the
     * selection. A row of 5 names selects index 2; an empty row selects 0.
     */
    private void updateCities(WheelView city, String cities[][], int index) {
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        city.setCurrentItem(cities[index].length / 2);
    }

    /**
     * Opens the multi-pick gallery, limited to the slots left under five. With 3 photos already
     * chosen it passes 2. Picked paths come back under request code 1.
     */
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        // onclickPickPhotoButton refuses to open the chooser at five photos, so this value is at
        // least 1 when reached from there.
        int size = 5 - filesList.size();
        i.putExtra("size", size);

        startActivityForResult(i, 1);
    }

    /**
     * MediaStore row made for the camera to write into, kept until the result comes back under
     * request code 2.
     */
    private Uri photoUri;

    /**
     * Needs mounted external storage, because the camera output goes to a new external MediaStore
     * entry; otherwise only a toast is shown.
     */
    private void takePhoto() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserting empty values creates a MediaStore entry whose URI is handed to the camera
            // as EXTRA_OUTPUT.
            photoUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(TabPublishActivity.this, "内存卡不存在", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Handles three request codes: 2 for the camera photo, 1 for gallery picks and 3 for the
     * description editor. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (2 == requestCode) {
                if (photoUri == null) {
                    Toast.makeText(TabPublishActivity.this, "选择图片文件出错",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Turns the camera's MediaStore URI back into a file path through the DATA column,
                // since processImg works on paths.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);
            } else if (1 == requestCode) {
                // Each picked path is processed in turn, so several thumbnails can be added at
                // once.
                String[] all_path = data.getStringArrayExtra("all_path");
                for (String string : all_path) {
                    processImg(string);
                }
            }else if (3 == requestCode) {
                String text = data.getStringExtra("text");
                if(text!=null){
                    product_info.setText(text);
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes a smaller bitmap from the path, writes it as a new file named after the current time,
     * and records that copy in filesList. It then adds a thumbnail with a delete button in front
     * of the last child of product_imgs. A null path shows the "image not found" dialog instead.
     */
    public void processImg(String picPath){
        if (picPath != null) {
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
            // Keeps the extension including its dot, for example ".jpg" (none when the path has no
            // dot). The copy is then named by the current time in milliseconds plus that extension.
            String tempName = picPath.lastIndexOf(".") < 0 ? "" : picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null;
            try {
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + new Date().getTime()
                        + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ImageUtils.write(smallBitmap, tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The copy's path is recorded even if the write above threw, so filesList always
            // matches the thumbnails.
            filesList.add(tempPath);
            View convertView = LayoutInflater.from(TabPublishActivity.this)
                    .inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            final String tempPath2 = tempPath;
            // Deleting a thumbnail removes its item view and the same path from filesList, and
            // deletes the copy, keeping the list, the view and the disk in step.
            del.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((ViewGroup) v.getParent().getParent()).removeView((View) v.getParent());
                    filesList.remove(tempPath2);
                    FileUtils.deleteFile(new File(tempPath2));
                }
            });

            product_imgs.addView(convertView,
                    product_imgs.getChildCount() - 1);
        } else {
            alert();
        }
    }

    /**
     * Dialog with a single OK button that only closes it.
     */
    private void alert() {

        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("找不到图片，请选择其他图片。").setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();

        dialog.show();
    }


    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;

    /**
     * Blocking version of one upload: it waits for the server on the calling thread and returns
     * the "data" URL when the reply has success true. Otherwise it returns an empty string.
     * Because the return is in finally, any caught error also ends in "".
     */
    public String uploadFileSync(String picPath) {
        File file = new File(picPath);
        final RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext","*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata",file);

        HttpUtils http = new HttpUtils();
        String resultUrl = "";
        try {
            ResponseStream rs = http.sendSync(HttpMethod.POST, Constants.uploadImgUrl, params);
            String string = rs.readString();
            try {
                JSONObject jsonObj = new JSONObject(string);
                if(jsonObj!=null&&jsonObj.getBoolean("success")){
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
        }finally {
            return resultUrl;
        }
    }
    /**
     * Uploads filesList[uploadIndex], and on success either uploads the next index or, after the
     * last one, calls commitData. For three photos the calls go 0 → 1 → 2 → commitData. Any
     * failure ends the chain, closes the progress dialog and re-enables publishing.
     */
    public void uploadFile(final int uploadIndex){
        final String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);
        final RequestParams params = new RequestParams();
        // Header and body fields the upload endpoint reads: the file name, a submit marker, the
        // accepted extensions and the file itself under "Filedata".
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext","*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata",file);

        HttpUtils http = new HttpUtils();
        http.send(HttpMethod.POST, Constants.uploadImgUrl, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                showToast("正在上传第"+(uploadIndex+1)+"张图片");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObj = new JSONObject(responseInfo.result);
                    if(jsonObj!=null&&jsonObj.getBoolean("success")){
                        // The URL is added before the size check, so after the last photo the
                        // count equals filesList.size() and the product is submitted.
                        uploadFilesOnServer.add(jsonObj.getString("data")) ;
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

    /**
     * Opens the choose-or-take-photo popup unless five photos are already listed. A dim overlay
     * behind the popup is shown on each opening and hidden when the popup closes.
     */
    @OnClick(R.id.add_img)
    public void onclickPickPhotoButton(View v) {
        if (filesList.size() >= 5) {
            showToast( "最多上传5张照片");
        } else {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if (popPhoto == null) {
                View view = LayoutInflater.from(TabPublishActivity.this)
                        .inflate(R.layout.ui_choose_photo_way, null);
                LinearLayout choose_photo = (LinearLayout) view
                        .findViewById(R.id.choose_photo);

                LinearLayout take_photo = (LinearLayout) view
                        .findViewById(R.id.take_photo);

                choose_photo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each choice closes the popup before starting the next activity, and the
                        // dismiss listener hides the dim overlay.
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

                popPhoto = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT, false);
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

            View v1 = findViewById(R.id.dim2);
            v1.setVisibility(View.VISIBLE);

            popPhoto.showAtLocation(addImgBtn,
                    Gravity.CENTER, 0, 0);
        }

    }
}
