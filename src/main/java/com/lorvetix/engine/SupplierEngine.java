/*
 * Wraps the server's supplier, product, lease and gallery JSON-RPC methods at Constants.URL in two
 * calling styles. Methods that take a Handler build a Volley JsonRPCRequest and return it unsent.
 * When that request completes, a listener fills a per-call Bundle with a boolean under "result"
 * and, on success, a payload under "response", then passes both with a message code to
 * sendMessage. The remaining methods each create their own JSONRPCClient (protocol version 2,
 * Constants.CONNECTIONTIME as both timeouts), call the server synchronously and return parsed
 * beans, or null, false or an empty string when the call fails. Before reading any payload, every
 * method checks the reply with MyJSUtil.isSuccess.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.DemandLease;
import com.lorvetix.bean.Lease;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.bean.Supplier;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.io.Serializable;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond TAG. Each method builds its own params object, Bundle or client,
 * so concurrent calls do not share data.
 */
public class SupplierEngine extends BaseEngine {
	private String TAG = SupplierEngine.class.getSimpleName();

	/**
	 * Builds a GetInvestBalance request with empty params. On success the "data" object is stored
	 * in the bundle as its JSON text, not as a bean, so the receiver must parse the string itself.
	 * Both the success and the failure outcome are sent under the literal code 26.
	 */
	public JsonObjectRequest getInvestBalance(final Handler handler) {

		// Created per call and captured by both listeners, so one request's outcome is never mixed
		// with another's.
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "GetInvestBalance", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// The outer "result" field is read as a string and parsed again, so
							// the envelope is nested twice. For a response like
							// {"result":"{…,\"result\":{\"data\":{\"x\":1}}}"}, the inner reply
							// goes to isSuccess, and then {"x":1} is taken from its own "result".
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result").getJSONObject(
												"data");

								bundle.putSerializable("response",
										resultObj.toString());
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						// Sent after the try, so the success path and the caught-failure path each
						// deliver exactly one message.
						sendMessage(handler, bundle, 26);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP failures show the generic error toast and then report
						// false under the same code as a success. The receiver can tell the two
						// apart only by the boolean.
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, 26);
					}
				});
		return requset;
	}

	/**
	 * Same flow as getInvestBalance, but calls GetReimburseCollectCoin and reports under
	 * WHAT_REIMBURSE_COLLECT_COIN. The payload is again the "data" object as a JSON string.
	 */
	public JsonObjectRequest getReimburseCollectCoin(final Handler handler) {

		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "GetReimburseCollectCoin", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result").getJSONObject(
												"data");

								bundle.putSerializable("response",
										resultObj.toString());
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						sendMessage(handler, bundle, WHAT_REIMBURSE_COLLECT_COIN);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, WHAT_REIMBURSE_COLLECT_COIN);
					}
				});
		return requset;
	}

	/**
	 * Requests one page of reimbursement products. The argument order is pageSize then pageIndex,
	 * the reverse of the blocking list methods below. For pageSize 20 and pageIndex 1 the params
	 * become {"pageSize":20,"pageIndex":1}.
	 */
	public JsonObjectRequest getProductListByReimburse(final Handler handler, int pageSize, int pageIndex) {

		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		// For int values, org.json's put throws only on a null key, so this catch should not run.
		// If it did, the request would still be built with whatever fields were already added.
		try {
			parames.put("pageSize", pageSize);
			parames.put("pageIndex", pageIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "ProductListByReimburse", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result");
								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								}
								// Here "data" is an array. It is turned back into text so fastjson
								// can map each element to a ProductSupplier bean.
								JSONArray resultArray = resultObj
										.getJSONArray("data");
								String resultContent = resultArray.toString();
								List<ProductSupplier> result = JSON.parseArray(
										resultContent, ProductSupplier.class);
								// The cast is needed because putSerializable takes a Serializable,
								// while parseArray is declared to return a List.
								bundle.putSerializable("response",
										(Serializable) result);
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						// Reported under WHAT_GET_PRODUCT_LIST_BY_REIMBURSE on both success and
						// failure. The receiver reads the list from "response" only when "result"
						// is true.
						sendMessage(handler, bundle, WHAT_GET_PRODUCT_LIST_BY_REIMBURSE);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, WHAT_GET_PRODUCT_LIST_BY_REIMBURSE);
					}
				});
		return requset;
	}

	/**
	 * Identical to getProductListByReimburse, except that it calls ProductListByInvest and reports
	 * under the literal code 23.
	 */
	public JsonObjectRequest getProductListByInvest(final Handler handler, int pageSize, int pageIndex) {

		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("pageSize", pageSize);
			parames.put("pageIndex", pageIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "ProductListByInvest", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result");
								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								}
								JSONArray resultArray = resultObj
										.getJSONArray("data");
								String resultContent = resultArray.toString();
								List<ProductSupplier> result = JSON.parseArray(
										resultContent, ProductSupplier.class);
								bundle.putSerializable("response",
										(Serializable) result);
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						sendMessage(handler, bundle, 23);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, 23);
					}
				});
		return requset;
	}

	/**
	 * Loads one supplier's page by id and sends the caller's authKey with it. userInfo must be
	 * non-null: a NullPointerException from getAuthKey is not a JSONException, so it reaches the
	 * caller before any request is built.
	 */
	public JsonObjectRequest getSupplierBySupId(final Handler handler,
			int supplierId, UserInfo userInfo, int pageSize, int pageIndex) {

		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("supplierId", supplierId);
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("pageSize", pageSize);
			parames.put("pageIndex", pageIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "GetSupplierBySupId", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result");
								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								}else {
									// Unlike the product lists, the whole "result" object, not its
									// "data" array, is mapped onto a single SupplierList bean.
									String supplierList = resultObj.toString();
									SupplierList result = JSON.parseObject(supplierList, SupplierList.class);
									bundle.putSerializable("response",
											result);
									bundle.putBoolean("result", true);
								}
								
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						// Both outcomes use WHAT_GET_SUPPLIER_BY_SUP_ID. On success the bundle
						// carries the SupplierList bean itself rather than JSON text.
						sendMessage(handler, bundle, WHAT_GET_SUPPLIER_BY_SUP_ID);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, WHAT_GET_SUPPLIER_BY_SUP_ID);
					}
				});
		return requset;
	}

	/**
	 * Blocking call that returns the current user's supplier record, mapped from the whole
	 * "result" object. Because it does network I/O synchronously, it must run off the Android main
	 * thread.
	 */
	public SupplierList getSupplierByUId(UserInfo userInfo) {
		// A fresh client per call; CONNECTIONTIME bounds both the connect phase and each socket
		// read.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			// The synchronous call returns the reply object directly, so unlike the Volley methods
			// there is no string-wrapped "result" to parse a second time.
			JSONObject jsonObj = client.callJSONObject("GetSupplierByUId",
					parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				String resultContent = resultObj.toString();
				SupplierList list = JSON.parseObject(resultContent,
						SupplierList.class);
				LogUtil.info("result=result=" + list);
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends the Supplier bean together with the authKey. Returns true only when isSuccess accepts
	 * the reply; nothing else in the reply is read.
	 */
	public boolean updateSupplierInfo(UserInfo userInfo, Supplier supplier) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			// The Supplier bean is put in as a JSON object of its fields, under the capitalised
			// key "Supplier", which is the name the server method receives.
			parames.put("Supplier", new JSONObject(JSON.toJSONString(supplier)));
			JSONObject jsonObj = client.callJSONObject(
					"UpdateSupplierInfo", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				boolean result = true;
				LogUtil.info("result=result=" + result);
				return result;
			}
		} catch (Exception e) {
			// Any exception, including failed serialisation of the bean, turns into a false
			// return, so false does not show whether the server was reached.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns one page of the user's favourite suppliers, mapped from the "data" array. Here the
	 * arguments are pageIndex then pageSize, and null means the call failed or the reply was not
	 * successful.
	 */
	public List<SupplierList> getMyFavoriteSupplier(UserInfo userInfo,
			int pageIndex, int pageSize) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject(
					"GetMyFavoriteSupplier", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray resultArray = resultObj.getJSONArray("data");
				String resultContent = resultArray.toString();
				List<SupplierList> list = JSON.parseArray(resultContent,
						SupplierList.class);
				LogUtil.info("result=result=" + list);
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends DoSupplierFav for supplierId with the user's authKey. Only the success flag is
	 * reported, and the bundle never gets a "response" entry, so receivers must not read one.
	 */
	public JsonObjectRequest doSupplierFav(final Handler handler,
			UserInfo userInfo, int supplierId) {

		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("supplierId", supplierId);
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "DoSupplierFav", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						// The outcome is signalled only by the boolean under WHAT_DO_SUPPLIER_FAV.
						sendMessage(handler, bundle, WHAT_DO_SUPPLIER_FAV);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, WHAT_DO_SUPPLIER_FAV);
					}
				});
		return requset;
	}

	/**
	 * Searches suppliers by name and sends no authKey. A null supplierName leaves the key out,
	 * because JSONObject.put with a null value removes the mapping.
	 */
	public List<SupplierList> getSupplierBySupName(String supplierName,
			int pageIndex, int pageSize) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("supplierName", supplierName);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject(
					"GetSupplierBySupName", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray resultArray = resultObj.getJSONArray("data");
				String resultContent = resultArray.toString();
				List<SupplierList> list = JSON.parseArray(resultContent,
						SupplierList.class);
				LogUtil.info("result=result=" + list);
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a page of the latest suppliers. The local result starts as null and is assigned only
	 * on success, so a failed check and a caught exception both return null. categoryId travels
	 * under the key "cid", alongside storeGroup.
	 */
	public List<SupplierList> getSuppliersLatestList(int pageIndex,
			int pageSize, int categoryId, int storeGroup) {
		List<SupplierList> result = null;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			parames.put("cid", categoryId);
			parames.put("storeGroup", storeGroup);
			JSONObject jsonObj = client.callJSONObject(
					"SuppliersLatestList", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray resultArray = resultObj.getJSONArray("data");
				String resultContent = resultArray.toString();
				result = JSON.parseArray(resultContent, SupplierList.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches a page of commended suppliers through the same envelope. Only the "data" array is
	 * mapped, and a missing "data" key throws inside the try, which gives a null return.
	 */
	public List<SupplierList> getSuppliersCommendList(int pageIndex, int pageSize) {
		List<SupplierList> result = null;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject(
					"SuppliersCommendList", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() >= 0) {
					JSONArray resultArray = resultObj.getJSONArray("data");
					String resultContent = resultArray.toString();
					result = JSON.parseArray(resultContent, SupplierList.class);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same pattern for the GetLTZG method, mapping its "data" array to SupplierList beans and
	 * returning null on any failure.
	 */
	public List<SupplierList> get3DHallList(int pageIndex, int pageSize) {
		List<SupplierList> result = null;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject("GetLTZG", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() >= 0) {
					JSONArray resultArray = resultObj.getJSONArray("data");
					String resultContent = resultArray.toString();
					result = JSON.parseArray(resultContent, SupplierList.class);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Maps the "data" array of ProductListByLease to Lease beans, returning null when the call or
	 * the success check fails.
	 */
	public List<Lease> getProductListByLease(int pageIndex, int pageSize) {
		List<Lease> result = null;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject(
					"ProductListByLease", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray resultArray = resultObj.getJSONArray("data");
				String resultContent = resultArray.toString();
				result = JSON.parseArray(resultContent, Lease.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same as getProductListByLease, but calls ProductListByInquiry and maps the elements to
	 * DemandLease beans.
	 */
	public List<DemandLease> getProductListByInquiry(int pageIndex, int pageSize) {
		List<DemandLease> result = null;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		try {
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject(
					"ProductListByInquiry", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray resultArray = resultObj.getJSONArray("data");
				String resultContent = resultArray.toString();
				result = JSON.parseArray(resultContent, DemandLease.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Asynchronous load of the user's own gallery. Both supplierId and authKey come from userInfo,
	 * so the caller passes no separate id. The whole "result" object becomes one SupplierList in
	 * the bundle, reported under WHAT_LOAD_SUPPLIER_GALLERY.
	 */
	public JsonObjectRequest LoadSupplierGallery(final Handler handler, final UserInfo userInfo){
		
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("supplierId", userInfo.getSupplierId());
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, "LoadSupplierGallery", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject reply = new JSONObject(response
									.getString("result"));
							if (reply != null
									&& MyJSUtil.isSuccess(reply)) {
								JSONObject resultObj = reply
										.getJSONObject("result");
								
								SupplierList result = JSON.parseObject(resultObj.toString(), SupplierList.class);
								bundle.putSerializable("response",
										result);
								bundle.putBoolean("result", true);
							} else {

								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}

						sendMessage(handler, bundle, WHAT_LOAD_SUPPLIER_GALLERY);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);

						sendMessage(handler, bundle, WHAT_LOAD_SUPPLIER_GALLERY);
					}
				});
		return requset;
	}
	/**
	 * Blocking update of the user's shop profile. Fields are copied one by one from supplierList
	 * into keys whose names and mixed capitalisation go to the server exactly as written.
	 * supplierId and authKey come from user, not from the bean.
	 */
	public String updateSupplierGallery(UserInfo user,SupplierList supplierList) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);

		JSONObject parames = new JSONObject();
		// Starts empty so that any path which assigns nothing still returns a non-null string.
		String result="";
		try {
			parames.put("authKey", user.getAuthKey());
			parames.put("supplierId", user.getSupplierId());
			parames.put("ShopName", supplierList.getShopName());
			parames.put("shopStatus", supplierList.getShopStatus());
			parames.put("IntroductionTxt", supplierList.getIntroduction());
			parames.put("logoPath", supplierList.getLogo());
			parames.put("backgroundPath", supplierList.getBackgroundPic());
			parames.put("telPhone", supplierList.getTelPhone());
			parames.put("cid", supplierList.getCategoryId());
			JSONObject jsonObj = client.callJSONObject("UpdateSupplierGallery",
					parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				// This fixed literal is returned only when isSuccess passes. Callers can therefore
				// tell success from a server message by comparing against it.
				result= "成功";
			}else {
				// on failure the server's message is returned to the caller
				result=jsonObj.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An empty string marks a local or network exception, separate from both the success
			// literal and a server-supplied message.
			result="";
		}

		return result;
	}
}
