/*
 * Shows a fixed footer layout inside the host screen. It sends no requests, sets no listeners and
 * handles no messages, so what the user sees comes entirely from the inflated layout.
 */
package com.brinotra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;

public class FooterFragment extends HandlerFragment implements OnClickListener {

	private Activity mActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = this.getActivity();
		initViews();
		initDate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.common_footer_details_v2, container,
				false);
	}

	public void setFragmentCallBack(IFragmentCallBack callBack) {

	}

	@Override
	public void onClick(View v) {
	}

	private void initViews() {

	}

	public void initDate() {
		this.getArguments();
	}

	@Override
	public void getResult(Message msg) {
		Bundle bd = msg.getData();
		switch (msg.what) {
		default:
			break;
		}
	}

}
