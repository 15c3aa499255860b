/*
 * Builds JSON-RPC calls to the server at Constants.URL for product details, searches, orders,
 * publishing, favourites, edits and deletion. Handler-based methods return a JsonRPCRequest and
 * send nothing themselves; the caller has to add it to a Volley queue. When the reply arrives, its
 * listeners unwrap the "result" string, fill one shared Bundle with a boolean "result" plus any
 * payload, and post it through BaseEngine.sendMessage with a message code. The other methods
 * create a JSONRPCClient for each call and block the calling thread until the reply arrives, then
 * return the parsed value or a fallback of "", null or false. listToString joins image lists with
 * "|" into the prodImgsArr parameter used by the publish and edit calls.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.DemandLease;
import com.lorvetix.bean.Lease;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.bean.ProductRz;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.bean.ProvideProduct;
import com.lorvetix.bean.RequestProduct;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品相关
 */
public class ProductsEngine extends BaseEngine {

	public JsonObjectRequest getProductDetailByLease(final Handler handler,
			int ieid, UserInfo userInfo) {
		// Declared final so both anonymous listeners can reach it; whichever listener Volley calls
		// fills and posts this same Bundle.
		final Bundle bundle = new Bundle();

		// A failed put is only printed, so the request is still built with whatever keys were
		// added before the failure.
		JSONObject parames = new JSONObject();
		try {
			parames.put("ieid", ieid);
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"ProductDetailByLease", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The reply's "result" field is read as a string and parsed again into
							// an object, whose own "result" holds the payload. For example,
							// {"result":"{...,\"result\":{\"product\":{...}}}"} becomes the inner
							// object, and "product" is then taken from its "result".
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							// If isSuccess is false nothing is put, so the handler gets a Bundle
							// with no "result" key and Bundle.getBoolean reads it as false.
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								// getJSONObject throws when "result" or "product" is missing; the
								// catch then reports false under the same code.
								JSONObject resultObj = jsonObj.getJSONObject(
										"result").getJSONObject("product");
								String resultContent = resultObj.toString();
								Product product = JSON.parseObject(
										resultContent, Product.class);
								Map<String, Object> result = new HashMap<String, Object>();
								result.put("product", product);

								// A HashMap is Serializable, which is what lets the map go into
								// the Bundle under "response" with the Product under the key
								// "product".
								bundle.putSerializable("response",
										(Serializable) result);

								bundle.putBoolean("result", true);

							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						// Runs after the try/catch, so success, a non-success reply and a JSON
						// error each end in exactly one message with code 10.
						sendMessage(handler, bundle, 10);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures, timeouts and HTTP error statuses show the
						// R.string.error toast and report false with the same code as the success
						// path. That way the handler gets one message per request in every case.
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, 10);
					}
				});
		return requset;
	}

	public JsonObjectRequest getProductByProId(final Handler handler,
			int productId, UserInfo userInfo) {
		// Asks ProductDetail for one product by id and returns the product together with its
		// review data.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("productId", productId);
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"ProductDetail", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));

							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");
								String _product = resultObj.getJSONObject(
										"product").toString();
								// Both "product" and "productreview" are required. If the review
								// object is missing, getJSONObject throws and the whole call
								// reports false even though the product itself arrived.
								String _productReview = resultObj.getJSONObject(
										"productreview").toString();
								Map<String, Object> result = new HashMap<String, Object>();
								Product product = JSON.parseObject(_product,
										Product.class);
								ProductReview productReview = JSON.parseObject(
										_productReview, ProductReview.class);
								result.put("product", product);
								// The map key is "productReview" in camel case, while the wire key
								// is "productreview"; handlers must read the map key.
								result.put("productReview", productReview);

								bundle.putSerializable("response",
										(Serializable) result);
								bundle.putBoolean("result", true);

							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						sendMessage(handler, bundle, WHAT_GET_PRODUCT_BY_PRO_ID);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_GET_PRODUCT_BY_PRO_ID);
					}
				});
		return requset;
	}

	/**
	 * 预定企服
	 * 
	 * @param sfid
	 * @param proid
	 * @param phone
	 * @param contact
	 * @param remark
	 * @param userInfo
	 * @return
	 */
	public JsonObjectRequest bookQF(final Handler handler, int sfid,
			int proid, String phone, String contact, String remark,
			UserInfo userInfo) {
		// Sends a reservation to OrderByReimburseAdd with sfid, proid, contact details and
		// authKey. On success the Bundle holds "result" true and the server's "message" text.
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("proid", proid);
			parames.put("sfid", sfid);
			parames.put("phone", phone);
			parames.put("contact", contact);
			parames.put("remark", remark);
			parames.put("authKey", userInfo.getAuthKey());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"OrderByReimburseAdd", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");
								// A success reply without a "message" string throws here, so the
								// handler sees false even though isSuccess passed.
								String message = resultObj.getString("message");

								bundle.putBoolean("result", true);
								bundle.putString("message", message);

							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						// The same message code WHAT_BOOK_QF is used for both outcomes; handlers
						// tell them apart by the "result" flag.
						sendMessage(handler, bundle, WHAT_BOOK_QF);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_BOOK_QF);
					}
				});
		return requset;
	}

	/**
	 * 投资
	 * 
	 * @param ipid
	 * @param proid
	 * @param phone
	 * @param contact
	 * @param remark
	 * @param userInfo
	 * @return
	 */
	public JsonObjectRequest bookTZ(final Handler handler, int ipid,
			int proid, String phone, String contact, String remark,
			UserInfo userInfo) {
		// Works like bookQF but posts to OrderByInvestAdd with ipid in place of sfid, and reports
		// under the literal code 24 instead of a named constant.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("proid", proid);
			parames.put("ipid", ipid);
			parames.put("phone", phone);
			parames.put("contact", contact);
			parames.put("remark", remark);
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"OrderByInvestAdd", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");
								String message = resultObj.getString("message");

								bundle.putBoolean("result", true);
								bundle.putString("message", message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						// 24 is sent from both listeners, so any handler for this request has to
						// match that literal value.
						sendMessage(handler, bundle, 24);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, 24);
					}
				});
		return requset;
	}

	/**
	 * 搜索产品
	 */
	public JsonObjectRequest getProductsByProName(final Handler handler,
			String productName, int pageIndex, int pageSize) {
		// Searches by name without authKey. pageIndex and pageSize go to the server unchanged, so
		// the server decides how pages are numbered and how large they can be.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("productName", productName);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"GetProductsByProName", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							// A non-success reply leaves "result" unset, which a handler reads as
							// false.
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");

								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								} else {
									// An empty "data" array yields an empty list with "result"
									// true. A missing "data" key throws and yields false.
									JSONArray resultArray = resultObj
											.getJSONArray("data");
									String resultContent = resultArray
											.toString();
									// fastjson maps each array element onto ProductSupplier by
									// field name. The list is then stored under "response", and
									// the cast relies on the returned list being Serializable.
									List<ProductSupplier> result = JSON
											.parseArray(resultContent,
													ProductSupplier.class);
									bundle.putSerializable("response",
											(Serializable) result);
									bundle.putBoolean("result", true);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						sendMessage(handler, bundle, WHAT_GET_PRODUCT_BY_PRONAME);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_GET_PRODUCT_BY_PRONAME);
					}
				});
		return requset;
	}

	public JsonObjectRequest getProductsByCateGoryId(final Handler handler,
			int categoryId, int pageIndex, int pageSize) {

		// Lists products in one category. The categoryId argument is sent under the wire key
		// "classId" to ProductListByClassId, along with the paging values.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("classId", categoryId);

			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"ProductListByClassId", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");
								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								} else {
									JSONArray resultArray = resultObj
											.getJSONArray("data");
									String resultContent = resultArray
											.toString();
									List<ProductSupplier> result = JSON
											.parseArray(resultContent,
													ProductSupplier.class);
									bundle.putSerializable("response",
											(Serializable) result);
									bundle.putBoolean("result", true);
								}
							} else {
								// Unlike the name search, a non-success reply here sets "result"
								// to false explicitly.
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						sendMessage(handler, bundle, WHAT_GET_PRODUCTS_BY_CATEGORY_ID);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_GET_PRODUCTS_BY_CATEGORY_ID);
					}
				});
		return requset;
	}

	/**
	 * 根据供应商id获取产品列表
	 */
	public JsonObjectRequest getProductsBySupplierId(final Handler handler,
			int supplierId, int pageIndex, int pageSize) {
		// Lists a supplier's products. The supplier id is sent as "suppId", and the reply keeps
		// the list under "prodlist" rather than "data".
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("suppId", supplierId);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"GetProductsBySupplierId", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");

								if (resultObj.length() < 0) {
									bundle.putBoolean("result", false);
								}

								// A missing "prodlist" throws JSONException and reports false. An
								// empty array gives an empty list with "result" true.
								JSONArray resultArray = resultObj
										.getJSONArray("prodlist");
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
						} finally {
							// Because sendMessage sits in finally, it also runs when a runtime
							// exception from fastjson escapes the catch. In that case the message
							// goes out without a "result" flag, and the exception then propagates.
							sendMessage(handler, bundle, WHAT_GET_PRODUCTS_BY_SUPPLIER_ID);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_GET_PRODUCTS_BY_SUPPLIER_ID);
					}
				});
		return requset;
	}

	/**
	 * Joins strings with "|" between them and nothing at the ends. For example, ["a.jpg","b.jpg"]
	 * becomes "a.jpg|b.jpg", a single item comes back unchanged, and an empty list gives "".
	 */
	public static String listToString(List<String> list) {
		// A null list returns null, and JSONObject.put with a null value removes the key, so
		// callers then send no prodImgsArr at all.
		if (list == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		// The flag skips the separator before the first item only. A null element is appended as
		// the text "null", and items that contain "|" are not escaped.
		boolean first = true;
		for (String item : list) {
			if (first) {
				first = false;
			} else {
				result.append("|");
			}
			result.append(item);
		}
		return result.toString();
	}

	/**
	 * 发布供货信息
	 * 
	 * @param product
	 * @param userInfo
	 * @return
	 */
	public String productAdd(Product product, UserInfo userInfo) {
		// Publishes a supply listing through ProductAdd and blocks until the reply comes back.
		// Each call creates its own client, with Constants.CONNECTIONTIME as both the connect and
		// read timeout.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			// Product fields are renamed for the wire: classId goes as prodClassId, description as
			// prodDesc, imgList as prodImgsArr (joined with "|") and lowestsaleprice as prodprice.
			parames.put("prodClassId", product.getClassId());
			parames.put("prodName", product.getName());
			parames.put("prodDesc", product.getDescription());
			parames.put("prodImgsArr", listToString(product.getImgList()));
			parames.put("prodprice", product.getLowestsaleprice());
			parames.put("prodSize", product.getProdsize());
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("ProductAdd", parames);

			// Only a non-null reply that MyJSUtil.isSuccess accepts returns a value. Everything
			// else falls through to "".
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				// The returned object's "result" member is read as text and passed through
				// fastjson as a String; a parse failure lands in the catch.
				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发布融租信息
	 * 
	 * @param product
	 * @param userInfo
	 * @return
	 */
	public String productRZ(ProductRz product, UserInfo userInfo) {
		// Publishes a financing-lease listing through FinaceAdd. It follows the same blocking
		// client, timeouts and "" fallback as productAdd, and adds price and timeLimit from the
		// ProductRz.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("price", product.getPrice());
			parames.put("prodDesc", product.getProdDesc());
			parames.put("prodName", product.getProdName());
			parames.put("prodImgsArr", listToString(product.getProdImgsArr()));
			parames.put("prodSize", product.getProdSize());
			parames.put("timeLimit", product.getTimeLimit());
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("FinaceAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发布资讯
	 * 
	 * @param title
	 * @param content
	 * @param imgURL
	 * @param userInfo
	 * @return
	 */
	public String publishNews(String title, String content, String imgURL,
			UserInfo userInfo) {
		// Publishes a news item through PubContent with a title, body text and one image URL
		// passed as given, not joined by listToString.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			// classId is always sent as the fixed string "88", never taken from an argument, so
			// every item from this method goes under that one class.
			parames.put("classId", "88");
			parames.put("title", title);
			parames.put("content", content);
			parames.put("img", imgURL);
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("PubContent", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发布出租信息
	 * 
	 */
	public String publishChuzu(Lease product, UserInfo userInfo) {
		// Publishes a rental offer through LeaseAdd.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("categoryId", product.getClassId());
			parames.put("prodName", product.getName());
			parames.put("price", product.getPrice());
			parames.put("prodDesc", product.getProdDesc());
			parames.put("prodSize", product.getProdSize());
			// timeLimit is fixed to the string "0" and inid to the number 0 here. publishGongHuo
			// sends the same method the Lease's own timeLimit and id instead.
			parames.put("timeLimit", "0");
			parames.put("inid", 0);
			parames.put("prodImgsArr", listToString(product.getProdImgsArr()));
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("LeaseAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发布供货信息
	 * 
	 */
	public String publishGongHuo(Lease product, UserInfo userInfo) {
		// Also calls LeaseAdd, but fills timeLimit and inid from the Lease, so the same server
		// method receives the object's values rather than the fixed zeros publishChuzu sends.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("categoryId", product.getClassId());
			parames.put("prodName", product.getName());
			parames.put("price", product.getPrice());
			parames.put("prodDesc", product.getProdDesc());
			parames.put("prodSize", product.getProdSize());
			parames.put("timeLimit", product.getTimeLimit());
			parames.put("inid", product.getId());
			parames.put("prodImgsArr", listToString(product.getProdImgsArr()));
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("LeaseAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 发布求租/求购信息
	 * 
	 */
	public String publishQiuZi(DemandLease product, UserInfo userInfo) {
		// Publishes a want-to-rent or want-to-buy request through InquiryAdd. It sends title,
		// contentText, timeLimit and price, sends no images, and returns "" on any failure.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("title", product.getTitle());
			parames.put("contentText", product.getContentText());
			parames.put("timeLimit", product.getTimeLimit());
			parames.put("price", product.getPrice());
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("InquiryAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 可自定义发起的公共询价
	 * 
	 * @param product
	 * @param userInfo
	 * @return
	 */
	public String requirementAdd(RequestProduct product, UserInfo userInfo) {
		// Opens a public inquiry through RequirementAdd. It sends the product class, title,
		// requirement text and "|"-joined image list, and returns the server's result text or "".
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("prodClassId", product.getProdClassId());
			parames.put("title", product.getTitle());
			parames.put("requireContent", product.getRequireContent());
			parames.put("prodImgsArr", listToString(product.getProdImgsArr()));
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("RequirementAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 响应公共询价
	 * 
	 * @param product
	 * @param userInfo
	 * @return
	 */
	public String provideProduct(ProvideProduct product, UserInfo userInfo) {
		// Answers a public inquiry through OfferAdd. requireId links the offer to the inquiry, and
		// the product details and "|"-joined images describe what is offered.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("requireId", product.getRequireId());
			parames.put("prodName", product.getProdName());
			parames.put("prodPrice", product.getProdPrice());
			parames.put("prodDesc", product.getProdDesc());
			parames.put("prodSize", product.getProdSize());
			parames.put("prodClassId", product.getProdClassId());
			parames.put("prodImgsArr", listToString(product.getProdImgsArr()));
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("OfferAdd", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);

				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 加入/取消产品收藏夹
	 * 
	 * @param userInfo
	 * @param productId
	 * @return
	 */
	public boolean doProductFav(UserInfo userInfo, int productId) {
		// Starts false and becomes true only when isSuccess accepts the reply; the method does not
		// report whether the product ended up added or removed.
		boolean result = false;

		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("productId", productId);
			parames.put("authKey", userInfo.getAuthKey());

			JSONObject jsonObj = client.callJSONObject("DoProductFav", parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				// The assignment and the return happen together, so true is returned straight from
				// inside the try.
				return result = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 加入/取消产品收藏夹
	 * 
	 * @param userInfo
	 * @param productId
	 * @return
	 */
	public JsonObjectRequest doProductFav(final Handler handler,
			UserInfo userInfo, int productId) {

		// This Volley overload is told apart from the blocking doProductFav by the leading
		// Handler. It sends the same productId and authKey to DoProductFav, and its Bundle carries
		// only the boolean "result".
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("productId", productId);
			parames.put("authKey", userInfo.getAuthKey());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"DoProductFav", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));

							// A non-success reply sets false explicitly, so the handler always
							// finds a "result" key on this path.
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								bundle.putBoolean("result", true);
							} else {
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						sendMessage(handler, bundle, WHAT_DO_PRODUCT_FAV);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_DO_PRODUCT_FAV);
					}
				});
		return requset;
	}

	/**
	 * 获取公共询价详情中的产品显示列表
	 * 
	 * @param inid
	 * @param userInfo
	 * @return
	 */
	public JsonObjectRequest getInquiryDetail(final Handler handler, int inid,
			UserInfo userInfo) {

		// Fetches an inquiry with its offered products. The userInfo argument is never read, so no
		// authKey is sent.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			// inid is sent as a string, not a number; for example, 42 becomes "42".
			parames.put("inid", String.valueOf(inid));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"InquiryDetail", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));

							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

								JSONObject resultObj = jsonObj
										.getJSONObject("result");
								// "inquiry" and "data" are both required. Either one missing
								// throws and reports false.
								JSONObject inquiryObj = resultObj
										.getJSONObject("inquiry");
								JSONArray dataArray = resultObj
										.getJSONArray("data");
								// Both parts go into the Bundle as raw JSON text rather than
								// parsed beans, so the handler has to parse "data" and "inquiry"
								// itself.
								bundle.putString("data", dataArray.toString());
								bundle.putString("inquiry",
										inquiryObj.toString());
								bundle.putBoolean("result", true);
							} else {
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						// Reports under the literal code 14 from both listeners.
						sendMessage(handler, bundle, 14);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, 14);
					}
				});
		return requset;
	}

	/**
	 * 修改产品
	 * 
	 * @param product
	 * @param userInfo
	 */
	public JsonObjectRequest productUpdate(final Handler handler,
			Product product, UserInfo userInfo) {
		// Sends a product edit to ProductModify. It uses the same field renaming as productAdd,
		// plus prodId to pick which product changes.
		final Bundle bundle = new Bundle();

		JSONObject parames = new JSONObject();
		try {
			parames.put("prodId", product.getId());
			parames.put("prodClassId", product.getClassId());
			parames.put("prodName", product.getName());
			parames.put("prodDesc", product.getDescription());
			parames.put("prodSize", product.getProdsize());
			parames.put("prodprice", product.getLowestsaleprice());
			parames.put("prodImgsArr", listToString(product.getImgList()));

			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"ProductModify", parames,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject jsonObj = new JSONObject(response
									.getString("result"));
							if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
								// Here the inner "result" is read as a boolean and stored as
								// "response", while "result" only says whether the call went
								// through. getBoolean also accepts the strings "true" and "false";
								// any other value throws and reports false.
								boolean resultContent = jsonObj
										.getBoolean("result");
								bundle.putBoolean("response", resultContent);
								bundle.putBoolean("result", true);
							} else {
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						sendMessage(handler, bundle, WHAT_PRODUCT_UPDATE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, WHAT_PRODUCT_UPDATE);
					}
				});
		return requset;
	}

	/**
	 * Blocking form of the same ProductModify call. It returns the reply's "result" as text
	 * through fastjson, or "" on any failure, instead of posting a boolean.
	 */
	public String productUpdate(Product product, UserInfo userInfo) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("prodId", product.getId());
			parames.put("prodClassId", product.getClassId());
			parames.put("prodName", product.getName());
			parames.put("prodDesc", product.getDescription());
			parames.put("prodSize", product.getProdsize());
			parames.put("prodprice", product.getLowestsaleprice());
			parames.put("prodImgsArr", listToString(product.getImgList()));

			parames.put("authKey", userInfo.getAuthKey());
			JSONObject jsonObj = client.callJSONObject("ProductModify", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				String resultContent = jsonObj.getString("result");
				String result = JSON.parseObject(resultContent, String.class);
				LogUtil.info("result=result=" + result);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 用户产品列表
	 * 
	 * @param userInfo
	 * @return
	 */
	public List<ProductSupplier> getProductsByUId(UserInfo userInfo,
			int pageIndex, int pageSize) {

		// Lists the signed-in user's products page by page. authKey identifies the user, and the
		// list is read from "data".
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject("GetProductsByUId",
					parames);

			// Returns null when the reply is not a success or when an exception such as a timeout
			// or a missing "data" key occurs. An empty "data" array gives an empty list, so
			// callers can tell "no products" from a failure.
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {

				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray dataArray = resultObj.getJSONArray("data");
				String resultContent = dataArray.toString();
				List<ProductSupplier> result = JSON.parseArray(resultContent,
						ProductSupplier.class);
				LogUtil.info("result=result=" + result);
				return result;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取我的收藏
	 * 
	 * @param userInfo
	 * @return
	 */
	public List<ProductSupplier> getMyFavoriteProduct(UserInfo userInfo,
			int pageIndex, int pageSize) {
		// Stays null unless a success reply is parsed, so a failed call and a missing "data" key
		// both return null, while an empty array returns an empty list.
		List<ProductSupplier> result = null;

		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			// Uses the same authKey and paging parameters as getProductsByUId, but sends them to
			// GetMyFavoriteProduct and parses the same ProductSupplier shape.
			JSONObject jsonObj = client.callJSONObject("GetMyFavoriteProduct",
					parames);

			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				JSONObject resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				}
				JSONArray dataArray = resultObj.getJSONArray("data");
				String resultContent = dataArray.toString();
				result = JSON.parseArray(resultContent, ProductSupplier.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 删除产品
	 * 
	 * @param userInfo
	 * @return
	 */
	public boolean delProduct(UserInfo userInfo, Integer productId) {
		// Deletes one product owned by the authKey's user and returns MyJSUtil.isSuccess of the
		// reply.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);

		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("productId", productId);
			JSONObject jsonObj = client.callJSONObject("DelProduct", parames);
			// Logs the whole reply under an empty tag. A null reply makes toString throw, and the
			// catch turns that into false.
			Log.d("", jsonObj.toString());
			return MyJSUtil.isSuccess(jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
