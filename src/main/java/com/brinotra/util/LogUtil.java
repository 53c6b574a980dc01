/*
 * Turns a throwable into a compact text stack summary and right-pads text to a fixed width;
 * setFileName replaces a static log file name shared by the whole class.
 */
package com.brinotra.util;

/**
 * 日志管理
 * class LogUtil
 */
public final class LogUtil {
	private static String fileName = "brarebex.log";
	private static boolean logEnabled = true;
	
	
	/**
	 * 获取所有堆栈信息
	 * @param ex
	 * @return
	 */
	public static String getTraceInfo(Throwable ex){
		 StringBuffer traceInfo = new StringBuffer();		  
		 StackTraceElement[] arrStackTraceElements=ex.getStackTrace();
		  traceInfo.append("~").append(ex.getMessage());
		  // Marks whether a frame under "com.brarebex." has been reached. Every frame before that
		  // point is kept, and the listing stops at the first later frame outside that prefix. For
		  // frames A, com.brarebex.B, com.brarebex.C, D, E, only A, B and C are printed.
		  boolean bTemp = false;
		  for(int i=0; i<arrStackTraceElements.length; i++){
		  String className=arrStackTraceElements[i].getClassName();
		  if (bTemp){
			  if (!className.startsWith("com.brarebex.")){
				  break;
			  }
		  }else{
			  if (className.startsWith("com.brarebex.")){
				  bTemp = true;
			  }
		  }
		  String methodName=arrStackTraceElements[i].getMethodName();
		  int lineNumber=arrStackTraceElements[i].getLineNumber();
		  traceInfo.append("\n@").append(className).append(".").append(methodName).append("#").append(lineNumber);
		  }
		  Throwable cause = ex.getCause();
		  if (cause!=null){
		  // The nested call starts with its own "~", so each cause appears after a line break as
		  // "~~" followed by its message.
		  traceInfo.append("\r\n~").append(getTraceInfo(cause));
		  }
		  return traceInfo.toString();
		 }
	
	/**
	 * 在日志里添加空格
	 * @param source
	 * @param total
	 * @return
	 */
	public static String addSpace(String source, int total){
		  StringBuffer sb = new StringBuffer();
		  sb.append(source);
		  // Pads on the right up to total characters, so "ab" with 5 becomes "ab   "; a source
		  // that is already total long or longer comes back unchanged.
		  for(int i=0;i<total-source.length();i++){
		  sb.append(' ');
		  }
		  return new String(sb);
		 }
	
	public static void writeTestRecord(String testName, String request, String respond, String time, String result){
	}
	public static void writeTestRecordReq(String testName, String request, String time){
	}
	public static void writeTestRecordResp(String respond, String result){
	}
	
	public static void writeLog(String log, Throwable ex){
	}	
	public static void writeLog(Throwable ex){
	}
	public static void writeLog(String data){
	}
	
	public static void setFileName(String name){
		fileName = name;
	}
}
