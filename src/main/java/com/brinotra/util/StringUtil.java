package com.brinotra.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	//-------------------------------------------------------------------
	// Returns the text between strBegin and strEnd.
	// @param1 strText -> original string for resolve.
	// @param2 strBegin -> resolve begin string.
	// @param3 strEnd -> resolve end string.
	// @param4 nBeginIndex -> search begin index in original string.
	// @param5 bIgnoreCase -> search engine ignore case flag.
	// @result { String } Picked text, null if strBegin is not found.
	//-------------------------------------------------------------------
	public static String PickBetween(String strText, String strBegin, String strEnd, int nBeginIndex, boolean bIgnoreCase){
		int nIndex1 = nBeginIndex, nIndex2;
		if (!StringUtil.isEmpty(strBegin)) {
			nIndex1 = StringUtil.indexOf(strText, strBegin, nBeginIndex, bIgnoreCase);
			if (nIndex1 < 0) return null;
			nIndex1 += strBegin.length();
		}
		nIndex2 = StringUtil.isEmpty(strEnd) ? -1 : StringUtil.indexOf(strText, strEnd, nIndex1, bIgnoreCase);
		return nIndex2 < 0 ? strText.substring(nIndex1) : strText.substring(nIndex1, nIndex2);
	}
	
	//-------------------------------------------------------------------
	// @param1 str1 -> compare string buffer first.
	// @param2 str2 -> compare string buffer second.
	// @result { Boolean } Compare flag: if return true, Equals
	//-------------------------------------------------------------------
	public static boolean equals(String str1, String str2){
		return str1 == null ? str2 == null : str1.equals(str2);
	}
	
	//-------------------------------------------------------------------
	// @param1 str1 -> compare with ignore case, string buffer first.
	// @param2 str2 -> compare with ignore case, string buffer second.
	// @result { Boolean } Compare flag: if return true, Equals
	//-------------------------------------------------------------------
	public static boolean equalsIgnoreCase(String str1, String str2){
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}
	
	//-------------------------------------------------------------------
	// @param1 strText -> original string for resolve.
	// @param2 strFind -> search string, matched literally.
	// @param3 nBeginIndex -> search begin index in original string.
	// @param4 bIgnoreCase -> search engine ignore case flag.
	// @result { int } Found index, -1 if not found.
	//-------------------------------------------------------------------
	public static int indexOf(String strText, String strFind, int nBeginIndex, boolean bIgnoreCase){
		int nIndex = -1;
		if (bIgnoreCase) {
			Matcher m = Pattern.compile(Pattern.quote(strFind), Pattern.CASE_INSENSITIVE).matcher(strText);
			if (m.find(nBeginIndex)) nIndex = m.start();
		} else {
			nIndex = strText.indexOf(strFind, nBeginIndex);
		}
		return nIndex;
		
	}
	
	//-------------------------------------------------------------------
	// @param1 strText -> parse and check empty string.
	// @result { Boolean } Empty flag: if return true, Empty
	//-------------------------------------------------------------------
	public static boolean isEmpty(String strText){
		return strText == null || strText.length() == 0;
	}
	
	//-------------------------------------------------------------------
	// @param1 strDate
	// @param2 longDef
	// @result { long } Result value.
	//-------------------------------------------------------------------
	public static Long parseDate(String strDate, Long longDef){
		try{
			longDef = Date.parse(strDate);
		} catch (Exception e){}
		return longDef;
	}
	
	//-------------------------------------------------------------------
	// @param1 strValue
	// @param2 floatDef
	// @result { float } Result value.
	//-------------------------------------------------------------------
	public static float parseFloat(String strValue, float floatDef){
		try{
			floatDef = Float.parseFloat(strValue);
		} catch (Exception e){}
		return floatDef;
	}
	
	//-------------------------------------------------------------------
	// @param1 strSrc
	// @param2 nDef
	// @result { int } Result value.
	//-------------------------------------------------------------------
	public static int parseInt(String strSrc, int nDef){
		if (!StringUtil.isEmpty(strSrc)) {
			String[] s = { "#", "0x", "0X" };
			String strValue = strSrc;
			int nRadix = 10;
			for(int i = 0; i < s.length; i++){
				if (strValue.startsWith(s[i])) {
					strValue = strValue.substring(s[i].length());
					nRadix = 16; break;
				}
			}
			if (nRadix == 10 && (strValue.startsWith("o") || strValue.startsWith("O"))) {
				strValue = strValue.substring(1);
				nRadix = 8;
			}
			try {
				nDef = Integer.parseInt(strValue, nRadix);
			} catch (Exception e){}
		}
		return nDef;
	}
	
	//-------------------------------------------------------------------
	// Splits strSrc at the first occurrence of strSpl.
	// @param1 strSrc -> source string.
	// @param2 strSpl -> separator.
	// @result { String[] } Trimmed parts, null if either input is empty.
	//-------------------------------------------------------------------
	public static String[] separate(String strSrc, String strSpl){
		if (StringUtil.isEmpty(strSrc) || StringUtil.isEmpty(strSpl)) return null;
		int nIndex = strSrc.indexOf(strSpl);
		return nIndex < 0 ? new String[] { strSrc.trim() } : new String[] { strSrc.substring(0, nIndex).trim(), strSrc.substring(nIndex + strSpl.length()).trim() };
	}
	
}
