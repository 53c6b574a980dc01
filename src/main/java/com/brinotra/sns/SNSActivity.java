/*
 * Base activity that shows a share dialog at the bottom of the screen and sends the user's choice
 * through the social-sharing SDK. share() builds the dialog with ten buttons, and each click calls
 * shareSNS with a tag. shareSNS picks a SHARE_MEDIA target, posts through the shared mController
 * and dismisses the dialog. Most targets get plain text through sendMessage, while the two WEIXIN
 * targets attach the app icon and a link. onCreate must run before any share, since it creates
 * mController and registers the SSO handlers that onActivityResult later sends login results to.
 */
package com.brinotra.sns;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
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
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

public abstract class SNSActivity extends HandlerActivity {
	/**
	 * Tags used by the dialog buttons; shareSNS switches on the literal values 1 to 10, so these
	 * fields must keep matching those case labels.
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
	 * Dialog from the latest share() call; each call replaces it, and shareSNS dismisses it after
	 * posting.
	 */
	private Dialog dialog;
	
	/**
	 * Controller shared by every share path; media and content set on it persist between posts,
	 * which is why each send method sets both before posting.
	 */
	UMSocialService mController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		// Registering these SSO handlers here lets onActivityResult find them by request code when
		// an authorization screen returns.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		SystemInfoUtil.closeBoard(this);
		super.onResume();
	}
	
	/**
	 * shareStr goes to every target except the two WEIXIN ones, which receive weixinStr.
	 */
	public void share(String shareStr,String weixinStr){
		shareDialog(shareStr, weixinStr, null);
	}
	
	public void share(String shareStr,String weixinStr,DialogInterface.OnDismissListener dismissListener){
		shareDialog(shareStr, weixinStr, dismissListener);
	}
	
	private void shareDialog(final String shareStr, final String weixinStr,DialogInterface.OnDismissListener dismissListener){
		dialog = new Dialog(this,R.style.FullScreenDialog);
		LayoutInflater mLayoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=mLayoutInflater.inflate(R.layout.sns_alert,null);
		LinearLayout.LayoutParams mParams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// Gravity and layout make the dialog span the screen width at the bottom; its size is set
		// after show(), with the width from Common.getWidth and the height wrapping the content.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.addContentView(view, mParams);
		dialog.show();
		dialog.getWindow().setLayout(Common.getWidth(this), LayoutParams.WRAP_CONTENT);
		dialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves the key unconsumed, so BACK still gets the dialog's
				// default handling after this dismiss.
				if (keyCode==KeyEvent.KEYCODE_BACK) {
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
		
		sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(SINA, shareStr, weixinStr);
			}
		});
		
		tencent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(TENCENT, shareStr, weixinStr);
			}
		});
		
		weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(WEIXIN, shareStr, weixinStr);
			}
		});
		
		cricle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(WEIXIN_CIRCLE, shareStr, weixinStr);
			}
		});
		
		qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(QQ, shareStr, weixinStr);
			}
		});
		
		qqZone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(QZONE, shareStr, weixinStr);
			}
		});
		
		renren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(RENREN, shareStr, weixinStr);
			}
		});
		
		douban.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(DOUBAN, shareStr, weixinStr);
			}
		});
		
		email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(EMAIL, shareStr, weixinStr);
			}
		});
		
		sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSNS(SMS, shareStr, weixinStr);
			}
		});
		
		// A null listener, as the two-argument share passes, leaves the dialog with no dismiss
		// callback.
		dialog.setOnDismissListener(dismissListener);
	}

	/**
	 * For example, tag 6 first registers QQ support with the fixed site URL and then posts
	 * shareStr like the other text targets; a tag outside 1 to 10 posts nothing but still closes
	 * the dialog.
	 */
	public void shareSNS(int tag, String shareStr, String weixinStr) {
    	String wxAppId = Common.getWeiXin();
        String wxContent = Common.getWeiXinUrl();
        switch (tag) {
		case 1: {
			SHARE_MEDIA platform = SHARE_MEDIA.SINA;
			sendMessage(platform, shareStr);
		}
			break;
		case 2:{
			SHARE_MEDIA platform = SHARE_MEDIA.TENCENT;
			sendMessage(platform, shareStr);
		}
			break;
		// Cases 3 and 4 pass weixinStr rather than shareStr, and their helpers choose the WEIXIN
		// target themselves.
		case 3:{
			SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
			sendWeixinMessageWXSceneSession(weixinStr);
		}
			break;
		case 4:{
			SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            sendWeixinMessageWXSceneTimeline(weixinStr);
		}	
			break;
		case 5:{
			SHARE_MEDIA platform = SHARE_MEDIA.QZONE;
			sendMessage(platform, shareStr);
		}	
			break;
		case 6:{
			SHARE_MEDIA platform = SHARE_MEDIA.QQ;
			mController.getConfig().supportQQPlatform(this,"http://www.shopping.example/");
			sendMessage(platform, shareStr);
		}
			break;
		case 7:{
			SHARE_MEDIA platform = SHARE_MEDIA.RENREN;
			sendMessage(platform, shareStr);
		}	
			break;
		case 8:{
			SHARE_MEDIA platform = SHARE_MEDIA.DOUBAN;
			sendMessage(platform, shareStr);
		}	
			break;
		case 9:{
			SHARE_MEDIA platform = SHARE_MEDIA.EMAIL;
			sendMessage(platform, shareStr);
		}	
			break;
			
		case 10:{
			SHARE_MEDIA platform = SHARE_MEDIA.SMS;
			sendMessage(platform, shareStr);
		}	
			break;
		default:
			break;
		}
        // The null check covers a call to shareSNS made before any share() has created a dialog.
        if (dialog!=null) {
        	dialog.dismiss();
		}
	}
	
	private void sendMessage(SHARE_MEDIA platform,String str){
        // Clearing the media drops an image left by an earlier WEIXIN share, so text targets post
        // the string alone.
        mController.setShareMedia(null);

        mController.setShareContent(str);
        
        mController.postShare(this, platform, new SnsPostListener() {
            @Override
            public void onStart() {}
            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {}
        });
	}

	/**
	 * Registers WEIXIN support with the app id and link from Common, then posts str as the text
	 * with the app icon attached under a fixed title and linking to the same URL.
	 */
	private void sendWeixinMessageWXSceneSession(String str) {
		final String wxAppId = Common.getWeiXin();
        final String wxContent = Common.getWeiXinUrl();
        UMWXHandler wxHandler = mController.getConfig().supportWXPlatform(this, wxAppId, wxContent);
        
        UMImage mUMImgBitmap = new UMImage(this,
                BitmapFactory.decodeResource(getResources(),R.drawable.icon));
        mUMImgBitmap.setTitle("分享到微信");
        mUMImgBitmap.setTargetUrl(wxContent);
		mController.setShareMedia(mUMImgBitmap);
		mController.setShareContent(str);

        mController.postShare(this, SHARE_MEDIA.WEIXIN, new SnsPostListener() {
            @Override
            public void onStart() {}
            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {}
        });
	}

	/**
	 * Unlike the session variant, str becomes the circle title while the text is a fixed string,
	 * and the media and content are set before WEIXIN_CIRCLE support is registered.
	 */
	private void sendWeixinMessageWXSceneTimeline(String str) {
		final String wxAppId = Common.getWeiXin();
        final String wxContent = Common.getWeiXinUrl();
        //设置微信朋友圈分享内容
        UMImage mUMImgBitmap = new UMImage(this,BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        mController.setShareMedia(mUMImgBitmap);
        mController.setShareContent("分享到微信");
        UMWXHandler wxCircleHandler = mController.getConfig().supportWXCirclePlatform(this, wxAppId, wxContent);
        wxCircleHandler.setCircleTitle(str);
        mController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SnsPostListener() {
            @Override
            public void onStart() {}
            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {}
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        // getSsoHandler matches the request code to a handler registered in onCreate; null means
        // the result belongs to another flow, which only the superclass handles.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

}
