/*
 * Lets a logged-in user fill in a rental listing and publish it: name, category, size, price,
 * description and photos capped by maxImage. Photos come from a gallery picker or the camera. Each
 * is downscaled into a temporary file listed in filesList and shown as a removable thumbnail.
 * Publishing validates the form, then uploads the photos one after another through uploadFile,
 * collecting server URLs in uploadFilesOnServer, and then commitData sends the Lease in the
 * background. Categories are picked in a two-wheel popup backed by categoriesRoot and
 * productCategoriesMap, which initCategories builds at creation. An inline login panel sends a
 * request whose reply comes back through handler and swaps the login panel for the main page.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.lorvetix.bean.Lease;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishChuZuActivity extends BaseActivity {

	/**
	 * Used both as the log tag and as the tag of the Volley request group that onStop cancels.
	 */
	public String TAG=PublishChuZuActivity.class.getSimpleName();
	/**
	 * Photo limit: onclickPickPhotoButton refuses to open the picker at this count, and
	 * choosePhoto asks the gallery only for the slots left.
	 */
	int maxImage=5;
	PopupWindow popPhoto=null; //图片来源选择
	PopupWindow popType=null; //类型选择
	/**
	 * Size of the add-photo button, read from its layout params in initCreate.
	 */
	int imgWidth=0;
	int imgHeight=0;
	/**
	 * Child category id sent as the Lease class id; showSelectType sets it, and it keeps its
	 * previous value (0 at start) when no child name matches.
	 */
	int product_type_id=0;
	/**
	 * Parent category id taken from the left wheel, used as the key into productCategoriesMap.
	 */
	int product_type_id_big=0;
	/**
	 * Local paths of the downscaled copies written by processImg, in the order they were added;
	 * the upload index walks this list.
	 */
	List<String> filesList=new ArrayList<String>();
	/**
	 * Server URLs returned by the upload service, appended in upload order; its size reaching the
	 * size of filesList is the signal to commit.
	 */
	List<String> uploadFilesOnServer=new ArrayList<String>();
	Lease product=null;
	/**
	 * Content view of popType, kept so the dim overlay can be shown again on later openings and
	 * hidden on dismiss.
	 */
	View popView=null; 


	/**
	 * Opens the description editor with the current text; the edited text comes back in
	 * onActivityResult under request code 3.
	 */
	@OnClick(R.id.product_info)
	public void onClickEditTextUI(View v){
		Intent intent=new Intent();
		intent.putExtra("title", "藏品描述");
		intent.setClass(this, EditTextUI.class);
		intent.putExtra("text", product_info.getText().toString());
		startActivityForResult(intent, 3);
	}
	@OnClick({R.id.back,R.id.publish_back})
	public void onclickBack(View v){
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	/**
	 * The two checkboxes exclude each other, because clicking one first unchecks the other. When
	 * checked, the price input is hidden behind a label and given the sentinel "0", so
	 * publishBtn's price check lets it through.
	 */
	@OnClick(R.id.my_cb)
	public void myClick(View v){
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
	/**
	 * Same pattern as myClick, with the sentinel "-1"; unchecking restores an empty, visible price
	 * input.
	 */
	@OnClick(R.id.fmp_cb)
	public void fmpClick(View v){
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
	/**
	 * Tapping the label returns to manual entry: the input is shown and emptied and both boxes are
	 * cleared, so a typed price must again be above 0.
	 */
	@OnClick(R.id.product_price_text)
	public void product_price_click(View view){
		product_price.setVisibility(View.VISIBLE);
		product_price_text.setVisibility(View.GONE);
		product_price.setText("");
		my_cb.setChecked(false);
		fmp_cb.setChecked(false);
	}
	/**
	 * The popup and its wheels are built only on the first call and reused afterwards, so the
	 * child lists inside initWheel reflect the categories as they were at that moment.
	 */
	@OnClick(R.id.product_type)
	public void product_type(View v){
		//隐藏键盘
		if(getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		}
		if(popType==null){
			popView = LayoutInflater.from(this).inflate(R.layout.select_type, null); 
			popType = new PopupWindow(popView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, false); 
			// Every way of closing the popup, whether the OK button, a tap on the dim view or a
			// touch outside, ends in onDismiss, so the wheel choice is applied on any close.
			popType.setBackgroundDrawable(new BitmapDrawable());  
			popType.setOutsideTouchable(true);  
			popType.setFocusable(true);
			popView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popType.dismiss();
				}
			});
			popType.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					showSelectType();
				}
			});
			initWheel();
		}

		// The dim overlay is shown and its click bound again on each opening, because
		// showSelectType hides it on dismiss.
		View dim=popView.findViewById(R.id.dim);
		dim.setVisibility(View.VISIBLE);
		dim.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popType.dismiss();   
			}
		});

		popType.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0); 
	}
	public void showSelectType(){
		popView.findViewById(R.id.dim).setVisibility(View.GONE);
		WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
		WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
		// Wheel positions are read at close time: with the left wheel at index 1, the parent is
		// categoriesRoot.get(1), and the right wheel at index 2 picks that parent's third child
		// name.
		product_type_id_big=categoriesRoot.get(country.getCurrentItem()).getCategoriesId();
		List<String> list=productCategoriesMap.get(product_type_id_big);
		// The popup can close before any child list has been set up for the chosen parent, or on a
		// parent with no children; in that case nothing is applied.
		if(list==null||list.isEmpty()||city==null)return;
		String smallTypeName=list.get(city.getCurrentItem());
		product_type.setText(smallTypeName);
		// The id is found by matching both the name and the parent, so an equal name under another
		// parent is not taken; the first match wins.
		for(ProductCategories cate:categoriesAll){
			if(cate.getTypeName().equals(smallTypeName)&&cate.getParentId()==product_type_id_big){
				product_type_id=cate.getCategoriesId();
				break;
			}
		}
	}

	@OnClick(R.id.publish_btn)
	public void publishBtn(View v){
		// getLoginUser refreshes user; an auth key of "0" means no session, and nothing is
		// validated or sent.
		getLoginUser();
		if(user.getAuthKey().equals("0")){
			showToast("您还未登录");
			return;
		}
		String name=product_name.getText().toString().trim();
		String type=product_type.getText().toString().trim();
		String info=product_info.getText().toString().trim();
		String price_text=product_price.getText().toString().trim();
		String size_text=product_size.getText().toString().trim();
		if(name.equals("")){showToast("请填写藏品名称");return;}
		if(type.equals("")){showToast("请选择藏品类型");return;}
		if(size_text.equals("")){showToast("请填写藏品尺寸");return;}
		if(price_text.equals("")){showToast("请填写租金");return;}
		// A typed value passes only if it parses as a float strictly above 0, e.g. "0", "-1" or "abc"
		// are all rejected with the same message; the "0" and "-1" written by the two boxes pass.
		try { 
			float price=Float.parseFloat(price_text);
			if(price<=0&&!my_cb.isChecked()&&!fmp_cb.isChecked())throw new NumberFormatException();
		}catch (Exception e) {  
			showToast("租金请填写大于0的数字");
			return;
		}	
		if(info.equals("")){showToast("请填写藏品描述");return;}
		if(filesList.size()==0){showToast("请至少选择上传一张照片");return;}
		// Built from the trimmed fields; the price string goes out as typed, or as the sentinel a
		// checkbox wrote.
		product=new Lease();
		product.setName(name);
		product.setProdDesc(info);
		product.setClassId(product_type_id);
		// The Lease receives uploadFilesOnServer, which is emptied right after so URLs from an
		// earlier failed attempt are not counted; uploadFile refills it before commitData runs.
		product.setProdImgsArr(uploadFilesOnServer);
		product.setProdSize(size_text);
		product.setPrice(price_text);
		uploadFilesOnServer.clear();
		// The dialog stays open across the whole upload chain and is closed either on an upload
		// failure or in commitData's onPostExecute.
		promptManager.showCommonProgressDialog();
		// The photo check above leaves at least one picture, so the first upload starts and each
		// success starts the next one.
		if(filesList.size()==0){
			commitData();
		}else{
			uploadFile(0);
		}


	}
	/**
	 * Runs publishChuzu off the UI thread through MyHttpTask and handles the answer when it
	 * returns. Only a result equal to the string "true" counts as success. Any other result just
	 * shows a busy message and keeps the form and the temp files for another try.
	 */
	public void commitData(){

		new MyHttpTask<UserInfo>(){

			@Override  
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override 
			protected Object doInBackground(UserInfo... args) {
				ProductsEngine engine = new ProductsEngine();
				return engine.publishChuzu(product, user);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);  
				//关闭加载进度弹出框  
				promptManager.closeProgressDialog();
				if (result.equals("true")) { 
					showToast("请等待审核");

					product_name.setText("");
					product_type.setText("");
					product_info.setText("");
					product_phone.setText("");
					// Removes every thumbnail but keeps the last child, which is the slot that
					// processImg inserts new items before.
					product_imgs.removeViews(0, product_imgs.getChildCount()-1);

					// The compressed temp copies are deleted once the listing is accepted, and
					// RESULT_OK then reports success to the caller.
					for(String path:filesList){
						FileUtils.deleteFile(new File(path));
					}
					filesList.clear();
					uploadFilesOnServer.clear();

					setResult(RESULT_OK);
					finish();

				} else {
					showToast("服务器忙，请稍后重试!"); 

				}
			}

		}.executeProxy();  
	}





	@OnClick(R.id.btnSignUp)
	public void clickBtnSignUp(View view){
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@ViewInject(R.id.username_et)
	private EditText username_et;  //用户名
	@ViewInject(R.id.password_et)
	private EditText password_et; //密码

	/**
	 * Checks the trimmed input in this order: blank name, name under 2 characters, blank password,
	 * password under 6 characters; the first failure is shown. A request goes out only when all
	 * checks pass, e.g. "ab" with "12345" stops on the password length.
	 */
	@OnClick(R.id.btnLogin)
	public void btnLogin(View view){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);
		String username = username_et.getText().toString().trim();
		String password = password_et.getText().toString().trim();
		if (StringUtils.isBlank(username)) {
			promptManager.showToast("登录名不能为空");
		} else if(username.length()<2){
			promptManager.showToast("登录名2位以上");
		}
		// 点击登录判断密码是否为空
		else if (StringUtils.isBlank(password)) {
			promptManager.showToast("密码不能为空");
		} else if(password.length()<6){
			promptManager.showToast("密码6位以上");
		}
		// 登录服务器操作
		else {
			// 初始化用户信息
			UserInfo userInfo = new UserInfo();
			userInfo.setUserName(username);
			userInfo.setPassword(password);
			// 请求服务器登录
			getServiceLoginInfo(userInfo);
		}
	};
	@OnClick(R.id.btnForget)
	private void onclicBtnForget(View view){
		Intent intent = new Intent();
		intent.setClass(this, ForgetActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@ViewInject(R.id.btnLogin)
	private Button btnLogin;  //登录按钮
	@ViewInject(R.id.btnSignUp)
	private Button btnSignUp; //去注册按钮
	@ViewInject(R.id.login_page)
	private LinearLayout login_page;
	@ViewInject(R.id.main_page)
	private LinearLayout main_page;
	private static final int REQUEST_CODE_LOGIN=2;

	/**
	 * Handles the login reply that handler passes on under code 20; a null user changes nothing.
	 * The UserInfo table is dropped before saving, so the local database holds only this user
	 * afterwards. A database error is only logged, and the push id update and the switch to the
	 * main page still happen.
	 */
	private void callBackLogin(Message msg){
		user = (UserInfo) msg.getData().getSerializable("response");
		if(user!= null){
			//存放到数据库中
			DbUtils db = DbUtils.create(this.getApplicationContext(),"scdx");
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

	/**
	 * Cancels every queued Volley request tagged with TAG, a pending login included, so no reply
	 * is handled after the screen stops.
	 */
	@Override
	protected void onStop() { 
		super.onStop();
		AppController.getInstance().cancelRequests(TAG);
	}

	/**
	 * The request carries TAG so onStop can cancel it; its reply reaches handler.
	 */
	private void getServiceLoginInfo(UserInfo userInfo){
		UserInfoEngine engine = new UserInfoEngine();
		// 请求服务器
		JsonObjectRequest request = engine.login(handler, userInfo);
		// 加入请求
		AppController.getInstance().addToRequestQueue(request, TAG);
	}
	/**
	 * Inflates the layout, injects views, checks the session, installs the price watcher and loads
	 * categories. finish() only schedules closing, so the rest of this method still runs for a
	 * logged-out user.
	 */
	@Override
	protected void initCreate() {
		setContentView(R.layout.publish_chuzu);
		ViewUtils.inject(this);
		imgWidth=addImgBtn.getLayoutParams().width;
		imgHeight=addImgBtn.getLayoutParams().height;

		getLoginUser();
		if(user.getAuthKey().equals("0")){
			showToast("请先登录");
			Intent intent = new Intent();
			intent.setClass(this,LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
			finish();
		}
		product_price.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {

			}

			// Cuts the input to at most two decimals. For "12.345" the dot is at index 2,
			// substring(0,5) gives "12.34", and the field is rewritten. For "12.3", substring(0,5)
			// runs past the end; the exception is caught and tem stays equal, so nothing changes.
			// A trailing dot returns early so "12." can still be typed.
			@Override
			public void afterTextChanged(Editable editable) {
				// 价格最多保留两位小数
				String temp =product_price.getText().toString();
				String tem = temp.toString();
				try{
					if(temp.endsWith("."))
						return ;

					if(temp.contains(".")){
						int t=temp.indexOf(".");
						tem=temp.substring(0,t+3);

						Log.d(TAG, tem);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				if(!temp.equals(tem)){
					// setText fires this watcher again, but the shortened text then matches
					// itself, so it stops there; the cursor is moved to the end.
					product_price.setText(tem); 
					product_price.setSelection(tem.length());
				}
			}
		});
		initCategories();
	}
	/**
	 * Returns "" when the whole trimmed string matches the anchored pattern, and the trimmed input
	 * otherwise: "12.50" and "0.05" give "", "abc" gives "abc".
	 */
	public static String stringFilter(String str) throws Exception{     
		String   regEx   =   "^([1-9]+(\\.[0-9]{2})?|0\\.[1-9][0-9]|0\\.0[1-9])$";               
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(str); 
		return matcher.replaceAll("").trim();
	}

	/**
	 * Formats with a DecimalFormat for the default locale, limited to two fraction digits, so in
	 * an English locale "1234.567" becomes "1,234.57". Input that does not parse as a double is
	 * returned unchanged.
	 */
	public static String coinFilter(String input){
		String remoneyString=input;
		try{	 
			DecimalFormat nf = new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			System.out.println(nf.format(Double.valueOf(input)));
			remoneyString=nf.format(Double.valueOf(input)).toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return remoneyString;
	}

	@Override
	protected void onResume() { 
		super.onResume();
	}

	@ViewInject(R.id.product_name)
	private EditText product_name; //名称
	@ViewInject(R.id.product_type)
	private TextView product_type; //类型
	@ViewInject(R.id.product_size)
	private EditText product_size; //尺寸
	@ViewInject(R.id.product_price)
	private EditText product_price;;  //标价
	@ViewInject(R.id.product_price_text)
	private TextView product_price_text;;  //标价
	@ViewInject(R.id.product_info)
	private TextView product_info;   //简介
	@ViewInject(R.id.product_phone)
	private EditText product_phone;    //电话
	@ViewInject(R.id.add_img)
	private ImageButton addImgBtn;
	@ViewInject(R.id.publish_btn)
	private Button publish_btn;

	@ViewInject(R.id.product_imgs)
	private LinearLayout product_imgs;

	@ViewInject(R.id.my_cb)
	private CheckBox my_cb;

	@ViewInject(R.id.fmp_cb)
	private CheckBox fmp_cb;




	@ViewInject(R.id.chooseType)
	private LinearLayout chooseType;

	/**
	 * Only message code 20, the login reply, is handled; any other code is ignored.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg); 
			switch(msg.what){ 
			case 20:
				callBackLogin(msg);
				break;
			}
		}
	}; 
	/**
	 * Parent categories shown in the left wheel, in the order the engine returns them.
	 */
	List<ProductCategories> categoriesRoot=new ArrayList<ProductCategories>();;
	List<ProductCategories> categoriesAll=new ArrayList<ProductCategories>();;
	/**
	 * Maps a parent id to its child names in categoriesAll order; initCategories fills it and
	 * initWheel adds empty lists for missing parents.
	 */
	Map<Integer,List<String>> productCategoriesMap=new HashMap<Integer,List<String>>();

	/**
	 * Loads both category lists from the engine and groups each child name under its parentId;
	 * entries with parent 0 are the roots and are skipped. The map is replaced, not merged, so a
	 * second call drops the empty lists initWheel added.
	 */
	public void initCategories(){
		ProductCategoriesEngine engine=new ProductCategoriesEngine();
		categoriesRoot= engine.getProductCategoriesRootOnDesk(this);
		categoriesAll= engine.getProductCategoriesOnDesk(this);

		productCategoriesMap= new HashMap<Integer,List<String>>();
		try {

			for(ProductCategories cate:categoriesAll){
				int parentId=cate.getParentId();
				if(parentId!=0){
					List<String> list=productCategoriesMap.get(parentId);
					if(list==null)list=new ArrayList<String>();
					list.add(cate.getTypeName());
					productCategoriesMap.put(parentId, list);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Feeds the left wheel from categoriesRoot: position i shows the name and image of
	 * categoriesRoot.get(i), so wheel positions equal list positions.
	 */
	private class CountryAdapter extends AbstractWheelTextAdapter {
		protected CountryAdapter(Context context) {
			super(context, R.layout.country_layout, NO_RESOURCE);
			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			ImageView img = (ImageView) view.findViewById(R.id.flag);
			// Loads the parent's image URL into the flag view of the reused or new row.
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

	/**
	 * True while the user drags the left wheel. Change events are ignored then, and the child
	 * wheel is filled once when scrolling ends rather than on every step.
	 */
	private boolean scrolling = false;
	private void initWheel() {
		WheelView country = (WheelView) popType.getContentView().findViewById(R.id.country);
		country.setVisibleItems(3);
		country.setViewAdapter(new CountryAdapter(this));
		// city
		if(productCategoriesMap.get(118)==null)productCategoriesMap.put(118, new ArrayList<String>());
		if(productCategoriesMap.get(119)==null)productCategoriesMap.put(119, new ArrayList<String>());
		if(productCategoriesMap.get(120)==null)productCategoriesMap.put(120, new ArrayList<String>());
		if(productCategoriesMap.get(121)==null)productCategoriesMap.put(121, new ArrayList<String>());
		if(productCategoriesMap.get(122)==null)productCategoriesMap.put(122, new ArrayList<String>());
		if(productCategoriesMap.get(123)==null)productCategoriesMap.put(123, new ArrayList<String>());
		if(productCategoriesMap.get(132)==null)productCategoriesMap.put(132, new ArrayList<String>());
		if(productCategoriesMap.get(124)==null)productCategoriesMap.put(124, new ArrayList<String>());
		// Each of the eight listed parent ids got at least an empty list just above, so these
		// lookups and array copies never meet null.
		String[] strArr118 = new String[productCategoriesMap.get(118).size()];
		strArr118=productCategoriesMap.get(118).toArray(strArr118);
		String[] strArr119 = new String[productCategoriesMap.get(119).size()];
		strArr119=productCategoriesMap.get(119).toArray(strArr119);
		String[] strArr120 = new String[productCategoriesMap.get(120).size()];
		strArr120=productCategoriesMap.get(120).toArray(strArr120);
		String[] strArr121 = new String[productCategoriesMap.get(121).size()];
		strArr121=productCategoriesMap.get(121).toArray(strArr121);
		String[] strArr122 = new String[productCategoriesMap.get(122).size()];
		strArr122=productCategoriesMap.get(122).toArray(strArr122);
		String[] strArr123 = new String[productCategoriesMap.get(123).size()];
		strArr123=productCategoriesMap.get(123).toArray(strArr123);
		String[] strArr132 = new String[productCategoriesMap.get(132).size()];
		strArr132=productCategoriesMap.get(132).toArray(strArr132);
		String[] strArr124 = new String[productCategoriesMap.get(124).size()];
		strArr124=productCategoriesMap.get(124).toArray(strArr124);

		// Row i feeds the child wheel when the left wheel sits at position i, so this row order
		// has to follow the order of categoriesRoot, and the left wheel is expected to hold at
		// most eight parents. These arrays are copies taken now, so later map changes do not reach
		// them.
		final String cities[][] = new String[][] {
				strArr118,
				strArr119,
				strArr120,
				strArr121,
				strArr122,
				strArr123,
				strArr132,
				strArr124
		};

		final WheelView city = (WheelView) popType.getContentView().findViewById(R.id.city);
		city.setVisibleItems(5);
		country.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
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

		// Starts on the second parent; moving the current item triggers the changing listener,
		// which fills the child wheel.
		country.setCurrentItem(1);
	}

	/**
	 * Replaces the child adapter with the chosen row and selects its middle item: 5 names select
	 * index 2, 4 names select 2, and an empty row selects 0.
	 */
	private void updateCities(WheelView city, String cities[][], int index) {
		ArrayWheelAdapter<String> adapter =
				new ArrayWheelAdapter<String>(this, cities[index]);
		adapter.setTextSize(18);
		city.setViewAdapter(adapter);
		city.setCurrentItem(cities[index].length/2);
	}


	//启动相册程序照片
	public void choosePhoto(){
		Intent intent = new Intent();
		intent.setAction("luminous.ACTION_MULTIPLE_PICK");
		intent.setClass(this,CustomGalleryActivity.class);
		// Slots left: with maxImage 5 and 2 photos already held, the gallery is asked for 3.
		int size=maxImage-filesList.size();
		intent.putExtra("size", size);
		startActivityForResult(intent,1);
	}

	private Uri photoUri;
	/**
	 * Inserts an empty media-store entry and asks the camera to write into it, keeping photoUri
	 * for request code 2 in onActivityResult. Without mounted external storage, only a toast is
	 * shown.
	 */
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			photoUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, 2);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Request codes: 1 is gallery paths, 2 is the camera photo, 3 is the description text. Results
	 * other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){

			if(2==requestCode){
				if (photoUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}

				// The camera file's path is read from the DATA column of the entry takePhoto
				// created.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				//从系统标准目录下查询图片 
				Cursor cursor = this.getContentResolver().query( 
						photoUri, filePathColumn, null, null, null); 
				//游标移至第一条 
				cursor.moveToFirst();   
				//获取图片在系统中的序列 
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				processImg(picturePath);
			}else if(1==requestCode){
				// Each returned path is processed in turn; a null entry shows the not-found dialog
				// instead of a thumbnail.
				String[] all_path = data.getStringArrayExtra("all_path");
				for (String string : all_path) { 
					processImg(string);
				}
			}else if(3==requestCode){
				String text=data.getStringExtra("text");
				if(text!=null){
					product_info.setText(text);
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Writes a downscaled copy under the external root, named by the current milliseconds plus the
	 * original extension; a path ending in "a.jpg" keeps ".jpg". The copy is then recorded in
	 * filesList, and a thumbnail with a delete button is inserted before the last child of
	 * product_imgs. A null path shows the alert instead.
	 */
	public void processImg(String picPath){
		if(picPath!=null){
			//获取图片Bitmap对象
			Bitmap smallBitmap = ImageUtils.getSmallBitmap(picPath);
			CharSequence fileName=picPath.subSequence(picPath.lastIndexOf("."),picPath.length());
			String tempPath=null;
			try {
				tempPath=DirectoryManager.getExternalRootDirectory()+"/"+new Date().getTime()+fileName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageUtils.write(smallBitmap,tempPath);
			} catch (IOException e) {
				e.printStackTrace();
			} 
			filesList.add(tempPath);

			View v=LayoutInflater.from(this).inflate(R.layout.publish_img_item, null);

			ImageView img=(ImageView) v.findViewById(R.id.img);
			img.setImageBitmap(smallBitmap);
			ImageButton del=(ImageButton) v.findViewById(R.id.del);


			final String savedPath=tempPath;
			del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// del must be a direct child of the item's root: its parent, the item, is
					// removed from product_imgs, and then its path leaves filesList and its temp
					// file is deleted.
					ViewGroup grandpa=(ViewGroup) v.getParent().getParent();
					grandpa.removeView((View) v.getParent());
					filesList.remove(savedPath);
					FileUtils.deleteFile(new File(savedPath));
				}
			});
			product_imgs.addView(v,product_imgs.getChildCount()-1);
		}else{
			alert();
		}
	}
	/**
	 * Plain notice dialog; the OK button only closes it.
	 */
	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("找不到图片，请选择其他图片。")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		}).create();// 创建按钮弹框
		dialog.show();
	}

	/**
	 * Blocking form of the request uploadFile sends. It returns the "data" URL when success is
	 * true, and "" when success is false or on any HTTP, IO or JSON error. Because it blocks, it
	 * belongs off the UI thread.
	 */
	public String uploadFileSync(String picPath){
		String url="";
		File file=new File(picPath);
		RequestParams params = new RequestParams();
		params.addHeader("filename",file.getName());
		params.addHeader("Upload","Submit Query");
		params.addBodyParameter("fileext","*.jpg;*.bmp;*.png;*.gif");
		params.addBodyParameter("Filedata", file);
		HttpUtils http = new HttpUtils(); 
		try {
			ResponseStream rs=http.sendSync(HttpRequest.HttpMethod.POST,Constants.uploadImgUrl, params);
			String responseText=rs.readString();
			try {
				JSONObject jsonObj = new JSONObject(responseText);
				if (jsonObj != null) {
					if(jsonObj.getBoolean("success")){
						url=jsonObj.getString("data");
					}  
				}
			} catch (JSONException e1) {  
				promptManager.closeProgressDialog();
				e1.printStackTrace();
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return url;
	}
	/**
	 * Uploads filesList entries one at a time in index order; each success either starts the next
	 * index or, once every file has a URL, commits the form. On failure the chain stops, the
	 * progress dialog is closed and the user is asked to retry.
	 */
	public void uploadFile(final int uploadIndex){
		// The index has to lie inside filesList. The chain asks for index+1 only while fewer URLs
		// than files exist, which keeps it in range as long as filesList does not shrink during
		// the upload.
		String picPath=filesList.get(uploadIndex);
		File file=new File(picPath);
		RequestParams params = new RequestParams();
		params.addHeader("filename",file.getName());
		params.addHeader("Upload","Submit Query");
		params.addBodyParameter("fileext","*.jpg;*.bmp;*.png;*.gif");
		params.addBodyParameter("Filedata", file);
		HttpUtils http = new HttpUtils(); 

		http.send(HttpRequest.HttpMethod.POST,Constants.uploadImgUrl, params,
				new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Shows a one-based count, so index 0 is announced as picture 1.
				showToast("正在上传第"+(uploadIndex+1)+"张图片");
			}  

			@Override
			public void onLoading(long total, long current, boolean isUploading) { 

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObj = new JSONObject(responseInfo.result);
					if (jsonObj != null) {
						if(jsonObj.getBoolean("success")){
							uploadFilesOnServer.add(jsonObj.getString("data"));
							// 全部图片上传完成后提交数据，否则继续上传下一张
							if(uploadFilesOnServer.size()==filesList.size()){
								commitData();
							}else{
								uploadFile(uploadIndex+1);
							}
						}else{
							promptManager.closeProgressDialog();
							ToastUtil.showToast("您的网络不稳定，请重试");
						}
					}  
				} catch (JSONException e1) {  
					promptManager.closeProgressDialog();
					ToastUtil.showToast("您的网络不稳定，请重试");
					e1.printStackTrace();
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
	public void onclickPickPhotoButton(View v){
		// At maxImage photos, the picker is not opened at all.
		if(filesList.size()>=maxImage){
			showToast("最多上传"+maxImage+"张照片");
			return;
		}
		//隐藏键盘
		if(getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
		}
		// The source-choice popup is built once; each choice dismisses it and then starts the
		// gallery or the camera.
		if(popPhoto==null){ 
			View view=LayoutInflater.from(this).inflate(R.layout.ui_choose_photo_way, null);  
			LinearLayout choose_photo=(LinearLayout)view.findViewById(R.id.choose_photo);
			LinearLayout take_photo=(LinearLayout)view.findViewById(R.id.take_photo);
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
			popPhoto = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, false); 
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

		// dim2 is shown under the popup, and the popup's dismiss listener hides it again.
		View dim2=findViewById(R.id.dim2);
		dim2.setVisibility(View.VISIBLE);
		popPhoto.showAtLocation(addImgBtn, Gravity.CENTER, 0, 0);
	}


}
