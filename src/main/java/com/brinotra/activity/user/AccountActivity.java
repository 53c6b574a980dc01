/*
 * Shows the signed-in user's profile and lets them edit each item, replace the avatar, or log out.
 * onCreate calls getAccountInfo, whose reply comes back to getResult as USER_INFO; getResult
 * caches the fields in LocalData and hands them to setAccountInfo, which starts a background
 * avatar download that posts HEAD back to the handler. Field edits open other screens for a
 * result, and onActivityResult updates the labels. Avatar replacement goes through camera (request
 * 1) or gallery (request 3), then crop (request 2), then a JPEG saved under getPath, then an
 * upload and an UpdateAvatar post whose UPDATE_AVATAR reply reloads the profile.
 */
package com.brinotra.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户信息
 */
public class AccountActivity extends HandlerActivity implements View.OnClickListener{
	/**
	 * Handler message codes, matched in getResult. They share no number space with the
	 * startActivityForResult request codes, so HEAD and request 3 can both be 3.
	 */
	private static final int USER_INFO = 1;
	private static final int UPDATE_AVATAR = 4;
	private static final int HEAD = 3;
	private LocalData local ;
	private LinearLayout back ,exit;
	private ImageView img;
	private TextView nameText;
	private TextView sexText;
	private TextView  nickText;
	private TextView phoneText;
	private RelativeLayout imgRel , nameRel ,sexRel,nickRel,phoneRel ,passRel;
	String name;
	String sex;
	String nick;
	String url;
	String phone;
	
	/**
	 * Avatar file name inside getPath(): the camera writes it, the crop result overwrites it, and
	 * the upload reads it.
	 */
	private String imgName = "head.jpg";
	/**
	 * Result codes for the caller: LOGIN_OUT after logout, MODIFY after an avatar or nickname
	 * change.
	 */
	public static int LOGIN_OUT = 700;
	public static int MODIFY = 600;
	private LoadingView mLoadingView;
	@Override
	public void getResult(Message msg) {
		JSONObject jsonObject ;
		int result ;
		switch (msg.what) {
		case USER_INFO:
			try {
				 jsonObject = new JSONObject(msg.getData().getString("str"));
				
				 result = CheckCallback.checkHttpResult(AccountActivity.this, jsonObject);
				if (result==1) {
					// Loading view is hidden only on success; the other outcomes leave it visible
					// in a changed state.
					mLoadingView.setVisibility(View.GONE);
					nick = jsonObject.getString("nn");
					sex = jsonObject.getString("g");
					name = jsonObject.getString("n");
					phone = jsonObject.getString("mb");
					url = jsonObject.getString("a");
					// The cache in LocalData is written before the labels, so other screens
					// reading LocalData see the same values.
					local.setUserName(name);
					local.setUserSex(sex);
					local.setUserUrl(url);
					local.setUserNick(nick);
					local.setUserPhone(phone);
					local.setUserNick(nick);
					setAccountInfo();
				}
				if (result == -1 ) {
					mLoadingView.setShowLoading(false);
				}
				if (result == -2) {
					// A -2 result shows the server's message on the loading view in place of the
					// spinner.
					mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObject));
				}
			} catch (JSONException e) {
				// On malformed JSON the spinner stops, so the view's fail-click listener can be
				// used to retry.
				mLoadingView.setShowLoading(false);
				e.printStackTrace();
			}
			break;
		case UPDATE_AVATAR:
			 try {
				jsonObject = new JSONObject(msg.getData().getString("str"));
				result = CheckCallback.checkHttpResult(AccountActivity.this, jsonObject);
				if (result == 1) {
					// Reloads the profile so the new avatar url reaches the fields, LocalData and
					// the image.
					getAccountInfo();
					Intent intent = new Intent();
					setResult(MODIFY, intent);
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			break;
		case HEAD:
			// bitmap keeps its earlier value, null at first, if getBitmapFromUrl threw. If only
			// the rounding threw, it is the unrounded download.
			img.setImageBitmap(bitmap);
			break;
		default:
			break;
		}
	}
	/**
	 * Written by the downHeadImage worker thread and read on the handler thread when HEAD arrives.
	 */
	Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account);
		local = new LocalData(this);
		getViews();
		setOnClickLinstener();
		mLoadingView =  (LoadingView) findViewById(R.id.loadingpage);
		// Tapping the loading view after a failure repeats the profile request.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getAccountInfo();
				
			}
		});
	    getAccountInfo();
	}
	
	/**
	 * Reuses the shared title bar's right button as the logout control by hiding its icon and
	 * showing its text.
	 */
	private void getViews(){
		back = (LinearLayout) findViewById(R.id.new_back);
		exit = (LinearLayout) findViewById(R.id.new_share);
		exit.setVisibility(View.VISIBLE);
		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setText("退出登录");
		rightText.setVisibility(View.VISIBLE);
		
		TextView text = (TextView) findViewById(R.id.text);
		text.setText("账户设置");
		img =  (ImageView) findViewById(R.id.account_img);
		nameText =  (TextView) findViewById(R.id.account_name);
		sexText =  (TextView) findViewById(R.id.account_sex);
		nickText =  (TextView) findViewById(R.id.account_nick);
		phoneText =  (TextView) findViewById(R.id.account_phone);
		imgRel =  (RelativeLayout) findViewById(R.id.account_img_rel);
		nameRel = (RelativeLayout) findViewById(R.id.account_name_rel);
		sexRel  = (RelativeLayout) findViewById(R.id.account_sex_rel);
		nickRel = (RelativeLayout) findViewById(R.id.account_nick_rel);
		phoneRel = (RelativeLayout) findViewById(R.id.account_phone_rel);
		passRel = (RelativeLayout) findViewById(R.id.account_pass_rel);
		
	}
	
	private void setOnClickLinstener(){
		back.setOnClickListener(this);
		exit.setOnClickListener(this);
		imgRel.setOnClickListener(this);
		nameRel.setOnClickListener(this);
		sexRel.setOnClickListener(this);
		nickRel.setOnClickListener(this);
		phoneRel.setOnClickListener(this);
		passRel.setOnClickListener(this);
		img.setOnClickListener(this);
	}
	
	/**
	 * Posts an empty parameter list; the reply arrives in getResult as USER_INFO.
	 */
	private void getAccountInfo(){
		mLoadingView.setShowLoading(true);
		
		ArrayList<BasicNameValuePair> pairs =  new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this).postData(USER_INFO, handler, "https://api.shopapp.example/user/GetUserByID", pairs);
	}
	
	/**
	 * Requests the image at 25dp converted to pixels for both width and height, then rounds its
	 * corners. HEAD is sent even when the download fails, so the image view is refreshed either
	 * way.
	 */
	public void downHeadImage(final String url ){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					bitmap = new ImageUtil().getBitmapFromUrl(Common.getFullImgURL(url, Common.dip2px(25, AccountActivity.this), Common.dip2px(25, AccountActivity.this), 0));
					bitmap = ImageUtil.getRoundedCornerBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(HEAD);
			}
		}).start();
	}
	
	private void setAccountInfo(){
		nameText.setText(name);
		// Integer.parseInt throws NumberFormatException if sex is not numeric. Values other than 1
		// or 2 leave the label as it was.
		int gender = Integer.parseInt(sex);
		if (gender  == 1 ) {
			sexText.setText("先生");
		}else if (gender == 2 ) {
			sexText.setText("女士");
		}
		
		nickText.setText(nick);
		// The number is shown masked by Common.phoneToStar, while the full value stays in phone
		// for the edit screen.
		phoneText.setText(Common.phoneToStar(phone));
		downHeadImage(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		}
		else if (v.getId() == R.id.account_name_rel) {
			Intent intent = new Intent(AccountActivity.this, ModifyNameActivity.class);
			startActivityForResult(intent, ModifyNameActivity.MODIFY_NAME);
		}
		else if (v.getId() == R.id.account_img_rel) {
			dialog();
		}
		else if (v.getId() == R.id.account_sex_rel) {
			Intent intent = new Intent(AccountActivity.this, ModifyGenderActivity.class);
			intent.putExtra("sex", sex);
			startActivityForResult(intent, ModifyGenderActivity.MODIFY_SEX);
		}
		else if (v.getId() == R.id.account_nick_rel) {
			Intent intent = new Intent(AccountActivity.this, ModifyNickNameActivity.class);
			startActivityForResult(intent, ModifyNickNameActivity.MODIFY_NICK);
		}
		else if (v.getId() == R.id.account_phone_rel) {
			Intent intent = new Intent(AccountActivity.this, ModifyBindPhoneActivity.class);
			intent.putExtra("oldPhone", phone);
			// Launches ModifyBindPhoneActivity but uses ModifyBindPhoneKeyActivity.MODIFY_PHONE as
			// the request code, the same constant onActivityResult matches.
			startActivityForResult(intent,ModifyBindPhoneKeyActivity.MODIFY_PHONE);
		}
		else if (v.getId() == R.id.account_pass_rel) {
			startActivity(new Intent(AccountActivity.this, ModifyPwdActivity.class));
		}
		else if (v.getId() == R.id.new_share) {
			// Clears the stored login before returning LOGIN_OUT to the caller.
			new LocalData(AccountActivity.this).exitLogin();
			setResult(LOGIN_OUT);
			finish();
		}
		else if(v.getId() == R.id.account_img) {
			// Tapping the avatar image itself opens a viewer for the current url; tapping its row
			// opens the picker.
			ImageProcessing.getInstance(this).viewPhotos(url);
		}
	}
	
	/**
	 * Item 0 opens the camera; any other item opens the gallery.
	 */
	public void dialog() {
	     
	     new AlertDialog.Builder(this) 
	     .setItems( 
	          new String[] { "拍照", "相册" },
	          new DialogInterface.OnClickListener() {
	     @Override 
	     public void onClick(DialogInterface dialog, int which) {
	         if(which == 0) {
	           openCamera();
	    	}
	    	 else {
	    		 openLibrary();
	        } 
	
	     }
	}) 
	.show();
	
	}
	public void openLibrary(){
		// Picks any image from external media; the chosen Uri returns under request 3.
		Intent getImageBylibrary = new Intent(Intent.ACTION_PICK, null );
		getImageBylibrary.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		             "image/*");
		try {
			startActivityForResult(getImageBylibrary, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Directory for the avatar image, on external storage when mounted.
	 */
	private String getPath(){
		String headPath;
		if (externalMemoryAvailable()){
			// Falls back to the data directory when external storage is not mounted.
			headPath = Environment.getExternalStorageDirectory()+"/Brinotra/head";
			
		}else{
			headPath = Environment.getDataDirectory()+"/Brinotra/head";
		}
		return headPath;
	}
	
	public void openCamera() {
		// Creates the folder on first use or deletes the old head.jpg, so the camera result is the
		// only file there. The capture is written to that path via EXTRA_OUTPUT and returns as
		// request 1.
		File hdfile =new File(getPath());
		if(!hdfile.exists()){
			hdfile.mkdirs();
		}else{
			new File(hdfile, imgName).delete();
		}
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getPath(), imgName)));
		try {
			startActivityForResult(getImageByCamera, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for a square 200×200 crop. Because return-data is true, the cropped bitmap comes back
	 * in the "data" extra under request 2, not as a file.
	 */
	public void startPhotoZoom(Uri uri) {
	     Intent intent = new Intent("com.android.camera.action.CROP");
	     intent.setDataAndType(uri, "image/*");
	     intent.putExtra("crop", "true");
	     intent.putExtra("aspectX", 1);
	     intent.putExtra("aspectY", 1);
	     intent.putExtra("outputX", 200);
	     intent.putExtra("outputY", 200);
	     intent.putExtra("return-data", true);
	     startActivityForResult(intent, 2);
	    }
	public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The avatar flow chains three request codes: 1 (camera) and 3 (gallery) both feed
		// startPhotoZoom, and 2 (crop) saves and uploads.
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_CANCELED) {
				File file= new File(getPath()+"/"+imgName);
				// The camera wrote to this same path through EXTRA_OUTPUT, so the crop starts from
				// that file.
				startPhotoZoom(Uri.fromFile(file));
			}
			break;
		case 2:
			 if (data != null) {
				// The cropped 200×200 bitmap carried in the extras.
				Bitmap myBitmap = (Bitmap) data.getExtras().get("data");
			
				File myCaptureFile =new File(getPath()+"/"+imgName) ;
				
				// The old file is removed, or the parent folders are created when it is absent,
				// before writing.
				File hdfile =new File(getPath()+"/"+imgName);
				  if(hdfile .exists()){
					  hdfile.delete();
					  
					 
				  }else{
					  hdfile.getParentFile().mkdirs();
					 
				  }
				
				BufferedOutputStream bos;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(
							myCaptureFile));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// If the file can't be opened, a toast is shown and the break skips the
					// upload.
					Toast.makeText(this, "未检测到SD卡", Toast.LENGTH_LONG).show();
					break;
				}
				if (myBitmap != null) {
					// Quality 100 JPEG into the file that the upload reads next.
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				}
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Network calls run off the UI thread. Looper.prepare lets new Handler() bind to
				// this thread; the posted runnable quits the looper, so Looper.loop() handles it
				// and returns, and the thread ends after postData.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						// uploadFile returns the stored image's url string, which is sent as
						// parameter "a".
						String url = new WebAPI(AccountActivity.this).uploadFile(getPath()+"/"+imgName, "mc");
						List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
						list.add(new BasicNameValuePair("a", url));
						// The reply reaches the activity's handler as UPDATE_AVATAR.
						new WebAPI(AccountActivity.this).postData(UPDATE_AVATAR, handler, "https://api.shopapp.example/user/UpdateAvatar", list);
						final Looper looper = Looper.myLooper();
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								looper.quit();
							}
						});
						Looper.loop();
					}
				}).start();	
			
			}
			break;
		case 3:
			if (resultCode != RESULT_CANCELED) {
				// The gallery Uri goes straight to the crop step.
				Uri uri = data.getData();
				 startPhotoZoom(uri);
			}
			break;
		case ModifyNameActivity.MODIFY_NAME:
			 if (data != null) {
				// Only the label changes; the name field and LocalData keep their old values.
				nameText.setText(data.getStringExtra("name"));
			}
			break;
		case ModifyNickNameActivity.MODIFY_NICK://昵称
			 if (data != null) {
				nickText.setText(data.getStringExtra("nick"));
				Intent intent = new Intent();
				// Returns MODIFY so the caller knows the nickname changed.
				setResult(MODIFY, intent);
			  }
			break;
		case ModifyGenderActivity.MODIFY_SEX:
			 if (data != null) {
				 sex = data.getStringExtra("sex");
				 // "1" shows 先生 and any other value shows 女士, unlike setAccountInfo, which leaves
				 // the label unchanged for unknown values.
				 sexText.setText((data.getStringExtra("sex").equals("1")?"先生":"女士"));
			  }
			break;
		case ModifyBindPhoneKeyActivity.MODIFY_PHONE:
			if (data != null) {
				phone =  data.getStringExtra("phone");
				// Stores the new number for the next edit and shows it masked.
				phoneText.setText(Common.phoneToStar(phone));
			}
		default:
			break;
		}
	}
}
