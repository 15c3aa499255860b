/*
 * Runs the screen for publishing a collectible listing, showing either an inline login form or the
 * listing form depending on whether the stored user's auth key is "0". Images from a multi-pick
 * gallery or the camera are downscaled and copied under the external root directory. Their paths
 * are kept in filesList and each copy is shown as a thumbnail with a delete button. Publishing
 * validates the fields, then uploads the copies one at a time through chained callbacks,
 * collecting server paths until their count matches filesList, and only then calls commitData to
 * send the product on a background task. Login replies arrive on the handler with what 20.
 */
package com.lorvetix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.ProvideProduct;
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

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WyhActivity extends BaseActivity {
	/**
	 * Tag attached to the Volley login request, so onStop can cancel whatever is still pending
	 * under it.
	 */
	public String TAG = WyhActivity.class.getSimpleName();
	@ViewInject(R.id.product_name)
	private EditText product_name;
	@ViewInject(R.id.product_size)
	private EditText product_size;
	@ViewInject(R.id.product_info)
	private EditText product_info;
	@ViewInject(R.id.product_phone)
	private EditText product_phone;

	@ViewInject(R.id.product_price)
	private EditText product_price;

	@ViewInject(R.id.product_type)
	private TextView product_type;

	@ViewInject(R.id.add_img)
	private ImageButton addImgBtn;

	@ViewInject(R.id.product_imgs)
	private LinearLayout product_imgs;

	@ViewInject(R.id.product_price_text)
	private TextView product_price_text;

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

	/**
	 * Read from the "qgId" intent extra in initCreate, defaulting to 0, and copied into every
	 * product this screen publishes.
	 */
	int requireId = 0;
	int prodClassId = 0;

	/**
	 * Cap on selected images; choosePhoto passes the remaining slots to the gallery and the add
	 * button refuses once filesList reaches it.
	 */
	int maxImage = 5;
	PopupWindow popPhoto = null;
	PopupWindow popType = null;
	/**
	 * Filled from the add button's layout params in initCreate, after view injection has run.
	 */
	int imgWidth = 0;
	int imgHeight = 0;
	@ViewInject(R.id.chooseType)
	private LinearLayout chooseType;

	int product_type_id = 0; // 选择的具体分类ID
	int product_type_id_big = 0; // 大分类ID
	/**
	 * Order here is upload order: uploadFile walks it by index starting at 0.
	 */
	List<String> filesList = new ArrayList<String>();// 本地路径
	List<String> uploadFilesOnServer = new ArrayList<String>(); // 上传到服务器的路径

	ProvideProduct product = null; // 待发布
	View popView = null;

	/**
	 * Runs on the main thread; only what 20, the login reply, is acted on and other codes fall
	 * through the switch.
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

	/**
	 * These three are rebuilt by initCategories: the full category list, the roots with parent ID
	 * 0, and the child type names grouped by parent ID.
	 */
	List<ProductCategories> categoriesList = new ArrayList<ProductCategories>();
	List<ProductCategories> rootList = new ArrayList<ProductCategories>();
	Map<Integer, List<String>> productCategoriesMap = new HashMap<Integer, List<String>>();
	private boolean scrolling = false;

	@OnClick({R.id.back_btn, R.id.back_imgbtn})
	public void onclickBack(View v) {
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@ViewInject(value = R.id.my_cb)
	private CheckBox my_cb;

	@ViewInject(value = R.id.fmp_cb)
	private CheckBox fmp_cb;

	/**
	 * The two checkboxes exclude each other. Choosing the negotiable option hides the price field
	 * but fills it with "0", so the empty-price check in publishBtn still passes. Unchecking
	 * empties the field, so a price must be typed again.
	 */
	@OnClick(value = R.id.my_cb)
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
	 * Same pattern as myClick, but the hidden price becomes "-1" for a not-for-sale item.
	 */
	@OnClick(value = R.id.fmp_cb)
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
	 * Tapping the price field drops either checkbox mode and clears any "0" or "-1" they wrote.
	 */
	@OnClick(value = R.id.product_price)
	public void product_price_click(View view) {
		product_price.setVisibility(View.VISIBLE);
		product_price_text.setVisibility(View.GONE);
		product_price.setText("");
		my_cb.setChecked(false);
		fmp_cb.setChecked(false);
	}

	@OnClick(R.id.publish_btn)
	public void publishBtn(View v) {
		getLoginUser();
		if (user.getAuthKey().equals("0")) {
			showToast("您还未登录");
		} else {
			String name = product_name.getText().toString().trim();
			String size = product_size.getText().toString().trim();
			String info = product_info.getText().toString().trim();
			product_phone.getText().toString().trim();
			String price = product_price.getText().toString().trim();

			if (name.equals("")) {
				showToast("请输入标题");
			} else if (size.equals("")) {
				showToast("请输入尺寸");
			} else if (info.equals("")) {
				showToast("请填写藏品描述");
			} else if (price.equals("")) {
				showToast("请填写藏品参考价");
			} else if (filesList.size() == 0) {
				showToast("请至少选择上传一张照片");
			} else {
				product = new ProvideProduct();
				product.setProdName(name);
				product.setProdDesc(info);
				product.setProdPrice(price);
				product.setRequireId(requireId);
				product.setProdSize(size);
				product.setProdClassId(prodClassId);
				product.setProdImgsArr(uploadFilesOnServer);

				// Emptied before the chain starts so that its size counts only this publish's
				// uploads, which uploadFile's success callback compares with filesList.size().
				uploadFilesOnServer.clear();

				// The progress dialog stays open through the whole upload chain. It is closed when
				// an upload fails or in commitData's onPostExecute.
				promptManager.showCommonProgressDialog();
				// Starts the upload chain at the first image; each success triggers the next index
				// until commitData runs.
				uploadFile(0);
			}
		}
	}

	/**
	 * Sends the product, whose image list was filled by the upload chain, on a background task.
	 * Only the exact result string "true" counts as success. Success removes the thumbnails,
	 * deletes the local copies, clears both lists and closes the screen; anything else keeps
	 * everything so the user can publish again.
	 */
	public void commitData() {
		new MyHttpTask<UserInfo>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			// 处理后台正在做的事情,该方法运行在子线程里，所以不能做修改UI的操作
			@Override
			protected Object doInBackground(UserInfo... params) {
				ProductsEngine engine = new ProductsEngine();
				return engine.provideProduct(product, user);
			}

			// 后台数据处理完毕后回调该方法，运行在主线程里
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				if (result.equals("true")) {
					showToast("请等待审核");
					// Removes every child but the last, because processImg always inserts
					// thumbnails before the final child; with 3 thumbnails plus that child,
					// removeViews(0, 3) leaves one view.
					product_imgs.removeViews(0, product_imgs.getChildCount() - 1);
					for (String path : filesList) {
						FileUtils.deleteFile(new File(path));
					}
					filesList.clear(); // 清空已选图片列表
					uploadFilesOnServer.clear();// 清空已上传图片列表

					finish();
				} else {
					showToast("服务器忙，请稍后重试!");
				}

			}
		}.executeProxy();
	}

	/**
	 * 注册
	 *
	 * @param view
	 */
	@OnClick(R.id.btnSignUp)
	public void clickBtnSignUp(View view) {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@OnClick(R.id.btnLogin)
	public void btnLogin(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);
		String username = username_et.getText().toString().trim();
		String password = password_et.getText().toString().trim();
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
	 * The reply carries the user as a Serializable under "response"; null leaves the login form
	 * showing. The UserInfo table is dropped before saving, so the database keeps only the newly
	 * logged-in user; a database error is printed and login still proceeds.
	 */
	private void callBackLogin(Message msg) {
		user = (UserInfo) msg.getData().getSerializable("response");
		if (user != null) {
			DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
			try {
				db.dropTable(UserInfo.class);
				db.saveOrUpdate(user);
			} catch (DbException e) {
				e.printStackTrace();
			}

			AccountUtils.updateJPushID(user.getUserId());

			login_page.setVisibility(View.GONE);
			main_page.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppController.getInstance().cancelRequests(TAG);
	}

	/**
	 * 服务器登陆请求
	 */
	private void getServiceLoginInfo(UserInfo userInfo) {
		UserInfoEngine engine = new UserInfoEngine();
		JsonObjectRequest request = engine.login(handler, userInfo);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}


	@Override
	protected void initCreate() {
		setContentView(R.layout.wyh);
		ViewUtils.inject(this);
		imgWidth = addImgBtn.getLayoutParams().width;
		imgHeight = addImgBtn.getLayoutParams().height;
		initCategories();
		getLoginUser();
		requireId = getIntent().getIntExtra("qgId", 0);
		prodClassId = getIntent().getIntExtra("prodClassId", 0);
		// An auth key of "0" is treated as logged out, which shows only the login form.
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
	 * Splits the flat category list into roots (parent ID 0) and child names keyed by parent ID,
	 * keeping list order. For example, (id 3, parent 0), (parent 3, "A"), (parent 3, "B") gives
	 * rootList [3] and the map {3: ["A", "B"]}. An exception is printed and leaves whatever was
	 * built up to that point.
	 */
	public void initCategories() {
		ProductCategoriesEngine engine = new ProductCategoriesEngine();
		categoriesList = engine.getProductCategoriesOnDesk(WyhActivity.this);
		rootList = new ArrayList<ProductCategories>();
		productCategoriesMap = new HashMap<Integer, List<String>>();

		try {
			for (ProductCategories cate : categoriesList) {
				if (cate.getParentId() == 0) {
					rootList.add(cate);
				} else {
					List<String> l = productCategoriesMap.get(cate.getParentId());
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

	/**
	 * Shows row index of the array in the wheel and selects its middle entry; for example, a row
	 * of 5 selects item 2 and a row of 4 also selects item 2.
	 */
	private void updateCities(WheelView city, String[][] cities, int index) {
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(cities[index].length / 2);
	}

	/**
	 * Asks the gallery for at most the remaining slots; with 2 images already chosen and a cap of
	 * 5, it allows 3. The result returns with request code 1.
	 */
	public void choosePhoto() {
		Intent i = new Intent();
		i.setAction("luminous.ACTION_MULTIPLE_PICK");
		i.setClass(WyhActivity.this, CustomGalleryActivity.class);
		int size = maxImage - filesList.size();
		i.putExtra("size", size); // 剩下的可以上传
		startActivityForResult(i, 1);
	}


	private Uri photoUri;

	/**
	 * An empty MediaStore row is inserted first so the camera has a content URI to write into. The
	 * URI is kept in photoUri because onActivityResult reads the file path back from that row. The
	 * result returns with request code 2.
	 */
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			photoUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, 2);
		} else {
			Toast.makeText(WyhActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == android.app.Activity.RESULT_OK) {
			if (requestCode == 2) { // 拍照
				if (photoUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// 利用从媒体库中读取文件的方式
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				processImg(picturePath);
			} else if (requestCode == 1) {// 多选后处理
				String[] all_path = data.getStringArrayExtra("all_path");
				for (String s : all_path) {
					processImg(s);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * 处理图片
	 *
	 * @param picPath
	 */
	public void processImg(String picPath) {
		if (picPath != null) {
			Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
			// The suffix keeps the dot of the last extension. For example, "/a/b.jpg" gives
			// ".jpg", and the copy is named root + "/" + current millis + ".jpg"; a path with no
			// dot gives no suffix.
			String tempName = picPath.lastIndexOf(".") < 0 ? "" : picPath.substring(picPath.lastIndexOf("."),
					picPath.length());
			// Write and directory errors are only printed, and the path is still added to
			// filesList afterwards.
			String tempPath = null;
			try {
				tempPath = DirectoryManager.getExternalRootDirectory() + "/"
						+ (new Date().getTime()) + tempName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageUtils.write(smallBitmap, tempPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			filesList.add(tempPath);
			View v = LayoutInflater.from(WyhActivity.this).inflate(R.layout.publish_img_item, null);
			ImageView iv = (ImageView) v.findViewById(R.id.img);
			iv.setImageBitmap(smallBitmap);

			ImageButton imgb = (ImageButton) v.findViewById(R.id.del);
			// Each thumbnail's delete button captures its own copy path, so deletion removes
			// exactly that entry from filesList and that file.
			final String savedPath = tempPath;
			imgb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					((ViewGroup) view.getParent().getParent()).removeView((View) view.getParent());
					filesList.remove(savedPath);
					FileUtils.deleteFile(new File(savedPath));
				}
			});

			// Inserting at childCount - 1 keeps the last child of product_imgs at the end, which
			// the cleanup in commitData relies on.
			product_imgs.addView(v, product_imgs.getChildCount() - 1);
		} else {
			alert();
		}
	}

	/**
	 * The dialog's only button just closes it.
	 */
	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("找不到图片，请选择其他图片。")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
							}
						}).create();
		dialog.show();
	}

	/**
	 * Blocking counterpart of uploadFile: it waits for the response on the calling thread. Because
	 * the return sits in finally, every caught failure, a reply without success true, or malformed
	 * JSON yields "", and otherwise it yields the server's "data" path.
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
			ResponseStream rs = http.sendSync(HttpMethod.POST, Constants.uploadImgUrl, params);
			String string = rs.readString();

			try {
				JSONObject jsonObj = new JSONObject(string);
				if (jsonObj != null && jsonObj.getBoolean("success")) {
					resultUrl = jsonObj.getString("data");
				}
			} catch (JSONException e) {
				promptManager.closeProgressDialog();
				e.printStackTrace();
			}
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			return resultUrl;
		}
	}

	/**
	 * Uploads the image at uploadIndex and chains the next one on success. For example, with 3
	 * files, success at index 0 makes the list size 1 and calls uploadFile(1); success at index 2
	 * makes the size 3 and calls commitData. A failure reply, bad JSON or a network error closes
	 * the progress dialog and stops the chain, leaving the partial list to be cleared by the next
	 * publish.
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
		http.send(HttpMethod.POST, Constants.uploadImgUrl, params,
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
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(responseInfo.result);
							if (jsonObj != null && jsonObj.getBoolean("success")) {
								// 上传成功
								uploadFilesOnServer.add(jsonObj
										.getString("data"));
								if (uploadFilesOnServer.size() == filesList
										.size()) {
									// 上传完毕
									commitData(); // 提交服务器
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


	@OnClick(R.id.add_img)
	public void onclickPickPhotoButton(View v) {
		if (filesList.size() >= maxImage) {
			showToast("最多上传" + maxImage + "张照片");
		} else {
			if (getCurrentFocus() != null)
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			// The popup is built once and reused on later clicks; each option dismisses it before
			// starting its activity.
			if (popPhoto == null) {
				View view = LayoutInflater.from(WyhActivity.this).inflate(R.layout.ui_choose_photo_way, null);
				LinearLayout choose_photo = (LinearLayout) view
						.findViewById(R.id.choose_photo);
				LinearLayout take_photo = (LinearLayout) view
						.findViewById(R.id.take_photo);

				// 监听
				choose_photo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popPhoto.dismiss();
						choosePhoto();
					}
				});

				take_photo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popPhoto.dismiss();
						takePhoto();
					}
				});

				popPhoto = new PopupWindow(view,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						false);
				// A background drawable is set so the popup's outside-touch dismissal takes
				// effect.
				popPhoto.setBackgroundDrawable(new BitmapDrawable());
				popPhoto.setOutsideTouchable(true);
				popPhoto.setFocusable(true);
				// Dismissing the popup in any way hides the dim overlay that is shown just below.
				popPhoto.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						findViewById(R.id.dim2).setVisibility(View.GONE);
					}
				});
			}

			View dimView = findViewById(R.id.dim2);
			dimView.setVisibility(View.VISIBLE);
			popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);
		}
	}

}
