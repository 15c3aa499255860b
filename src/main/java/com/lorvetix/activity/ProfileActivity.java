/*
 * Lets a user edit their profile fields and avatar, writing both back to the server. initCreate
 * injects the views and initView fills them from the shared user object. submit copies the edited
 * fields into that object and queues an update request; the handler routes code 21 to
 * callbackUpdatePerson, which queues a refetch whose code 18 reply replaces the local UserInfo
 * table and closes the screen. For the avatar, gallery (request 1) and camera (request 5) both
 * lead to a crop (request 4), whose bitmap is shown, saved, uploaded, and then recorded through
 * updateUserHead. onStop cancels every queued request tagged with TAG.
 */
package com.lorvetix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;
import com.lorvetix.utils.DirectoryManager;
import com.lorvetix.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	/**
	 * Used as the Volley request tag, so onStop can cancel every request this screen queued in one
	 * call.
	 */
	static final String TAG = ProfileActivity.class.getSimpleName();

	@ViewInject(R.id.nickNameET)
	private EditText nickNameET;
	@ViewInject(R.id.emailEt)
	private EditText emailEt;
	@ViewInject(R.id.mobileEt)
	private EditText mobileEt;
	@ViewInject(R.id.sex)
	private RadioGroup sexRG;
	@ViewInject(R.id.sex1)
	private RadioButton sex1;
	@ViewInject(R.id.sex2)
	private RadioButton sex2;
	@ViewInject(R.id.user_logo)
	private ImageButton user_logo;
	/**
	 * Read only in the request-code-2 branch of onActivityResult.
	 */
	private Uri photoUri;

	/**
	 * Nickname and phone are required; email may be empty, and sex stays "1" when neither radio
	 * button is checked.
	 */
	@OnClick(R.id.submit_btn)
	public void submit(View view) {
		String nickName = nickNameET.getText().toString().trim();
		String email = emailEt.getText().toString().trim();
		String phone = mobileEt.getText().toString().trim();
		String sex = "1";
		if (nickName.equals("") || phone.equals("")) {
			showToast("请完善资料");
			return;
		} else {
			switch (sexRG.getCheckedRadioButtonId()) {
			case R.id.sex1:
				sex = "1";
				break;
			case R.id.sex2:
				sex = "2";
				break;
			default:
				break;
			}
		}
		// The shared user object is changed in place before sending, because updatePerson receives
		// that same object.
		user.setNickName(nickName);
		user.setSex(sex);
		user.setPhone(phone);
		user.setEmail(email);
		updateProfile();
	}

	/**
	 * Built without an explicit Looper, so it binds to the creating thread; message codes other
	 * than 18 and 21 are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 18:
				callbackGetMine(msg);
				break;

			case 21:
				callbackUpdatePerson(msg);
				break;
			}
		}
	};

	/**
	 * A null response does nothing and leaves the screen open.
	 */
	public void callbackGetMine(Message msg) {
		UserInfo userInfo = (UserInfo) msg.getData().getSerializable("response");
		if (userInfo != null) {
			DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
			try {
				// Dropping the table before saving keeps a single stored UserInfo row; a database
				// error is only logged, and finish still runs.
				db.dropTable(UserInfo.class);
				db.saveOrUpdate(userInfo);
			} catch (DbException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	public void callbackUpdatePerson(Message msg) {
		String result = msg.getData().getString("result");
		// Only this exact reply string counts as success; any other text is shown as-is and no
		// refetch happens.
		if ("成功".equals(result)) {
			// 保存新的用户信息
			this.showToast(result);
			refreshData();
			this.overridePendingTransition(R.anim.tran_pre_in,
					R.anim.tran_pre_out);
		} else {
			this.showToast(result);
		}
	}

	public void refreshData() {
		UserInfoEngine engine = new UserInfoEngine();
		// The engine gets the handler so its reply is posted back as message code 18.
		JsonObjectRequest request = engine.getMineList(handler, user);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	/**
	 * 更新我的资料
	 */
	private void updateProfile() {
		UserInfoEngine engine = new UserInfoEngine();
		JsonObjectRequest request = engine.updatePerson(handler, user);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelled Volley requests deliver no response, so the handler gets nothing once the
		// screen is stopped.
		AppController.getInstance().cancelRequests(TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK skip every branch.
		if (resultCode == RESULT_OK) {
			if (2 == requestCode) {
				if (photoUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
			} else if (1 == requestCode) {
				/* 通过数据回传获取图片所在路径 */
				String single_path = data.getStringExtra("single_path");
				// The gallery returns a file path under "single_path", e.g. "/sdcard/a.jpg", which
				// becomes a file Uri for the crop step.
				startPhotoZoom(Uri.fromFile(new File(single_path)));
			} else if (4 == requestCode) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// The crop returns its bitmap in the extras under "data" because
						// startPhotoZoom sets return-data.
						Bitmap photo = bundle.getParcelable("data");
						sentPicToNext(photo);
					}
				}
			} else if (5 == requestCode) {
				// 把照片缩放
				startPhotoZoom(Uri.fromFile(tempFile));
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 显示并上传裁剪后的头像
	 * 
	 * @param photo
	 */
	private void sentPicToNext(Bitmap photo) {
		// A failed write is only logged, and the upload of the same path is still attempted.
		if (photo != null) {
			user_logo.setImageBitmap(photo);
			String temp = getPhotoFileName();
			try {
				ImageUtils.write(photo, temp);
			} catch (IOException e) {
				e.printStackTrace();
			}
			uploadFile(temp);
		}
	}

	/**
	 * 裁剪图片
	 * 
	 * @param uri
	 */

	private void startPhotoZoom(Uri uri) {
		// Asks for a square 100 by 100 crop returned inline; the reply comes back as request code
		// 4.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX , outputY : 裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);

		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, 4);
	}

	private void alert() {
		// The single button's handler is empty; pressing it only dismisses the dialog.
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("请选择一个图片文件 ")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	// 上传文件
	public void uploadFile(String picPath) {

		// Sends a multipart POST with the image as "Filedata"; the reply must be JSON with a
		// boolean "success" and a string "data".
		File file = new File(picPath);

		RequestParams params = new RequestParams();
		params.addHeader("filename", file.getName());
		params.addHeader("Upload", "Submit Query");
		params.addBodyParameter("fileext", "*.jpg;*.bmp;*.png;*.gif");
		params.addBodyParameter("Filedata", file);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.uploadUserHeadImgUrl,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {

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
							// When "success" is false nothing happens; a parse error closes the
							// progress dialog and shows a toast, while an HTTP failure only shows
							// a toast.
							if (jsonObj != null
									&& jsonObj.getBoolean("success")) {
								uploadLogoOnServer(jsonObj.getString("data"));
							}
						} catch (JSONException e) {
							promptManager.closeProgressDialog();
							showToast("服务器忙，请稍后重试!");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showToast("服务器忙，请稍后重试!");
					}
				});

	}

	/**
	 * 上传头像照片
	 * 
	 * @param filePath
	 */
	public void uploadLogoOnServer(final String filePath) {
		// Runs updateUserHead off the main thread with the server-side path returned by
		// uploadFile.
		new MyHttpTask<UserInfo>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(UserInfo... params) {
				UserInfoEngine engine = new UserInfoEngine();
				return engine.updateUserHead(user, filePath);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				// Compares against an autoboxed Boolean.TRUE, so only a Boolean true result counts
				// as success.
				if (result.equals(true)) {
					showToast("头像已更新");
				} else {
					showToast("服务器忙，请稍后重试!");
				}
			}

		}.executeProxy(new UserInfo[0]);
	}

	public void processImg(String picPath) {
		// The extension check is case-sensitive per form: ".png", ".PNG", ".jpg" and ".JPG" pass,
		// but "x.Jpg" falls through to alert.
		if (picPath != null
				&& (picPath.endsWith(".png") || picPath.endsWith(".PNG")
						|| picPath.endsWith(".jpg") || picPath
						.endsWith(".JPG"))) {

			Bitmap bitmap = ImageUtils.getSmallBitmap(picPath, 200, 200);
			// Keeps the original extension, e.g. ".png", so the copy becomes "<root>/<current
			// millis>.png" holding the image reduced to 200 by 200.
			String tempName = picPath.substring(picPath.lastIndexOf("."),
					picPath.length());
			String tempPath = null;
			try {
				tempPath = DirectoryManager.getExternalRootDirectory() + "/"
						+ new Date().getTime() + tempName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageUtils.write(bitmap, tempPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			user_logo.setImageBitmap(bitmap);
			uploadFile(tempPath);
		} else {
			alert();
		}
	}

	public void choosePhoto() {
		Intent i = new Intent();
		i.setAction("luminous.ACTION_PICK");
		i.setClass(ProfileActivity.this, CustomGalleryActivity.class);
		// The explicit class makes CustomGalleryActivity handle this pick; it answers with request
		// code 1.
		startActivityForResult(i, 1);
	}

	// 使用系统当前日期加以调整作为照片的名称
	private String getPhotoFileName() {
		// Returns "" when the root directory lookup throws; the name is "IMG_" plus
		// yyyyMMdd_HHmmss and ".jpg", so two calls in the same second give the same path.
		String name = "";
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		try {
			name = DirectoryManager.getExternalRootDirectory() + "/"
					+ dateFormat.format(date) + ".jpg";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
    
	/**
	 * 拍照
	 */
	private void takePhoto() {

		// 判断是否存在外部存储
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Runs only when external storage is mounted, since the capture target is a file
			// there.
			Intent cameraintent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(tempFile));
			// 开启一个带有返回值的Activity
			startActivityForResult(cameraintent, 5);

		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}


	PopupWindow popPhoto = null;
	/**
	 * Fixed once per activity instance, so every camera shot on this screen reuses the same path.
	 */
	File tempFile = new File(getPhotoFileName());
	DisplayImageOptions imgOptions_head = null;

	@OnClick(R.id.user_logo)
	public void onclickPickPhotoButton(View v) {
		// The popup is built once and reused on later taps.
		if (popPhoto == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.ui_choose_photo_way, null);
			LinearLayout choose_photo = (LinearLayout) view
					.findViewById(R.id.choose_photo);
			LinearLayout take_photo = (LinearLayout) view
					.findViewById(R.id.take_photo);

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
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			// A background drawable with outside touch enabled lets a tap outside the popup
			// dismiss it.
			popPhoto.setBackgroundDrawable(new BitmapDrawable());
			popPhoto.setOutsideTouchable(true);
			popPhoto.setFocusable(true);
			popPhoto.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Hides the dim overlay that onclickPickPhotoButton shows before opening the
					// popup.
					findViewById(R.id.dim2).setVisibility(View.GONE);
				}
			});
		}
		View dim = findViewById(R.id.dim2);
		dim.setVisibility(View.VISIBLE);
		popPhoto.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	@Override
	public void initCreate() {
		// The layout must be set before injection, because injection looks the annotated views up
		// by ID and initView uses them.
		setContentView(R.layout.profile);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		nickNameET.setText(user.getNickName());
		emailEt.setText(user.getEmail());
		mobileEt.setText(user.getPhone());
		// Uses the same placeholder for an empty, failed or loading image and draws the avatar
		// with 10-pixel rounded corners.
		imgOptions_head = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(10)).build(); // 设置图片的解码类型
		imageLoader.displayImage(user.getHeadImage(), user_logo, imgOptions_head);
		// Sex "1" checks sex1; any other value checks sex2.
		if (user.getSex().equals("1")) {
			sex1.setChecked(true);
		} else {
			sex2.setChecked(true);
		}
	}

	public void goBack(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows then hides the keyboard for the view's window before finishing with the same
		// transition used after a successful update.
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		this.finish();
		this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

}
