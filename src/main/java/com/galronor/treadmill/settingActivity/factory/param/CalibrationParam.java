/*
 * Holds one process-wide set of speed and incline calibration values, created lazily with
 * double-checked locking and preset to defaults. The fields are public and mutable, so every
 * caller reads and changes the same shared copy.
 */
package com.galronor.treadmill.settingActivity.factory.param;

public class CalibrationParam {
	/**
	 * volatile lets threads that skip the lock see a fully built instance.
	 */
	private volatile static CalibrationParam instance;
	 
	public float maxSpeed;
	public float minSpeed;
	public float wheelSize;
	public int maxInclination;
	public int maxAD;
	public int minAD;//0° 对应的值 
	public int inclineOldStatus;
	public float speedRate;
	public  int inclineStatus;//后退是=0
	public boolean isReBootCalByFactorMode;

	
	
	private CalibrationParam() {
		
		maxSpeed = 18f;
		minSpeed = 0.8f;
		wheelSize = 2.5f;
		maxInclination = 15;
		maxAD = 0;
		minAD = 0;
		inclineOldStatus = 0;
		inclineStatus = 0;
		speedRate = 67.5f;
		isReBootCalByFactorMode=false;
	}

	public static CalibrationParam getInstance() {

		if (instance == null) {
			synchronized (CalibrationParam.class) {
				if (instance == null) {
					instance = new CalibrationParam();
				}
			}
		}
		return instance;
	}
	
}
