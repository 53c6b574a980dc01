/*
 * Fetches the payment types for an order and renders each one as a row in a RadioGroup; a click on
 * a row hands that row's JSON object to the caller's IPayTypeCallBackListener. The caller starts
 * the fetch with getPayList, which stores its arguments so that the loading view's retry can
 * resend them. The reply arrives in getResult, and on success intitPayType rebuilds the rows.
 */
package com.brinotra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayListFragment extends HandlerFragment {
	/**
	 * Request code sent with the request and matched against msg.what.
	 */
	public final int PAY_LIST = 0;

	private Activity mActivity;
	private View view;
	private RadioGroup group;
	private LoadingView mLoadingView;
	private String price;
	/**
	 * These hold the last getPayList arguments, which the retry click reuses.
	 */
	private int number, pt;
	private boolean isRadio;
	private String mp;
	private String sid;
	private IPayTypeCallBackListener listener;

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case PAY_LIST:
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString(
						"str"));
				int code = CheckCallback.checkHttpResult(mActivity, jsonObject);
				// 1 hides the loader and builds the rows, and -1 shows the failed state; any other
				// code leaves the view unchanged.
				if (code == 1) {
					mLoadingView.setVisibility(View.GONE);
					intitPayType(jsonObject.optJSONArray("d"));
				}else if(code == -1){
					mLoadingView.setShowLoading(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setShowLoading(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		view = inflater.inflate(R.layout.pay_list, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getViews();

	}

	private void getViews() {
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
		// The loader shows at once, but no request is sent until the caller invokes getPayList.
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getPayList(sid, price, number, pt, isRadio, mp, listener);
			}
		});
		group = (RadioGroup) view.findViewById(R.id.radio_group);
	}

	public void getPayList(String sid, String price, int number, int pt,
			boolean isRadio, String mp, IPayTypeCallBackListener listener) {
		this.price = price;
		this.number = number;
		this.pt = pt;
		this.isRadio = isRadio;
		this.mp = mp;
		this.sid = sid;
		this.listener = listener;
		// The null check covers a getPayList call made before onActivityCreated has bound the
		// loading view.
		if (mLoadingView != null)
			mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("p", price));
		list.add(new BasicNameValuePair("c", number + ""));
		list.add(new BasicNameValuePair("ptt", pt + ""));
		list.add(new BasicNameValuePair("sid", sid));

		// An mp of "-1" means the mp parameter is left out; mp must not be null here.
		if (!mp.equals("-1"))
			list.add(new BasicNameValuePair("mp", mp));
		WebAPI.getInstance(mActivity).postData(PAY_LIST, handler,
				"https://api.shopping-service.example/pay/GetPayType", list);
	}

	private void intitPayType(final JSONArray jsonArray) {
		// Old rows are cleared so that a repeated reply does not stack a second set.
		group.removeAllViews();
		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				View view = LayoutInflater.from(mActivity).inflate(
						R.layout.pay_list_item, null);
				RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView pText = (TextView) view.findViewById(R.id.price);
				TextView service = (TextView) view.findViewById(R.id.service);
				ImageView right = (ImageView) view.findViewById(R.id.right);
				// The last row hides its divider line.
				if (i == jsonArray.length() - 1) {
					view.findViewById(R.id.line).setVisibility(View.GONE);
				}
				// isRadio decides whether each row shows a radio button or an arrow.
				if (isRadio) {
					radio.setVisibility(View.VISIBLE);
					right.setVisibility(View.GONE);
				} else {
					radio.setVisibility(View.GONE);
					right.setVisibility(View.VISIBLE);
				}
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				pText.setText("￥" + jsonObject.getString("p"));
				
				String dec = jsonObject.getString("dec");
					service.setText(dec);
				
				String pn = jsonObject.getString("pn");
					name.setText(pn);
				
				// The tag holds the row index, so the click finds the matching object; for
				// example, the third row's tag 2 selects element 2 of jsonArray.
				view.setTag(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject jsonObject = jsonArray
								.optJSONObject(Integer.parseInt(v.getTag()
										.toString()));
						Common.println("jsonObject:" + jsonObject);
						listener.payTypeCallBack(jsonObject);
					}
				});
				group.addView(view);
			}

		} catch (JSONException e) {
			// A missing key stops the loop, and rows already added stay in the group.
			e.printStackTrace();
		}

	}

	/**
	 * Implemented by the caller to receive the chosen payment type's JSON object.
	 */
	public interface IPayTypeCallBackListener {
		public void payTypeCallBack(JSONObject jsonObject);
	}

}
