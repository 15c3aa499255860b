/*
 * Shows a booking form for one product and sends the booking to the server. onCreate takes the
 * product id, cover path, title, price, ipid and an HTML user-count text from the launching
 * Intent. It prefills contact name and phone from the logged-in user and loads the cover image.
 * Submitting checks the two required fields, opens a progress dialog and queues a request tagged
 * TAG whose reply is handled through handler. callbackgGetProductData closes the progress dialog
 * and, only when the reply reports success, shows the server's message in a dialog whose button
 * closes this screen.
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

public class ProductTZBookActivity extends BaseActivity{
	public static final String TAG = ProductTZBookActivity.class
			.getSimpleName();
	/**
	 * Holds this instance; it is set first in onCreate and used as the Context for the login
	 * lookup, view injection and resume logging.
	 */
	public  Activity             activity ;
	
	
	@ViewInject(R.id.userPhone)
	private EditText             userPhone;
	@ViewInject(R.id.remark)
	private EditText             remark;
	
	@ViewInject(R.id.user_name)
	private EditText             user_name;
	@ViewInject(R.id.userCount)
	private TextView             userCount_tv;
	/**
	 * Overwritten in onCreate with the Intent extra of the same name and rendered as HTML.
	 */
	String userCount="";
	@ViewInject(R.id.sliderCover)
	private ImageView            sliderCover;
	@ViewInject(R.id.price)
	private TextView             proPrice;
	@ViewInject(R.id.title)
	private TextView             proTitle;
	@ViewInject(R.id.backBtn)
	private ImageButton          backBtn;
	@ViewInject(R.id.submitTv)
	private Button               submitTv;
	DisplayImageOptions          imgOptions;
	/**
	 * Read from the Intent extra ipid, 0 when absent, and sent unchanged with every booking.
	 */
	int ipid;

	String                       imgs;
	String                       title;
	String                       price;
	Product                      product         = new Product();
	
	ProductReview                productReview;

	/**
	 * Product id from the Intent, 0 when absent; it is sent with the booking and written to the
	 * saved instance state.
	 */
	int                          proid;
	Favorite favorite;
	int hallId;
	List<String> homeBanners;
	


	@OnClick(R.id.submitTv)
	public void onclickBuy(View v) {
		// Fields are read as typed, without trimming, so a value of only spaces passes the empty
		// checks below.
		String phone = userPhone.getText().toString();
		String contact = user_name.getText().toString();
		String remar=remark.getText().toString();
		// Contact is checked before phone, so with both empty only the contact prompt appears; the
		// remark may stay empty.
		if ("".equals(contact)) {
			showToast("请输入联系人");
			return;
		}
		if ("".equals(phone)) {
			showToast("请输入联系方式");
			return;
		}

		// The progress dialog stays up until callbackgGetProductData closes it, whatever the
		// result.
		promptManager.showCommonProgressDialog();

		ProductsEngine productsEngine = new ProductsEngine();
		// handler receives the reply; user, loaded in onCreate, is sent along with both ids and
		// the form text.
		JsonObjectRequest jr = productsEngine.bookTZ(handler, ipid, proid, phone,
				contact, remar,user);

		// Tagging with TAG lets onDestroy cancel this request while it is still pending.
		AppController.getInstance().addToRequestQueue(jr, TAG);

	}

	@OnClick(R.id.backBtn)
	public void onclickBack(View v) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "initCreate!!!!!!!!");
		activity=this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_tz_book);
		// user is loaded before injection and is used both to prefill the form and in each booking
		// request.
		user=AccountUtils.getLoginUser(activity);
		ViewUtils.inject(activity);
		
		Intent intent = getIntent();
		// Missing int extras fall back to 0; imgs must be present because it is used as a URL
		// template below.
		proid = intent.getIntExtra("proid", 0);
		imgs = intent.getStringExtra("imgs");
		title = intent.getStringExtra("title");
		price = intent.getStringExtra("price");
		ipid=intent.getIntExtra("ipid", 0);
		userCount=intent.getStringExtra("userCount");
		
		TextView tv=(TextView)findViewById(R.id.userCount);
		// The extra is parsed as HTML, so any tags in it are rendered as styling instead of shown
		// as text.
		tv.setText(Html.fromHtml(userCount));
		
		proTitle.setText(title);
		proPrice.setText(price);
		
		// Both fields are prefilled, so a logged-in user with a stored nickname and phone can
		// submit without typing.
		user_name.setText(this.user.getNickName());
		userPhone.setText(this.user.getPhone());
		
		
		// The {0} placeholder in the cover path is replaced with the literal T350X350_ and
		// Constants.IP is put in front; for example a/{0}b.jpg becomes Constants.IP followed by
		// a/T350X350_b.jpg.
		String imgurlCover = imgs.replace("{0}", "T350X350_");
		imgurlCover = Constants.IP + imgurlCover;

		// The default product image stands in while loading, for an empty URL and on failure;
		// RGB_565 uses two bytes per pixel instead of four, and decoding scales down by a
		// whole-number sample factor.
		imgOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);

	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop!!!!!!!!!!!!!!");
		super.onStop();

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause!!!!!!!!!!!!!!");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());
		super.onResume();
	}

	/**
	 * Left empty; all setup is done in onCreate.
	 */
	@Override
	protected void initCreate() {
	
	}

	/**
	 * handler start
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message code 24 is handled; any other code is ignored.
			switch (msg.what) {

			case 24:
				callbackgGetProductData(msg);
				break;

			}

		}

	};

	public void callbackgGetProductData(Message msg) {

		// Closed first so the spinner ends on both success and failure.
		promptManager.closeProgressDialog();

		boolean result = msg.getData().getBoolean("result");

		// On a false result nothing else happens and the form stays open with its entries, so the
		// user can submit again.
		if (result) {

			String message   = msg.getData().getString("message");
			
			// The first child of the content frame is the inflated product_tz_book layout; its
			// Context is handed to setCustomView.
			final View rootView = ((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
			
			final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.custom_view, null);
			
			// The server message goes into the custom view's msg TextView, which is why the
			// builder's own message is set to null.
			TextView tv=(TextView)view.findViewById(R.id.msg);
			tv.setText(message);
			//设置自定义的布局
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
					
					// finish runs before dismiss, so the confirm button both closes the dialog and
					// leaves the booking screen.
					finish();
					dialogBuilder.dismiss();
				}
			}).show();
		}

	}

	/**
	 * handler end
	 */
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// proid is stored under the same key the launching Intent uses.
		outState.putInt("proid", proid);
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A booking answer that comes after the form has closed has no screen to show it on.
		AppController.getInstance().cancelRequests(TAG);


	}
	

}
