/*
 * Drives the account screens under Robolectric against a stub server that is started before each
 * test and stopped after it. Each test types into fields and clicks by id or by the shown text,
 * then waits for a toast, a finishing screen or a server record, because server replies arrive
 * after the click returns. Results are checked in three places: the screen, the server's store
 * (users, outbox, devices, uploads) and the login user kept on the device. A screen that another
 * screen starts is rebuilt from its intent, so extras arrive as in a real start.
 */
package com.lorvetix;

import static com.lorvetix.TestServer.awaitToast;
import static com.lorvetix.TestServer.toast;
import static com.lorvetix.TestServer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lorvetix.activity.ChangePwdActivity;
import com.lorvetix.activity.ForgetActivity;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.ProfileActivity;
import com.lorvetix.activity.RegisterActivity;
import com.lorvetix.activity.RegisterStatementActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.TabPublishActivity;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account: sign-up, login, the password by SMS and changed, the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Static so the static helpers user and lastSms reach the store; setUp replaces it for each
	 * test.
	 */
	static StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup() runs create, start, resume and visible, so views and listeners are ready before
		// the test clicks.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The screen the activity started, built from its intent. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Takes the next intent from the shadow's queue of started activities, so two calls in a
		// row look at two different starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Clicks the view showing the text (buttons wired by android:onClick have no id). */
	static void click(Activity screen, String text) {
		assertTrue(text, find(screen.getWindow().getDecorView(), text).performClick());
	}

	/**
	 * Searches depth first: the view itself, then each child in order, so the first match in
	 * layout order wins. Only TextViews, buttons included, that have a click listener and exactly
	 * this text count; a label with the same text but no listener is passed over.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static UserInfo stored() {
		// The login user AccountUtils keeps on the device; after a refused sign-up or login, the
		// tests expect its auth key to be "0".
		return AccountUtils.getLoginUser(RuntimeEnvironment.getApplication());
	}

	static JSONObject user(String phone) {
		return server.store.find("users", "phone", phone);
	}

	/** The six digits of the last SMS the server's outbox holds for the phone. */
	static String lastSms(String phone) {
		// Every outbox entry is read and the last one for the phone wins, so a resent code or
		// password replaces an earlier one.
		String text = null;
		for (Object o : server.store.list("outbox")) {
			if (((JSONObject) o).getString("phone").equals(phone)) {
				text = ((JSONObject) o).getString("text");
			}
		}
		// Takes the first run of six digits: a text such as "your code is 482913." yields
		// "482913", and seven digits in a row would yield their first six.
		Matcher digits = Pattern.compile("\\d{6}").matcher(text);
		assertTrue(digits.find());
		return digits.group();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void signUpWithTheSmsCode() throws Exception {
		TabMineActivity mine = start(TabMineActivity.class);
		click(mine, R.id.btnSignUp);
		RegisterActivity register = next(mine, RegisterActivity.class);
		click(register, "《注册协议》");
		RegisterStatementActivity statement = next(register, RegisterStatementActivity.class);
		WebView page = statement.findViewById(R.id.registState_WV);
		// The agreement may reach the web view after setup returns, so the test waits until the
		// shadow has recorded a loadDataWithBaseURL call.
		TestServer.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("注册即表示您同意"));

		signUp(register, "13900000009");
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals("新藏友", stored().getNickName());
		assertEquals("13900000009", server.store.userOrNull(stored().getAuthKey()).getString("phone"));
	}

	/** Signs up with the code the server's outbox holds for the phone, also shown on its /sms page. */
	static void signUp(RegisterActivity register, String phone) throws Exception {
		type(register, R.id.username_et, phone);
		// The phone is typed before a code is requested, because the server sends the code to the
		// phone in that field.
		click(register, R.id.send_verify);
		// The outbox is read only after the success toast, by which time the server has stored the
		// message.
		awaitToast("发送短信成功！");
		String code = lastSms(phone);
		assertTrue(get(Constants.IP + "/sms?phone=" + phone).contains(code));
		type(register, R.id.phone_verification, code);
		type(register, R.id.nickname_et, "新藏友");
		type(register, R.id.password_et, "abcdef");
		((CheckBox) register.findViewById(R.id.regist_checkbox)).setChecked(true);
		// Clicked by its text because the register button has no id; the agreement box is ticked
		// above, since otherwise the first check refuses.
		click(register, "注册");
		TestServer.await(register::isFinishing);
	}

	@Test
	public void signingUpReplacesAStoredUser() throws Exception {
		TestServer.logIn("13800000001", "123456");
		signUp(start(RegisterActivity.class), "13900000008");
		assertEquals("13900000008", stored().getPhone());
	}

	@Test
	public void signUpChecksItsFieldsAndTheServerRefuses() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		click(register, "注册");
		assertEquals("请您同意注册协议后再注册!", toast());
		((CheckBox) register.findViewById(R.id.regist_checkbox)).setChecked(true);
		// Each row fills one more field and expects the message for the next one. Fields keep
		// their earlier values, so the rows only pass in this order. For example, the second row
		// leaves nine digits, which fails the phone format; the third gives eleven, so the missing
		// code is reported next.
		String[][] steps = {{"username_et", "", "请填入手机号"}, {"username_et", "139000000", "请填入正确的手机号"},
				{"username_et", "13900000009", "请填入验证码"}, {"phone_verification", "123456", "请填入昵称"},
				{"nickname_et", "新藏友", "请填入密码"}, {"password_et", "abcde", "请填入6位以上密码"}};
		for (String[] step : steps) {
			// getIdentifier turns the id name in the row into its R.id value at run time.
			type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
			click(register, "注册");
			assertEquals(step[2], toast());
		}
		type(register, R.id.password_et, "abcdef");
		click(register, "注册");
		// The code 123456 was never sent, so the server refuses it and no login is stored.
		awaitToast("验证码错误");
		assertEquals("0", stored().getAuthKey());

		type(register, R.id.username_et, "13800000001");
		click(register, R.id.send_verify);
		awaitToast("手机号码已注册，不可重复注册！");
		click(register, "注册");
		awaitToast("手机号码已注册");
		// The outbox is still empty, so neither the wrong code nor the refusals for the registered
		// phone sent a message.
		assertEquals(0, server.store.list("outbox").size());
	}

	@Test
	public void loginStoresTheUser() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.username_et, "13800000001");
		type(login, R.id.password_et, "123456");
		click(login, R.id.btnLogin);
		TestServer.await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("张藏家", server.store.userOrNull(stored().getAuthKey()).getString("nickName"));
		TestServer.await(() -> server.store.find("devices", "userID", 1) != null);
	}

	@Test
	public void theMineTabAndThePublishFormLogInThroughTheSameCall() throws Exception {
		TabMineActivity mine = start(TabMineActivity.class);
		type(mine, R.id.username_et, "13800000002");
		type(mine, R.id.password_et, "123456");
		click(mine, R.id.btnLogin);
		TestServer.await(() -> mine.findViewById(R.id.minePage).getVisibility() == View.VISIBLE);
		assertEquals("李雅集", ((TextView) mine.findViewById(R.id.user_name)).getText().toString());
		assertEquals("13800000002", stored().getPhone());

		// Dropping the UserInfo table of the "scdx" database forgets the login just stored, so the
		// publish tab opens on its login page.
		DbUtils.create(mine, "scdx").dropTable(UserInfo.class);
		TabPublishActivity publish = start(TabPublishActivity.class);
		assertEquals(View.VISIBLE, publish.findViewById(R.id.login_page).getVisibility());
		type(publish, R.id.username_et, "13800000001");
		type(publish, R.id.password_et, "123456");
		click(publish, R.id.btnLogin);
		TestServer.await(() -> publish.findViewById(R.id.main_page).getVisibility() == View.VISIBLE);
		assertEquals("张氏书画馆", ((TextView) publish.findViewById(R.id.product_hall)).getText().toString());
		assertEquals(1, stored().getUserId());
	}

	@Test
	public void loginChecksItsFieldsAndAWrongPasswordIsTold() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// Each row holds a phone, a password and the message expected, from empty fields up to a
		// five-character password.
		String[][] steps = {{"", "", "请填入手机号"}, {"1", "", "请填入正确的手机号"}, {"13800000001", "", "密码不能为空"},
				{"13800000001", "12345", "密码6位以上"}};
		TestServer.refusedLogins(login, steps);
		// A six-character password passes the length check, so the refusal toast that follows
		// comes from the server.
		type(login, R.id.password_et, "654321");
		click(login, R.id.btnLogin);
		awaitToast("用户名或密码错误");
		assertEquals("0", stored().getAuthKey());
		// A reply without a result still ends the wait, for the login and the refresh after it.
		UserInfo user = new UserInfo();
		assertEquals(Boolean.FALSE, TestServer.answer(h -> new UserInfoEngine().login(h, user), TestServer.NO_RESULT));
		assertEquals(Boolean.FALSE, TestServer.answer(h -> new UserInfoEngine().getMineList(h, user), TestServer.NO_RESULT));
	}

	/**
	 * The new password arrives by SMS as six digits, which lastSms pulls out; a login with it is
	 * then accepted as user 2.
	 */
	@Test
	public void aForgottenPasswordComesBySms() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.btnForget);
		ForgetActivity forget = next(login, ForgetActivity.class);
		type(forget, R.id.username_et, "13800000002");
		click(forget, R.id.ok_btn);
		awaitToast("新密码已发送到手机，请查收。");
		assertTrue(forget.isFinishing());
		String password = lastSms("13800000002");
		assertEquals(2, TestServer.logIn("13800000002", password).getUserId());
	}

	@Test
	public void changePassword() throws Exception {
		TestServer.logIn("13800000001", "123456");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.pwdChange);
		ChangePwdActivity change = next(login, ChangePwdActivity.class);
		type(change, R.id.password_et, "123456");
		type(change, R.id.new_password_et, "qwerty");
		type(change, R.id.configpassword_et, "qwerty");
		click(change, R.id.ok_btn);
		awaitToast("密码修改成功");
		assertTrue(change.isFinishing());
		assertEquals("qwerty", user("13800000001").getString("password"));
	}

	@Test
	public void passwordChecksAndRefusals() throws Exception {
		ForgetActivity forget = start(ForgetActivity.class);
		click(forget, R.id.ok_btn);
		assertEquals("请填入手机号", toast());
		type(forget, R.id.username_et, "13900000000");
		click(forget, R.id.ok_btn);
		awaitToast("此手机号码未注册");
		type(forget, R.id.username_et, "13800000003");
		click(forget, R.id.ok_btn);
		awaitToast("新密码已发送到手机，请查收。");
		// A second request for the same phone right after the first is refused as too frequent,
		// even from a new screen.
		ForgetActivity again = start(ForgetActivity.class);
		type(again, R.id.username_et, "13800000003");
		click(again, R.id.ok_btn);
		awaitToast("短信发送频繁，请重试");

		TestServer.logIn("13800000001", "123456");
		ChangePwdActivity change = start(ChangePwdActivity.class);
		// Every row sets all three fields, so no value carries over. The checks run in a fixed
		// order: old password, new, confirmation, length, new equal to old, then a mismatch. The
		// fifth row passes the length check and so reaches the equality check.
		String[][] steps = {{"", "", "", "请输入密码"}, {"123456", "", "", "请输入新密码"}, {"123456", "abc", "", "请确认新密码"},
				{"123456", "abc", "abc", "密码6位以上"}, {"123456", "123456", "123456", "您的新旧密码相同"},
				{"123456", "qwerty", "qwertz", "新密码两次输入不一致"}};
		for (String[] step : steps) {
			type(change, R.id.password_et, step[0]);
			type(change, R.id.new_password_et, step[1]);
			type(change, R.id.configpassword_et, step[2]);
			click(change, R.id.ok_btn);
			assertEquals(step[3], toast());
		}
		// The new-password field still holds the last row's value, so only the old password is
		// wrong here and the server must refuse the change.
		type(change, R.id.password_et, "111111");
		type(change, R.id.configpassword_et, "qwerty");
		click(change, R.id.ok_btn);
		awaitToast("原密码错误");
		assertEquals("123456", user("13800000001").getString("password"));
	}

	/**
	 * On the mine tab, the view with id pwdChange opens the profile screen, whose fields come
	 * filled from the server's record.
	 */
	@Test
	public void profileEditsTheUser() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabMineActivity mine = start(TabMineActivity.class);
		click(mine, R.id.pwdChange);
		ProfileActivity profile = next(mine, ProfileActivity.class);
		assertEquals("zhang@example.com", ((TextView) profile.findViewById(R.id.emailEt)).getText().toString());
		type(profile, R.id.nickNameET, "");
		click(profile, R.id.submit_btn);
		assertEquals("请完善资料", toast());
		type(profile, R.id.mobileEt, "13800000002");
		type(profile, R.id.nickNameET, "张先生");
		click(profile, R.id.submit_btn);
		awaitToast("该手机号码已被使用");

		type(profile, R.id.mobileEt, "13800000011");
		((RadioButton) profile.findViewById(R.id.sex2)).setChecked(true);
		click(profile, R.id.submit_btn);
		TestServer.await(profile::isFinishing);
		JSONObject user = server.store.find("users", "userId", 1);
		assertEquals("张先生 13800000011 2", user.getString("nickName") + " " + user.getString("phone") + " " + user.getString("sex"));
		assertEquals("张先生", stored().getNickName());
	}

	@Test
	public void avatarIsUploadedAndServed() throws Exception {
		TestServer.logIn("13800000001", "123456");
		ProfileActivity profile = start(ProfileActivity.class);
		click(profile, R.id.user_logo);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.choose_photo).performClick();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ShadowActivity shadow = shadowOf(profile);
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals("luminous.ACTION_PICK", pick.intent.getAction());
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("single_path", photo.getPath()));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop returns its image as a Bitmap in the "data" extra, here scaled to 100 by 100.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createScaledBitmap(bitmap, 100, 100, false)));
		awaitToast("头像已更新");
		String head = server.store.find("users", "userId", 1).getString("headImage");
		assertTrue(head.startsWith("/upload/"));
		// read() returns -1 only at the end of the stream, so a value of 0 or more shows that the
		// served file has at least one byte.
		assertTrue(new URL(Constants.IP + head).openStream().read() >= 0);
		// With no server the upload fails, and says so.
		TestServer.stop();
		// Delivering the same crop result again starts another upload, this time with no server to
		// receive it.
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		awaitToast("服务器忙，请稍后重试!");
		// So does one answered by a page that is no JSON.
		TestServer.unreadableUploads();
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		awaitToast("服务器忙，请稍后重试!");
	}
}
