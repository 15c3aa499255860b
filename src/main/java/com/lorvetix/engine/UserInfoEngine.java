/*
 * Wraps the account-related JSON-RPC calls to Constants.URL, in two styles. Blocking methods
 * create a fresh JSONRPCClient per call, wait up to Constants.CONNECTIONTIME for connect and for
 * read, and reduce the reply to a value, a default or null. Volley methods build a JsonRPCRequest
 * whose listeners fill one captured Bundle and pass it to the inherited sendMessage with a WHAT_
 * code. Five of those return the request unqueued for the caller to submit, while logoutWeb and
 * updateJPushID enqueue through AppController themselves. Both styles treat a reply as good only
 * when MyJSUtil.isSuccess accepts it.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorvetix.R;
import com.lorvetix.bean.Integral;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.bean.Version;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method builds its own client, parameters and Bundle, so calls
 * share no data and need no particular order.
 */
public class UserInfoEngine extends BaseEngine {

    /**
     * Log tag taken from the simple class name; only logoutWeb writes with it.
     */
    public static String TAG = UserInfoEngine.class.getSimpleName();

    /**
     * 返意见反馈
     */
    public boolean getServiceFeedBack(String authKey, String telephone, String email,
                                      String content) {
        // Stays false unless the reply passes MyJSUtil.isSuccess; network, timeout and JSON errors
        // are caught below and also yield false.
        boolean result = false;
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        // Connect and read share one timeout constant. The call is synchronous, so a slow server
        // holds the calling thread until a timeout, and these blocking methods belong off the UI
        // thread.
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            parames.put("authKey", authKey);
            parames.put("telephone", telephone);
            parames.put("email", email);
            parames.put("content", content);
            // Keys go out verbatim as LiveMessage parameters, so renaming one changes what the
            // server receives.
            JSONObject jsonObj = client.callJSONObject("LiveMessage", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                result = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     *注册声明
     */
    public String getServiceRegistStateMent() {
        // The default is a one-space string, returned when the call throws or the reply is not
        // successful, so a failure never shows up as null.
        String result =" ";
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            // registerStatement takes no arguments, so an empty params object is sent.
            JSONObject jsonObj = client.callJSONObject("registerStatement", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                // If the reply has no result field, getString throws JSONException and the
                // one-space default is kept.
                String resultText = jsonObj.getString("result");
                result=resultText;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回学生信息
     */
    public UserInfo getServiceUserInfo(int userId) {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);

        JSONObject parames = new JSONObject();
        try {
            // The key is spelled UserId here but userId in getServiceIntegral; each remote method
            // gets its own spelling.
            parames.put("UserId", userId);
            JSONObject jsonObj = client.callJSONObject("GetUserInfo", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                // result holds the user as JSON text, which fastjson maps onto UserInfo. A parse
                // failure is caught and yields null, the same as a non-success reply.
                String resultContent = jsonObj.getString("result");

                UserInfo result = JSON.parseObject(resultContent, UserInfo.class);
                LogUtil.info("result=result=" + result);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * 返回信息
     */
    public JSONObject getServiceRegistInfo(UserInfo userInfo,String verify) {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        JSONObject jsonObj = null;
        try {
            // A null userInfo throws NullPointerException here, which the catch swallows, so the
            // method returns null.
            parames.put("Password", userInfo.getPassword());
            parames.put("NickName", userInfo.getNickName());
            parames.put("Phone", userInfo.getPhone());
            parames.put("smsCheckCode",verify);
            // The raw reply is returned without an isSuccess check, so the caller decides success.
            // Any exception leaves jsonObj null.
            jsonObj = client.callJSONObject("RegisterUser", parames);

                return jsonObj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
    /**
     * 返回信息
     */
    public JsonObjectRequest getServiceRegistInfo(final Handler handler, UserInfo userInfo, String verify) {
        // 请求绑定
        final Bundle bundle = new Bundle();
        // Same RegisterUser parameters as the blocking overload. A JSONException while filling
        // them is only printed, and the request still goes out with whatever keys were set.
        JSONObject parames = new JSONObject();
        try {
            parames.put("Password", userInfo.getPassword());

            parames.put("NickName", userInfo.getNickName());
            parames.put("Phone", userInfo.getPhone());
            parames.put("smsCheckCode",verify);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned, not queued. Both listeners write into the bundle captured above, and every
        // delivery ends in exactly one WHAT_GET_SERVICE_REGIST_INFO message.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "RegisterUser",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // The envelope's result is JSON text for an object. It is reparsed and
                            // passed on as a string under response, with result true, whatever
                            // that object says, since no isSuccess test is made. If result is
                            // missing or not an object, only result=false is sent.
                            JSONObject reply = new JSONObject(response.getString("result"));
                            bundle.putString("response", reply.toString());
                            bundle.putBoolean("result", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                        }
                        sendMessage(handler, bundle, WHAT_GET_SERVICE_REGIST_INFO);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors show the generic error toast and still send the message, so the
                // receiver hears back once per request.
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_SERVICE_REGIST_INFO);
            }
        });
        return requset;
    }

    /**
     * 发送验证码
     */
    public int sendVerify(String phone){
        Boolean resultText=false;
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        // Returns 0 when the call throws or the reply is not successful. Otherwise it returns the
        // integer in result; a result that cannot be read as an int throws and also leaves 0.
        int  result = 0;
        try {
            parames.put("phone",phone);
            JSONObject jsonObj = client.callJSONObject("SendSMS", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)){
                result= jsonObj.getInt("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 忘记密码
     */
    public Integer forgetPassword(String phone){
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        // Unlike sendVerify, the failure default here is -1. The Integer return is never null
        // because this int is autoboxed.
        int  result = -1;
        try {
            parames.put("phone",phone);
            JSONObject jsonObj = client.callJSONObject("FindPwdBySMS", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)){
                result = jsonObj.getInt("result");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 注销
     */
    public boolean getServiceLogOut(UserInfo userInfo) {
        boolean result = false;
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            // Only the authKey is sent; a null userInfo throws inside the try and gives false.
            parames.put("authKey",userInfo.getAuthKey() );
            JSONObject jsonObj = client.callJSONObject("LogOut", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)){
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 检测版本的更新
     */
    public Version getServiceVersion() {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);

        JSONObject parames = new JSONObject();
        try {

            // GetServiceVersion takes no arguments. The result JSON is mapped onto Version, and
            // null means the call failed or the reply was not successful.
            JSONObject jsonObj = client.callJSONObject("GetServiceVersion", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                String resultContent = jsonObj.getString("result");

                return JSON.parseObject(resultContent, Version.class);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    /**
     * 修改密码
     */
    public JsonObjectRequest getServiceChangePassword(final Handler handler, UserInfo userInfo) {
        // 请求绑定
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        try {
            // The key is lowercase password here, unlike Password in login and registration. The
            // current password comes from getPassword and the new one from getNewpassword, so both
            // must be set on the bean first.
            parames.put("password", userInfo.getPassword());
            parames.put("NewPassword", userInfo.getNewpassword());
            parames.put("authKey", userInfo.getAuthKey());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned unqueued. Success and error each send exactly one
        // WHAT_GET_SERVICE_CHANGE_PASSWORD message built from the shared bundle.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "ChangePassword",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // As in registration, the nested result object goes out as a string
                            // under response with result true, without a success test. A missing
                            // or non-object result sets result to false.
                            JSONObject reply = new JSONObject(response.getString("result"));
                            bundle.putString("response", reply.toString());
                            bundle.putBoolean("result", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                        }
                        sendMessage(handler, bundle, WHAT_GET_SERVICE_CHANGE_PASSWORD);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_SERVICE_CHANGE_PASSWORD);
            }
        });
        return requset;
    }


    /**
     * 积分
     */
    public List<Integral> getServiceIntegral(int userId,int pageIndex,int pageNum) {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        // There are three outcomes. A successful reply gives the parsed list, a non-success reply
        // gives this empty list, and any exception, including a network failure, gives null, so
        // callers must treat null apart from empty.
        List<Integral> integralList = new ArrayList<Integral>();
        try {
            // Paging values are sent exactly as given, without range checks.
            parames.put("userId",userId);
            parames.put("pageIndex",pageIndex);
            parames.put("pageNum",pageNum);
            JSONObject jsonObj = client.callJSONObject("myintegral", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)){
                String resultContent = jsonObj.getString("result");
                // fastjson maps each element of the result array onto an Integral.
                integralList =  JSON.parseArray(resultContent, Integral.class);
                return integralList;
            }
            else
                return integralList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新用户
     */
    public JsonObjectRequest updatePerson(final Handler handler, final UserInfo userInfo) {
        // 请求绑定
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        try {
                // A getter that returns null leaves its key out, since org.json's put removes the
                // mapping for a null value.
                parames.put("Phone", userInfo.getPhone());
                parames.put("Email", userInfo.getEmail());
                parames.put("NickName", userInfo.getNickName());
                parames.put("Sex", userInfo.getSex());
                parames.put("authKey", userInfo.getAuthKey());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "UpdateUserInfo",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONObject reply = new JSONObject(response.getString("result"));
                            // Here result is a String: the fixed text 成功 on success, or the
                            // server's own result text on rejection. After a JSON or transport
                            // error it is the boolean false, so the receiver must check its type
                            // before reading it.
                            if (reply != null && MyJSUtil.isSuccess(reply)) {
                                bundle.putString("result", "成功");
                            } else {

                                // If the rejected reply has no result field, getString throws and
                                // the catch below stores false.
                                bundle.putString("result", reply.getString("result"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                        }
                        sendMessage(handler, bundle, WHAT_UPDATE_PERSON);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_UPDATE_PERSON);
            }
        });
        return requset;
    }


    /** 修改用户头像
     */
    public boolean updateUserHead(UserInfo userInfo, String fileName) {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();

        try {
            parames.put("fileName", fileName);
            parames.put("authKey",userInfo.getAuthKey());
            LogUtil.info(userInfo.toString());
            // Returns true only when UpdateGravatar succeeds; any exception, including a null
            // userInfo, gives false.
            JSONObject jsonObj = client.callJSONObject("UpdateGravatar", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 退出登录web端
     */
    public void  logoutWeb(){
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        // A plain GET to Constants.logoutWeb. The response body is only logged, errors are
        // ignored, and the caller receives no result.
        StringRequest requset = new StringRequest(Request.Method.GET, Constants.logoutWeb,
                               new Response.Listener<String>() {
                                   @Override
                                   public void onResponse(String  response) {
                                       Log.d(TAG,response);

                                   }
                               }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Added to AppController's shared queue, so the request runs asynchronously and this
        // method returns at once.
        AppController.getInstance().addToRequestQueue(requset);
    }


    /**
     * Reports userID, deviceID and the push registrationID to UsersDevices, with os fixed to
     * android and the version under the key verson. The request is queued here and nothing is
     * returned or sent back to the caller.
     */
    public void updateJPushID( int userID,String deviceID,final  String registrationID ,String version) {
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        try {
            parames.put("deviceID", deviceID);
            parames.put("registrationID", registrationID);
            parames.put("userID", userID);
            parames.put("os", "android");
            parames.put("verson", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException while filling params is only printed; the request is still sent with the
        // keys already set.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "UsersDevices",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONObject reply = new JSONObject(response.getString("result"));
                            if (reply != null && MyJSUtil.isSuccess(reply)) {
                                String result =reply.getString("result");
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        AppController.getInstance().addToRequestQueue(requset);

    }

    /**
     * 登录
     */
    public JsonObjectRequest login(final Handler handler, UserInfo userInfo) {
        // 请求绑定
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        try {
            // Login sends UserName, where registration and profile updates send Phone.
            parames.put("UserName", userInfo.getUserName());
            parames.put("Password", userInfo.getPassword());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned unqueued. Success, rejection, parse error and transport error each send exactly
        // one WHAT_LOGIN message with the shared bundle.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "Login",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // There are two levels of result. The envelope's result is JSON text
                            // for an object, and when that object passes isSuccess its own result
                            // holds the user. For example, with an inner result of
                            // {"UserName":"a"}, the handler gets a UserInfo parsed from that text
                            // under response, plus result true.
                            JSONObject reply = new JSONObject(response.getString("result"));
                            if (reply != null && MyJSUtil.isSuccess(reply)) {
                                String resultContent = reply.getString("result");

                                UserInfo result = JSON.parseObject(resultContent, UserInfo.class);

                                // putSerializable needs UserInfo to implement Serializable for the
                                // user object to travel in the bundle.
                                bundle.putSerializable("response", result);
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                                // On rejection the server's result text is toasted; optString does
                                // not throw when the field is missing, so the message below is
                                // still sent.
                                ToastUtil.showToast(reply.optString("result"));
                            }
                            sendMessage(handler, bundle, WHAT_LOGIN);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                            sendMessage(handler, bundle, WHAT_LOGIN);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_LOGIN);
            }
        });
        return requset;
    }

    /**
     * 登录之后返回数据
     *
     */
    public JsonObjectRequest getMineList(final Handler handler, UserInfo userInfo) {
        // 请求绑定
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();
        try {
            // Only authKey is sent, so the bean must already hold one; a null key leaves params
            // empty.
            parames.put("authKey", userInfo.getAuthKey());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "GetMineList",
                parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Parses the same two levels as login and puts a UserInfo under
                            // response. Unlike login, a rejection sets result to false without a
                            // toast.
                            JSONObject reply = new JSONObject(response.getString("result"));
                            if (reply != null && MyJSUtil.isSuccess(reply)) {
                                String resultContent = reply.getString("result");

                                UserInfo result = JSON.parseObject(resultContent, UserInfo.class);

                                bundle.putSerializable("response", result);
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                            }
                            sendMessage(handler, bundle, WHAT_GET_MINE_LIST);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                            sendMessage(handler, bundle, WHAT_GET_MINE_LIST);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors toast and still send WHAT_GET_MINE_LIST, so the handler gets
                // one message per request.
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_MINE_LIST);
            }
        });
        return requset;
    }

}
