/*
 * Registers a purchase for mall points: the user enters an amount, attaches a receipt photo from
 * the gallery or the camera, and submits both. setupViews wires the buttons and builds the
 * source-choice dialog, and each choice starts another activity with startActivityForResult.
 * onActivityResult stores the picked or captured file's path in uploadImgURL and swaps the
 * take-photo button for a preview and delete controls. postComment checks the inputs, shows the
 * loading dialog, then uploads the image and posts the amount on a worker thread. The reply comes
 * back through mHandler to getResult on the main thread, which closes that same dialog.
 */
package com.brinotra.activity.mall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 积分登记
 * 
 */
public class MallPointCheckInActivity extends BaseActivity {

	/**
	 * Message code for the submit reply, matched in mHandler; it shares the value 1 with SELECTIMG
	 * without conflict, because one is a message code and the other a request code.
	 */
	public final int POST_COMMENT = 1;
	public final int UPLOADIMG = 2;
	public int sid = 0;
	public int fid = 0;
	public int tag = 0;

	public Button btnSubmit;
	public LinearLayout btnClose;
	public TextView txtTitle, txtScore, txtTip;
	public EditText edMoney;

	public Button btnTakePhoto;

	public ImageView imgPhoto;

	public ImageButton btnDelImg, btnHome;

	public AlertDialog choosePic;

	private LoadingDialog dialog;

	/**
	 * Local file path of the receipt image; empty means no image is attached, which postComment
	 * rejects and the delete button restores.
	 */
	private String uploadImgURL = "";// 图片地址

	/**
	 * Request codes passed to startActivityForResult and switched on in onActivityResult.
	 */
	public final int SELECTIMG = 1;
	public final int TAKEPHOTO = 2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mall_pointcheckin);

		getIntent();

		setupViews();

	}

	/**
	 * 创建图片存储目录
	 */
	public String createSavePath() {
		// Empty when external storage is not mounted; otherwise the ShopApp/img folder under it.
		// mkdir creates only the last folder, so its parent must already exist.
		String savePath = "";
		boolean sdCanUse = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCanUse) {
			File mFile = Environment.getExternalStorageDirectory();
			savePath = mFile.getPath() + "/ShopApp/img";
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return savePath;
	}

	public void setupViews() {
		btnDelImg = (ImageButton) findViewById(R.id.mall_pointcheckin_delimg);
		btnTakePhoto = (Button) findViewById(R.id.mall_pointcheckin_takephoto);
		imgPhoto = (ImageView) findViewById(R.id.mall_pointcheckin_photoimg);

		edMoney = (EditText) findViewById(R.id.mall_pointcheckin_money);

		btnClose = (LinearLayout) findViewById(R.id.new_back);
		btnSubmit = (Button) findViewById(R.id.mall_pointcheckin_submit);
		txtTip = (TextView) findViewById(R.id.mall_pointcheckin_tip);
		txtTip.setText("1.请在消费后48小时内提交积分登记申请\n2.商场将在3个工作日内进行审核");

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("积分登记");

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postComment();
			}
		});

		// Item 0 is the gallery and item 1 the camera; the click handler tells them apart by that
		// index.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice, new String[] {
						"从相册选取", "拍照" });

		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择");

		builder.setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// mkdirs also creates missing parent folders, so the camera has a folder
						// to write weibo.jpg into.
						File mFile = Environment.getExternalStorageDirectory();
						String path = mFile.getPath() + "/ShopApp/img";
						File file = new File(
								Environment.getExternalStorageDirectory()
										+ "/ShopApp/img");
						if (!file.exists()) {
							file.mkdirs();
						}

						// The camera writes its photo here through EXTRA_OUTPUT, and the TAKEPHOTO
						// branch later reads the same path, so each capture overwrites the last
						// one.
						File imageFile = new File(
								Environment.getExternalStorageDirectory()
										+ "/ShopApp/img", "weibo.jpg");

						if ("".equals(path)) {
							Toast.makeText(MallPointCheckInActivity.this,
									"请插入存储卡", Toast.LENGTH_LONG).show();
							choosePic.cancel();
						} else {
							if (which == 0) {
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(
										Intent.createChooser(intent, "选择图片"),
										SELECTIMG);
								// Closes the chooser once the picker is launched, so it is not
								// still open when the user returns.
								choosePic.cancel();
							} else {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(imageFile));
								startActivityForResult(intent, TAKEPHOTO);
								choosePic.cancel();
							}
						}
					}
				});
		choosePic = builder.create();

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePic.show();
			}
		});

		btnDelImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the path makes postComment ask for a photo again, and the take-photo
				// button reappears in place of the preview.
				uploadImgURL = "";
				btnTakePhoto.setVisibility(View.VISIBLE);
				imgPhoto.setImageBitmap(null);
				btnDelImg.setVisibility(View.GONE);
				findViewById(R.id.mall_pointcheckin_delimg_text).setVisibility(View.GONE);
			}
		});
	}

	public void postComment() {
		final String money = edMoney.getText().toString().trim();
		// Checks run in order: an empty amount is flagged on the field first, and only then is a
		// missing photo reported.
		if ("".equals(money)) {
			edMoney.setError("金额不能为空!");
		} else {
			if ("".equals(uploadImgURL)) 
				Toast.makeText(this, "请对票据拍照并上传", Toast.LENGTH_LONG).show();
			else {
				dialog = new LoadingDialog(this);
				dialog.progressDialogShow("图片上传中...");
				final WebAPI api = new WebAPI(this);
				// The upload and post block, so they run off the main thread; the reply goes back
				// as a Message because views may only be touched on the main thread.
				new Thread(new Runnable() {
					public void run() {
						String strImg = "";
						if (!"".equals(uploadImgURL)) {
							// The string uploadFile returns is sent unchanged as parameter p, next
							// to the amount as f.
							strImg = api.uploadFile(uploadImgURL, "mc");
						}
						List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
						list.add(new BasicNameValuePair("f", money));
						list.add(new BasicNameValuePair("p", strImg));
						String strResult = api.postData(list,
								"http://api.vendor.example/Point/CheckIn");

						// 创建消息对象
						Message msg = new Message();
						msg.what = POST_COMMENT;
						// Stored under key str, the key mHandler reads before calling getResult.
						msg.getData().putString("str", strResult);
						mHandler.sendMessage(msg);
					}
				}).start();
			}
		}
	}

	/**
	 * Expects JSON with an integer m. A value of 1 means success and opens MallVipcardActivity;
	 * any other value is passed to CheckCallback to show. The loading dialog is closed before
	 * parsing, and parse errors are logged and reported with a toast.
	 */
	public void getResult(String result) {
		dialog.progressDialogClose();
		try {
			JSONObject jObj = new JSONObject(result);
			int mStatus = jObj.getInt("m");
			if (mStatus == 1) {
				Toast.makeText(this, "恭喜您，提交票据成功！", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this,
						MallVipcardActivity.class);
				// The activity is not finished here, so it stays on the back stack under the card
				// screen.
				startActivity(intent);
			} else {
				CheckCallback.Toast(this, jObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImage;
		switch (requestCode) {
		case SELECTIMG:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					selectedImage = data.getData();
					// The MediaStore DATA column turns the returned content Uri into a file path,
					// which both decodeFile and the later upload need.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					String picturePath = null;
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// A missing column gives -1 and an empty cursor makes moveToFirst false;
						// either way picturePath stays null.
						if (columnIndex != -1 && cursor.moveToFirst()) {
							picturePath = cursor.getString(columnIndex);
						}
						cursor.close();
					}
					// With no readable path the earlier image and path are kept unchanged.
					if (picturePath == null) {
						Toast.makeText(this, "无法读取所选图片", Toast.LENGTH_SHORT).show();
						break;
					}

					this.uploadImgURL = picturePath;

					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 2 halves width and height, so a 4000x3000 photo decodes as
					// 2000x1500 for the preview; the upload still uses the full file at that path.
					options.inSampleSize = 2;
					Bitmap b = BitmapFactory.decodeFile(uploadImgURL, options);

					imgPhoto.setImageBitmap(b);
					imgPhoto.setVisibility(View.VISIBLE);
					btnDelImg.setVisibility(View.VISIBLE);
					findViewById(R.id.mall_pointcheckin_delimg_text).setVisibility(View.VISIBLE);
					btnTakePhoto.setVisibility(View.GONE);
				}
			}
			break;
		case TAKEPHOTO:
			if (resultCode == RESULT_OK) {
				// Rebuilt from the same folder and file name that the camera intent was given as
				// its output.
				this.uploadImgURL = this.createSavePath() + "/" + "weibo.jpg";
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap b = BitmapFactory.decodeFile(uploadImgURL, options);

				imgPhoto.setImageBitmap(b);
				imgPhoto.setVisibility(View.VISIBLE);
				btnDelImg.setVisibility(View.VISIBLE);
				findViewById(R.id.mall_pointcheckin_delimg_text).setVisibility(View.VISIBLE);
				btnTakePhoto.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Created on the main thread along with the activity, so handleMessage and getResult run
	 * there; other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			switch (msg.what) {
			case POST_COMMENT:
				getResult(bd.getString("str"));
				break;
			}
		}
	};
}
