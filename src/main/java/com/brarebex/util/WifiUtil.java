/*
 * Reads Wi-Fi state and collects filtered access-point scans through one WifiManager that init
 * stores in a static field. init must run before any other method here, because every method uses
 * that field. getScanResults can scan several times, pausing between rounds, then merges the
 * rounds per BSSID and uses calcMean to set each level to one signal value. getScanResultsOnce
 * drops access points that fail the SSID filter in isExpectedAP, and scanWifi turns the final list
 * into ApInfo objects. Config values choose the number of scans, their spacing, the averaging mode
 * and whether a new scan is started.
 */
package com.brarebex.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.brarebex.Config;
import com.brarebex.locate.ApInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public final class WifiUtil
{
	private static WifiManager mWifiMgr = null;
    
    /**
     * Indexed by channel number; slot 0 holds 0 for an invalid channel.
     */
    public final static Integer[] ChannelFrequences = new Integer[] 
		{ 
			0, 		//0     - invalid channel
			2412,
			2417,
			2422,
			2427,
			2432,
			2437,
			2442,
			2447,
			2452,
			2457,
			2462,
			2467,
			2472,
			2484
		};
    
    public static void init(Context context)
    {
    	mWifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    
    public static String getMAC()
    {
    	return mWifiMgr.getConnectionInfo().getMacAddress();
    }
    
    public static boolean isWifiEnabled()
    {
        return mWifiMgr.isWifiEnabled();
    }
    
    public static boolean openWifi()
    {
        return mWifiMgr.setWifiEnabled(true);
    }
    
    /**
     * LocSampleMode 0 forces one scan whatever LocSampleTimes says.
     */
    public static List<ScanResult> getScanResults()
    {
        List<List<ScanResult>> listResult = null;
        List<ScanResult> listRet;
        
		int iTimes = Config.LocSampleTimes;
		int iDur = 0;
		if (Config.LocSampleMode == 0)
			iTimes = 1;
		if (iTimes > 1)
		{
			// The total duration is spread evenly over the rounds: 3000 ms over 3 scans sleeps
			// 1000 ms after each scan, the last one included, so the calling thread blocks for the
			// whole duration.
			if (Config.LocSampleDuration > 0)
				iDur = Config.LocSampleDuration / iTimes;
			
			listResult = new ArrayList<List<ScanResult>>(iTimes);

			while ( iTimes-- > 0 )
			{
				listRet = getScanResultsOnce();
				if (listRet != null)
				{
					listResult.add(listRet);
				}

				if (iDur > 0)
				{
					try {
						Thread.sleep(iDur);
					} catch (InterruptedException e1) {
						// An interrupt is only printed, and the remaining rounds still run.
						e1.printStackTrace();
					}
				}
			}

			int iRet = listResult.size();
			if (iRet == 0)
			{
				// With zero or one successful rounds there is nothing to merge, so the null or
				// single list is returned as it is.
				listRet = null;
			}
			else if (iRet == 1)
			{
				listRet = listResult.get(0);
			}
			else
			{
				//Do the average computing for AP's in the list
				listRet = new ArrayList<ScanResult>(10);
				ScanResult scan;
		     	Hashtable<String, List<Integer>> allRes = new Hashtable<String, List<Integer>>();
		     	List<Integer> listValues = null;
		     	List<ScanResult> listItems;
		     	int i, j;
		     	
		     	for (i = 0; i < listResult.size(); i++)
		     	{
		     		listItems = listResult.get(i);
		     		for (j = 0; j < listItems.size(); j++)
		     		{
		     			scan = listItems.get(j);
		     			if (allRes.containsKey(scan.BSSID))
		     			{
		     				listValues = allRes.get(scan.BSSID);
		     			}
		     			else
		     			{
		     				listValues = new ArrayList<Integer>();
		     				allRes.put(scan.BSSID, listValues);
		     				// The first ScanResult seen for each BSSID stands for that access
		     				// point, so the output keeps the order of first appearance; later
		     				// rounds only add their levels.
		     				listRet.add(scan);
		     			}
		     			listValues.add(scan.level);
		     		}
		     	}
		     	
		     	StringBuilder sb = new StringBuilder(512);
		     	// The low four bits of LocSampleMode select the calcMean mode.
		     	int iMode = Config.LocSampleMode & 0xF;
	     		Integer[] vals = null;

		     	for (i = 0; i < listRet.size(); i++)
			     {
		     		scan = listRet.get(i);
		     		listValues = allRes.get(scan.BSSID);
		     		vals = new Integer[listValues.size()];
		     		int iAvg = calcMean(iMode, listValues.toArray(vals));
		     		
		     		// The representative ScanResult object is changed in place, so its level now
		     		// holds the combined value and no longer a raw reading.
		     		scan.level = iAvg;
		     		// When DebugMode is at least 200, each access point's raw levels and its
		     		// combined value go into one log entry, written after the loop.
		     		if (Config.DebugMode >= 200) //List RSS vs AvgRSS
		     		{
		     			sb.append("SSID=").append(scan.SSID)
		     			.append(", BSSID=").append(scan.BSSID).append(", Vals=");
		     			for (j=0; j < vals.length; j++)
		     			{
		     				sb.append(vals[j]).append(", ");
		     			}
		     			sb.append("RSSI=").append(iAvg).append("\r\n");
		     		}
		     	}
		     	
		     	if (sb.length() > 0)
		     	{
		    		LogUtil.writeLog(sb.toString());
		     	}
			}

			return listRet;
		}
		else
        {
			listRet = getScanResultsOnce();
        }
        
        return listRet;
    }
    
    /**
     * Mode 2 returns the maximum and mode 3 the minimum. Any other mode with three or more values
     * drops the highest and lowest value, then takes the mean. Other modes with fewer than three
     * values fall back to the plain mean of mode 0. For -60, -62 and -70: mode 0 gives round(-192
     * / 3) = -64, mode 1 gives -62, mode 2 gives -60 and mode 3 gives -70. A single value is
     * returned unchanged.
     */
    static int calcMean(int iMode, Integer ... ints)
    {
    	int length = ints.length;
    	if (length == 1)
    		return ints[0];

    	if (iMode != 2 && iMode != 3 && length < 3)
    		iMode = 0;

		if (iMode == 0)
		{
			int iSum = 0;
			for (int i = 0; i < length; ++i)
			{
				iSum += ints[i];
			}
			return Math.round(((float)iSum)/length);
		}
		else
		{
			int iMax = Integer.MIN_VALUE;
			int iMin = Integer.MAX_VALUE;
			int iSum = 0;
			
			for (int i = 0; i < length; ++i)
			{
				iSum += ints[i];
				if (iMax < ints[i])
					iMax = ints[i];
				if (iMin > ints[i])
					iMin = ints[i];
			}
			if (iMode == 2)
				return iMax;
			else if (iMode == 3)
				return iMin; 
			// mean without the highest and lowest value
			{
				iSum -= (iMax+iMin);
				return Math.round(((float)iSum)/(length-2));
			}
		}
    }
    
    public static List<ScanResult> getScanResultsOnce()
    {
        final WifiManager wifiManager = mWifiMgr;
        List<ScanResult> aps = null;
        
		// Bit 0x100 of LocSampleMode skips starting a scan and reads the results the system
		// already holds; otherwise a rejected scan request returns null.
		if ((Config.LocSampleMode & 0x100) == 0)
		{
            if (!wifiManager.startScan())
            	return aps;
		}
        
        aps = wifiManager.getScanResults();
        if (aps != null)
        {
            // Walking backwards keeps the indices still to be visited valid while entries are
            // removed.
            for (int i=aps.size()-1; i>=0; i--)
            {
                if (!isExpectedAP(aps.get(i)))
                    aps.remove(i);
            }
        }

        return aps;
    }
    
	/**
	 * Always returns a list, which is empty when no scan results were obtained; the rssi comes
	 * from the combined level when several rounds were merged.
	 */
	public static List<ApInfo> scanWifi()
	{
		List<ApInfo> apInfoList = new ArrayList<ApInfo>();
		 
         List<ScanResult> results = getScanResults();
         if (results != null)
         {
             int len = results.size();
 			int num = len;
 			
 			for (int i = 0; i < num; i++)
             {
             	ScanResult scan = results.get(i);
             	ApInfo ap = new ApInfo();
 				ap.setBssid(scan.BSSID);
 				ap.setRssi(scan.level);
 				ap.setSsid(scan.SSID);
 				apInfoList.add(ap);
             }
         }
         
		return apInfoList;
	}
	
    /**
     * Returns true if the scan result is valid.
     * It supports an SSID filter; if no filter is configured,
     * every non-null scan result passes.
     * @param scanResult is the result of one scanned AP to be tested
     * @return  true if the scanResult passed the SSID filter.
     */
    static Boolean isExpectedAP(ScanResult scanResult)
    {
        if (scanResult == null)
        	return false;
        
        //the tested scan result
        String testedSSID = scanResult.SSID;
        
        // The filter is used as a regular expression that must match the whole SSID.
        String strExpectedSSID = Config.SsidFilter; 
        if (StringUtil.isEmpty(strExpectedSSID))
		{
			return true;
		}
		else
		{
			return testedSSID.matches(strExpectedSSID);
		}
    }
    
    public static String getWifiConfigurationString4Test()
    {
        String strinfo = "";
        WifiManager wifiManager = mWifiMgr;
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        strinfo = wifiManager.getConnectionInfo().toString();
        strinfo = Arrays.toString(configList == null ? null : configList.toArray());
        strinfo += "\n---ConnectionInfo------";
        strinfo += "\n"+wifiManager.getConnectionInfo().toString();
        
        return strinfo;
    }
}
