/*
 * Downloads the image named by extra "url" on a new thread, then posts LOADED to a main-thread
 * handler. The handler hides the progress bar and either shows a failure toast or gives the bitmap
 * to the ViewScroll, sized to the screen. The bitmap field carries the result from the download
 * thread to the handler.
 */
package com.brinotra.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinotra.util.ImageUtil;
import com.brinotra.widget.ViewScroll;

/**
 * 查看大图:extra "url" 的图片在后台下载,完成后放进可缩放拖动的 ViewScroll。
 */
public class LookImgActivity extends BaseActivity {

	private static final int LOADED = 1;

	private ViewScroll imgView;
	private ProgressBar progress;
	private Bitmap bitmap;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message is ignored once the activity is finishing, because its views are being
			// torn down.
			if (msg.what != LOADED || isFinishing()) {
				return;
			}
			progress.setVisibility(View.GONE);
			if (bitmap == null) {
				Toast.makeText(LookImgActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			imgView.setBitmap(bitmap, dm.widthPixels, dm.heightPixels);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_img_activity);
		imgView = (ViewScroll) findViewById(R.id.look_img_view);
		progress = (ProgressBar) findViewById(R.id.look_img_progress);
		final String url = getIntent().getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A missing url leaves bitmap null, so the handler shows the failure toast.
				if (url != null) {
					bitmap = ImageUtil.getBitmapFromUrl(url);
				}
				// This message is sent whether or not a bitmap arrived, so the progress bar is
				// hidden in both cases.
				mHandler.sendEmptyMessage(LOADED);
			}
		}).start();
	}
}
