/*
 * Builds and shows the app's modal dialogs. An instance wraps one loading dialog with an animated
 * GIF, an optional message, an optional exit row and optional cancel handling. Static methods show
 * three other dialogs: an alert with one or two buttons that reports the pressed button through
 * CallbackListener, a fixed notice, and a dialog offering to register or bind a mall membership
 * card. Each instance show method builds a fresh dialog via createLoadingDialog and stores it in a
 * field that the close, dismiss and isShow methods read. The static alert and card dialogs keep
 * their current dialog in static fields that their click handlers dismiss.
 */
package com.brinotra.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallBindVIPActivity;
import com.brinotra.activity.mall.MallRegisterVIPActivity;
import com.brinotra.entity.MallInfo;
import com.brinotra.util.Common;

public class LoadingDialog {

	private Context  context;
	/**
	 * Holds the most recently created loading dialog. It is null until a show method runs, so
	 * progressDialogClose, progressDialogDismiss and isShow throw NullPointerException if called
	 * first.
	 */
	private Dialog loadingDialog;
	 
	public LoadingDialog(Context context){
		this.context = context;
	}

	
	/**
	 * dialog show 
	 */
    public void progressDialogShow(){
    	// Each call replaces the field with a newly built dialog, so the isShowing check is false
    	// here. Later close and dismiss calls act only on this newest dialog.
    	loadingDialog = createLoadingDialog("", false, null, null);
 		if (!loadingDialog.isShowing()) {
 			loadingDialog.show();
		}
    }
    
    
    /**
     * dialog show 
     * @param msg 显示字符串
     */
    public void progressDialogShow(String msg){
    	loadingDialog = createLoadingDialog(msg, false, null, null);
 		if (!loadingDialog.isShowing() ) {
 			loadingDialog.show();
		}
    }
    
    /**
     * dialog show 
     * @param msg 显示字符串
     * @param listener 外部侦听退出事件
     */
    public void progressDialogShow(String msg ,DialogInterface.OnCancelListener listener){
    	// Cancelable is left true here, so the listener runs when the user cancels, for example
    	// with the back key.
    	loadingDialog = createLoadingDialog(msg, false, listener, null);
 		if (!loadingDialog.isShowing()) {
 			loadingDialog.show();
		}
    }
    
    /**
     *  显示返回键无效的 dialog
     *  loadingDialog.setCancelable(false);
     */
    public void progressDialogShowIsCancelable(){
    	// Passing true makes createLoadingDialog call setCancelable(false), so the back key does
    	// not close this dialog.
    	loadingDialog = createLoadingDialog("", true, null, null);
 		if (!loadingDialog.isShowing()) {
 			loadingDialog.show();
		}
    }
    
    /**
     *  显示返回键无效的 dialog
     *  loadingDialog.setCancelable(false);
     */
    public void progressDialogShowIsCancelable(String msg){
    	loadingDialog = createLoadingDialog(msg , true, null, null);
    	if (!loadingDialog.isShowing() ) {
 			loadingDialog.show();
		}
    }
    
    /**
     *  显示退出按钮，点击执行传入的事件
     *  loadingDialog.setCancelable(false);
     *  执行dialog第三个界面退出事件
     */
    public void progressDialogShowIsCancelable(View.OnClickListener listener){
    	// The listener is attached to the exit row, which is made visible only when a listener is
    	// given. Clicking the row runs the listener and nothing here dismisses the dialog.
    	loadingDialog = createLoadingDialog("", true, null, listener);
    	if (!loadingDialog.isShowing()){
    		loadingDialog.show();

    	}
    }
    
    
    /**
     *  显示退出按钮，点击执行传入的事件
     *  loadingDialog.setCancelable(false);
     *  执行dialog第三个界面退出事件
     */
    public void progressDialogShowIsCancelable(String msg, View.OnClickListener listener){
    	loadingDialog = createLoadingDialog(msg, true, null, listener);
    	if (!loadingDialog.isShowing()){
    		loadingDialog.show();
    	}
    }
    
    /**
     * dialog colse 
     */
    public void progressDialogClose(){
    	// Dismisses only while showing, so repeated calls do nothing. A show method must have run
    	// first.
    	if (loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
    }
  
    /**
     * dialog  dismiss
     */
    public void progressDialogDismiss(){
    	if (loadingDialog.isShowing()){
    		loadingDialog.dismiss();
    	}
    }
    
    /**
     * 判 断 该 dialog 是 否 显 示
     * @return 
     */
    public boolean isShow(){
    	return loadingDialog.isShowing() ;
    }
	 
    
    /**
     * 得到自定义的progressDialog
     * @param  msg
     * @return
     */
    private Dialog  createLoadingDialog( String msg ,boolean isCanceledOnTouch ,DialogInterface.OnCancelListener listener 
    		,View.OnClickListener  exitlistener) {
    	//instantiate a layout XML file into its corresponding View objects
    	LayoutInflater inflater = LayoutInflater. from (context);
    	// The layout is inflated without a parent. Only its dialog_view FrameLayout becomes the
    	// dialog content at setContentView.
    	View v = inflater .inflate(R.layout.loading_dialog, null );
    	GifView gif =(GifView) v.findViewById(R.id.gif);
        gif.setGifImage(R.drawable.gif_loading);
    	FrameLayout layout = (FrameLayout) v.findViewById(R.id.dialog_view);
    	TextView tipTextView = (TextView) v .findViewById(R.id.tipTextView);
    	LinearLayout exit  =(LinearLayout) v.findViewById(R.id.exit_lin);
    	
    	// A null or empty msg leaves the tip text defined in the layout.
    	if (!TextUtils.isEmpty(msg)) {
    		// 提示内容
        	tipTextView.setText(msg);
		}
    	
    	Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
    	// 设置返回键无效
    	if(isCanceledOnTouch){
    		// True disables cancelling through setCancelable(false). Cancelling on an outside
    		// touch is not configured here.
    		loadingDialog.setCancelable(false);
    	}
    	
    	if (listener != null) {
    		// 执行退出时 逻辑 
    		loadingDialog.setOnCancelListener(listener);
		}
    	
    	// Without an exit listener, the exit row keeps the visibility it has in the layout.
    	if (exitlistener != null) {
    		// 执行 dialog 中的退出事件
    		exit.setVisibility(View.VISIBLE);
    		exit.setOnClickListener(exitlistener);
		}
    	 
    	
    	// 设置布局
    	loadingDialog.setContentView( layout , new LinearLayout.LayoutParams( LinearLayout.LayoutParams .FILL_PARENT,
    				LinearLayout.LayoutParams.FILL_PARENT));
    	

    	return  loadingDialog; 
    	
    	
    }
   
    
    /**
     * Shared by every call to dialog(). Both button handlers dismiss whatever this field holds
     * when clicked, which is the most recently shown alert.
     */
    private static AlertDialog dialog;
    
    /**
     * Single-button variant: the exit button is hidden, so the callback only receives 1.
     */
    public static void alertDialogCallback(Context context, String title, String msg, String ok, CallbackListener callbackListener){
		dialog(context, title, msg, ok, "", false, callbackListener); 
	}
    
    /**
     * Two-button variant: the callback receives 1 for ok and 2 for exit.
     */
    public static void alertDialogCallback(Context context, String title, String msg, String ok, String exit, CallbackListener callbackListener) {
    	
    	dialog(context, title, msg, ok, exit, true, callbackListener); 
	}
	    
    /**
     * With a null listener, the buttons only dismiss the alert.
     */
    public static void alertDialog(Context context, String title, String msg, String ok){
		dialog(context, title, msg, ok, "", false, null); 
	}
    
    public static void alertDialog(Context context, String title, String msg, String ok, String exit) {
    	
    	dialog(context, title, msg, ok, exit, true, null); 
	}
    
    //i 为 false 时只显示确定按钮，点击确定回调 1，点击退出回调 2
    private static void dialog(Context context, String title, String msg, String ok, String exit, boolean i, final CallbackListener callbackListener){
    	
    	final View v = LayoutInflater.from(context).inflate(R.layout.dialog, null);

		LinearLayout xitem = (LinearLayout)v.findViewById(R.id.item);
		
		TextView xtitle = (TextView)v.findViewById(R.id.title);
		xtitle.setText(title);
		
		TextView xmsg = (TextView)v.findViewById(R.id.msg);
		xmsg.setText(msg);
		
		TextView xok = (TextView)v.findViewById(R.id.ok);
		xok.setText(ok);
		
		TextView xexit = (TextView)v.findViewById(R.id.exit);
		xexit.setText(exit);

		xok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(callbackListener != null)
					callbackListener.callback(1);
				dialog.dismiss();
			}
		});
		
		// When i is false the exit button is hidden, but it still gets its listener below.
		if(!i)
			xexit.setVisibility(View.GONE);
		xexit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(callbackListener != null)
					callbackListener.callback(2);
				dialog.dismiss();
			}
		});
		
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setView(v);
	    // The dialog is stored in the static field before it is shown, so the click handlers above
	    // can dismiss it.
	    dialog = d.create();
	    dialog.setInverseBackgroundForced(true);
	    
		dialog.show();
		
		// The width is applied through the window attributes after show(), so the alert spans
		// Common.getWidth(context).
		WindowManager.LayoutParams prm=dialog.getWindow().getAttributes();  
		prm.width = Common.getWidth(context);
		dialog.getWindow().setAttributes(prm);
	}
    
  	/**
  	 * Shows a titled notice built from the warn layout, with one confirm button that only
  	 * dismisses it. Nothing is reported back.
  	 */
  	public static void fristScheduledOrNumber(Context context)
  	{
  		View v = LayoutInflater.from(context).inflate(R.layout.warn, null);
			
  		new AlertDialog.Builder(context)
		    .setTitle("消息")
		    .setView(v)
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() 
		    {
		         public void onClick(DialogInterface dialog, int which) 
		         {
		         	 dialog.dismiss();
		         }
		                 
		    }).show();
  	}
    
    //设置回调
    public static void setCallbackListener(LoadingDialog.CallbackListener cl){
    	OnCallbackListener = cl;
    }
    
    //回调接口
	public static CallbackListener OnCallbackListener = null;
    
    /**
     * Receives a button code: 1 for ok and 2 for exit from dialog(), and 0 from every action in
     * isBindVIPCard.
     */
    public interface CallbackListener{
    	public void callback(int i);
    }
    
    /**
     * These static views and dialog are reused across isBindVIPCard calls. Each call rebinds them
     * to the newly inflated layout.
     */
    private static AlertDialog alertDialog;
    private static TextView title,msg,register,bind,exit; 
    
    /**
     * The context must be an Activity, because the register and bind handlers cast it to start
     * activities. The callbackListener must be non-null, because every handler calls it without a
     * check.
     */
    public static void isBindVIPCard(final Context context, final CallbackListener callbackListener){
		
		View v = LayoutInflater.from(context).inflate(R.layout.bind_vip_card, null);
		
		title = (TextView) v.findViewById(R.id.card_title);
		msg = (TextView) v.findViewById(R.id.card_msg);
		register = (TextView) v.findViewById(R.id.card_register);
		bind = (TextView) v.findViewById(R.id.card_bind);
		exit = (TextView) v.findViewById(R.id.card_exit);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Reads the mall info held by the application instance. The title is built from its name,
		// so it must be set before this runs.
		MallInfo mallInfo = BrinotraApplication.getInstance().mallInfo;
		
		title.setText("申领"+mallInfo.getName()+"商场电子会员卡");
		
		String vipinfo = mallInfo.getVipCardInfo();
		// An empty card description hides the message view entirely.
		if(TextUtils.isEmpty(vipinfo)){
			msg.setVisibility(View.GONE);
		}else{
			msg.setText(vipinfo);
		}
		
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)title.getLayoutParams();
		// The title is widened to the screen width minus 50 pixels and centred.
		ll.width = Common.getWidth(context)-50;
		title.setLayoutParams(ll);
		title.setGravity(Gravity.CENTER);
		
		builder.setView(v);
		alertDialog = builder.create();
		alertDialog.show();
		
		register.setOnClickListener(new View.OnClickListener() {//注册
			@Override
			public void onClick(View v) {
				// An empty Common.getMid means no mall is chosen: a toast is shown and the dialog
				// stays open. callback(0) still runs below in both branches.
				if(!TextUtils.isEmpty(Common.getMid(context))){
					Intent intent = new Intent(context, MallRegisterVIPActivity.class);
					((Activity) context).startActivity(intent);
					alertDialog.dismiss();
				}else{
					Toast.makeText(context, "您还没有选择商场", Toast.LENGTH_SHORT).show();
				}
				callbackListener.callback(0);
			}
		});
		
		bind.setOnClickListener(new View.OnClickListener() {//绑定
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(Common.getMid(context))){
					Intent intent = new Intent(context, MallBindVIPActivity.class);
					((Activity) context).startActivity(intent);
					alertDialog.dismiss();
				}else{
					Toast.makeText(context, "您还没有选择商场", Toast.LENGTH_SHORT).show();
				}
				callbackListener.callback(0);
			}
		});
		
		exit.setOnClickListener(new View.OnClickListener() {//关闭
			
			@Override
			public void onClick(View v) {
				callbackListener.callback(0);
				alertDialog.dismiss();
			}
		});
		
		// Any event carrying the back key code, whether down or up, runs callback(0) and
		// dismisses. Returning false also leaves the event to the default handling.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//返回键关闭
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					callbackListener.callback(0);
					alertDialog.dismiss();
				}
				return false;
			}
		});
	}

}
