/*
 * Collects feedback text and posts it to the add-comment endpoint. The save button checks for
 * non-empty input; postComment then disables the button, shows a progress dialog and sends the
 * text as parameter "c". The reply reaches getResult(Message) from the inherited handler and is
 * parsed by getResult(String). On success the activity returns result code 1, which makes
 * MallQAActivity reload its list from page 1.
 */
package com.brinotra.activity.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MallQACommentActivity extends HandlerActivity {
	public LinearLayout back;
	public LinearLayout share;
	public EditText edCommentContent;
	/**
	 * Request code passed to WebAPI along with the post.
	 */
	private final int POST_COMMENT = 1;
	/**
	 * Created in postComment, so getResult relies on a post having been started before any reply
	 * arrives.
	 */
	LoadingDialog LoadingDialog;

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		getResult(bd.getString("str"));
	}

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			getResult(bd.getString("str"));
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mall_qa_comment);

		getIntent();

		setupViews();

	}

	public void setupViews() {
		back = (LinearLayout) findViewById(R.id.new_back);

		share = (LinearLayout) findViewById(R.id.new_share);
		share.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);
		final TextView tv = (TextView) findViewById(R.id.right_text);
		tv.setVisibility(View.VISIBLE);
		tv.setText("保存");
		
		((TextView) findViewById(R.id.text)).setText("反馈意见");
		edCommentContent = (EditText) findViewById(R.id.comment_content);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SystemInfoUtil.closeBoard(MallQACommentActivity.this);
				finish();
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an empty field is refused; text made only of spaces still counts as
				// content.
				if (edCommentContent.getText().toString().length() < 1) {
					Toast.makeText(MallQACommentActivity.this, "亲，写几个字再提交呗~", Toast.LENGTH_SHORT).show();
					return;
				}
				SystemInfoUtil.closeBoard(MallQACommentActivity.this);
				postComment();
			}
		});
	}

	public void postComment() {
		// Stays disabled until the reply arrives, so a second tap cannot send the same text twice.
		share.setEnabled(false);

		LoadingDialog = new LoadingDialog(MallQACommentActivity.this);
		LoadingDialog.progressDialogShow("保存中...");

		String strCommentContent = edCommentContent.getText().toString();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("c", strCommentContent));

		WebAPI.getInstance(this).postData(POST_COMMENT, handler, "http://api.retail-app.example/Mall/AddComment", params);
	}

	public void getResult(String str) {
		try {
			// The dialog and button are restored before parsing, so they recover even when the
			// reply is not valid JSON.
			LoadingDialog.progressDialogClose();
			share.setEnabled(true);
			JSONObject jObj = new JSONObject(str);
			int code = CheckCallback.checkHttpResult(this, jObj);
			if (code == 1) {
				// Result code 1 is the value MallQAActivity.onActivityResult checks before
				// reloading page 1.
				setResult(1);
				Toast.makeText(this, "提交成功，我们会尽快回复您的问题。", Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			// Any failure, including a JSON error, is only printed; finish is not called, so the
			// form stays open for another try.
			e.printStackTrace();
		}
	}
	
}
