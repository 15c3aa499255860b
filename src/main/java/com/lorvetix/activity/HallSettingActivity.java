/*
 * Lets a supplier edit their exhibition hall: its name, introduction, phone, category, open state,
 * logo and background picture. On create, the category lists are read from local storage and the
 * hall is requested through SupplierEngine; the handler callback stores the response in `hall` and
 * fills the form. Picking a category uses a wheel inside a full-screen popup, and the choice is
 * committed whenever that popup is dismissed. Logo and background pictures go through gallery or
 * camera, then the system crop activity, then upload; each successful upload writes the returned
 * URL into `hall`. Submitting validates the form, copies the fields into `hall`, sends it, and on
 * success rewrites the locally stored user.
 */
package com.lorvetix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorvetix.R;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;
import com.lorvetix.utils.DirectoryManager;
import com.lorvetix.utils.ImageUtils;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class HallSettingActivity extends BaseActivity {

    /**
     * Also used as the tag for the Volley request queued in LoadSupplierGallery, so onStop can
     * cancel it by the same value.
     */
    public String TAG = HallSettingActivity.class.getSimpleName();
    /**
     * 布局组件
     */
    @ViewInject(R.id.hall_logo)
    private ImageButton hall_logo;

    @ViewInject(R.id.hall_bg)
    private ImageButton hall_bg;

    @ViewInject(R.id.hall_open_state)
    private ToggleButton hall_open_state;

    @ViewInject(R.id.hall_name)
    private EditText hall_name;

    @ViewInject(R.id.hall_info)
    private EditText hall_info;

    @ViewInject(R.id.hall_phone)
    private EditText hall_phone;

    /**
     * Category id sent on submit; 0 means none chosen, and onclickSubmit_btn refuses to send while
     * it stays 0.
     */
    int hallType = 0;
    /**
     * Position in categoriesRoot that the wheel starts on; showHallData and showSelectType
     * overwrite it, so 3 only applies before the hall has loaded and no wheel choice has been
     * made.
     */
    int hallTypeIndex = 3;
    PopupWindow popPhoto = null;
    Product product = null;
    View popView = null;
    /**
     * Neither path is assigned in the shown code; uploaded picture URLs go straight into `hall`
     * instead.
     */
    public String logoPath, backgroundPath;

    /**
     * Plays the backward transition so leaving looks the reverse of how HallActivity is entered
     * from showHall.
     */
    @OnClick(R.id.back_btn)
    public void backBtnClick(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }


    @ViewInject(R.id.hall_type)
    private TextView hall_type;

    /**
     * Opens the category wheel, building the popup and its wheel only on the first call and
     * reusing them afterwards.
     */
    @OnClick(R.id.types)
    public void onclickHallType(View view) {
        // Hides the soft keyboard first so it does not cover the centred popup while a name or
        // phone field still has focus.
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (popType == null) {
            popView = LayoutInflater.from(this).inflate(R.layout.select_type_root, null);
            // The popup covers the whole screen so the dim layer inside popView can catch taps
            // outside the wheel.
            popType = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            // A background drawable is set so that outside touches and the back key can dismiss
            // the PopupWindow.
            popType.setBackgroundDrawable(new BitmapDrawable());
            popType.setOutsideTouchable(true);
            popType.setFocusable(true);

            popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popType.dismiss();
                }
            });
            // Every way of closing the popup (OK button, dim tap, outside touch, back key) ends
            // here, so any dismissal commits the wheel's current item as the chosen type.
            popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showSelectType();
                }
            });
            initWheel();
        }

        // The dim layer is made visible again on each opening because showSelectType hides it on
        // every dismissal.
        View v = popView.findViewById(R.id.dim);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popType.dismiss();
            }
        });
        popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
    }

    /**
     * Reads the wheel position and maps it through categoriesRoot: if the wheel stops at index 2,
     * hallType becomes categoriesRoot.get(2).getCategoriesId() and the label shows that entry's
     * type name.
     */
    public void showSelectType() {
        popView.findViewById(R.id.dim).setVisibility(View.GONE);
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        hallTypeIndex = country.getCurrentItem();
        // Depends on categoriesRoot having an entry at the wheel position; the wheel's item count
        // comes from the same list, so the two stay in step.
        hallType = categoriesRoot.get(hallTypeIndex).getCategoriesId();
        hall_type.setText(categoriesRoot.get(hallTypeIndex).getTypeName());
    }

    /**
     * Initializes wheel
     */
    private void initWheel() {
        WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
        // Three rows are visible: the selected category with one neighbour above and one below.
        country.setVisibleItems(3);
        country.setViewAdapter(new CountryAdapter(this));

        country.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
        country.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }
        });
        // Starts on hallTypeIndex, which showHallData has set to the loaded hall's category when
        // the hall arrived before the first opening.
        country.setCurrentItem(hallTypeIndex);
    }

    /**
     * Shows row `index` of the cities table and centres the wheel: a row of 7 names selects item 7
     * / 2 = 3.
     */
    private void updateCities(WheelView city, String[][] cities, int index) {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(this, cities[index]);
        adapter.setTextSize(18);
        city.setViewAdapter(adapter);
        city.setCurrentItem(cities[index].length / 2);
    }

    PopupWindow popType = null;
    private boolean scrolling = false;
    SupplierList hall = null;

    @ViewInject(R.id.submit_btn)
    private Button submit_btn;

    /**
     * Checks run in order: the hall must have loaded, then the name must be non-blank, then a
     * category must be chosen; only the first failing check shows a toast.
     */
    @OnClick(R.id.submit_btn)
    public void onclickSubmit_btn(View v) {
        String name = hall_name.getText().toString().trim();
        String info = hall_info.getText().toString().trim();
        // Nothing is sent until the hall to edit has arrived.
        if (hall == null) return;
        // The phone number is copied into `hall` before validation, so it is already changed even
        // when a check stops the send.
        hall.setTelPhone(hall_phone.getText().toString().trim());
        if (name.equals("")) {
            showToast("请输入展厅名称");
        } else if (hallType == 0) {
            showToast("请选择展厅类型");
        }else{
            hall.setShopName(name);
            hall.setIntroduction(info);
            // Status is "1" when the toggle is on; "2" covers both the off state and a missing
            // toggle view.
            if (hall_open_state !=null) {
                if (hall_open_state.isToggleOn()) {
                    hall.setShopStatus("1");
                } else {
                    hall.setShopStatus("2");
                }
            }else {
                hall.setShopStatus("2");
            }
            // Logo and background are not touched here: they keep the URLs set by a successful
            // upload, or the empty strings set in showHallData.
            hall.setCategoryId(hallType);
            commitData();
        }

    }

    /**
     * categoriesRoot feeds the wheel and the category lookup in showHallData; both lists are
     * replaced in initCreate.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<>();
    List<ProductCategories> categoriesAll = new ArrayList<>();

    /**
     * Opens the hall page for the logged-in user's supplier id, using the forward transition.
     */
    @OnClick(R.id.right_btn)
    public void showHall(View v) {
        Intent intent = new Intent();
        intent.setClass(this, HallActivity.class);
        intent.putExtra("hallId",user.getSupplierId());
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
    /**
     * Sends the edited `hall` together with `user` on a background task, with a progress dialog
     * shown from before the call until the result arrives.
     */
    public void commitData(){
        new MyHttpTask<UserInfo>() {
            @Override
            protected void onPreExecute() {
                promptManager.showCommonProgressDialog();
                super.onPreExecute();
            }
            @Override
            protected Object doInBackground(UserInfo... params) {
                SupplierEngine engine=new SupplierEngine();
                // The return value is either the success string or a message that onPostExecute
                // shows as a toast.
                return  engine.updateSupplierGallery(user,hall);
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                promptManager.closeProgressDialog();
                // Only the exact string "成功" counts as success; any other result is cast to String
                // and shown, so the engine must return a String in every case.
                if (result.equals("成功")){
                    user.setShopName(hall.getShopName());
                    // After success the local user table is dropped and the current user saved
                    // again with its new shop name; a failure in either step is only printed, and
                    // the success toast still follows.
                    DbUtils db = DbUtils.create(getApplicationContext(),"scdx");
                    try {
                        db.dropTable(UserInfo.class);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    try {
                        // _id is reset to 0 before saving because the table has just been dropped
                        // and the user is written into it afresh.
                        user._id=0;
                        db.saveOrUpdate(user);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    showToast("成功");
                }else{
                    showToast((String) result);
                }
            }
        }.executeProxy( );
    }

    @Override
    protected void initCreate() {
        // Order matters: ViewUtils.inject must bind the @ViewInject fields before showHallData
        // uses them, and getLoginUser must set `user` before LoadSupplierGallery passes it to the
        // engine.
        setContentView(R.layout.hall_setting);
        ViewUtils.inject(this);
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        categoriesAll = engine.getProductCategoriesOnDesk(this);
        getLoginUser();
        LoadSupplierGallery();
    }
    /**
     * Runs on the main thread; what codes 1 and 20 signal is decided by SupplierEngine, and both
     * are handled the same way, by reading the hall out of the message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    callbackLoadSupplierGallery(msg);
                    break;
                case 20:
                    callbackLoadSupplierGallery(msg);
                    break;
            }
        }
    };

    /**
     * Expects the hall as a Serializable under the key "response"; a null hall closes the screen,
     * since there is nothing to edit.
     */
    public void callbackLoadSupplierGallery(Message msg) {
        hall= (SupplierList) msg.getData().getSerializable("response");
        if (hall==null){
            finish();
        }else{
            // Without a logged-in user the hall is stored but never shown, and submit would then
            // send an unfilled form.
            if (user==null)return;
            // The supplier id is taken from the logged-in user, so the later update targets that
            // user's own hall.
            hall.setSupplierId(user.getSupplierId());
            showHallData(hall);
        }
    }

    /**
     * The request is tagged with TAG so that onStop can cancel it.
     */
    private void LoadSupplierGallery() {
        SupplierEngine engine = new SupplierEngine();
        JsonObjectRequest request = engine.LoadSupplierGallery(handler, user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the queued hall request so its callback does not fill a form that is no longer
        // visible.
        AppController.getInstance().cancelRequests(TAG);
    }


    /**
     * Fills the form from the loaded hall and records its category position, so the wheel later
     * opens on it.
     */
    public void showHallData(SupplierList supplier) {
        hall_name.setText(supplier.getShopName());
        hall_info.setText(supplier.getIntroduction());
        hall_phone.setText(supplier.getTelPhone());
        // Linear search for the hall's category id among the root categories; if none matches, the
        // label and hallTypeIndex keep their old values, but hallType still takes the hall's id.
        for (int i = 0; i < categoriesRoot.size(); i++) {
            if (categoriesRoot.get(i).getCategoriesId() == supplier.getCategoryId()) {
                hall_type.setText(categoriesRoot.get(i).getTypeName());
                hallTypeIndex = i;
                break;
            }
        }
        hallType = supplier.getCategoryId();

        // Only "1" turns the toggle on; any other value shows it off, the same as the "2" that
        // submit sends.
        if (supplier.getShopStatus().equals("1")) {
            hall_open_state.setToggleOn(true);
        } else {
            hall_open_state.setToggleOff(true);
        }
        // Logo options: the rounded corners come from RoundedBitmapDisplayer(10), and one default
        // drawable is used for an empty URL, a failure and while loading.
        DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        // Background options: no rounding, and a separate default for empty and failed loads.
        DisplayImageOptions imgOptions_bg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.exhibition_default)
                .showImageOnFail(R.drawable.exhibition_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.displayImage(supplier.getLogo(), hall_logo, imgOptions_head, null);
        imageLoader.displayImage(supplier.getBackgroundPic(), hall_bg, imgOptions_bg, null);
        // Clears both picture fields after display so a submit without a new upload sends empty
        // strings instead of the old URLs; uploadFile refills the field it uploads.
        hall.setLogo("");
        hall.setBackgroundPic("");
    }

    /**
     * Opens the app's own gallery with request code 1; onActivityResult reads the chosen file from
     * the "single_path" extra.
     */
    public void choosePhoto() {
        Intent i = new Intent();
        i.setAction("luminous.ACTION_PICK");
        i.setClass(this, CustomGalleryActivity.class);
        startActivityForResult(i, 1);
    }

    /**
     * A single target file is named once, when the activity is created; the camera and every crop
     * write to this same path.
     */
    File tempFile = new File(getPhotoFileName());
    Uri imageUri = null;
    private Uri photoUri;

    /**
     * Camera capture is written into tempFile and returns with request code 5; without mounted
     * external storage a toast is shown and nothing starts.
     */
    private void takePhoto() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent cameraintent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(cameraintent, 5);
        } else {
            Toast.makeText(HallSettingActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes chain as follows: gallery (1) or camera (5) leads to crop (4), which decodes the crop
     * and uploads it; code 2 reads a path from photoUri and resizes it via processImg.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (2 == requestCode) {
                if (photoUri == null) {
                    Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
                    return;
                }
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(photoUri,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                processImg(picturePath);
            } else if (1 == requestCode) {
                String single_path = data.getStringExtra("single_path");
                // The crop is written to the app's own photo file, never over the picked picture.
                imageUri = Uri.fromFile(tempFile);
                // The picked picture is the crop input, and the crop output goes to imageUri
                // (tempFile).
                cropImageUri(Uri.fromFile(new File(single_path)), 4);
            } else if (4 == requestCode) {
                Bitmap bitmap = decodeUriAsBitmap(imageUri);
                sentPicToNext(bitmap);
            } else if (5 == requestCode) {
                // Camera output is cropped in place: tempFile is both input and output.
                imageUri = Uri.fromFile(tempFile);
                cropImageUri(imageUri, 4);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null for a null uri or a missing file; sentPicToNext then does nothing for that
     * null.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (uri == null) return null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds a timestamped JPEG path under the external root, for example IMG_20240105_093000.jpg;
     * if the directory lookup throws, the empty path is returned.
     */
    private String getPhotoFileName() {
        String path = "";
        Date date = new Date(System.currentTimeMillis());
        // Second precision means two calls within the same second give the same name, so a later
        // write would overwrite the earlier file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        try {
            path = DirectoryManager.getExternalRootDirectory() + "/" + dateFormat.format(date) + ".jpg";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Saves the cropped bitmap under a fresh timestamped file, shows it in the button matching
     * uploadPhotoType, and uploads that file.
     */
    private void sentPicToNext(Bitmap photo) {
        if (photo != null) {
            String temp = getPhotoFileName();
            try {
                // A failed write is only printed; the upload is still attempted with the same
                // path.
                ImageUtils.write(photo, temp);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (uploadPhotoType.equals(PHOTO_TYPE.GB)) {
                hall_bg.setImageBitmap(photo);
                uploadFile(temp);
            } else if (uploadPhotoType.equals(PHOTO_TYPE.LOGO)) {
                hall_logo.setImageBitmap(photo);
                uploadFile(temp);
            }
        }
    }

    /**
     * Accepts only paths ending in .png, .PNG, .jpg or .JPG; anything else, including null, opens
     * the "please pick an image" dialog.
     */
    public void processImg(String picPath) {
        if (picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg") || picPath.endsWith(".JPG"))) {
            Bitmap smallBitmap = null;
            if (uploadPhotoType.equals(PHOTO_TYPE.GB)) {
                // The background and logo are downscaled with different size limits via
                // ImageUtils.getSmallBitmap before they are written and uploaded.
                smallBitmap = ImageUtils.getSmallBitmap(picPath, 387, 900);
            } else if (uploadPhotoType.equals(PHOTO_TYPE.LOGO)) {
                smallBitmap = ImageUtils.getSmallBitmap(picPath, 200, 200);
            }
            // Keeps the original extension with its dot: "/x/pic.JPG" gives ".JPG", so the copy is
            // named root + "/" + current millis + ".JPG".
            String tempName = picPath.substring(picPath.lastIndexOf("."), picPath.length());
            String tempPath = null;
            try {
                tempPath = DirectoryManager.getExternalRootDirectory() + "/" + (new Date().getTime()) + tempName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ImageUtils.write(smallBitmap, tempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (uploadPhotoType.equals(PHOTO_TYPE.GB)) {
                hall_bg.setImageBitmap(smallBitmap);
                uploadFile(tempPath);
            } else if (uploadPhotoType.equals(PHOTO_TYPE.LOGO)) {
                hall_logo.setImageBitmap(smallBitmap);
                uploadFile(tempPath);
            }

        } else {
            alert();
        }

    }

    /**
     * 弹出提示对话框
     *
     */
    private void alert() {
        // A plain single-button notice; the OK handler has no body, so the dialog only closes.
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("请选择一个图片文件 ").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
        dialog.show();
    }

    /***
     * 使用HttpUtils上传文件
     */
    public void uploadFile(String picPath) {
        // Posts the file as multipart "Filedata" to Constants.SupplierUploadLogo; the same
        // endpoint serves both logo and background, and uploadPhotoType decides which field
        // receives the URL.
        File file = new File(picPath);
        RequestParams params = new RequestParams();

        params.addHeader("filename", file.getName());
        params.addHeader("Upload", "Submit Query");
        params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
        params.addBodyParameter("Filedata", file);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.SupplierUploadLogo,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        promptManager.showCommonProgressDialog();
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        promptManager.closeProgressDialog();
                        try {
                            JSONObject jsonObj = new JSONObject(responseInfo.result);
                            // Expects JSON with a boolean "success" and the URL in "data"; when
                            // success is false nothing changes and no message is shown.
                            if (jsonObj != null && jsonObj.getBoolean("success")) {
                                // Any "{0}" placeholder is removed from the URL: "abc{0}.jpg"
                                // becomes "abc.jpg".
                                String url = jsonObj.getString("data").replace("{0}", "");
                                // uploadPhotoType is read when the response arrives, not when the
                                // upload starts, so tapping the other picture in between sends
                                // this URL to the other field.
                                if (uploadPhotoType != null) {
                                    if (uploadPhotoType.equals(PHOTO_TYPE.GB)) {
                                        hall.setBackgroundPic(url);
                                    } else if (uploadPhotoType.equals(PHOTO_TYPE.LOGO)) {
                                        hall.setLogo(url);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key or unparsable body is reported with the same network
                            // toast as a transport failure.
                            promptManager.closeProgressDialog();
                            showToast("您的网络不稳定，请重试");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        promptManager.closeProgressDialog();
                        showToast("您的网络不稳定，请重试");
                    }
                });
    }

    /**
     * 文件上传枚举
     */
    public enum PHOTO_TYPE {
        LOGO,
        GB;
    }

    /**
     * 上传文件类型
     */
    public PHOTO_TYPE uploadPhotoType = PHOTO_TYPE.LOGO;

    /**
     * The type is set before the chooser opens so every later step in the pick, crop and upload
     * chain knows its target.
     */
    @OnClick(R.id.hall_logo)
    public void hallLogoClick(View v) {
        uploadPhotoType = PHOTO_TYPE.LOGO;
        onclickPickPhotoButton();
    }

    @OnClick(R.id.hall_bg)
    public void hallBgClick(View v) {
        uploadPhotoType = PHOTO_TYPE.GB;
        onclickPickPhotoButton();
    }

    /**
     * Shows the "choose or take photo" popup centred on the screen, building it only once; the
     * dim2 overlay is shown on opening and hidden on any dismissal.
     */
    public void onclickPickPhotoButton() {
        if (getCurrentFocus() != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (popPhoto == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);
            LinearLayout choose_photo = (LinearLayout) view.findViewById(R.id.choose_photo);
            LinearLayout take_photo = (LinearLayout) view.findViewById(R.id.take_photo);
            choose_photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup is dismissed before the next activity starts, so the dim2 overlay
                    // is gone when the user returns.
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
            popPhoto = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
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
        View v = findViewById(R.id.dim2);
        v.setVisibility(View.VISIBLE);
        popPhoto.showAtLocation(hall_bg, Gravity.CENTER, 0, 0);
    }

    /**
     * Asks the system crop activity for a JPEG written to imageUri rather than returned as intent
     * data; background crops are 3:1 at 1200x400, logo crops 1:1 at 800x800.
     */
    private void cropImageUri(Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        if (uploadPhotoType.equals(PHOTO_TYPE.GB)) {
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 1200);
            intent.putExtra("outputY", 400);
        } else if (uploadPhotoType.equals(PHOTO_TYPE.LOGO)) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 800);
            intent.putExtra("outputY", 800);
        }


        // JPEG output is requested, written to imageUri, which code 4 reads back.
        intent.putExtra("scale", true);
        // imageUri must already point at tempFile; both callers set it before this call, and code
        // 4 decodes from it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Adapter for hall categories
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {

        /**
         * Constructor
         */
        protected CountryAdapter(Context context) {
            // Rows use country_layout; NO_RESOURCE here and setItemTextResource below place the
            // text in R.id.country_name rather than in the row's root view.
            super(context, R.layout.country_layout, NO_RESOURCE);
            setItemTextResource(R.id.country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets its text; only the icon is added
            // here.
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
