/*
 * Shows a summary of one comment (author, date, score, text and photo thumbnails) plus the total
 * comment count for a shop. A factory stores the mode and id as arguments. onCreateView inflates
 * and binds the views first, then onActivityCreated reads the arguments and posts a request whose
 * reply comes back through getResult under COMMENTINFO. setCommentInfo fills the bound views and
 * passes the count to the host activity when that activity implements IFragmentCallBack. Tapping
 * the summary in shop mode opens the full comment list for the same shop.
 */
package com.brinotra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.activity.comment.CommentActivity;
import com.brinotra.activity.comment.CommentListActivity;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.ImageProcessing;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends HandlerFragment implements
		OnClickListener {

	private View v;
	private String strPhotoURL;
	private String strComment;
	private String[] photoURLList;
	private Activity mActivity;
	private int sid;
	private int fid;
	private int iType;
	private int iCount;
	private double dbScore;

	/**
	 * The "d" object from the latest reply; an empty object means there is no comment to show.
	 */
	private JSONObject model;
	private JSONObject jsonObj;

	private IFragmentCallBack callBack;

	private TextView comment_username_v2;
	private TextView comment_postdate_v2;
	private TextView comment_txtscore_v2;
	private TextView comment_content_v2;
	private TextView comment_count_v2;
	private LinearLayout comment_photo_v2;
	private LinearLayout comment_layout_v2;

	/**
	 * Request code passed with the request and matched in getResult, so the reply is routed to
	 * setCommentInfo.
	 */
	private final int COMMENTINFO = 1;
	private ImageLoader imageLoader;

	/**
	 * 根据对应的店铺ID生成Fragment的实例
	 */
	public static CommentFragment newInstanceForShop(int iShopID) {
		CommentFragment f = new CommentFragment();
		Bundle args = new Bundle();
		// Type 1 selects shop mode: initData requests the shop comment, and onClick opens the
		// list.
		args.putInt("type", 1);
		args.putInt("sid", iShopID);
		f.setArguments(args);
		return f;
	}

	/**
	 * 根据对应的电影ID生成Fragment的实例
	 */
	public static CommentFragment newInstanceForMovie(int iMovieID) {
		CommentFragment f = new CommentFragment();
		Bundle args = new Bundle();
		// Type 2 makes initData call getMovieComment instead of the shop request.
		args.putInt("type", 2);
		args.putInt("movieID", iMovieID);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.common_comment_details_v2, container,
				false);
		initViews();
		return v;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.comment_layout_v2:
			// Only shop mode opens the list. It passes the same shop id as "rid" with "t" set to
			// 1, under request code CommentActivity.COMMENT.
			if (iType == 1) {
				Intent intent = new Intent(mActivity,
						CommentListActivity.class);
				intent.putExtra("rid", sid);
				intent.putExtra("t", 1);
				startActivityForResult(intent, CommentActivity.COMMENT);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * 初始化控件，设置监听事件
	 */
	private void initViews() {
		comment_username_v2 = (TextView) v
				.findViewById(R.id.comment_username_v2);
		comment_postdate_v2 = (TextView) v
				.findViewById(R.id.comment_postdate_v2);
		comment_txtscore_v2 = (TextView) v
				.findViewById(R.id.comment_txtscore_v2);
		comment_content_v2 = (TextView) v.findViewById(R.id.comment_content_v2);
		comment_count_v2 = (TextView) v.findViewById(R.id.comment_count_v2);
		comment_photo_v2 = (LinearLayout) v.findViewById(R.id.comment_photo_v2);
		comment_layout_v2 = (LinearLayout) v
				.findViewById(R.id.comment_layout_v2);

		comment_layout_v2.setOnClickListener(this);
	}

	/**
	 * 初始化数据，获取参数，生成监听事件
	 */
	public void initData() {
		// With arguments present, missing keys default to type 1 and shop id 0. Without arguments
		// iType stays 0, and neither request branch runs.
		if (this.getArguments() != null) {
			iType = this.getArguments().getInt("type", 1);
			sid = this.getArguments().getInt("sid", 0);
		}

		mActivity = this.getActivity();

		// If the host activity does not implement IFragmentCallBack, the cast fails, callBack
		// stays null, and the comment count is simply not reported.
		try {
			callBack = (IFragmentCallBack) mActivity;
		} catch (ClassCastException e) {
			System.out.print("如需要将评论条数传出，请实现接口IFragmentCallBack");
		}
		if (iType == 1) {
			getShopComment();
		} else if (iType == 2) {
			getMovieComment();
		}
	}

	/**
	 * 获取店铺的评论信息
	 */
	public void getShopComment() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("sid", String.valueOf(sid)));
		// Posts the shop id asynchronously. The reply comes back through handler as a Message
		// tagged COMMENTINFO.
		WebAPI.getInstance(mActivity).postData(COMMENTINFO, handler,
				"http://api.shopping-centre.example/Shop/CommentInfo", list);
	}

	public void getMovieComment() {

	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		case COMMENTINFO:
			setCommentInfo(bd.getString("str"));
			break;

		default:
			break;
		}
	}

	/**
	 * 将评论信息输出到页面上
	 */
	public void setCommentInfo(String str) {
		try {
			jsonObj = new JSONObject(str);
			int m = CheckCallback.checkHttpResult(mActivity, jsonObj);
			// Only a check result of 1 fills the views. Any other result leaves the layout
			// untouched and skips the callback.
			if (m == 1) {
				// getJSONObject and getInt throw when "d" or "c" is missing. The catch at the end
				// then skips every later step, including the count callback.
				model = jsonObj.getJSONObject("d");
				iCount = jsonObj.getInt("c");

				if (iCount > 0) {
					// For example, a count of 3 formats as the count sentence with 3 in it. A
					// count of 0 or less hides the line entirely.
					comment_count_v2.setText(String.format("共有%s条酷评", iCount));
				} else {
					comment_count_v2.setVisibility(View.GONE);
				}

				if (model.length() > 0) {
					comment_layout_v2.setVisibility(View.VISIBLE);
					comment_username_v2.setText(model.getString("n"));
					comment_postdate_v2.setText(model.getString("t"));

					dbScore = model.getDouble("s");
					// A score of 0 or below shows "--". A positive score passes its original
					// string form to Common.getScore with red and the sizes 14 and 12.
					if (dbScore > 0) {
						comment_txtscore_v2.setText(Common.getScore(
								model.getString("s"), Color.RED, 14, 12));
					} else {
						comment_txtscore_v2.setText("--");
					}
					strComment = model.getString("c");
					// The literal text "null" is treated the same as an empty or absent comment,
					// and the text view is hidden.
					if (strComment == null || "".equals(strComment)
							|| "null".equals(strComment)) {
						comment_content_v2.setVisibility(View.GONE);
					} else {
						comment_content_v2.setText(strComment);
					}
					strPhotoURL = model.getString("p");
					if (strPhotoURL == null || "".equals(strPhotoURL)
							|| "null".equals(strPhotoURL)) {
						comment_photo_v2.setVisibility(View.GONE);
					} else {
						// The photo field is a comma-separated list, and empty or "null" entries
						// are skipped. For example "a.jpg,,b.jpg" yields two thumbnails.
						photoURLList = strPhotoURL.split(",");
						imageLoader = new ImageLoader(mActivity);
						for (int i = 0; i < photoURLList.length; i++) {
							if (null != photoURLList[i]
									&& !"".equals(photoURLList[i])
									&& !"null".equals(photoURLList[i])) {
								ImageView imageView = new ImageView(mActivity);
								// Each thumbnail is 130 by 105 with a 10-pixel right margin, so
								// the thumbnails sit side by side in the horizontal strip.
								LinearLayout.LayoutParams lp_ImageView = new LinearLayout.LayoutParams(
										130, 105);
								lp_ImageView.setMargins(0, 0, 10, 0);
								imageView.setPadding(1, 1, 1, 1);
								imageView.setBackgroundResource(R.drawable.line_box);
								// The URL is stored as the tag so that the shared click listener
								// can read back which photo was tapped.
								imageView.setTag(photoURLList[i]);
								imageView
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												ImageProcessing.getInstance(
														mActivity).viewPhotos(
														v.getTag());
											}
										});
								ImageProcessing.getInstance(mActivity)
										.batchDownload(photoURLList[i], 75, 60,
												imageView, imageLoader);
								comment_photo_v2.addView(imageView,
										lp_ImageView);
							}
						}
					}
				} else {
					comment_layout_v2.setVisibility(View.GONE);
				}
				// Reached only after a successful parse. The host then receives the total count,
				// including 0.
				if (callBack != null) {
					callBack.CallBack(iCount);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
