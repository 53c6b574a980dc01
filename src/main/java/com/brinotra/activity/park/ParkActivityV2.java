/*
 * Lets a logged-in user record where they parked, with a text description and an optional camera
 * photo, and posts the record to a web endpoint. initView parses the park description JSON passed
 * in the "parkInfo" extra into parkModel. The photo button starts the camera app writing to a
 * fixed file, and onActivityResult stores that file's path in strImageFullName and shows a reduced
 * preview. The header's save button calls postParkInfo, which uploads the photo and posts the
 * record on a background thread. The response comes back through handler to getResult, which opens
 * the parking list on success.
 */
package com.brinotra.activity.park;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyParkingListActivityV2;
import com.brinotra.fragment.HeaderFragment;
import com.brinotra.fragment.IChangeHeadRightButton;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkActivityV2 extends HandlerFragmentActivity implements View.OnClickListener, IChangeHeadRightButton {

	AlertDialog.Builder builder;
	LoadingDialog dialog;
	Intent intent;

	/**
	 * Defaults to 1 and is replaced by the "type" extra; it is sent unchanged as the record's
	 * "Type" field, and ParkDetailsV2Activity passes 2.
	 */
	int type = 1;

	String mallID, mallName, floorID, strParkModel;
	EditText park_txtdesc_v2;
	ImageButton park_takephoto_v2;

	JSONObject parkModel;

	AlertDialog choosePic;

	HeaderFragment headerFragment;

	float x, y;

	/**
	 * The image name is fixed, so each new photo overwrites the same file; strImageFullName stays
	 * null until a photo returns RESULT_OK, and while null no upload is attempted.
	 */
	String strImageName = "parkImg.jpg", strImageFullName;

	/**
	 * POST_PARKINFO is matched against msg.what in getResult, TAKEPHOTO against the request code
	 * in onActivityResult.
	 */
	final int POST_PARKINFO = 1, TAKEPHOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.park_park_v2);

		initView();

	}

	private void initView() {

		park_txtdesc_v2 = (EditText) findViewById(R.id.park_txtdesc_v2);
		park_takephoto_v2 = (ImageButton) findViewById(R.id.park_takephoto_v2);

		builder = new AlertDialog.Builder(this);
		choosePic = builder.create();

		dialog = new LoadingDialog(this);

		park_takephoto_v2.setOnClickListener(this);

		getHeaderFragment(1);

		intent = getIntent();

		type = intent.getIntExtra("type", 1);

		strParkModel = intent.getStringExtra("parkInfo");
		Common.println("strParkModel" + strParkModel + ":type:" + type);

		// A missing, empty or malformed extra leaves parkModel null, and postParkInfo then refuses
		// to submit and shows the failure toast.
		if (strParkModel != null && !"".equals(strParkModel)) {
			try {
				parkModel = new JSONObject(strParkModel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {

		// new_share is the header's right-hand button, whose click listener is set to this
		// activity in SetButton.
		if (v.getId() == R.id.new_share) {

			if (UserUtil.isLogin(this)) {
				postParkInfo();
			}

		} else if (v.getId() == R.id.park_takephoto_v2) {
			String path = createSavePath();
			// createSavePath returns an empty string when external storage is not mounted.
			if ("".equals(path)) {
				Toast.makeText(this, "请插入存储卡", Toast.LENGTH_LONG).show();
				choosePic.cancel();
			} else {
				File f = new File(path, strImageName);
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to this file;
				// onActivityResult rebuilds the same path to read it back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				startActivityForResult(intent, TAKEPHOTO);
			}
		}

	}

	public void getHeaderFragment(int iChange) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is built only once, so iChange and the title take effect on the first call
		// only, and later calls re-attach the same instance.
		if (headerFragment == null) {
			headerFragment = HeaderFragment.newInstanceForChange(iChange,
					"记住我的车位");
		}
		ft.replace(R.id.park_park_title_v2, headerFragment, "header");
		ft.commit();
	}

	public void postParkInfo() {
		final String strDes = park_txtdesc_v2.getText().toString();

		if (TextUtils.isEmpty(strDes)) {
			park_txtdesc_v2.setError("请输入位置信息");
			return;
		}
		if (parkModel == null) {
			Toast.makeText(this, "记录失败,请重试！", Toast.LENGTH_LONG).show();
			return;
		}
		// This progress dialog is closed in getResult when the POST_PARKINFO message arrives.
		dialog.progressDialogShow("正在提交记录信息...");
		final LocalData ld = new LocalData(this);

		// Both the upload and the post are network calls, so they run off the UI thread; the
		// result reaches getResult through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// 上传图片
					String strImg = "";
					// The upload runs before the record is built so its return value can fill
					// "Photo"; without a photo, "Photo" is sent as an empty string.
					if (!TextUtils.isEmpty(strImageFullName)) {
						strImg = WebAPI.getInstance(ParkActivityV2.this)
								.uploadFile(strImageFullName, "mc");
					}

					JSONObject jobj = new JSONObject();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					JSONObject locItem = new JSONObject();
					// These keys are the ones ParkDetailsV2Activity writes; missing coordinates or
					// pid fall back to 0.
					locItem.put("longitude", parkModel.optDouble("lng", 0));
					locItem.put("latitude", parkModel.optDouble("lat", 0));

					jobj.put("Address", parkModel.optString("a"));
					jobj.put("ParkName", parkModel.optString("n"));
					jobj.put("MallID", parkModel.optString("mid"));
					jobj.put("MallName", parkModel.optString("mn"));

					jobj.put("ParkID", parkModel.optInt("pid", 0));
					jobj.put("Location", locItem);

					jobj.put("UID", ld.getUserUID());
					jobj.put("Type", type);
					jobj.put("Desc", strDes);
					jobj.put("Photo", strImg);
					// ParkTime is the device's local time at submission, in the pattern yyyy-MM-dd
					// HH:mm:ss.
					jobj.put("ParkTime", df.format(new Date()));

					List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					list.add(new BasicNameValuePair("d", jobj.toString()));

					WebAPI.getInstance(ParkActivityV2.this).postData(POST_PARKINFO,
							handler, "https://api.shop-app.example/ParkLog/Add", list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();

		switch (msg.what) {
		case POST_PARKINFO:

			dialog.progressDialogClose();

			String str = bd.getString("str");

			try {
				JSONObject jobj = new JSONObject(str);

				// Only "m" equal to 1 counts as success; a missing "m" or unparsable body throws
				// JSONException and shows the same failure toast.
				boolean success = (jobj.getInt("m") == 1);

				if (success) {

					Intent intent = new Intent(ParkActivityV2.this,
							MyParkingListActivityV2.class);
					startActivity(intent);
					// Finishing removes this form from the back stack, so Back from the parking
					// list does not return to it.
					finish();
				} else {
					Toast.makeText(this, "记录失败,请重试！", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "记录失败,请重试！", Toast.LENGTH_LONG).show();
			}

			break;
		}
	}

	@Override
	public void SetButton(LinearLayout new_share) {
		TextView textView = (TextView) new_share.findViewById(R.id.right_text);
		ImageView img = (ImageView) new_share.findViewById(R.id.right_img);
		img.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText("保存");
		new_share.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case TAKEPHOTO:

			if (resultCode == RESULT_OK) {

				// The path is rebuilt the same way as in onClick, since the camera result itself
				// carries no file location here.
				strImageFullName = createSavePath() + "/" + strImageName;

				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves both dimensions, so a 4000x3000 photo decodes to a
				// 2000x1500 bitmap, a quarter of the pixels.
				options.inSampleSize = 2;
				Bitmap b = BitmapFactory.decodeFile(strImageFullName, options);

				park_takephoto_v2.setImageBitmap(b);
			}

			break;

		}
	}

	public String createSavePath() {
		boolean sdCanUse = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		String s = "";
		if (sdCanUse) {

			File mFile = Environment.getExternalStorageDirectory();
			// Photos go under Brinotra/img in the external storage root, and the directory is
			// created on first use.
			s = mFile.getPath() + "/Brinotra/img";
			File file = new File(s);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		return s;
	}
}
