/*
 * Edits an existing product: on start it loads the local category tree, requests the product by
 * the id in the launching intent, and fills the form when the reply arrives through the handler.
 * The user can change the category in a two-wheel popup, edit text fields, set the price or mark
 * it with one of two checkboxes, and add or remove pictures, up to five in all. Publishing
 * validates the form, then uploads the new local pictures one at a time, prepending each returned
 * server path to uploadFilesOnServer, and then sends the update request. The update result comes
 * back through the same handler and either closes the screen or resets the button and the picture
 * lists for another try.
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
import android.text.Html;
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
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.ProductsEngine;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in these fields: filesList holds compressed local pictures not yet uploaded,
 * and uploadFilesOnServer holds server paths that the saved product will reference.
 */
public class EditProductActivity extends BaseActivity {

	@ViewInject(R.id.product_name)
	private EditText product_name;

	@ViewInject(R.id.product_price)
	private EditText product_price;

	@ViewInject(R.id.product_info)
	private TextView product_info;

	@ViewInject(R.id.product_size)
	private EditText product_size;

	@ViewInject(R.id.product_type)
	private TextView product_type;

	@ViewInject(R.id.publish_btn)
	private Button publish_btn;

	@ViewInject(R.id.product_hall)
	private TextView product_hall;

	@ViewInject(R.id.product_imgs)
	private LinearLayout product_imgs;

	@ViewInject(R.id.add_img)
	private ImageButton addImgBtn;

	@ViewInject(R.id.product_price_text)
	private TextView product_price_text;

	@ViewInject(R.id.my_cb)
	private CheckBox my_cb;

	@ViewInject(R.id.fmp_cb)
	private CheckBox fmp_cb;

	@ViewInject(R.id.showDetail)
	private Button showDetail;

	// 拍照后照片的存放位置
	private Uri photoUri;
	public String TAG = EditProductActivity.class.getSimpleName();
	/**
	 * Top-level categories; their order sets the positions on the left wheel and the rows used by
	 * initWheel.
	 */
	List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
	List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();
	PopupWindow popPhoto = null;
	PopupWindow popType = null;
	/**
	 * Id of the chosen child category; publishBtn sends it as the class id. It comes from the
	 * category path in fillDate and changes in showSelectType.
	 */
	int product_type_id = 0;
	/**
	 * Id of the chosen top-level category; it is used to preselect the left wheel and to look up
	 * its child names.
	 */
	int product_type_id_big = 0;
	/**
	 * Paths of compressed copies written by processImg; uploadFile walks this list by index, so
	 * its order is the upload order.
	 */
	List<String> filesList = new ArrayList<String>();
	/**
	 * Server-side picture paths: it starts as the product's existing list, and uploadFile prepends
	 * one entry for each upload that succeeds.
	 */
	List<String> uploadFilesOnServer = new ArrayList<String>();
	Product product = null;
	/**
	 * Content view of the category popup, kept so that showSelectType can hide its dim overlay
	 * after the popup closes.
	 */
	View popView = null;
	int imageCounts = 0;
	/**
	 * Receives the results of the engine requests made with this handler: what 10 carries the
	 * fetched product details and what 14 carries the update result.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				callbackGetProductData(msg);
				break;
			case 14:
				callbackProductUpdate(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Product id read from the "id" intent extra; it is 0 when the extra is absent.
	 */
	int proid = 0;

	@com.lidroid.xutils.view.annotation.event.OnClick(2131165436)
	public void onClickEditTextUI(View view) {
		// The editor gets the current introduction text, and request code 3 sends its result back
		// to onActivityResult, which replaces the text only when it is non-null.
		Intent intent = new Intent();
		intent.putExtra("title", "藏品介绍");
		intent.setClass(this, EditTextUI.class);
		intent.putExtra("text", product_info.getText().toString());
		startActivityForResult(intent, 3);
	}

	@com.lidroid.xutils.view.annotation.event.OnClick(R.id.back_btn)
	public void backBtnClick(View view) {
		finish();
		this.overridePendingTransition(R.anim.tran_pre_in,
				R.anim.tran_pre_out);
	}
	
	@OnClick(R.id.my_cb)
	public void myClick(View view){
		// The two price checkboxes are mutually exclusive, so clearing the other one comes first.
		// When this one is checked, the hidden price field holds "0", which publishBtn parses to a
		// price of 0.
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

	// 查看藏品详情
	@OnClick(2131165561)
	public void onClickShowDetail(View view) {
		// Does nothing until the product details have loaded.
		if (product != null) {
			Intent intent = new Intent();
			intent.putExtra("proid", product.getId());
			intent.setClass(this, ProductActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.tran_next_in,
					R.anim.tran_next_out);
		}
	}
	
	@OnClick(R.id.fmp_cb)
	public void fmpClick(View view){
		// Mirrors myClick: the hidden price field gets "-1", which publishBtn parses to -1, the
		// value fillDate reads back as the "non-sale" mark.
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
	
	@OnClick(R.id.product_price)
	public void product_price_click(View view){
		// Touching the price field returns it to free entry: it empties the field and unchecks
		// both marks, so a typed number replaces a chosen mark.
		product_price.setVisibility(View.VISIBLE);
		product_price_text.setVisibility(View.GONE);
		product_price.setText("");
		my_cb.setChecked(false);
		fmp_cb.setChecked(false);
	}

	@com.lidroid.xutils.view.annotation.event.OnClick(R.id.product_type)
	public void product_type(View view) {
		// hide input softboard
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// A new popup and wheel set are built on every tap. Closing it in any way (OK button, dim
		// overlay or outside touch) runs showSelectType, so the selection is always read on
		// dismiss.
		popView = LayoutInflater.from(this).inflate(R.layout.select_type, null);
		popType = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, false);
		popType.setBackgroundDrawable(new BitmapDrawable());
		popType.setOutsideTouchable(true);
		popType.setFocusable(true);
		popView.findViewById(R.id.button_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popType.dismiss();
					}
				});
		popType.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showSelectType();
			}
		});
		initWheel();
		// 显示遮罩
		View view2 = popView.findViewById(R.id.dim);
		view2.setVisibility(View.VISIBLE);
		view2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popType.dismiss();
			}
		});
		popType.showAtLocation((View) findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Reads both wheels after the popup closes. The left wheel's position indexes categoriesRoot
	 * to get the parent id, and the right wheel's position indexes that parent's list of child
	 * names. The child id is then found by matching name and parent in categoriesAll. Example: the
	 * left wheel at 0 with root id 118 and the right wheel at 2 select the third child name under
	 * 118. If the parent has no children, the previous type is kept.
	 */
	public void showSelectType() {
		popView.findViewById(R.id.dim).setVisibility(View.GONE);
		WheelView country = (WheelView) popType.getContentView().findViewById(
				R.id.country);
		WheelView city = (WheelView) popType.getContentView().findViewById(
				R.id.city);
		product_type_id_big = categoriesRoot.get(country.getCurrentItem())
				.getCategoriesId();
		List<String> list = productCategoriesMap.get(product_type_id_big);
		if (list == null || list.isEmpty()) {
			return;
		}
		String smallTypeName = list.get(city.getCurrentItem());
		product_type.setText(smallTypeName);
		for (ProductCategories cate : categoriesAll) {
			if (cate.getTypeName().equals(smallTypeName)
					&& cate.getParentId() == product_type_id_big) {
				product_type_id = cate.getCategoriesId();
				break;
			}
		}
	}

	@com.lidroid.xutils.view.annotation.event.OnClick(R.id.publish_btn)
	public void publishBtn(View view) {
		// Checks run in a fixed order: type, name, introduction, price. Only the first missing
		// field is reported.
		String name = product_name.getText().toString().trim();
		String type = product_type.getText().toString().trim();
		String info = product_info.getText().toString().trim();
		String size = product_size.getText().toString().trim();
		String price_text = product_price.getText().toString().trim();
		if (type.equals("")) {
			showToast("请选择藏品类型");
		} else if (name.equals("")) {
			showToast("请填写藏品名称");
		} else if (info.equals("")) {
			showToast("请填写藏品介绍");
		} else if (price_text.equals("")) {
			showToast("请填写藏品参考价");
		} else {
			// A checked mark leaves "0" or "-1" in the field, so that value reaches Float.valueOf
			// here. Any text that is not a number stops the publish with a toast.
			float price = 0f;
			if(product_price.getText().toString().equals("面议")){
				price = 0f;
			}else if(product_price.getText().toString().equals("非卖品")){
				price = -1f;
			}else{
				try{
					price = Float.valueOf(product_price.getText().toString().trim());
				}catch(Exception e){
					showToast("参考价只能为数字");
					return;
				}	
			}
			// Both picture lists count, so a product that keeps at least one existing server
			// picture can be saved without new ones.
			if (filesList.size() == 0 && uploadFilesOnServer.size() == 0) {
				showToast("请至少选择上传一张照片");
				return;
			}
			dialogShow(view);
			// The product object from fillDate is updated in place, and uploadFile and commitData
			// send this same object after the uploads finish.
			product.setName(name);
			product.setDescription(info);
			product.setClassId(String.valueOf(product_type_id));
			product.setProdsize(size);
			product.setImgList(uploadFilesOnServer);
			product.setLowestsaleprice(price);
			this.promptManager.showCommonProgressDialog();
			imageCounts = filesList.size() + uploadFilesOnServer.size();
			// The button stays disabled until callbackProductUpdate or uploadFailed enables it
			// again, which blocks a second upload chain from starting while one is running.
			publish_btn.setEnabled(false);
			publish_btn.setText("正在上传，请稍等...");
			// With no new local pictures, the upload chain is skipped and the update is sent at
			// once. Otherwise upload starts at index 0 and commitData runs after the last file.
			if(filesList.size() == 0){
				commitData();
			}else{
				uploadFile(0);
			}
			
		}
	}

	public void dialogShow(View view) {
	}

	public void callbackProductUpdate(Message msg) {
		// The button and the progress dialog are reset before the branch, so both success and
		// failure leave the button usable.
		boolean result = msg.getData().getBoolean("response");
		promptManager.closeProgressDialog();
		publish_btn.setEnabled(true);
		publish_btn.setText("发布");
		if (result) {
			showToast("已保存");
			backBtnClick(null);
		} else {
			// commitData reversed the list: put it back and drop this run's uploads, so that
			// publishing again uploads the new pictures once.
			Collections.reverse(uploadFilesOnServer);
			uploadFilesOnServer.subList(0, filesList.size()).clear();
			showToast("服务器忙，请稍后重试!");
		}
	}

	// 修改藏品信息
	public void commitData() {
		// Uploaded paths were prepended, so they sit at the front in reverse upload order.
		// Reversing the product's list here sends the pictures in the other direction before the
		// request is queued.
		ProductsEngine engine = new ProductsEngine();
		Collections.reverse(product.getImgList());
		JsonObjectRequest request = engine.productUpdate(handler, product, user);
		// add the request object to the queue to be executed
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the requests queued under this activity's TAG, so a product fetch or update
		// still pending when the screen stops never reaches the handler.
		AppController.getInstance().cancelRequests(TAG);
	}

	@com.lidroid.xutils.view.annotation.event.OnClick(R.id.sign_up)
	public void clickBtnSignUp(View view) {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.tran_next_in,
				R.anim.tran_next_out);
	}

	// 藏品详情回调
	public void callbackGetProductData(Message msg) {
		// A null map leaves the form empty and product null, and the publish and detail actions
		// then depend on product.
		HashMap<String, Object> productInfo = (HashMap<String, Object>) msg
				.getData().getSerializable("response");
		if (productInfo != null) {
			product = (Product) productInfo.get("product");
			fillDate();
		}
	}

	// 获取藏品详情
	private void getProductData() {
		// The request carries the handler, and its result returns as message 10 to
		// callbackGetProductData.
		ProductsEngine engine = new ProductsEngine();
		JsonObjectRequest request = engine.getProductByProId(handler, proid,
				user);
		// add the request object to the queue to be executed
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	// 填充数据
	private void fillDate() {
		// The image list is reversed, then walked from its last index back to 0, which shows the
		// pictures in their order before the reversal. Each view is added before the container's
		// last child.
		List<String> homeBanners = product.getImgList();
		Collections.reverse(homeBanners);

		uploadFilesOnServer = product.getImgList();

		for (int i = homeBanners.size() - 1; i >= 0; i--) {
			String imgurlCover = homeBanners.get(i).replace("{0}", "T350X350_");
			imgurlCover = Constants.IP + imgurlCover;
			addImageView(imgurlCover, uploadFilesOnServer.get(i));
		}

		// The category path is split on "|": for example "118|205" gives the parent id 118 and the
		// child id 205. A path with fewer than two parts closes the screen.
		String[] types = product.getCategoryPath().split("\\|");
		
		if(types.length<2){
			showToast("藏品类型不完整");
			finish();
			return;
		}
		product_type_id_big = Integer.valueOf(types[0]);
		product_type_id = Integer.valueOf(types[1]);
		product_name.setText(product.getName());
		product_info.setText(Html.fromHtml(product.getDescription()));
		// The values 0 and -1 are shown as the two price marks, with their checkboxes ticked. Any
		// other value stays in the editable field as String.valueOf text, for example "120.0".
		float lowestsaleprice = product.getLowestsaleprice();
		product_price.setText(String.valueOf(lowestsaleprice));
		product_hall.setText(user.getShopName());
		if(lowestsaleprice == 0f){
			product_price.setVisibility(View.GONE);
			product_price_text.setVisibility(View.VISIBLE);
			product_price_text.setText("面议");
			my_cb.setChecked(true);
		}else if(lowestsaleprice == -1f){
			product_price.setVisibility(View.GONE);
			product_price_text.setVisibility(View.VISIBLE);
			product_price_text.setText("非卖品");
			fmp_cb.setChecked(true);
		}
		product_size.setText(product.getProdsize());
		// Turns the child id into a display name. The loop has no break, so if several categories
		// share the id, the last match wins.
		for (ProductCategories cat : categoriesAll) {
			if (cat.getCategoriesId() == product_type_id) {
				product_type.setText(cat.getTypeName());
			}
		}
		

	}

	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_edit_product);
		ViewUtils.inject(this);
		Intent intent = this.getIntent();
		// initCategories runs synchronously before the product request is queued, so categoriesAll
		// is already filled when fillDate looks up the type name.
		proid = intent.getIntExtra("id", 0);
		// Picture options: a placeholder is shown while loading, on failure and for an empty URI,
		// and images are cached in memory and on disk in RGB_565.
		imgOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initCategories();
		getProductData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initCategories() {
		ProductCategoriesEngine engine = new ProductCategoriesEngine();
		categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
		categoriesAll = engine.getProductCategoriesOnDesk(this);

		// Builds a map from parent id to the child names in categoriesAll order. Entries with
		// parent 0 are roots and are skipped. Example: children A and B under 118 give 118 → [A,
		// B].
		productCategoriesMap = new HashMap<Integer, List<String>>();
		try {
			for (ProductCategories cate : categoriesAll) {
				if (cate.getParentId() != 0) {// 查询出二级分类
					List<String> l = productCategoriesMap.get(cate
							.getParentId());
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

	Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();

	private boolean scrolling = false;

	/**
	 * Initializes wheel
	 */
	private void initWheel() {
		WheelView country = (WheelView) popType.getContentView().findViewById(
				R.id.country);
		country.setViewAdapter(new CountryAdapter(this));

		// Every parent id that initWheel reads gets at least an empty list, so the toArray calls
		// below never see null.
		if (productCategoriesMap.get(118) == null)
			productCategoriesMap.put(118, new ArrayList<String>());
		if (productCategoriesMap.get(119) == null)
			productCategoriesMap.put(119, new ArrayList<String>());
		if (productCategoriesMap.get(120) == null)
			productCategoriesMap.put(120, new ArrayList<String>());
		if (productCategoriesMap.get(121) == null)
			productCategoriesMap.put(121, new ArrayList<String>());
		if (productCategoriesMap.get(122) == null)
			productCategoriesMap.put(122, new ArrayList<String>());
		if (productCategoriesMap.get(123) == null)
			productCategoriesMap.put(123, new ArrayList<String>());
		if (productCategoriesMap.get(132) == null)
			productCategoriesMap.put(132, new ArrayList<String>());
		if (productCategoriesMap.get(124) == null)
			productCategoriesMap.put(124, new ArrayList<String>());

		String[] stockArr118 = new String[productCategoriesMap.get(118).size()];
		String[] childNames118 = productCategoriesMap.get(118).toArray(
				stockArr118);

		String[] stockArr119 = new String[productCategoriesMap.get(119).size()];
		String[] childNames119 = productCategoriesMap.get(119).toArray(
				stockArr119);

		String[] stockArr120 = new String[productCategoriesMap.get(120).size()];
		String[] childNames120 = productCategoriesMap.get(120).toArray(
				stockArr120);

		String[] stockArr121 = new String[productCategoriesMap.get(121).size()];
		String[] childNames121 = productCategoriesMap.get(121).toArray(
				stockArr121);

		String[] stockArr122 = new String[productCategoriesMap.get(122).size()];
		String[] childNames122 = productCategoriesMap.get(122).toArray(
				stockArr122);

		String[] stockArr123 = new String[productCategoriesMap.get(123).size()];
		String[] childNames123 = productCategoriesMap.get(123).toArray(
				stockArr123);

		String[] stockArr132 = new String[productCategoriesMap.get(132).size()];
		String[] childNames132 = productCategoriesMap.get(132).toArray(
				stockArr132);

		String[] stockArr124 = new String[productCategoriesMap.get(124).size()];
		String[] childNames124 = productCategoriesMap.get(124).toArray(
				stockArr124);

		// updateCities picks the row by the left wheel's position, so row i is shown for
		// categoriesRoot.get(i). The names line up with their parent only when the roots come in
		// the id order listed here.
		final String cities[][] = new String[][] { childNames118, childNames119,
				childNames120, childNames121, childNames122, childNames123,
				childNames132, childNames124 };

		final WheelView city = (WheelView) popType.getContentView()
				.findViewById(R.id.city);
		country.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While the left wheel is scrolling, change events are ignored, and the right
				// wheel is rebuilt once when scrolling finishes.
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
		// Preselects the left wheel at the product's parent category. After the loop, i is either
		// the matching index or categoriesRoot.size() when there is no match.
		int i = 0;
		for (i = 0; i < categoriesRoot.size(); i++) {
			if (product_type_id_big == categoriesRoot.get(i).getCategoriesId()) {
				country.setCurrentItem(i);
				updateCities(city, cities, country.getCurrentItem());
				break;
			}
		}
		
		// With no matching parent, there is no row, so the right wheel keeps the middle selection
		// that updateCities set. Otherwise it moves to the entry equal to the current type text.
		String[] cityArray = i < categoriesRoot.size() ? cities[i] : new String[0];
		for (int j = 0; j < cityArray.length; j++) {
			if(cityArray[j].equals(product_type.getText().toString())){
				city.setCurrentItem(j);
				break;
			}
		}
	}

	private void updateCities(WheelView city, String cities[][], int index) {

		// Replaces the right wheel's items with the given row and selects its middle entry: a row
		// of 5 selects index 2, and an empty row selects 0.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this,
				cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);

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
			// The left wheel's items are categoriesRoot entries: each shows the type name and
			// loads the category image into the flag view.
			super(context, R.layout.country_layout, NO_RESOURCE);

			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			ImageView img = (ImageView) view.findViewById(R.id.flag);
			imageLoader.displayImage(categoriesRoot.get(index).getImageUrl(),
					img);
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
		// 启动文件浏览器，选择图片
		Intent i = new Intent();
		i.setAction("luminous.ACTION_MULTIPLE_PICK");
		i.setClass(this, CustomGalleryActivity.class);
		// The gallery is told how many more pictures fit under the limit of five. For example, 2
		// server pictures and 1 local one leave 2.
		int size = 5 - uploadFilesOnServer.size() - filesList.size();
		i.putExtra("size", size);
		startActivityForResult(i, 1);
	}

	@OnClick(R.id.add_img)
	public void onclickPickPhotoButton(View v) {
		// The limit counts server and local pictures together.
		if(filesList.size() + uploadFilesOnServer.size() >= 5){
			showToast("最多上传5张照片");
			return;
		}
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// The picker popup is built once and reused on later taps. Its dismiss listener hides the
		// dim2 overlay that is shown just before each display.
		if (popPhoto == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.ui_choose_photo_way, null);
			LinearLayout choose_photo = (LinearLayout) view
					.findViewById(R.id.choose_photo);
			LinearLayout take_photo = (LinearLayout) view
					.findViewById(R.id.take_photo);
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
			popPhoto = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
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
		View view = findViewById(R.id.dim2);
		view.setVisibility(View.VISIBLE);
		popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);

	}

	private void takePhoto() {
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			// An empty MediaStore row gives the camera a URI to write to. The URI is kept in
			// photoUri because onActivityResult resolves it into a file path for request 2.
			photoUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

			startActivityForResult(intent, 2);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is the multi-pick gallery, 2 is the camera and 3 is the text editor.
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			if (2 == requestCode) {
				if (photoUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
				// Looks up the file path of the captured picture through the DATA column of its
				// MediaStore row.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(photoUri,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				processImg(picturePath);
			} else if (1 == requestCode) {
				// Each picked path goes through processImg. A path that is not a picture file
				// shows the alert but does not stop the rest.
				String[] all_path = data
						.getStringArrayExtra("all_path");
				List<String> compressionPaths = new ArrayList<String>();
				for (String string : all_path) {
					processImg(string);
				}
			} else if(3 == requestCode){
				String text = data.getStringExtra("text");
				if(text!=null){
					product_info.setText(text);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void processImg(String picPath) {
		// Only names ending in .png, .PNG, .jpg or .JPG are taken; anything else, including null,
		// shows the alert dialog.
		if (picPath != null
				&& (picPath.endsWith(".png") || picPath.endsWith(".PNG")
						|| picPath.endsWith(".jpg") || picPath.endsWith(".JPG"))) {
			// compress img
			Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
			// create a path to save img
			String tempName = picPath.substring(
					picPath.lastIndexOf("."),
					picPath.length());
			String tempPath = null;
			try {
				tempPath = DirectoryManager.getExternalRootDirectory()
						+ "/" + new Date().getTime() + tempName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// save
			try {
				ImageUtils.write(smallBitmap, tempPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The path is recorded even when writing threw, and the preview uses the in-memory
			// bitmap.
			filesList.add(tempPath);
			addImageView(smallBitmap, tempPath);
		} else {
			alert();
		}
	}

	/**
	 * Preview for a new local picture. Inserting at childCount - 1 keeps the container's last
	 * child at the end.
	 */
	public void addImageView(Bitmap smallBitmap, final String tempPath) {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.publish_img_item, null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
		imageView.setImageBitmap(smallBitmap);
		ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
		// The delete button's grandparent is the picture container. Deleting removes the preview,
		// drops the path from filesList and deletes the compressed file.
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((ViewGroup) view.getParent().getParent())
						.removeView((View) view.getParent());
				filesList.remove(tempPath);
				FileUtils.deleteFile(new File(tempPath));
			}
		});
		product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
	}

	/**
	 * Preview for a picture already on the server: url is the display address and url2 is the
	 * stored path. Deleting removes only url2 from uploadFilesOnServer, and no file is touched.
	 */
	public void addImageView(String url, final String url2) {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.publish_img_item, null);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
		imageLoader.displayImage(url, imageView, imgOptions, null);
		ImageButton del = (ImageButton) convertView.findViewById(R.id.del);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((ViewGroup) view.getParent().getParent())
						.removeView((View) view.getParent());
				uploadFilesOnServer.remove(url2);
			}
		});
		if (product_imgs != null)
			product_imgs.addView(convertView, product_imgs.getChildCount() - 1);
	}

	// 弹出提示对话框
	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("请选择一个图片文件 ")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	// 上传文件
	public void uploadFile(final int uploadIndex) {
		// Uploads filesList at uploadIndex as a multipart POST. Each next upload starts only from
		// the previous one's success callback, so uploadIndex always equals the number of files
		// already uploaded in this run.
		String picPath = filesList.get(uploadIndex);
		File file = new File(picPath);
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
							// The reply must be JSON with "success" true. Its "data" string is
							// prepended, so after uploading files 0, 1 and 2 the list starts with
							// path 2, path 1, path 0.
							if (jsonObj != null && jsonObj.getBoolean("success")) {
								uploadFilesOnServer.add(0, jsonObj.getString("data"));
								// The last index ends the chain by sending the update, and any
								// other index moves to the next file.
								if (filesList.size() - 1 == uploadIndex) {
									commitData();
								} else {
									uploadFile(uploadIndex + 1);
								}
							} else {
								uploadFailed(uploadIndex);
								ToastUtil.showToast("您的网络不稳定，请重试");
							}

						} catch (JSONException e) {
							uploadFailed(uploadIndex);
							ToastUtil.showToast("您的网络不稳定，请重试");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						uploadFailed(uploadIndex);
						ToastUtil.showToast("您的网络不稳定，请重试");
					}
				});
	}

	/**
	 * Ends a chain whose upload at uploadIndex failed: the paths of the uploadIndex files already
	 * uploaded (prepended) are dropped, so publishing again uploads each new picture once.
	 */
	private void uploadFailed(int uploadIndex) {
		// The failed file itself was never added, so exactly uploadIndex entries are removed. For
		// example, a failure at index 2 removes the two paths just prepended and keeps the
		// product's existing ones.
		uploadFilesOnServer.subList(0, uploadIndex).clear();
		promptManager.closeProgressDialog();
		publish_btn.setEnabled(true);
		publish_btn.setText("发布");
	}
}
