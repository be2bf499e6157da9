/*
 * Plain holder of three public string fields with no behavior.
 */
package com.galronor.treadmill.dotars.DBean;

public class ErrorInfoBean {
	public String code;
	public String number;
	public String type;
}
