/*
 * Login screen: validates the typed phone number and password, sends them through UserInfoEngine,
 * and handles the reply on a Handler keyed by message code. A successful login replaces the
 * locally stored UserInfo in the "scdx" database, updates the push ID, returns RESULT_OK and
 * closes. Registration is started for a result, so a successful sign-up also closes this screen.
 * Requests are tagged with TAG and cancelled in onStop; buttons open the settings,
 * change-password, forgot-password and feedback screens.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity {

    static LoginActivity activity;
    public String TAG = LoginActivity.class.getSimpleName();
    PopupWindow popPhoto;
    DisplayImageOptions imgOptions_Rounded = null;
    /**
     * These fields are filled by ViewUtils.inject in initCreate, which must run after
     * setContentView; before that they are null.
     */
    @ViewInject(R.id.username_et)
    private EditText username_et;
    @ViewInject(R.id.password_et)
    private EditText password_et;
    @ViewInject(R.id.btnLogin)
    private Button btnLogin;
    @ViewInject(R.id.btnSignUp)
    private Button btnSignUp;
    @ViewInject(R.id.login_page)
    private LinearLayout login_page;
    @ViewInject(R.id.minePage)
    private LinearLayout minePage;
    @ViewInject(R.id.user_logo)
    private ImageButton user_logo;
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.user_myFavSupplier)
    private TextView user_myFavSupplier;
    @ViewInject(R.id.user_myProducts)
    private TextView user_myProducts;
    @ViewInject(R.id.user_myFavProducts)
    private TextView user_myFavProducts;
    @ViewInject(R.id.pwdChange)
    private Button pwdChange;
    @ViewInject(R.id.settingBtn)
    private ImageButton settingBtn;
    /*----------------------------------------------------------handler区域开始----------------------------------------------------------*/
    Handler handler = new Handler() {
        // Code 20 carries the login result and 18 the data from refreshData; other codes are
        // ignored.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20:
                    callbackLogin(msg);
                    break;
                case 18:
                    callbackGetMine(msg);
                    break;
            }
        }
    };

    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @OnClick(R.id.btnSignUp)
    public void clickBtnSignUp(View view) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        // The request code 1 is not checked when the result comes back; any RESULT_OK from
        // registration closes this screen too.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closing on RESULT_OK passes a successful sign-up back up the stack, the same way
        // callbackLogin does.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @OnClick(R.id.settingBtn)
    private void gotoSetting(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.pwdChange)
    private void pwdChange(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ChangePwdActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.btnForget)
    private void onclicBtnForget(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @OnClick(R.id.btnLogin)
    public void onClickLogin(View view) {
        // The keyboard is hidden before validation, so it closes whichever check fails.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password_et.getWindowToken(), 0);
        String username = username_et.getText().toString().trim();
        String password = password_et.getText().toString().trim();
        // Checks run in order and only the first failure shows a toast, e.g. username "138…" with
        // password "abc12" (5 characters after trimming) shows the 6-character message; both
        // fields are trimmed, so spaces never count towards a length.
        if (StringUtils.isBlank(username)) {
            promptManager.showToast("请填入手机号");
        } else if (username.length() < 2) {
            promptManager.showToast("请填入正确的手机号");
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

    /**
     * Only the feedback button is handled; clicks from any other view id fall through the switch
     * and do nothing.
     */
    public void clickButton(View view) {
        switch (view.getId()) {
            case R.id.feedbackBtn:
                Intent intent = new Intent();
                intent.setClass(this, FeedBackActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling by TAG on stop drops pending login and profile requests, so their responses
        // are not delivered after the user leaves.
        AppController.getInstance().cancelRequests(TAG);
    }

    @Override
    protected void initCreate() {
        // Injection needs the layout inflated first, because it looks up each @ViewInject id in
        // the content view.
        setContentView(R.layout.ui_login);
        ViewUtils.inject(this);
        login_page.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the shared user field as it is when called; the reply arrives as message 18.
     */
    public void refreshData() {
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest request = engine.getMineList(handler, user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    public void callbackGetMine(android.os.Message msg) {
        UserInfo userInfo = (UserInfo) msg.getData().getSerializable("response");
        if (userInfo != null) {
            // Dropping the table before saving keeps at most one UserInfo row; a null response
            // leaves the database as it was.
            DbUtils db = DbUtils.create(this.getApplicationContext(), "scdx");
            try {
                db.dropTable(UserInfo.class);
                db.saveOrUpdate(userInfo);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 功  能： 登陆
     *
     * @param msg
     */
    private void callbackLogin(android.os.Message msg) {
        // On failure, or a success with no user, nothing is shown and the screen stays open for
        // another try.
        boolean result = msg.getData().getBoolean("result");
        if (result) {
            user = (UserInfo) msg.getData().getSerializable("response");
            if (user != null) {
                DbUtils db = DbUtils.create(this.getApplicationContext(), "scdx");
                try {
                    db.dropTable(UserInfo.class);
                    db.saveOrUpdate(user);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // The push ID is updated only after the user has been written locally; DB errors
                // are printed and do not stop the login from completing.
                AccountUtils.updateJPushID(user.getUserId());
                setResult(RESULT_OK);
                finish();
            }
        }
    }


    /*----------------------------------------------------------callback区域结束----------------------------------------------------------*/

    /**
     * 功  能： 登陆
     *
     * @param userInfo
     */
    private void getServiceLoginInfo(UserInfo userInfo) {
        // The UserInfo holds only the trimmed username and password; the reply comes back as
        // message 20.
        UserInfoEngine engine = new UserInfoEngine();
        JsonObjectRequest request = engine.login(handler, userInfo);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

}
