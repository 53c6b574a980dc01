/*
 * Answers whether a user is logged in by checking for a non-empty token stored through LocalData,
 * and reads the stored phone and token. When the token is missing, isLogin shows a confirm dialog
 * whose first button starts LoginActivity for result with request code 1; the two-argument form
 * shows that dialog only when isOut is true. The returned value reflects the token at call time,
 * so logging in from the dialog does not change it.
 */
package com.brinotra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brinotra.activity.user.LoginActivity;
import com.brinotra.widget.LoadingDialog;

public class UserUtil {
	
	/*
	 * 是否已登录
	 */
	public static boolean isLogin(final Context context) {
		boolean ret = false;
		LocalData localData = new LocalData(context);
		String userToken = localData.getUserToken();
		Common.println("userToken:"+userToken);
		// A null or empty token both count as logged out.
		if(userToken!=null&&!userToken.equals("")){
			ret = true;
		}else{
			LoadingDialog.alertDialogCallback(context, "提示",
					"您还未登录，请先登录!", "确定", "取消",
					new LoadingDialog.CallbackListener() {
						@Override
						public void callback(int selectedID) {
							switch (selectedID) {
							case 1:
								// The context must be an Activity, since the login screen is
								// started for a result with request code 1.
								Intent intent = new Intent(new Intent(context,
										LoginActivity.class));
								((Activity) context).startActivityForResult(intent,
										1);
								break;
							// The second button just closes the prompt.
							case 2:
								break;
							default:
								break;
							}
						}
					});
		}
		return ret;
	}
	
	public static boolean isLogin(final Context context,final boolean isOut) {
		boolean ret = false;
		LocalData localData = new LocalData(context);
		String userToken = localData.getUserToken();
		Common.println("userToken:"+userToken);
		if(userToken!=null&&!userToken.equals("")){
			ret = true;
		}else{
			// With isOut false a missing token returns false with no prompt.
			if (isOut) {// isOut:是否弹出登录提示
				LoadingDialog.alertDialogCallback(context, "提示",
						"您还未登录，请先登录!", "确定", "取消",
						new LoadingDialog.CallbackListener() {
							@Override
							public void callback(int selectedID) {
								switch (selectedID) {
								case 1:
									Intent intent = new Intent(new Intent(context,
											LoginActivity.class));
									((Activity) context).startActivityForResult(intent,
											1);
									break;
								case 2:
									break;
								default:
									break;
								}
							}
						});
			}
		}
		return ret;
	}
	
	/*
	 * 获得用户手机号
	 */
	public static String getMobile(Context context) {
		// The empty initial value is always replaced by whatever LocalData returns.
		String mobile = "";
		LocalData localData = new LocalData(context);
		mobile = localData.getUserPhone();
		return mobile;
	}
	
	/*
	 * 获得用户token
	 */
	public static String getToken(Context context) {
		String token = "";
		LocalData localData = new LocalData(context);
		token = localData.getUserToken();
		return token;
	}
	
	
}
