/*
 * Holds one scanned access point (BSSID, SSID, signal strength, channel and physical type) in
 * public fields with bean accessors, and turns it into a JSON object whose keys match the field
 * names. Fingerprints calls toJsonObject once for each entry in its list.
 */
package com.garvotro.api.entity;

import org.json.JSONObject;

public class BssEntry {
	public String Bssid;
	public int Channel;
	public int PhysicalType;
	public int Rss;
	public String Ssid;

	public String getBssid() {
		return this.Bssid;
	}

	public int getChannel() {
		return this.Channel;
	}

	public int getPhysicalType() {
		return this.PhysicalType;
	}

	public int getRss() {
		return this.Rss;
	}

	public String getSsid() {
		return this.Ssid;
	}

	public void setBssid(String paramString) {
		this.Bssid = paramString;
	}

	public void setChannel(int paramInt) {
		this.Channel = paramInt;
	}

	public void setPhysicalType(int paramInt) {
		this.PhysicalType = paramInt;
	}

	public void setRss(int paramInt) {
		this.Rss = paramInt;
	}

	public void setSsid(String paramString) {
		this.Ssid = paramString;
	}

	/**
	 * Returns the same object even if a put throws, so keys added before the failure stay in it
	 * and the result is never null. A null Bssid or Ssid leaves that key out, because org.json's
	 * put with a null value removes the mapping.
	 */
	public JSONObject toJsonObject() {
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("Bssid", this.Bssid);
			localJSONObject.put("Ssid", this.Ssid);
			localJSONObject.put("Rss", this.Rss);
			localJSONObject.put("Channel", this.Channel);
			localJSONObject.put("PhysicalType", this.PhysicalType);
			return localJSONObject;
		} catch (Exception localException) {

		}
		return localJSONObject;
	}
}
