/*
 * Lists the user's groupon orders of type 1, ten per page, with pull-to-refresh, load-more on
 * scroll and a pay button per row. getList posts the current page number pi. getResult replaces
 * the list on page 1, appends later pages, or marks the end when a later page comes back empty.
 * The pay button pays the row's order by AliPay or UnionPay and records its oid in payOid. After a
 * confirmed payment, removeOrder drops that order and the listener set through setRefeschStatus
 * receives the new status. Tapping an unpaid row opens the pay screen through the host activity.
 */
package com.brinotra.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.Payment;
import com.brinotra.activity.Payment.AliPayCallBackListener;
import com.brinotra.activity.Payment.refreshCallBackListener;
import com.brinotra.activity.R;
import com.brinotra.activity.groupon.PayActivity_v2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase.OnRefreshListener;
import com.brinotra.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGrouponWaitFragment extends HandlerFragment implements OnScrollListener ,OnItemClickListener, OnRefreshListener {

	private final int GET_CUSTOMERS_LIST = 0;
	private LoadingView mLoadingView; // 提示栏
	private View listviewFooter, loading;// 脚部视图

	private PullToRefreshListView mPullToRefreshListView; // 可下拉刷新的listview
	private ListView mListView; // 列表
	/**
	 * Shared with the adapter; every change here must be followed by notifyDataSetChanged.
	 */
	private List<JSONObject> list; // 适配器数据
	private MyGrouponAdapter mAdapter; // 团购订单适配器
	private View view;
	private Activity mActivity;
	/**
	 * True only during a pull-to-refresh; it hides the full-page loading view and tells getResult
	 * to close the pull header.
	 */
	private boolean refresh = false;
	/**
	 * Updated on every scroll event and read when scrolling stops to tell whether the footer is in
	 * view.
	 */
	private int visibleLastIndex = 0;// 最后的可视项索引
	private int pi = 1;// 页数
	private int ps = 10;// 每页显示个数
	/**
	 * Order id of the last pay button tapped; removeOrder and unionRefreshStatus both act on it.
	 */
	private int payOid;
	/**
	 * Blocks a second load-more while one is in flight.
	 */
	private boolean isLoading = false;// 是否正在加载
	/**
	 * Set by an empty later page and reset whenever page 1 is requested.
	 */
	private boolean noMore = false;// 是否已无更多数据
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		view = inflater.inflate(R.layout.my_customers_list, container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		getViews();
		setAdapter(-1);
		getList();
	}

	private void getViews() {
		listviewFooter = LayoutInflater.from(mActivity).inflate(R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter).setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter.findViewById(R.id.listview_footer_loadmoredata);

		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage); // 提示栏
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getList();
			}
		});

		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// Added as not selectable, so taps on the footer never reach onItemClick.
		mListView.addFooterView(listviewFooter, null, false); // 设置列表底部视图
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
	}

	private void setAdapter(int oid) {
		// Each call starts a fresh empty list and adapter; the pay listener below always reads the
		// current list.
		list = new ArrayList<JSONObject>();
		mAdapter = new MyGrouponAdapter(mActivity, list,1,new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getTag() != null){
					// The button's tag holds the row position, e.g. "3" pays list item 3.
					int position = Integer.parseInt(v.getTag().toString());
					JSONObject jsonObject = list.get(position);
					Common.println(jsonObject+":::::::::::::"+position);
					payOid = jsonObject.optInt("oid");
					String price = jsonObject.optString("tp");
					final Payment pay = new Payment(mActivity);
					int pt = jsonObject.optInt("pt");
					Common.println("pt:::::::::::::::"+pt);
					// Payment type 2 goes through AliPay and type 5 through UnionPay; other types
					// do nothing.
					if(pt == 2){
						pay.grouponPayByAliPay(payOid,price,new AliPayCallBackListener() {
							
							@Override
							public void payCallBack(boolean success, int orderId) {
								Common.println("success:"+success+":orderId:"+orderId);
								if(success){
									// Only a successful AliPay result triggers the status refresh,
									// and the row is removed whatever status comes back.
									pay.grouponRefreshStatus(payOid, new refreshCallBackListener() {
										@Override
										public void refreshCallBack(boolean status) {
											removeOrder();
											refreshCallBack.refreshStatusCallBack(status);
										}
									});
								}
							}
						});
					}else if(pt == 5){
						// UnionPay gets no listener here; its refresh and removal run when
						// unionRefreshStatus is called.
						pay.grouponPayByUnionPay(payOid, null);
					}
				}
			}
		});
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Removes the first row whose "oid" equals payOid and stops; if none matches, the list is left
	 * unchanged.
	 */
	public void removeOrder() {
		for (int i = 0; i < list.size(); i++) {
			int oid = list.get(i).optInt("oid");
			Common.println("oid:"+oid+":payoid:"+payOid);
			if (oid==payOid) {
				list.remove(i);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void unionRefreshStatus() {
		Payment pay = new Payment(mActivity);
		pay.grouponRefreshStatus(payOid, new refreshCallBackListener() {
			@Override
			public void refreshCallBack(boolean status) {
				removeOrder();
				// Called without a null check, so setRefeschStatus must be called before a payment
				// finishes.
				refreshCallBack.refreshStatusCallBack(status);
			}
		});
	}
	
	/**
	 * Reloads from page 1 with the full-page loading view, since refresh stays false.
	 */
	public void refresh(){
		pi = 1;
		getList();
	}

	private void getList() {
		// A pull-to-refresh already shows its own header, so the full-page loading view appears
		// only for a plain first-page load.
		if (pi == 1&&!refresh) {
			mLoadingView.setShowLoading(true);
		}
		if (pi == 1) {
			noMore = false;
		}
		isLoading = true;
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("pi", new StringBuilder(String.valueOf(pi)).toString())); // 开始页
        list.add(new BasicNameValuePair("ps", new StringBuilder(String.valueOf(ps)).toString())); // 每页条目数
		list.add(new BasicNameValuePair("t", "1"));
        WebAPI.getInstance(mActivity).postData(GET_CUSTOMERS_LIST, handler, "http://api.shopcenter.example/Groupon/OrderList", list);
	}

	@Override
	public void getResult(Message msg) {
		switch (msg.what) {
		case GET_CUSTOMERS_LIST:
			isLoading = false;
			if (refresh) {
				mPullToRefreshListView.onRefreshComplete(); // 刷新完成
				refresh = false;
			}
			try {
				JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					mLoadingView.setVisibility(View.GONE);
				    loading.setVisibility(View.GONE);
					if (jsonObject.optJSONArray("d").length() > 0) { // 有数据
						if (pi == 1) { // 刷新、第一页
							// Page 1 replaces the old rows, so a refresh does not duplicate them.
							list.removeAll(list);
						}
						for (int i = 0; i < jsonObject.optJSONArray("d").length(); i++) {
							list.add(jsonObject.optJSONArray("d").getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
					} else { // 没数据
						if (pi == 1) {
							mLoadingView.setNoData("没有此类订单");
						} else {
							// An empty later page rolls pi back, e.g. an empty page 3 leaves pi at
							// 2, and noMore stops scroll loads until page 1 is requested again.
							pi--;
							noMore = true;
						}
					}
				}else if (m == -1) {
					mLoadingView.setShowLoading(false);
				}if (m == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(mActivity, jsonObject));
				}
				// A failed later page hides the footer spinner; a failed first page is shown by
				// the loading view instead.
				if (m != 1 && pi > 1) {
					loading.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loading.setVisibility(View.GONE);
				if (pi == 1) {
					mLoadingView.setShowLoading(false);
				} else {
					// Rolling pi back lets the next scroll to the bottom request the same page
					// again.
					pi--;
				}
			}
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount()-1; // 数据集最后一项的索引
		// With an adapter count of 10, the check matches when index 10 is the last visible one,
		// and pi goes from 1 to 2.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && !isLoading && !noMore) {
			pi++;
			getList();
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject jsonObject = list.get(position);
		int pay = jsonObject.optInt("pay");
		// Only unpaid orders (pay 0) with positive gid and oid open the pay screen.
		if (pay==0) {
			int gid = jsonObject.optInt("gid");
			int oid = jsonObject.optInt("oid");
			Common.println(jsonObject+":::::::::::::"+position+":::"+gid);
			if(gid>0&&oid>0){
				Intent intent = new Intent(mActivity,PayActivity_v2.class);
				intent.putExtra("gid", gid);
				intent.putExtra("oid", oid);
				intent.putExtra("type", 2);
				// Started from the host activity, so the result with request code CENCELORDER goes
				// to that activity's onActivityResult, not to this fragment.
				mActivity.startActivityForResult(intent, PayActivity_v2.CENCELORDER);
			}
		}
	}

	@Override
	public void onRefresh() {
		refresh = true;
		pi = 1;
		getList();
	}
	
	private refreshStatusCallBackListener refreshCallBack;
	public void setRefeschStatus(refreshStatusCallBackListener listener) {
		this.refreshCallBack = listener;
	}

	public interface refreshStatusCallBackListener{
		void refreshStatusCallBack(boolean status);
	}
}
