/*
 * Shows the splash screen and decides where the app goes next, based on the action of the
 * launching intent. NFC intents are forwarded to ShowNFCTagContentActivity after a short delay.
 * View intents with a recognised name/id query jump straight to a hall or product page. Every
 * other start shows a launch image, clears the external cache directory and, after 2 seconds,
 * fires three network requests. The handler routes the index-list and category results to
 * callbacks that share callbackCount, and gotoHome opens IndexActivity once two callbacks have
 * arrived.
 */
package com.lorvetix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.IndexEngine;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.DirectoryManager;
import com.lorvetix.utils.FileUtils;
import com.lorvetix.utils.PreferenceUtil;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序入口，启动页
 */
public class LaunchUI extends BaseActivity {
    /**
     * Used both as the log tag and as the tag attached to every request this screen adds to the
     * shared request queue.
     */
    static final String TAG = LaunchUI.class.getSimpleName();
    ImageView launchImg;
    /**
     * Milliseconds; the same pause is used before the NFC hand-off and before leaving for the home
     * screen.
     */
    private int SPLASH_DISPLAY_LENGHT = 1000; // 延迟1秒
    private RotateLoading rotateLoading;
    /**
     * Number of startup callbacks received so far; gotoHome navigates only when it reaches exactly
     * 2.
     */
    int callbackCount = 0;
    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity;
     * engines post results here with what 4 (index list) or 6 (product categories), and any other
     * code is ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    callbackGetIndexList(msg);
                    break;
                case 6:
                    callbackGetProductCategories(msg);
                    break;
            }
        }
    };

    @Override
    protected void initCreate() {

        // The action picks one of three startup paths: NFC discovery, a VIEW deep link, or a
        // normal launch.
        Intent i_getvalue = getIntent();
        String action = i_getvalue.getAction();
        //判断是否是NFC扫描数据返回的Intent
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            setContentView(R.layout.launch);
            init();
            // Both the splash and the NFC hand-off use the same delay; the original intent's
            // extras are copied so the tag content reaches the next screen, and finish() removes
            // the splash from the back stack.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent myIntent = new Intent(LaunchUI.this, ShowNFCTagContentActivity.class);
                    myIntent.putExtras(getIntent());
                    myIntent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    startActivity(myIntent);
                    finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            /**返回程序scheme**/
            Uri uri = i_getvalue.getData();
            // For a link whose query is name=product&id=12, ProductActivityWeb opens with proid
            // 12; the id must parse as an int, because Integer.valueOf throws
            // NumberFormatException otherwise. A missing or empty id, or any other name, falls
            // through to the normal startup below.
            if (uri != null) {
                String name = uri.getQueryParameter("name");
                String id = uri.getQueryParameter("id");
                if (id != null && !id.equals("")) {
                    if ("hall".equals(name)) {
                        jumpToHall(id);
                        // Returning here skips init(), so no splash layout, requests or cache
                        // deletion happen for a handled deep link.
                        finish();
                        return;
                    } else if ("product".equals(name)) {
                        Intent intent = new Intent();
                        intent.putExtra("proid", Integer.valueOf(id));
                        intent.setClass(LaunchUI.this, ProductActivityWeb.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                        finish();
                        return;
                    }
                }
            }
            // Unhandled links start like a normal launch: splash first, then the requests after
            // 2000 ms, with cache deletion running in the background meanwhile.
            init();
            Handler handler = new Handler();
            handler.postDelayed(loadRunnable, 2000);
            deleteCacheImgs();
        } else {
            init();
            Handler handler = new Handler();
            handler.postDelayed(loadRunnable, 2000);
            deleteCacheImgs();
        }

    }

    /**
     * Sends three requests in parallel; only the index-list and category results are routed to
     * callbacks by the handler, and each of those calls gotoHome once.
     */
    Runnable loadRunnable = new Runnable() {
        public void run() {
            getLaunchImgs();
            initCategories();
            getIndexList();
        }
    };

    /**
     * Any intent delivered to this already-running activity is treated as an NFC tag and
     * forwarded, whatever its action, and this activity is not finished.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Intent myIntent = new Intent(this, ShowNFCTagContentActivity.class);
        myIntent.putExtras(intent);
        myIntent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        startActivity(myIntent);
    }

    /**
     * 功  能： 初始化
     */
    public void init() {
        // The default drawable is set first so the view still has an image when no list is stored,
        // the stored JSON is bad, or the remote image fails.
        setContentView(R.layout.launch);
        launchImg = (ImageView) findViewById(R.id.launchImg);


        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int heightPixels = displaymetrics.heightPixels;
        int widthPixels = displaymetrics.widthPixels;

        //默认显示本地图片
        launchImg.setImageResource(R.drawable.launch_default);
        //如果已保存启动图列表，显示网络图片
        String imgsString = PreferenceUtil.getValue(AppController.getInstance(), "scdx", "STORE_LAUNCH_IMGS", "");
        // The stored value is a JSON array of objects, each with a fileUrl; if parsing fails
        // partway, the entries read before the error are still used.
        if (imgsString != null && !imgsString.equals("")) {
            List<String> list = new ArrayList<String>();
            try {
                JSONArray MyJsonArray = new JSONArray(imgsString);
                for (int i = 0 ; i < MyJsonArray.length() ; i++){
                    String imageUrl = ((org.json.JSONObject)MyJsonArray.get(i)).getString("fileUrl");
                    list.add(imageUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (list.size() > 0) {
                // Picks one URL at random, e.g. with 3 URLs and Math.random() = 0.7, 0.7 × 3 = 2.1
                // is truncated to index 2.
                int index = (int) (Math.random() * list.size());
                Log.e(TAG, Constants.IP + list.get(index));
                // The default drawable covers the empty, loading and failed states; RGB_565 stores
                // 2 bytes per pixel instead of the 4 of ARGB_8888, and the image fades in over 500
                // ms.
                imgOptions_delay = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.launch_default) // resource or drawable
                        .showImageOnFail(R.drawable.launch_default) // resource or drawable
                        .showImageOnLoading(R.drawable.launch_default) // resource or drawable
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisc(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(500))
                        .build();
                imageLoader.displayImage(Constants.IP + list.get(index), launchImg, imgOptions_delay);
            }
        }
        // The spinner starts here and keeps running until the activity finishes.
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
        rotateLoading.start();
    }

    /**
     * 显示默认图片
     */
    public void showImg() {
        // Chooses one of the five bundled images uniformly: Math.random() × 5 lies in [0, 5), so
        // the truncated index is 0 to 4.
        int[] imgs = new int[]{R.drawable.launch_12_8_1, R.drawable.launch_12_8_2, R.drawable.launch_12_8_3, R.drawable.launch_12_8_4, R.drawable.launch_15_1_4};
        int index = (int) (Math.random() * imgs.length);
        int imgId = imgs[index];
        launchImg.setImageResource(imgId);
    }


    /**
     * 清空外部存储根目录下的缓存文件
     */
    private void deleteCacheImgs() {

        // Deletes the external root directory on a background task; any exception is printed and
        // ignored, so startup goes on either way.
        new MyHttpTask<UserInfo>() {

            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(UserInfo... params) {
                try {
                    String path = DirectoryManager.getExternalRootDirectory();
                    File file = new File(path);
                    FileUtils.deleteFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.executeProxy();
    }

    private void gotoHome() {
        // Each startup callback increments the count; with two callbacks the second one schedules
        // IndexActivity after the splash delay, and any later call does nothing because the count
        // is no longer 2.
        callbackCount = callbackCount + 1;
        if (callbackCount == 2) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // 跳转到IndexActivity
                    Intent intent = new Intent(LaunchUI.this, IndexActivity.class);
                    startActivity(intent);
                    LaunchUI.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        }
    }
    /*----------------------------------------------------------callback区域开始----------------------------------------------------------*/

    /**
     * 功  能： 获取首页数据回调方法
     *
     * @param msg
     */
    private void callbackGetIndexList(android.os.Message msg) {
        // Bundle.getBoolean returns false when the key is missing, so an absent result counts as a
        // failure.
        Boolean booleanResult = msg.getData().getBoolean("result");
        if (booleanResult) {
            gotoHome();
        } else {
            // A failed request still calls gotoHome, so the splash moves on after an error toast
            // instead of waiting for a success.
            showToast(getString(R.string.error));
            gotoHome();
        }
    }

    /**
     * Same flow as the index-list callback: both outcomes count towards the two callbacks that
     * gotoHome waits for.
     */
    private void callbackGetProductCategories(android.os.Message msg) {
        Boolean booleanResult = msg.getData().getBoolean("result");
        if (booleanResult) {
            gotoHome();
        } else {
            showToast(getString(R.string.error));
            gotoHome();
        }
    }

    /*----------------------------------------------------------callback区域结束----------------------------------------------------------*/
    /*----------------------------------------------------------network区域开始----------------------------------------------------------*/

    /**
     * 功  能： 获取首页数据
     */
    private void getIndexList() {
        // Each network method builds a Volley request that reports back through this screen's
        // handler and queues it under TAG.
        IndexEngine engine = new IndexEngine();
        JsonObjectRequest request = engine.getIndexList(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    private void getLaunchImgs() {
        IndexEngine engine = new IndexEngine();
        JsonObjectRequest request = engine.getLaunchImgs(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    public void initCategories() {
        ProductCategoriesEngine engine = new ProductCategoriesEngine();
        JsonObjectRequest request = engine.getProductCategories(handler);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }
    /*----------------------------------------------------------network区域结束----------------------------------------------------------*/


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
