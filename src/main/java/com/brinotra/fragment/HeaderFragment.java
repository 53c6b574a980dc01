/*
 * Draws a title bar with a back button and an optional right-hand button, configured through
 * arguments set by the static factories. onCreateView binds the views first, then
 * onActivityCreated reads the arguments and picks one right-button mode. In share mode a tap calls
 * the host's share, which must extend SNSFragmentActivity. In change mode the host implementing
 * IChangeHeadRightButton receives the button to set up itself. Otherwise the button is hidden.
 */
package com.brinotra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.sns.SNSFragmentActivity;

public class HeaderFragment extends Fragment implements OnClickListener {

	private View v;
	private Activity mActivity;
	private int iShare = 0;
	private int iChange = 0;
	private String sina;
	private String tencent;
	private String weixin;
	private String strTitle;

	private LinearLayout new_back;
	private TextView text;
	private LinearLayout new_share;

	private SNSFragmentActivity snsActivity;

	private IChangeHeadRightButton rightButtonListener;

	/** 显示标题和分享按钮 */
	public static HeaderFragment newInstanceForShare(int mShare, String mTitle) {
		HeaderFragment f = new HeaderFragment();
		Bundle args = new Bundle();
		args.putInt("share", mShare);
		args.putString("title", mTitle);
		f.setArguments(args);
		return f;
	}

	/** 显示标题和修改按钮 */
	public static HeaderFragment newInstanceForChange(int mChange,
			String mTitle) {
		HeaderFragment f = new HeaderFragment();
		Bundle args = new Bundle();
		// Share is forced to 0, because initData only reaches the change branch when share is 0.
		args.putInt("share", 0);
		args.putInt("change", mChange);
		args.putString("title", mTitle);
		f.setArguments(args);
		return f;
	}

	/** 显示标题 */
	public static HeaderFragment newInstance(String mTitle) {
		// No share or change key is stored, so both default to 0 and the right button stays
		// hidden.
		HeaderFragment f = new HeaderFragment();
		Bundle args = new Bundle();
		args.putString("title", mTitle);
		f.setArguments(args);
		return f;
	}

	/**
	 * Stores the texts that the share click uses later, so this may be called at any time before
	 * the tap.
	 */
	public void SetShare(String strSina, String strTencent, String strWeixin) {
		sina = strSina;
		tencent = strTencent;
		weixin = strWeixin;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.new_title, container, false);
		initViews();
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_share) {
			// Does nothing if the host is not an SNSFragmentActivity. Only the sina and weixin
			// values are passed on.
			if (snsActivity != null)
				snsActivity.share(sina, weixin);

		} else if (v.getId() == R.id.new_back) {
			mActivity.finish();
		}
	}

	public void initViews() {
		new_back = (LinearLayout) v.findViewById(R.id.new_back);
		text = (TextView) v.findViewById(R.id.text);
		new_share = (LinearLayout) v.findViewById(R.id.new_share);
		// Only back is wired here. The share listener is attached later in initData, and only in
		// share mode, so in change mode the host decides what a tap does.
		new_back.setOnClickListener(this);
	}

	public void initData() {
		if (this.getArguments() != null) {
			iShare = this.getArguments().getInt("share", 0);
			iChange = this.getArguments().getInt("change", 0);
			strTitle = this.getArguments().getString("title");
		}
		mActivity = this.getActivity();
		if (iShare == 0) {
			// INVISIBLE keeps the button's space, so the title stays in the same place whether or
			// not the button is shown.
			new_share.setVisibility(View.INVISIBLE);
			if (iChange == 1) {
				new_share.setVisibility(View.VISIBLE);
				try {
					// A host that does not implement the interface leaves rightButtonListener
					// null. The button is then visible but nothing sets it up.
					rightButtonListener = (IChangeHeadRightButton) mActivity;
				} catch (ClassCastException e) {
					System.out
							.print("如需要修改右边的分享按钮，请实现接口com.brinotra.fragment.IChangeHeadRightButton");
				}
				if (rightButtonListener != null) {
					rightButtonListener.SetButton(new_share);
				}
			}
		} else {
			new_share.setVisibility(View.VISIBLE);
			new_share.setOnClickListener(this);
			try {
				snsActivity = (SNSFragmentActivity) this.getActivity();
			} catch (ClassCastException e) {
				System.out
						.print("如需要添加的分享按钮的点击事件，请将Activity继承com.brinotra.sns.SNSFragmentActivity");
			}
		}
		text.setText(strTitle);
	}

}
