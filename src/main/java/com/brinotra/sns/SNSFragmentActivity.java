/*
 * Base activity that shows a bottom-docked share sheet and sends text to social platforms through
 * the Umeng social SDK. Subclasses call share with a general text and a WeChat text. shareDialog
 * builds the sheet and wires each button to shareSNS with a platform code, and shareSNS maps that
 * code to one of three send helpers and then closes the sheet. Every send goes through the single
 * mController created in onCreate, whose content and media each send overwrites, so onCreate must
 * run before any share. onActivityResult hands SSO login results to the handlers registered in
 * onCreate.
 */
package com.brinotra.sns;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Common;
import com.brinotra.util.SystemInfoUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

public abstract class SNSFragmentActivity extends HandlerFragmentActivity{
	/**
	 * Platform codes passed to shareSNS, whose switch matches the literal numbers 1 to 10, so
	 * these values and those cases must change together; for example, SINA is 1 and reaches case
	 * 1.
	 */
	public static int SINA = 1;
	public static int TENCENT = 2;
	public static int WEIXIN = 3;
	public static int WEIXIN_CIRCLE = 4;
	public static int QZONE = 5;
	public static int QQ = 6;
	public static int RENREN = 7;
	public static int DOUBAN = 8;
	public static int EMAIL = 9;
	public static int SMS = 10;
	
	/**
	 * The most recently built share sheet; shareSNS dismisses it after a send, and each
	 * shareDialog call replaces it.
	 */
	private Dialog dialog;
	/** 分享的控制器 */
	UMSocialService mController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering the Sina and Tencent Weibo SSO handlers here lets onActivityResult look them
		// up later by request code.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",RequestType.SOCIAL);

		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume() {
		SystemInfoUtil.closeBoard(this);
		super.onResume();
	}

	/**
	 * Overload with no dismiss listener. shareStr goes to every platform except the two WeChat
	 * ones, which receive weixinStr.
	 */
	public void share(String shareStr,String weixinStr){
		shareDialog(shareStr,weixinStr,null);
	}

	public void share(String shareStr,String weixinStr,DialogInterface.OnDismissListener dismissListener){
		shareDialog(shareStr,weixinStr,dismissListener);
	}
	private void shareDialog(final String shareStr,final String weixinStr,DialogInterface.OnDismissListener dismissListener) {
		// Each call builds a new dialog and stores it in the field that shareSNS later dismisses.
		dialog = new Dialog(this, R.style.FullScreenDialog);
		LayoutInflater mLayoutInflater = (LayoutInflater)(getSystemService(Context.LAYOUT_INFLATER_SERVICE));  
		View view = mLayoutInflater.inflate(R.layout.sns_alert,null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.addContentView(view, params);//设置弹出框样式
		dialog.show();
		// Applied after show(): full width from Common.getWidth and a height that wraps the sheet,
		// docked at the bottom by the gravity set above.
		dialog.getWindow().setLayout(Common.getWidth(this), LinearLayout.LayoutParams.WRAP_CONTENT);//设置对话框宽度
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// The Back key dismisses the sheet, and returning false still lets the key event
				// go on to default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return false;
			}
		});

		TextView sina = (TextView) view.findViewById(R.id.sina);
		TextView tencent = (TextView) view.findViewById(R.id.tencent);
		TextView weixin = (TextView) view.findViewById(R.id.weixin);
		TextView cricle = (TextView) view.findViewById(R.id.cricle);
		TextView qq = (TextView) view.findViewById(R.id.qq);
		TextView qqZone = (TextView) view.findViewById(R.id.qq_zone);
		TextView renren = (TextView) view.findViewById(R.id.renren);
		TextView douban = (TextView) view.findViewById(R.id.douban);
		TextView email = (TextView) view.findViewById(R.id.email);
		TextView sms = (TextView) view.findViewById(R.id.sms);

		// Each button passes its platform code along with both texts, and shareSNS chooses which
		// text to send.
		sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(SINA, shareStr, weixinStr);
			}
		});
		tencent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(TENCENT, shareStr, weixinStr);
			}
		});
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(WEIXIN, shareStr, weixinStr);
			}
		});
		cricle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(WEIXIN_CIRCLE, shareStr, weixinStr);
			}
		});
		qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(QQ, shareStr, weixinStr);
			}
		});
		qqZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(QZONE, shareStr, weixinStr);
			}
		});
		renren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(RENREN, shareStr, weixinStr);
			}
		});
		douban.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(DOUBAN, shareStr, weixinStr);
			}
		});
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(EMAIL, shareStr, weixinStr);
			}
		});
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(SMS, shareStr, weixinStr);
			}
		});
		// With a null listener nothing runs on dismiss; otherwise the listener fires when shareSNS
		// or the Back key closes the sheet.
		dialog.setOnDismissListener(dismissListener);
	}

	/**
	 * Public, so a subclass can share to one platform without the sheet. Codes 3 and 4 send
	 * weixinStr through the WeChat helpers, and the other known codes send shareStr through
	 * sendMessage. An unknown code sends nothing but still dismisses the sheet. For example, tag 6
	 * first enables QQ support and then posts shareStr to QQ.
	 */
	public void shareSNS(int tag,String shareStr,String weixinStr){
		String weiXinAppID = Common.getWeiXin();
		String weiXinUrl  = Common.getWeiXinUrl();
		SHARE_MEDIA platform;
		switch (tag) {
		case 1:
			platform = SHARE_MEDIA.SINA;
			sendMessage(platform,shareStr);
			break;
		case 2:
			SHARE_MEDIA tencent = SHARE_MEDIA.TENCENT;
			sendMessage(tencent,shareStr);
			break;
		case 3:
			SHARE_MEDIA weixin = SHARE_MEDIA.WEIXIN;
			sendWeixinMessageWXSceneSession(weixinStr);
			break;
		case 4:
			SHARE_MEDIA weixinCircle = SHARE_MEDIA.WEIXIN_CIRCLE;
			sendWeixinMessageWXSceneTimeline(weixinStr);
			break;
		case 5:
			SHARE_MEDIA qZone = SHARE_MEDIA.QZONE;
			sendMessage(qZone,shareStr);
			break;
		case 6:
			SHARE_MEDIA qq = SHARE_MEDIA.QQ;
			// QQ support is enabled with a fixed target URL on every QQ share, just before
			// posting.
			mController.getConfig().supportQQPlatform(this, "http://www.shop-portal.example/");
			sendMessage(qq,shareStr);
			break;
		case 7:
			SHARE_MEDIA renren = SHARE_MEDIA.RENREN;
			sendMessage(renren,shareStr);
			break;
		case 8:
			SHARE_MEDIA douban = SHARE_MEDIA.DOUBAN;
			sendMessage(douban,shareStr);
			break;
		case 9:
			SHARE_MEDIA email = SHARE_MEDIA.EMAIL;
			sendMessage(email,shareStr);
			break;
		case 10:
			SHARE_MEDIA sms = SHARE_MEDIA.SMS;
			sendMessage(sms,shareStr);
			break;
		default:
			break;
		}
		// The field is null only before any sheet has been shown, for example when a subclass
		// calls shareSNS directly.
		if(dialog != null)
			dialog.dismiss();
	}

	/**
	 * 发送短信 邮件 新浪微博 腾讯微博 
	 * 
	 * @param platform
	 */
	private void sendMessage(SHARE_MEDIA platform,String str) {
		// Clears any image left by an earlier WeChat share, since the controller is shared across
		// sends, so these platforms receive text only.
		mController.setShareMedia(null);
		mController.setShareContent(str);
		// Both callbacks are empty, so neither the start nor the result code passed to onComplete
		// is acted on.
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {

			}
		});
	}

	/**
	 * 直接跳转到微信的发送界面。分享文字内容
	 */
	private void sendWeixinMessageWXSceneSession(String str) {
		String weiXinAppID = Common.getWeiXin();
		String weiXinUrl  = Common.getWeiXinUrl();
		// 设置微信好友平台
		mController.getConfig().supportWXPlatform(this,  weiXinAppID, weiXinUrl);
		// 分享图片
		UMImage localImage = new UMImage(this, BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
		// The app icon carries a fixed title and links to the WeChat URL from Common, while str
		// becomes the message text below.
		localImage.setTitle("分享到微信");
		localImage.setTargetUrl(weiXinUrl);
		mController.setShareMedia(localImage);
		// 分享文字
		mController.setShareContent(str);
		// Posted to the WeChat friend scene after the platform is registered above with the app ID
		// and URL from Common.
		mController.postShare(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {

			}
		});
	}

	/**
	 * 直接跳转到微信的发送界面。朋友圈
	 */
	private void sendWeixinMessageWXSceneTimeline(String str) {
		// These are the same app ID and URL as the friend share, used below to register the circle
		// platform.
		String weiXinAppID = Common.getWeiXin();
		String weiXinUrl  = Common.getWeiXinUrl();
		// 分享图片
		UMImage localImage = new UMImage(this, BitmapFactory.decodeResource(this.getResources(), R.drawable.icon));
		mController.setShareMedia(localImage);
		// 分享文字
		mController.setShareContent("分享到微信");
		// 设置标题
		UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(this, weiXinAppID,weiXinUrl);
		// Unlike the friend share, str goes into the circle title through the handler returned by
		// supportWXCirclePlatform, and the share content is a fixed string.
		wxCircleHandler.setCircleTitle(str);
		mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform,int eCode, SocializeEntity entity) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code selects the SSO handler that started the login. A null result means the
		// code belongs to no registered handler, so nothing is forwarded.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
