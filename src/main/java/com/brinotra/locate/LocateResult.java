/*
 * Pairs an IndoorLocation with a status code that is read in bands of 100.
 */
package com.brinotra.locate;

public class LocateResult {
	public static final int OK = 100;
	private IndoorLocation location;
	private int statusCode;

	public IndoorLocation getLocation() {
		return location;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getStatusDescription() {
		// Bands are tested in order: 100–199 means located; below 300 is a location error, which
		// also takes codes under 100 such as the default 0; below 400 is a filter error; below 500
		// is a navigation error; anything else is a position error. For example, 350 reads as a
		// filter error.
		return (statusCode >= OK && statusCode < OK + 100) ? "定位成功" : ((statusCode < OK + 200) ? "定位错误" : ((statusCode < OK + 300) ? "滤波错误" : ((statusCode < OK + 400) ? "导航错误" : "位置错误")));
	}

	public boolean isOK() {
		return (statusCode >= OK) && (statusCode < (OK + 100));
	}

	public void setLocation(IndoorLocation location) {
		this.location = location;
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public String toString() {
		String msg = getStatusDescription() + "(" + statusCode + ")";
		if (null != this.location)
			msg += location.toString();
		return msg;
	}
}
