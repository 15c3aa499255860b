/*
 * Base for engine classes that hand network results to Android UI code. It defines the integer
 * message codes, and sendMessage wraps a result Bundle in a Message carrying one of those codes in
 * what and posts it to a Handler. Subclasses call sendMessage from their request callbacks, and
 * the Handler then switches on what and reads the bundle.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BaseEngine {
    
	/**
	 * Codes run from 1 to 27 with no repeats; a Handler tells replies apart only by this number,
	 * so a new code must not reuse an existing one.
	 */
	public final static int WHAT_LOAD_SUPPLIER_GALLERY = 1;
	public final static int WHAT_DEL_SESSION           = 2;
	public final static int WHAT_GET_MSG_SESSION_LIST  = 3;
	public final static int WHAT_GET_INDEX_LIST        = 4;
	public final static int WHAT_PRODUCT_RECOMMEND_LIST= 5;
	public final static int WHAT_GET_PRODUCT_CATEGORIES= 6;
	public final static int WHAT_GET_PRODUCT_REVIEWS_BY_PID = 7;
	public final static int WHAT_PRODUCT_REVIEW_PUBLISH = 8;
	public final static int WHAT_DO_PRODUCT_FAV        = 9;
	public final static int WHAT_GET_PRODUCT_BY_PRO_ID = 10;
	public final static int WHAT_GET_PRODUCTS_BY_CATEGORY_ID = 11;
	public final static int WHAT_GET_PRODUCT_BY_PRONAME= 12;
	public final static int WHAT_GET_PRODUCTS_BY_SUPPLIER_ID = 13;
	public final static int WHAT_PRODUCT_UPDATE        = 14;
	public final static int WHAT_GET_SERVICES_INFO_LIST= 15;
	public final static int WHAT_DO_SUPPLIER_FAV       = 16;
	public final static int WHAT_GET_SUPPLIER_BY_SUP_ID= 17;
	public final static int WHAT_GET_MINE_LIST         = 18;
	public final static int WHAT_GET_SERVICE_CHANGE_PASSWORD = 19;
	public final static int WHAT_LOGIN                 = 20;
	public final static int WHAT_UPDATE_PERSON         = 21;
	public final static int WHAT_GET_SERVICE_REGIST_INFO = 22;
	public final static int WHAT_GET_PRODUCT_LIST_BY_REIMBURSE = 23;
	public final static int WHAT_BOOK_QF               = 24;
	public final static int WHAT_PRODUCT_DETAIL_BY_REIMBURSE = 25;
	public final static int WHAT_REIMBURSE_COLLECT_COIN= 26;
	public final static int WHAT_GET_LAUNCH_IMGS       = 27;
	
	
	/**
	 * Builds a new Message each time, attaches the bundle as its data and queues it on the
	 * handler's thread. A null handler throws NullPointerException here.
	 */
	public void sendMessage(Handler handler, Bundle bundle, int what) {
		Message message = new Message();
		message.setData(bundle);
		message.what=what;
		handler.sendMessage(message);
	}
}
