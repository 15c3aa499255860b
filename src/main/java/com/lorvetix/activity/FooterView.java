/*
 * Keeps a single footer status, starting at MORE; setStatus stores whatever int it gets without
 * checking it against the four constants, and getStatus returns it.
 */
package com.lorvetix.activity;

public class FooterView {
	private int curStatus;
	public static final int HIDE=0;
	public static final int MORE=1;
	public static final int LOADING=2;
	public static final int BADNETWORK=3;
	
	public FooterView(){
		init();
	}

	private void init() {
		setStatus(MORE);
	}
	
	
	public void setStatus(int status){
		this.curStatus=status;
		switch (status) {
		case MORE:
			break;
		case LOADING:
			break;
		case HIDE:
			break;
		case BADNETWORK:
			break;
		default:
			break;
		}
	}
	public int getStatus(){
		return curStatus;
	}
}
