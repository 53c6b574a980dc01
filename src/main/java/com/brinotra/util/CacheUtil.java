/*
 * Stores and reads strings by key in the private SharedPreferences file named by svgPrefsName
 * (mode 0). loadSvgFromCache returns null when the key is absent or the context is null.
 */
package com.brinotra.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheUtil {
	private static String svgPrefsName="wifisvg";
	
	public static String loadSvgFromCache(Context context,String key){
		String svgcode=null;
		if(context!=null){
			SharedPreferences sharedPreferences =context.getSharedPreferences(svgPrefsName, 0);
			if(sharedPreferences!=null){
				svgcode=sharedPreferences.getString(key, null);
			}
		}
		
		return svgcode;
	}

	public static boolean saveSvgCache(Context context,String key,String value){
		if(context!=null){
			SharedPreferences sharedPreferences =context.getSharedPreferences(svgPrefsName, 0);
			if(sharedPreferences!=null){
				sharedPreferences.edit().putString(key, value).commit();
			}
			// This reports only that a context was given, because the boolean from commit is not
			// passed on.
			return true;
		}else{
			return false;
		}
		
		
	}
	
	
	
}
