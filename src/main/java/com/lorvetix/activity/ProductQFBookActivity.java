/*
 * Shows a booking form for one product and sends the booking to the server. onCreate reads the
 * product's id, title, price, image path, sfid and user-count text from the launching Intent. It
 * fills the header, loads the cover image and prefills the contact name and phone from the
 * logged-in account. Submitting checks the contact fields, shows a progress dialog and queues a
 * request from ProductsEngine.bookQF that reports back through handler. Message 24 reaches
 * callbackgGetProductData, which closes the progress dialog and, on success, shows the server's
 * message in a dialog whose button closes the screen.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Favorite;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;

import java.util.List;

public class ProductQFBookActivity extends BaseActivity {
    /**
     * Also used as the request-queue tag, so onDestroy can cancel this screen's pending requests
     * by it.
     */
    public static final String TAG = ProductQFBookActivity.class.getSimpleName();
    public Activity activity;
    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;
    Product product = new Product();
    Favorite favorite;
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;
    @ViewInject(R.id.title)
    private TextView proTitle;

    @ViewInject(R.id.price)
    private TextView proPrice;


    @ViewInject(R.id.submitTv)
    private Button submitTv;

    String userCount;

    String title;
    String price;
    String imgs;
    /**
     * proid and sfid come from Intent extras and fall back to 0 when absent; both are sent with
     * the booking.
     */
    int hallId;
    int proid;
    int sfid;
    @ViewInject(R.id.user_name)
    private EditText user_name;
    @ViewInject(R.id.remark)
    private EditText remark;
    @ViewInject(R.id.userPhone)
    private EditText userPhone;

    List<String> homeBanners;

    ProductReview productReview;

    DisplayImageOptions imgOptions;

    @OnClick(R.id.submitTv)
    public void onclickBuy(View view){
        // All three inputs are trimmed, so a field holding only spaces counts as empty; the remark
        // may be empty.
        String phone =userPhone.getText().toString().trim();
        String userName_str = user_name.getText().toString().trim();
        String remark_str = remark.getText().toString().trim();
        // The name is checked before the phone, so only one toast shows, and an empty name masks
        // an empty phone.
        if("".equals(userName_str)){
            showToast("请输入联系人");
        }else if("".equals(phone)){
            showToast("请输入联系方式");
        }else{
            // The progress dialog stays open until the handler delivers message 24 to
            // callbackgGetProductData.
            promptManager.showCommonProgressDialog();
            ProductsEngine productsEngine = new ProductsEngine();
            JsonObjectRequest obj = productsEngine.bookQF(handler,sfid,proid,phone,userName_str,remark_str,user);
            AppController.getInstance().addToRequestQueue(obj, TAG);
        }
    }

    @OnClick(R.id.backBtn)
    public void onclickBack(View view){
        finish();
        // Runs after finish so the closing uses the back-navigation animations.
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "initCreate!!!!!!!!");
        activity=this;
        // The layout must be set before ViewUtils.inject, and injection must come before the views
        // below are used.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_qf_book);

        // The account is loaded before the name and phone fields are prefilled from it.
        user = AccountUtils.getLoginUser(activity);

        ViewUtils.inject(activity);
        Intent intent = getIntent();
        proid = intent.getIntExtra("proid",0);
        imgs=intent.getStringExtra("imgs");
        title=intent.getStringExtra("title");
        price=intent.getStringExtra("price");
        sfid=intent.getIntExtra("sfid",0);
        proTitle.setText(title);
        proPrice.setText(price);
        user_name.setText(user.getNickName());
        userPhone.setText(user.getPhone());
        String imgurlCover;
        // imgs holds a "{0}" placeholder for a size prefix; for example, "p/{0}a.jpg" becomes
        // "p/T350X350_a.jpg". Constants.IP is then put in front of it.
        imgurlCover = imgs.replace("{0}","T350X350_");
        imgurlCover = Constants.IP+imgurlCover;
        userCount=intent.getStringExtra("userCount");
        TextView usCount =(TextView)findViewById(R.id.userCount);
        // userCount is read as HTML, so markup in the extra is rendered in the view rather than
        // shown as raw text.
        usCount.setText(Html.fromHtml(userCount));

        // The product_default drawable shows while the image loads, when the URL is empty and when
        // loading fails. In-sample scaling and RGB_565 keep the decoded bitmap small; the image is
        // cached in memory and on disc.
        imgOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.product_default)
                .showImageOnFail(R.drawable.product_default)
                .showImageOnLoading(R.drawable.product_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        //加载图片
        imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);



    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause!!!!!!!!!!!!!!");
        super.onPause();
    }


    @Override
    protected void initCreate() {

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());

        super.onResume();
    }


    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!!!!!!!!!!");
        super.onStop();
    }


    /**
     * Receives the bookQF result on the main thread; message codes other than 24 are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // result of the booking request
                case 24:
                    callbackgGetProductData(msg);
                    break;
                default:
                    break;
            }
        }
    };

    public void callbackgGetProductData(Message msg) {
        promptManager.closeProgressDialog();
        // A false result only closes the progress dialog; no message is shown to the user.
        boolean result = msg.getData().getBoolean("result");
        if (result) {
            String message = msg.getData().getString("message");
            // This is the first child of the content view, whose Context is handed to
            // setCustomView for the dialog.
            View v= ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
            final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(this);
            View view = LayoutInflater.from(this).inflate(R.layout.custom_view, null);
            TextView textView = (TextView) view.findViewById(R.id.msg);
            // The server message is shown through the custom view, which is why withMessage gets
            // null below.
            textView.setText(message);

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

                    .setCustomView(view,v.getContext())
                    .setButton1Click(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the booking screen once the user confirms the success
                            // message.
                            finish();
                            dialogBuilder.dismiss();
                        }
                    })
                    .show();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores proid under the same "proid" key used for the Intent extra.
        outState.putInt("proid",proid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A booking answer that comes after the form has closed has no screen to show it on.
        AppController.getInstance().cancelRequests(TAG);


    }
}
