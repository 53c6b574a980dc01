/*
 * Carries the outcome of one location request: a status code and, when it succeeds, an
 * IndoorLocation. Codes from 100 to 199 count as success. StatusCodeHelper maps each range of
 * hundreds to fixed display text.
 */
package com.brarebex.locate;

public class LocateResult {
	public static final int OK = 100;

	private IndoorLocation mLoc;
	private int mStatusCode;

	public IndoorLocation getLocation() {
		return mLoc;
	}

	public void setLocation(IndoorLocation loc) {
		mLoc = loc;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int status) {
		mStatusCode = status;
	}

	public String getStatusDescription() {
		return StatusCodeHelper.GetStatusDescription(mStatusCode);
	}

	/**
	 * For example, 150 is OK, while 99 and 200 are not.
	 */
	public boolean isOK() {
		return mStatusCode >= OK && mStatusCode < 200;
	}

	@Override
	public String toString() {
		String s = getStatusDescription() + "(" + mStatusCode + ")";
		if (mLoc != null)
			s += mLoc.toString();
		return s;
	}

	static class StatusCodeHelper {
		static String GetStatusDescription(int code) {
			String description;
			// Codes below 100 fall to the second branch because code < 300 holds there, so 0 gets
			// the same text as 250.
			if (code >= 100 && code < 200)
				description = "定位成功";
			else if (code < 300)
				description = "定位错误";
			else if (code < 400)
				description = "滤波错误";
			else if (code < 500)
				description = "导航错误";
			else
				description = "位置错误";
			return description;
		}

	}
}
