/*
 * Lets the user rate a shop (tag 1) or a movie (tag 2), write a comment and attach one photo from
 * the gallery or camera, then posts it. uploadImgURL holds the local path of the attached photo,
 * with "" meaning none, and is shared by the picker, the delete button and both post methods. A
 * post first uploads the photo on a worker thread, then sends the comment through WebAPI; the
 * reply arrives in getResult and is settled by dealResult, which closes the dialog and either
 * finishes with COMMENT or re-enables the send button. With tag 0 no views are wired up.
 */
package com.brinotra.activity.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Common;
import com.brinotra.util.ImageUtil;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends HandlerActivity
{
	public static final int COMMENT = 10000;
	public final int POST_COMMENT = 1;
	public final int POST_MOVIE_COMMENT = 3;
	public final int UPLOADIMG = 2;
	/**
	 * Shop id sent as "sid" for tag 1; fid is the movie id sent for tag 2.
	 */
	public int sid = 0;
	public int fid = 0;
	public String shopName;
	public LinearLayout back, share;
	public ImageButton btnDelImg;
	public Button btnTakePhoto;
	public ImageView imgPhoto;
	public EditText edCommentContent;
	private LoadingDialog dialog;
	public RatingBar rbLevel;
	public TextView txtScore;
	/**
	 * Chooses the target: 1 posts a shop comment, 2 a movie comment, any other value sets no views
	 * up.
	 */
	public int tag = 0;
	/**
	 * Local path of the photo to upload; "" means no photo and also relaxes the minimum comment
	 * length.
	 */
	private String uploadImgURL = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_comment);
		
		Intent intent = getIntent();
		
		tag = intent.getIntExtra("tag", 0);
		
		if (0 != tag)
		{
			sid = intent.getIntExtra("sid", 0);
			fid = intent.getIntExtra("fid", 0);
			shopName = intent.getStringExtra("shopName");
			setupViews();
		}
		
	}
	public final int SELECTIMG = 1;
	public final int TAKEPHOTO = 2;
	public AlertDialog choosePic;
	
	/**
	 * Returns the image folder on external storage, creating it if needed, or "" when storage is
	 * not mounted; callers treat "" as no storage.
	 */
	public String createSavePath()
	{
		boolean sdCanUse = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		
		String path = "";
		
		if (sdCanUse)
		{
			File mFile = Environment.getExternalStorageDirectory();
			path = mFile.getPath() + "/Brinotra/img";
			File file = new File(path);
			if (!file.exists())
				file.mkdirs();
		}
		
		return path;
	}
	
	public void setupViews()
	{
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		ImageView rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setVisibility(View.GONE);
		TextView rightText = (TextView) findViewById(R.id.right_text);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("保存");
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(shopName);
		btnDelImg = (ImageButton) findViewById(R.id.comment_delimg);
		btnTakePhoto = (Button) findViewById(R.id.comment_takephoto);
		imgPhoto = (ImageView) findViewById(R.id.comment_photoimg);
		edCommentContent = (EditText) findViewById(R.id.comment_content);
		rbLevel = (RatingBar) findViewById(R.id.comment_mallcoolevel);
		txtScore = (TextView) findViewById(R.id.comment_mallcoolevel_score);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SystemInfoUtil.closeBoard(CommentActivity.this);
				finish();
			}
		});
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!UserUtil.isLogin(CommentActivity.this))
					return;
				// Text must reach 5 characters after trimming unless a photo is attached.
				if ("".equals(uploadImgURL) && edCommentContent.getText().toString().trim().length() < 5)
				{
					Toast.makeText(CommentActivity.this, "评论不能少于5个字哦...",
							Toast.LENGTH_SHORT).show();
				}
				else if (rbLevel.getRating() * 2 == 0)
				{
					Toast.makeText(CommentActivity.this, "给评个分吧!",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (tag == 1)
					{
						// The button stays disabled until dealResult runs, so a second tap cannot
						// post the comment twice.
						share.setEnabled(false);
						postComment();
					}
					else if (tag == 2)
					{
						share.setEnabled(false);
						postMovieComment();
					}
				}
			}
		});
		// 选择弹窗
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				CommentActivity.this,
				android.R.layout.select_dialog_singlechoice, new String[]
				{
						"从相册选取", "拍照"
				});
		
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CommentActivity.this);
		builder.setTitle("请选择");
		builder.setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String path = createSavePath();
						
						// Camera shots always go to this one file name, which onActivityResult
						// rebuilds for TAKEPHOTO, so both places must keep the same name.
						File f = new File(path, "weibo.jpg");
						
						if ("".equals(path))
						{
							Toast.makeText(CommentActivity.this, "请插入存储卡", 1)
									.show();
							choosePic.cancel();
						}
						else if (which == 0)
						{
							Intent intent = new Intent(Intent.ACTION_PICK,
									null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(
									Intent.createChooser(intent, "选择图片"),
									SELECTIMG);
							choosePic.cancel();
						}
						else
						{
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(f));
							startActivityForResult(intent, TAKEPHOTO);
							choosePic.cancel();
						}
					}
				});
		choosePic = builder.create();
		btnTakePhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				choosePic.show();
			}
		});
		rbLevel.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser)
			{
				// Shows the doubled score, e.g. 3.5 stars displays "7.0", the same value sent as
				// "s".
				float score = 2 * rating;
				txtScore.setText(score + "");
			}
		});
		btnDelImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the path is what removes the photo from the next post; the preview
				// changes are only visual.
				uploadImgURL = "";
				btnTakePhoto.setVisibility(View.VISIBLE);
				imgPhoto.setImageBitmap(null);
				btnDelImg.setVisibility(View.GONE);
				findViewById(R.id.comment_delimg_text).setVisibility(View.GONE);
			}
		});
	}
	
	/** Ends a post whose picture failed as a refused comment. */
	private final Runnable commentFailed = new Runnable()
	{
		public void run()
		{
			dealResult("{\"m\":0}");
		}
	};
	
	public void postComment()
	{
		dialog = new LoadingDialog(CommentActivity.this);
		dialog.progressDialogShow("正在提交评论...");
		
		// Rating and text are read from the views on the UI thread into finals, so the worker
		// thread only uses these copies.
		final float rating;
		final String strComment;
		rating = rbLevel.getRating() * 2;
		
		strComment = edCommentContent.getText().toString().trim();
		new Thread(new Runnable()
		{
			public void run()
			{
				JSONArray jArr = new JSONArray();
				try
				{
					if (!"".equals(uploadImgURL))
					{
						Bitmap bitmap = ImageUtil.createBitmapFromPath(
								uploadImgURL, 640, 640);
						
						String strImg = WebAPI
								.getInstance(CommentActivity.this).uploadBitmap(
										uploadImgURL, "mc", bitmap, 90);
						System.out.println(strImg);
						// An empty upload result is turned into an exception so it takes the same
						// failure path as a decode or network error.
						if ("".equals(strImg))
							throw new IOException("upload failed");
						JSONObject jObj = new JSONObject();
						jObj.put("Url", strImg);
						jObj.put("Width", Common.dip2px(bitmap.getWidth(), CommentActivity.this));
						jObj.put("Height", Common.dip2px(bitmap.getHeight(), CommentActivity.this));
						jArr.put(jObj);
					}
				}
				catch (Exception e)
				{
					// A picture that can't be read or uploaded fails the comment instead of
					// posting it without the picture.
					e.printStackTrace();
					runOnUiThread(commentFailed);
					return;
				}
				
				System.out.println(jArr.toString());
				
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("sid", String.valueOf(sid)));
				pairs.add(new BasicNameValuePair("s", String.valueOf(rating)));
				pairs.add(new BasicNameValuePair("c", strComment));
				// "p" is a JSON array with at most one object: "[]" without a photo, otherwise one
				// entry with Url, Width and Height.
				pairs.add(new BasicNameValuePair("p", jArr.toString()));
				WebAPI.getInstance(CommentActivity.this).postData(POST_COMMENT,
						handler,
						"http://api.shopapp.example/Comment/AddShopComment_V2",
						pairs);
			}
		}).start();
	}
	
	private void postMovieComment()
	{
		dialog = new LoadingDialog(CommentActivity.this);
		dialog.progressDialogShow("正在提交评论...");
		
		final float rating;
		final String strComment;
		rating = rbLevel.getRating() * 2;
		
		strComment = edCommentContent.getText().toString().trim();
		new Thread(new Runnable()
		{
			public void run()
			{
				JSONArray jArr = new JSONArray();
				try
				{
					if (!"".equals(uploadImgURL))
					{
						// Same flow as postComment, except it sends "fid", uploads with quality
						// 100 and posts to the movie endpoint.
						Bitmap bitmap = ImageUtil.createBitmapFromPath(
								uploadImgURL, 640, 640);
						
						String strImg = WebAPI.getInstance(
								CommentActivity.this).uploadBitmap(uploadImgURL,
								"mc", bitmap, 100);
						System.out.println(strImg);
						if ("".equals(strImg))
							throw new IOException("upload failed");
						
						JSONObject jObj = new JSONObject();
						jObj.put("Url", strImg);
						jObj.put("Width", Common.dip2px(bitmap.getWidth(), CommentActivity.this));
						jObj.put("Height", Common.dip2px(bitmap.getHeight(), CommentActivity.this));
						jArr.put(jObj);
					}
				}
				catch (Exception e)
				{
					// A picture that can't be read or uploaded fails the comment instead of
					// posting it without the picture.
					e.printStackTrace();
					runOnUiThread(commentFailed);
					return;
				}
				
				System.out.println(jArr.toString());
				
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("fid", String.valueOf(fid)));
				pairs.add(new BasicNameValuePair("s", String.valueOf(rating)));
				pairs.add(new BasicNameValuePair("c", strComment));
				pairs.add(new BasicNameValuePair("p", jArr.toString()));
				WebAPI.getInstance(CommentActivity.this).postData(
						POST_MOVIE_COMMENT,
						handler,
						"http://api.shopapp.example/Comment/AddMovieComment_V2",
						pairs);
			}
		}).start();
	}
	
	/**
	 * Takes the server reply text; "m" equal to 1 finishes with COMMENT, any other value, missing
	 * key or bad JSON closes the dialog, shows a failure toast and re-enables sending.
	 */
	public void dealResult(String str)
	{
		try
		{
			JSONObject json = new JSONObject(str);
			
			int mStatus = json.getInt("m");
			
			// The dialog was created by the post method, so dealResult must only run after one of
			// them.
			dialog.progressDialogClose();
			
			if (mStatus == 1)
			{
				setResult(COMMENT);
				finish();
			}
			else
			{
				Toast.makeText(CommentActivity.this, "评论失败", 1).show();
			}
			share.setEnabled(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dialog.progressDialogClose();
			Toast.makeText(CommentActivity.this, "评论失败", 1).show();
			share.setEnabled(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		
			case SELECTIMG:
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						Uri selectedImage = data.getData();
						String[] filePathColumn =
						{
							MediaStore.Images.Media.DATA
						};
						
						// Maps the picked content URI to a file path through the MediaStore DATA
						// column, since the upload reads from a path.
						Cursor cursor = getContentResolver().query(
								selectedImage,
								filePathColumn,
								null,
								null,
								null);
						if (cursor != null)
						{
							int columnIndex = cursor
									.getColumnIndex(filePathColumn[0]);
							// A missing column or an empty cursor leaves the path null, and the
							// break below leaves the previous photo as it was.
							String picturePath = columnIndex != -1 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
							cursor.close();
							if (picturePath == null)
							{
								Toast.makeText(this, "无法读取所选图片", Toast.LENGTH_SHORT).show();
								break;
							}
							
							uploadImgURL = picturePath;
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at half width and height, a quarter of the pixels, for the
							// preview only; the upload decodes again from uploadImgURL.
							options.inSampleSize = 2;
							Bitmap bitmap = BitmapFactory.decodeFile(uploadImgURL,
									options);
							imgPhoto.setImageBitmap(bitmap);
							imgPhoto.setVisibility(View.VISIBLE);
							btnDelImg.setVisibility(View.VISIBLE);
							findViewById(R.id.comment_delimg_text).setVisibility(View.VISIBLE);
							btnTakePhoto.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TAKEPHOTO:
				
				if (resultCode == Activity.RESULT_OK)
				{
					// The camera wrote to the EXTRA_OUTPUT file, so the path is rebuilt and the
					// returned intent is not read.
					uploadImgURL = createSavePath() + "/" + "weibo.jpg";
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory
							.decodeFile(uploadImgURL, options);
					imgPhoto.setImageBitmap(bitmap);
					imgPhoto.setVisibility(View.VISIBLE);
					btnDelImg.setVisibility(View.VISIBLE);
					findViewById(R.id.comment_delimg_text).setVisibility(View.VISIBLE);
					btnTakePhoto.setVisibility(View.GONE);
					
				}
				
				break;
			default:
				break;
		}
	}
	@Override
	public void getResult(Message msg)
	{
		Bundle bundle = msg.getData();
		// Both post codes go to dealResult; POST_COMMENT shares the value 1 with SELECTIMG, but
		// they are matched on different channels, handler messages here and activity requests in
		// onActivityResult.
		switch (msg.what)
		{
		
			case POST_MOVIE_COMMENT:
				dealResult(bundle.getString("str"));
				break;
			case POST_COMMENT:
				dealResult(bundle.getString("str"));
				break;
			default:
				break;
		}
	}
}
