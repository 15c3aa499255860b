/*
 * Lets a logged-in user publish a news item made of a title, body text and at most maxImage
 * pictures, and shows an inline login form in place of the form when no login is stored.
 * initCreate injects the views and picks which page to show. Pictures come from the gallery or the
 * camera through onActivityResult, and processImg turns each into a compressed local copy plus a
 * thumbnail. publishBtn validates the form and then runs uploadFile, which uploads one file per
 * callback; the last callback calls commitData, which posts the news on a background task. Login
 * goes through a Volley request tagged TAG, whose response reaches the handler and then
 * callBackLogin.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishNews extends BaseActivity {
    /**
     * Tag for the login requests queued here, so that onStop can cancel every pending request of
     * this screen in one call.
     */
    public String TAG = PublishNews.class.getSimpleName();

    @ViewInject(R.id.add_img)
    private ImageButton addImgBtn;

    /**
     * Picture limit: onclickPickPhotoButton refuses new picks once filesList reaches it, and
     * choosePhoto passes the remaining slots; with 1 and no files that is 1.
     */
    int maxImage = 1;

    /**
     * Both popups are built lazily on first use and reused on later taps.
     */
    PopupWindow popPhoto = null;
    PopupWindow popType = null;


    /**
     * Copied from the add button's layout params in initCreate, after view injection.
     */
    int imgWidth = 0;
    int imgHeight = 0;

    int product_type_id = 0;

    int product_type_id_big = 0;

    /**
     * Local paths of the compressed copies, in pick order; uploadFile reads them by index, and
     * each thumbnail's delete button removes its own entry.
     */
    List<String> filesList = new ArrayList<String>();

    /**
     * Server URLs gathered during one publish; when its size equals filesList's size, all uploads
     * are done. publishBtn clears it so a retry counts from zero.
     */
    List<String> uploadFilesOnServer = new ArrayList<String>();

    RequestProduct product = null;

    /**
     * Content of the type popup, kept so that every later show can look up its dim view.
     */
    View popView = null;

    /**
     * Set by publishBtn on the main thread and read by commitData's background step.
     */
    String title = "";
    String content = "";
    /**
     * URL from the latest successful upload; stays empty when the news is published without a
     * picture.
     */
    String img = "";

    /**
     * Runs on the thread that created the activity; the login request built in getServiceLoginInfo
     * reports back here with what 20.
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
     * Filled by initCategories: rootList gets the categories whose parent id is 0, and the map
     * groups child type names under their parent id.
     */
    List<ProductCategories> categoriesList = new ArrayList<ProductCategories>();

    List<ProductCategories> rootList = new ArrayList<ProductCategories>();

    Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();

    @OnClick(R.id.product_info)
    public void onClickEditTextUI(View v) {
        // Opens the text editor with the current body text under request code 3; onActivityResult
        // copies the edited text back.
        Intent i = new Intent();
        i.putExtra("title", "快讯内容");
        i.setClass(this, EditTextUI.class);
        i.putExtra("text", product_info.getText().toString());
        startActivityForResult(i, 3);
    }

    /****
     * 发布按钮
     *
     * @param v
     */
    @OnClick(R.id.publish_btn)
    public void publishBtn(View v) {
        // The auth key is read right after getLoginUser, and "0" is treated as not logged in.
        getLoginUser();
        if (user.getAuthKey().equals("0")) {
            showToast("您还未登录");
        } else {
            title = product_name.getText().toString().trim();
            content = product_info.getText().toString().trim();
            if (title.equals("")) {
                showToast("请填写标题");
            } else if (content.equals("")) {
                showToast("请填写内容");
            } else {
                // Clearing first matters because uploadFile compares this list's size with
                // filesList; the progress dialog shown next is closed by commitData or by an
                // upload failure path.
                uploadFilesOnServer.clear();
                promptManager.showCommonProgressDialog();
                // With no pictures the upload step is skipped; otherwise the upload chain starts
                // at index 0, and its last success callback calls commitData.
                if (filesList.size() == 0) {
                    commitData();
                } else {
                    uploadFile(0);
                }
            }
        }
    }

    /**
     * Calls ProductsEngine.publishNews off the main thread with the current title, content, img
     * and user. Only the string "true" counts as success: the form is then reset, the temporary
     * picture files are deleted, RESULT_OK is set and the screen closes. Any other result shows a
     * server-busy toast and leaves the form as it was so that the user can retry.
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
                return engine.publishNews(title, content, img, user);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                if (result.equals("true")) {
                    showToast("请等待审核");
                    product_name.setText("");
                    product_type.setText("");
                    product_info.setText("");
                    product_phone.setText("");
                    // Removes every child except the last, which is the add button, because
                    // processImg inserts thumbnails before it; with one thumbnail this is
                    // removeViews(0, 1).
                    product_imgs.removeViews(0, product_imgs.getChildCount() - 1);
                    // Only the compressed copies written by processImg are deleted, never the
                    // picked originals.
                    for (String path : filesList) {
                        FileUtils.deleteFile(new File(path));
                    }
                    filesList.clear();
                    uploadFilesOnServer.clear();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showToast("服务器忙，请稍后重试!");
                }
            }
        }.executeProxy();
    }

    /**
     * @param view
     * @2 注册事件
     */
    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    private static final int REQUEST_CODE_LOGIN = 2;

    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.main_page)
    private LinearLayout main_page;
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;

    /**
     * @param view
     * @1 登录事件
     */
    @OnClick(R.id.btnLogin)
    public void btnLogin(View view) {
        // The soft keyboard is hidden before the checks so that the validation toast is not
        // covered.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);

        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();
        // 进入条件验证
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("登录名不能为空");
        } else if (username.length() < 2) {
            promptManager.showToast("登录名2位以上");
        } else if (StringUtils.isBlank(password)) {
            promptManager.showToast("密码不能为空");
        } else if (password.length() < 6) {
            promptManager.showToast("密码6位以上");
        } else {
            // The credentials go into a fresh UserInfo; the result arrives later through the
            // handler, not as a return value.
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

    /**
     * A null "response" means the login failed, and nothing changes. Otherwise the UserInfo table
     * is dropped before saving, so the local database holds only this user. The JPush id is then
     * updated and the publish form replaces the login form.
     */
    private void callBackLogin(Message msg) {
        user = (UserInfo) msg.getData().getSerializable("response");
        if (user != null) {
            DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
            try {
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(user);
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            AccountUtils.updateJPushID(user.getUserId());
            login_page.setVisibility(View.GONE);
            main_page.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels queued requests under TAG so that a login response is not delivered after the
        // screen stops.
        AppController.getInstance().cancelRequests(TAG);
    }

    private void getServiceLoginInfo(UserInfo userInfo) {
        UserInfoEngine engine = new UserInfoEngine();
        // The engine binds the request to the handler; queuing it under TAG is what lets onStop
        // cancel it.
        JsonObjectRequest request = engine.login(handler, userInfo);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.publis_news);
        // Injection must come before the next lines, because addImgBtn and the other @ViewInject
        // fields are null until it runs.
        ViewUtils.inject(this);

        imgWidth = addImgBtn.getLayoutParams().width;
        imgHeight = addImgBtn.getLayoutParams().height;

        getLoginUser();
        // Same "0" auth-key rule as publishBtn: without a login only the login page is visible.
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

    /**
     * Rebuilds both collections from scratch. For example, categories A (id 1, parent 0), x
     * (parent 1) and y (parent 1) give rootList [A] and a map {1: [x, y]}. An exception is
     * printed, and entries added before it are kept.
     */
    public void initCategories() {
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesList = engine.getProductCategoriesOnDesk(this);
        rootList = new ArrayList<ProductCategories>();
        productCategoriesMap = new HashMap<Integer, List<String>>();
        try {
            for (ProductCategories cate : categoriesList) {
                if (cate.getParentId() == 0) {
                    rootList.add(cate);
                } else {
                    List<String> l = productCategoriesMap.get(cate.getParentId());
                    // The first child of a parent creates its list; put then stores it, and stores
                    // it again for later children.
                    if (l == null)
                        l = new ArrayList<String>();
                    l.add(cate.getTypeName());
                    productCategoriesMap.put(cate.getParentId(), l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void choosePhoto() {
        Intent i = new Intent();
        // Opens CustomGalleryActivity with a multi-pick action and the number of free slots;
        // results return under request code 1 as the "all_path" array.
        i.setAction("luminous.ACTION_MULTIPLE_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        int size = maxImage - filesList.size();

        i.putExtra("size", size);
        startActivityForResult(i, 1);
    }

    /**
     * Kept between takePhoto and onActivityResult, because the camera writes its picture to this
     * Uri instead of returning it.
     */
    private Uri photoUri;

    private void takePhoto() {
        // Only runs when external storage is mounted. An empty MediaStore row is inserted so that
        // the camera has a target Uri, and the result comes back under request code 2.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 2);
        } else {
            Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, but super still receives every result.
        if (resultCode == Activity.RESULT_OK) {
            if (2 == requestCode) {
                if (this.photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                // Resolves the camera Uri to a file path through the MediaStore DATA column,
                // because processImg needs a path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(this.photoUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);

            } else if (1 == requestCode) {
                // The gallery returns file paths, and each one is processed the same way as a
                // camera shot.
                String[] all_path = data.getStringArrayExtra("all_path");
                for (String s : all_path) {
                    processImg(s);
                }
            } else if (3 == requestCode) {
                String text = data.getStringExtra("text");
                if (text != null) {
                    product_info.setText(text);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads a scaled bitmap, writes it under the external root directory as the current
     * milliseconds plus the original extension (for example "/a/b.jpg" becomes root/<millis>.jpg),
     * records the path and inserts a thumbnail with its own delete button. A null path shows the
     * not-found dialog instead.
     */
    public void processImg(String picPath) {
        if (picPath != null) {
            Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
            // The extension is taken from the last dot, including the dot, so "pic.photo.png"
            // yields ".png".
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
            View convertView = LayoutInflater.from(PublishNews.this).inflate(R.layout.publish_img_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            imageView.setImageBitmap(smallBitmap);
            ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
            // A final copy, so that the delete listener can refer to this picture's path.
            final String tempPath2 = tempPath;
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
                    filesList.remove(tempPath2);
                    FileUtils.deleteFile(new File(tempPath2));
                }
            });
            // Inserting at childCount - 1 keeps the add button as the last child, which commitData
            // relies on when it clears thumbnails.
            product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
        } else {
            alert();
        }
    }

    private void alert() {
        // A purely informational dialog; its OK button does nothing beyond closing it.
        Dialog dialog = new AlertDialog.Builder(PublishNews.this).setTitle("提示")
                .setMessage("找不到图片，请选择其他图片。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }

    /**
     * A blocking variant of the upload that returns the server's "data" URL, or "" on any failure.
     * Because sendSync blocks the calling thread, it has to run off the main thread.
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
        try {
            ResponseStream rs = http.sendSync(HttpRequest.HttpMethod.POST, Constants.uploadImgUrl, params);
            String string = rs.readString();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(string);
                if (jsonObj != null) {
                    if (jsonObj.getBoolean("success")) {
                        resultUrl = jsonObj.getString("data");
                    }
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
        return resultUrl;
    }

    /**
     * Uploads filesList[uploadIndex] asynchronously. Each success appends the returned URL, and
     * then either calls commitData once all files are uploaded or recurses with the next index.
     * For example, with two files index 0 succeeds (size 1 of 2), index 1 runs, size reaches 2 and
     * the news is committed. Any failure closes the progress dialog and ends the chain.
     */
    public void uploadFile(final int uploadIndex) {
        String picPath = filesList.get(uploadIndex);
        File file = new File(picPath);
        RequestParams params = new RequestParams();
        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.CMSUploadImg, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                showToast("正在上传图片");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(responseInfo.result);
                    // Server replies with success false, malformed JSON and HTTP failures all end
                    // the same way: the dialog is closed, a network toast is shown, and the next
                    // publish restarts from index 0.
                    if (jsonObj != null) {
                        if (jsonObj.getBoolean("success")) {
                            uploadFilesOnServer.add(jsonObj.getString("data"));
                            img = jsonObj.getString("data");
                            if (uploadFilesOnServer.size() == filesList.size()) {
                                commitData();
                            } else {
                                uploadFile(uploadIndex + 1);
                            }
                        } else {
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

    /****
     * 点击选取照片按钮
     *
     * @param v
     */
    @OnClick(R.id.add_img)
    public void onclickPickPhotoButton(View v) {
        // With maxImage 1 and one picture already added, the user only gets the limit toast.
        if (filesList.size() >= maxImage) {
            showToast("最多上传" + maxImage + "张照片");
        } else {
            if (getCurrentFocus() != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // The choice popup is built once. Each option dismisses it before opening the gallery
            // or the camera.
            if (popPhoto == null) {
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
                // The background drawable is set together with outside-touchable and focusable so
                // that a touch outside the popup dismisses it.
                popPhoto.setBackgroundDrawable(new BitmapDrawable());
                popPhoto.setOutsideTouchable(true);
                popPhoto.setFocusable(true);
                popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // The dim2 overlay is shown just before every display and hidden only
                        // here, so each way of closing the popup removes it.
                        findViewById(R.id.dim2).setVisibility(View.GONE);
                    }
                });

            }
            // The popup appears centred over the add button, with dim2 underneath it.
            View v1 = findViewById(R.id.dim2);
            v1.setVisibility(View.VISIBLE);
            popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);
        }
    }


    /**
     * The back button and the title both close the screen with the reverse transition.
     */
    @OnClick({R.id.back, R.id.title})
    public void onclickBack(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @ViewInject(R.id.my_cb)
    private CheckBox my_cb;
    @ViewInject(R.id.fmp_cb)
    private CheckBox fmp_cb;
    @ViewInject(R.id.product_price)
    private EditText product_price;

    @ViewInject(R.id.product_price_text)
    private TextView product_price_text;

    /**
     * 面议按钮
     *
     * @param v
     */
    @OnClick(R.id.my_cb)
    public void myClick(View v) {
        // This checkbox and fmp_cb exclude each other. When checked, the input is hidden behind a
        // "negotiable" label and stores "0"; when unchecked, the empty input comes back.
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
     * 非卖品
     *
     * @param v
     */
    @OnClick(R.id.fmp_cb)
    public void fmpClick(View v) {
        // The same pattern as myClick, but the stored value is "-1" under a "not for sale" label.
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
     * 点击价格显示框
     *
     * @param view
     */
    @OnClick(R.id.product_price_text)
    public void product_price_click(View view) {
        // Tapping the label returns to manual entry: the input is cleared and both checkboxes are
        // unchecked.
        product_price.setVisibility(View.VISIBLE);
        product_price_text.setVisibility(View.GONE);
        product_price.setText("");
        my_cb.setChecked(false);
        fmp_cb.setChecked(false);
    }

    /*****
     * 产品类型选择框
     *
     * @param v
     */
    @OnClick(R.id.product_type)
    public void product_type(View v) {

        // The keyboard is hidden first so that the full-screen popup is not overlapped.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }


        // Built once at full screen size; the OK button only dismisses it.
        if (popType == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.select_type, null);

            popType = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);

            popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popType.dismiss();
                }
            });

            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });

        }
        // The dim view inside the popup is shown, and its dismiss listener is set again on every
        // show.
        View v1 = popView.findViewById(R.id.dim);
        v1.setVisibility(View.VISIBLE);
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popType.dismiss();
            }
        });

        // Anchored to the activity's content root so that the popup covers the whole window.
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }


    /**
     * These fields are filled by ViewUtils.inject in initCreate, and they are null before it runs.
     */
    @ViewInject(R.id.product_name)
    private EditText product_name;
    @ViewInject(R.id.product_type)
    private TextView product_type;
    @ViewInject(R.id.product_info)
    private TextView product_info;
    @ViewInject(R.id.product_size)
    private EditText product_size;
    @ViewInject(R.id.product_phone)
    private EditText product_phone;
    @ViewInject(R.id.product_imgs)
    private LinearLayout product_imgs;

    @ViewInject(R.id.publish_btn)
    private Button publish_btn;
    @ViewInject(R.id.chooseType)
    private LinearLayout chooseType;

    private boolean scrolling = false;
}
