/*
 * Lists the user's favorites in two kinds, malls (type 1, MyFavoriteAdapter) and shops (type 2,
 * MyFavoriteBrandAdapter). Each getMyFavList call replaces mData and the adapter with an empty
 * list and adapter, then posts a request with "t" = type. The reply is forwarded to mHandler and
 * getResult only if its list is still the current mData. A long press asks for confirmation,
 * removes the row locally and posts a delete on a background thread. Common.checkMall decides
 * whether both tabs are offered and which one starts.
 */
package com.brinotra.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout btnBack;
	private Button btnEdit;
	private TextView txtTitle;

	private RadioGroup rdTab;

	/**
	 * The list has a header view at position 0, so a list position p maps to mData.get(p - 1).
	 */
	public ListView mListView;
	public BaseAdapter mAdapter;
	public List<JSONObject> mData;
	private LoadingView mLoadingView;
	public View listview_header, listview_footer, listview_footer_loading,
			listview_footer_nodata;

	public final int GET_MYFAV = 1;

	/**
	 * 1 for malls, 2 for shops; also sent as the "t" request value and passed to the mall adapter.
	 */
	public int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_myfavorite);
		setupViews();

		// A checkMall value above 1 starts on the shop tab; a value of 1 keeps type 1.
		if (Common.checkMall(this) > 1) {
			type = 2;
			findViewById(R.id.myfav_tab_shop).setBackgroundResource(
					R.drawable.btn_tab_cur);
		}
		getMyFavList();
	}

	public void setupViews() {
		listview_header = LayoutInflater.from(this).inflate(
				R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(
				R.layout.listview_footer, null);
		listview_footer_loading = listview_footer
				.findViewById(R.id.listview_footer_loadmoredata);
		listview_footer_nodata = listview_footer
				.findViewById(R.id.listview_footer_nomoredata);

		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);

		txtTitle = (TextView) findViewById(R.id.text);
		txtTitle.setText("我的收藏");
		btnBack = (LinearLayout) findViewById(R.id.new_back);
		btnEdit = (Button) findViewById(R.id.edit);

		rdTab = (RadioGroup) findViewById(R.id.myfav_tabcon);
		mListView = (ListView) findViewById(R.id.myfav_list);

		// Header and footer are added as non-selectable, and the header shifts item positions by
		// one.
		mListView.addHeaderView(listview_header, null, false);
		mListView.addFooterView(listview_footer, null, false);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							JSONObject model = mData
									.get(position - 1);
							// Clicks on mall rows do nothing; shop rows open
							// MyFavoriteShopListActivity with the row's "bid".
							if (type != 1) {
								Intent intent = new Intent(
										MyFavoriteActivity.this,
										MyFavoriteShopListActivity.class);
								intent.putExtra("bid", model.getInt("bid"));
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The index is fixed when the dialog opens, and the row is removed at that
						// index only if the user confirms.
						final int index = position - 1;
						JSONObject model = mData.get(index);
						try {
							final int fid = model.getInt("id");
							LoadingDialog.alertDialogCallback(
									MyFavoriteActivity.this, "消息", "你确定要删除吗？",
									"确定", "取消", new LoadingDialog.CallbackListener() {
										@Override
										public void callback(int type) {
											if (type == 1) {
												// The row is removed locally before the server
												// delete runs, and the delete's outcome is not
												// checked.
												mData.remove(index);
												if (mData.size() == 0)
													setNoData(true);
												mAdapter.notifyDataSetChanged();
												delMyFav(fid);
											}
										}
									});
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					}
				});

		// With checkMall == 1 both tabs work, and each tab change resets the edit label and
		// reloads. Otherwise the mall tab is hidden and clicking the shop tab loads type 2.
		if (Common.checkMall(this) == 1) {
			rdTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup _group, int checkedId) {
					btnEdit.setText("编辑");
					if (checkedId == R.id.myfav_tab_mall) {
						type = 1;
					} else if (checkedId == R.id.myfav_tab_shop) {
						type = 2;
					} else {
						type = 1;
					}
					getMyFavList();
				}
			});
		} else {
			findViewById(R.id.myfav_tab_mall).setVisibility(View.GONE);
			findViewById(R.id.myfav_tab_shop).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							type = 2;
							getMyFavList();
						}
					});
		}

		btnBack.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
	}

	/**
	 * true shows the no-data state; false hides the loading view to reveal the list.
	 */
	public void setNoData(boolean block) {
		if (block) {
			mLoadingView.setNoData();
		} else {
			mLoadingView.setVisibility(View.GONE);
		}
	}

	protected void delMyFav(final int fid) {
		// Runs on its own thread and ignores the response.
		final WebAPI api = new WebAPI(MyFavoriteActivity.this);
		new Thread(new Runnable() {
			public void run() {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("fid", fid + ""));
				api.postData(nameValuePairs, "http://api.shopapp.example/favorite/delete");
			}
		}).start();
	}

	public void getMyFavList() {
		// Both branches bind a new empty list and adapter before the request, so the previous rows
		// vanish at once.
		if (type == 1) {
			mLoadingView.setShowLoading(true);
			mData = new ArrayList<JSONObject>();
			mAdapter = new MyFavoriteAdapter(MyFavoriteActivity.this, mData,
					R.layout.user_myfavorite_item, type);
			mListView.setAdapter(mAdapter);
		} else {
			mLoadingView.setShowLoading(true);
			mData = new ArrayList<JSONObject>();
			mAdapter = new MyFavoriteBrandAdapter(MyFavoriteActivity.this,
					mData, R.layout.user_myfavoritebrand_item, mListView);
			mListView.setAdapter(mAdapter);
		}
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("t", type + ""));
		WebAPI api = new WebAPI(MyFavoriteActivity.this);
		// For example, after a switch from malls to shops before the mall reply arrives, mData is
		// the shop list, requestData is the old mall list, and the mall reply is dropped.
		final List<JSONObject> requestData = mData;
		api.postData(GET_MYFAV, new Handler() {
			public void handleMessage(Message msg) {
				// Only the response for the list currently shown is passed on.
				if (requestData == mData) {
					mHandler.handleMessage(msg);
				}
			}
		}, "http://api.shopapp.example/favorite/getlist", nameValuePairs);
	}

	/**
	 * Routes GET_MYFAV replies, with the body under "str", to getResult.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_MYFAV:
				getResult(bd.getString("str"));
				break;
			}
		};
	};

	/**
	 * Status 1 appends the "d" array to the current mData. An empty array shows the no-data state.
	 * Other statuses and a JSONException call setShowLoading(false).
	 */
	public void getResult(String str) {
		try {
			JSONObject jObj = new JSONObject(str);
			int mStatus = jObj.getInt("m");
			boolean success = false;
			if (mStatus == 1) {
				success = true;
			}
			if (success) {
				JSONArray listData = jObj.getJSONArray("d");
				if (listData.length() > 0) {
					for (int i = 0; i < listData.length(); i++) {
						mData.add(listData.getJSONObject(i));
					}
					mAdapter.notifyDataSetChanged();
				}
				// A non-empty reply hides the loading view so the appended rows show.
				if (listData.length() == 0) {
					mLoadingView.setNoData();
				} else {
					mLoadingView.setVisibility(View.GONE);
				}
			} else {
				mLoadingView.setShowLoading(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mLoadingView.setShowLoading(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.edit) {
		}
	}
}
