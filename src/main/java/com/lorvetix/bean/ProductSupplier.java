/*
 * Serializable record of one supplier product: ids, name, image, lowest sale price, short
 * description, status codes, time limit and proportion fields. Besides plain accessors it derives
 * display text. getSalestatusText maps the salestatus code to a label, and the two price-text
 * methods turn lowestsaleprice into either a fixed label for the sentinel values 0 and -1 or a
 * locale-formatted number. The stored lowestsalepriceTxt and lowestsalepriceRMB strings are
 * separate fields that callers set; these derivations never fill them.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.text.NumberFormat;

public class ProductSupplier implements Serializable {
	private int     id;                            // id
	private String  name;                          // 商品名称
	private String  img;                           // 商品图片URL[]
	private float   lowestsaleprice;               // 最低销售价格
	private String  lowestsalepriceRMB;
	private String  lowestsalepriceTxt;
	private String  minDescription;                // 商品简短介绍
	private int     supplierId;                    //供应商ID
	private int     flag;
	private int     salestatus;                    
	private int     sfid;                    
	private int     status;                    
	private String  timeLimitTxt;                    
	private String  timeLimit;
	/**
	 * Starts empty rather than null, so getProportion needs no null check until a caller sets it.
	 */
	private String  proportion = "";
	private int  ipid = 0;
	
	private String  proportionTxt;
	
	public int getIpid() {
		return ipid;
	}
	public void setIpid(int ipid) {
		this.ipid = ipid;
	}
	public String getProportion() {
		return proportion;
	}
	public void setProportion(String proportion) {
		this.proportion = proportion;
	}
	public int getSalestatus() {
		return salestatus;
	}
	public void setSalestatus(int salestatus) {
		this.salestatus = salestatus;
	}
	
	/**
	 * Cases -1, 0 and 2 give a bracketed label, 1 gives the empty string, and any other code
	 * leaves msg unset, so the method returns null.
	 */
	public String getSalestatusText(){
		String msg = null;
		switch (salestatus) {
		case -1:
			msg = "(未审核)";
			break;
		case 0:
			msg = "(下架)";
			break;
		case 1:
			msg = "";
			break;
		case 2:
			msg = "(未通过)";
			break;

		default:
			break;
		}
		
		return msg;
	}
	
	private String  threeDProduct;                 // 商品的3D数据
    
    public String getThreeDProduct() {
		return threeDProduct;
	}

	public void setThreeDProduct(String threeDProduct) {
		this.threeDProduct = threeDProduct;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public float getLowestsaleprice() {
		return lowestsaleprice;
	}
	
	/**
	 * Sentinels are compared exactly: 0 and -1 each get a fixed label, while a value such as
	 * 0.001f goes to the formatter.
	 */
	public String getLowestsalepriceText() {
		String msg = null;
		if (lowestsaleprice == 0) {
			msg = "面议";
		} else if (lowestsaleprice == -1) {
			msg = "非卖品";
		} else {
			// Uses the default locale, so separators vary by device; in a US locale 1234.567f
			// prints as ￥1,234.57, with grouping on by default and HALF_EVEN rounding.
			NumberFormat formatter = NumberFormat.getNumberInstance();
			// At most two fraction digits, so the float's conversion noise is rounded away.
			formatter.setMaximumFractionDigits(2);
			// Keeps a leading digit, so 0.5f renders as 0.5 rather than .5.
			formatter.setMinimumIntegerDigits(1);
			msg = "￥" + formatter.format(lowestsaleprice);
		}
		return msg;
	}
	
	/**
	 * Same sentinel and formatting rules as getLowestsalepriceText without the currency prefix, so
	 * 12.5f gives 12.5. The two methods must change together if the sentinels change.
	 */
	public String getLowestsalepriceTextNoRMB() {
		String msg = null;
		if (lowestsaleprice == 0) {
			msg = "面议";
		} else if (lowestsaleprice == -1) {
			msg = "非卖品";
		} else {
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMaximumFractionDigits(2);
			formatter.setMinimumIntegerDigits(1);
			msg = formatter.format(lowestsaleprice);
		}
		return msg;
	}
	
	

	public void setLowestsaleprice(float lowestsaleprice) {
		this.lowestsaleprice = lowestsaleprice;
	}

	public String getMinDescription() {
		return minDescription;
	}

	public void setMinDescription(String minDescription) {
		this.minDescription = minDescription;
	}

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	@Override
	public String toString() {
		// Includes only six fields; status codes, flag, sfid, time limit, proportion and the text
		// fields never appear in this output.
		return "ProductSupplier [id=" + id + ", name=" + name + ", img=" + img
				+ ", lowestsaleprice=" + lowestsaleprice + ", minDescription="
				+ minDescription + ", supplierId=" + supplierId + "]";
	}
	
	public int getSfid() {
		return sfid;
	}

	public void setSfid(int sfid) {
		this.sfid = sfid;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getTimeLimitTxt() {
		return timeLimitTxt;
	}
	
	public void setTimeLimitTxt(String timeLimitTxt) {
		this.timeLimitTxt = timeLimitTxt;
	}

	public String getLowestsalepriceTxt() {
		return lowestsalepriceTxt;
	}

	public void setLowestsalepriceTxt(String lowestsalepriceTxt) {
		this.lowestsalepriceTxt = lowestsalepriceTxt;
	}

	public String getLowestsalepriceRMB() {
		return lowestsalepriceRMB;
	}

	public void setLowestsalepriceRMB(String lowestsalepriceRMB) {
		this.lowestsalepriceRMB = lowestsalepriceRMB;
	}

	public String getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public String getProportionTxt() {
		return proportionTxt;
	}

	public void setProportionTxt(String proportionTxt) {
		this.proportionTxt = proportionTxt;
	}

}
