/*
 * Shows a paged, pull-to-refresh list of coupon records fetched from a web API. Two header popups
 * filter it: one lists categories fetched from the server, the other a fixed set of sort orders; a
 * star toggle limits it to favourites. onActivityCreated wires the views and requests the
 * categories. It then loads page 1 directly in search mode, or first tries to get the device
 * location. getDiscountList builds its parameters from the tags on preferentialText, sequenceText
 * and collection plus coordinates and the page counter pi, and getResult handles both replies by
 * their request codes.
 */
package com.brinotra.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.location.BrinotraLocationV2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase;
import com.brinotra.widget.pull.PullToRefreshListView;
import com.garvotro.api.entity.WPCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, scroll, item-click and pull-refresh listener, so one onClick dispatches
 * by view id for every header control and the overlay, while the two scroll callbacks drive
 * paging.
 */
public class ShopCouponsFragment extends HandlerFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {
	/**
	 * 角标
	 */
	private ImageView triangle;

	/**
	 * 过滤层
	 */
	public LinearLayout pop;
	/**
	 * Back button: finishes the activity in search mode, otherwise hands off to callback.
	 */
	public LinearLayout back;

	/**
	 * 是否显示
	 */
	private boolean isPreferential = true;
	/**
	 * Like isPreferential but for the sort header: true means its popup is closed, so the next tap
	 * opens it. Opening either header resets the other's flag to true.
	 */
	private boolean isSequence = true;
	private FrameLayout fra;

	/**
	 * Rebuilt by setPOPAdapter each time a popup opens; row clicks read the chosen entry back from
	 * it, so a row index always refers to whichever list is current.
	 */
	private POPAdapter mPopAdapter;
	private View view;
	public LinearLayout filterLin;
	/**
	 * 优惠条件
	 */
	public LinearLayout preferentialLin;
	public TextView preferentialText;

	/**
	 * 排序
	 */
	public LinearLayout sequenceLin;
	public TextView sequenceText;

	/**
	 * 收藏
	 */
	public LinearLayout collectionLin;
	private LoadingDialog dialog;
	private PullToRefreshListView mPullToRefreshListView;
	public TextView searchText;
	private ImageView leftImg;
	private ImageView collection;
	private ListView mListView;
	private LinearLayout searchRight;
	private ImageView voice;
	private LoadingView mLoadingView;
	private View listviewFooter, inc, loading;
	private ListView popListView;
	/**
	 * Backing list shared with mDiscountAdapter; getResult edits it in place and calls
	 * notifyDataSetChanged, so replacing the reference would detach it from the adapter.
	 */
	private List<JSONObject> mDiscountList;
	private ShopCouponsAdapterV2 mDiscountAdapter;
	/**
	 * Category options from the GetCategory reply; null until a successful reply, and while null
	 * the category header shows a toast instead of opening.
	 */
	private JSONArray preferentJsonArray;
	/**
	 * Request codes passed to postData and matched against msg.what in getResult.
	 */
	public final int GET_DISCOUNTLIST = 1;
	public final int GET_CATEGORY = 2;
	/**
	 * downRefresh marks a pull-down refresh, so the full-page loader is skipped and the next
	 * non-empty page replaces the list; isNoData records that the last page came back empty.
	 */
	private boolean downRefresh = false, isNoData = false;
	/**
	 * Set through isSearch(...) before onActivityCreated; search mode hides the filters, skips
	 * location and makes back finish the activity.
	 */
	private boolean isSearch = false;

	/**
	 * 初始化xy
	 */
	private double x = 0, y = 0;
	/**
	 * im is sent as "im" and becomes 1 only when a location fix arrives; cf holds that fix's floor
	 * as text and stays empty otherwise.
	 */
	private int im = 0;
	private String cf = "", searchStr;
	/**
	 * pi is the 1-based page number and ps the page size; pi returns to 1 on every filter change,
	 * refresh or search, and grows by one per load-more.
	 */
	private int pi = 1, ps = 10;
	/**
	 * Tapping it clears the favourites filter, hides inc and reloads page 1.
	 */
	public TextView starAll;

	private Activity mActivity;
	/**
	 * Cleared when the user cancels the locating dialog, so a fix that arrives afterwards is
	 * ignored and starts no second load.
	 */
	private boolean isLocation = true;
	/**
	 * visibleLastIndex is the list position of the last visible row, footer included; datasize
	 * keeps the "c" count from the latest page.
	 */
	private int visibleLastIndex = 0, datasize = 0;

	/**
	 * A checkHttpResult of 1 fills or extends the list. Any other list result ends the refresh,
	 * and unless it is -1, a failed later page undoes the pi++ so the next scroll asks for it
	 * again: pi 3 fails, pi becomes 2, the next load-more requests 3.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void getResult(Message msg) {
		try {
			Bundle bd = msg.getData();
			switch (msg.what) {
			case GET_DISCOUNTLIST:
				// Both spinners are hidden before parsing, so they also clear when the reply fails
				// or cannot be parsed.
				loading.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.GONE);
				JSONObject jsonObject = new JSONObject(bd.getString("str"));
				int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					datasize = jsonObject.optInt("c");

					JSONArray jsonArray = jsonObject.optJSONArray("d");
					if (jsonArray.length() > 0) {
						isNoData = false;
						// A first page or a pull-down refresh replaces the list, and later pages
						// append to it. An empty page ends the refresh below.
						if (downRefresh || pi == 1) {
							// removeAll on itself empties the list; clearing only when new rows
							// have arrived keeps old rows visible during the refresh.
							mDiscountList.removeAll(mDiscountList);
							mPullToRefreshListView.onRefreshComplete();
							downRefresh = false;
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							mDiscountList.add(jsonArray.getJSONObject(i));
						}
						mDiscountAdapter.notifyDataSetChanged();
					} else {
						// Only on page 1 is the empty state shown: the inc panel when the
						// favourites tag is "1", the loader's no-data view otherwise. An empty
						// later page leaves the list and pi as they are.
						isNoData = true;
						mPullToRefreshListView.onRefreshComplete();
						downRefresh = false;
						if (pi == 1) {
							if (collection.getTag() != null) {
								if (collection.getTag().toString().equals("1")) {
									inc.setVisibility(View.VISIBLE);
								} else {
									mLoadingView.setNoData();
								}
							} else {
								mLoadingView.setNoData();
							}
						}
					}
				} else {
					if (m == -1) {
						mLoadingView.setShowLoading(false);
					} else if (pi > 1) {
						pi--;
					}
					discountListFailed();
				}
				break;
			case GET_CATEGORY:
				jsonObject = new JSONObject(bd.getString("str"));
				m = CheckCallback.checkHttpResult(mActivity, jsonObject);
				if (m == 1) {
					// Only a successful reply fills preferentJsonArray; otherwise it stays null
					// and the category header keeps refusing to open.
					preferentJsonArray = jsonObject.getJSONArray("c");
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// An unparseable list reply ends the refresh like a failed one, but pi is not stepped
			// back.
			if (msg.what == GET_DISCOUNTLIST) {
				mLoadingView.setShowLoading(false);
				discountListFailed();
			}
		}
	}

	/**
	 * Stops the pull animation and clears downRefresh, so the next page-1 load shows the full-page
	 * loader again.
	 */
	private void discountListFailed() {
		mPullToRefreshListView.onRefreshComplete();
		downRefresh = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		view = inflater
				.inflate(R.layout.shop_discountlist_v2, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
		setOnClickListener();
		setOnItemClickListener();
		setDiscountAdapter();
		getPreferentInfo();
		Common.println("isSearch::::::::::::::::::" + isSearch);
		if (isSearch) {
			filterLin.setVisibility(View.GONE);
			searchText.setText(searchStr);
			pi = 1;
			getDiscountList();
			leftImg.setImageResource(R.drawable.title_back_style);
		} else {
			leftImg.setImageResource(R.drawable.ic_home);
			location();
		}
	}

	/**
	 * The footer carries the load-more spinner (loading) that onScrollStateChanged shows and
	 * getResult hides. Added as not selectable, it gets no item clicks but still takes a list
	 * position, which the paging check counts on.
	 */
	public void setupViews() {
		listviewFooter = LayoutInflater.from(mActivity).inflate(
				R.layout.listview_footer, null);
		listviewFooter.findViewById(R.id.listview_footer_roundfooter)
				.setVisibility(View.GONE);
		loading = (LinearLayout) listviewFooter
				.findViewById(R.id.listview_footer_loadmoredata);
		triangle = (ImageView) view.findViewById(R.id.triangle);
		fra = (FrameLayout) view.findViewById(R.id.fra);
		inc = view.findViewById(R.id.inc);
		pop = (LinearLayout) view.findViewById(R.id.pop);
		back = (LinearLayout) view.findViewById(R.id.new_back);
		leftImg = (ImageView) view.findViewById(R.id.left_img);
		searchRight = (LinearLayout) view.findViewById(R.id.search_right);
		searchRight.setVisibility(View.GONE);
		view.findViewById(R.id.red_line).setVisibility(View.GONE);
		filterLin = (LinearLayout) view.findViewById(R.id.filter_lin);
		preferentialLin = (LinearLayout) view
				.findViewById(R.id.preferential_lin);
		sequenceLin = (LinearLayout) view.findViewById(R.id.sequence_lin);
		collectionLin = (LinearLayout) view.findViewById(R.id.collection_lin);
		preferentialText = (TextView) view.findViewById(R.id.preferential_txt);
		sequenceText = (TextView) view.findViewById(R.id.sequence_txt);
		starAll = (TextView) view.findViewById(R.id.star_all);
		popListView = (ListView) view.findViewById(R.id.pop_list);
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		mListView = mPullToRefreshListView.getRefreshableView();
		voice = (ImageView) view.findViewById(R.id.new_voice);
		collection = (ImageView) view.findViewById(R.id.collection);
		searchText = (TextView) view.findViewById(R.id.new_text);
		searchText.setHint("输入商户名称、优惠信息搜索");
		mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
		// Tapping the loader's failure state resends the list request with the current pi and
		// filters.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getDiscountList();
			}
		});
		// Added before setDiscountAdapter calls setAdapter, the order older platform versions
		// require for footer views.
		mListView.addFooterView(listviewFooter, null, false);
	}

	/**
	 * Takes effect only if called before onActivityCreated. searchStr is later sent as "sn" and
	 * passed to SearchActivity as "keywords".
	 */
	public void isSearch(boolean isSearch, String searchStr) {
		this.isSearch = isSearch;
		this.searchStr = searchStr;
	}

	private void setOnClickListener() {
		preferentialLin.setOnClickListener(this);
		sequenceLin.setOnClickListener(this);
		collectionLin.setOnClickListener(this);
		searchText.setOnClickListener(this);
		voice.setOnClickListener(this);
		back.setOnClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(this);
		pop.setOnClickListener(this);
		starAll.setOnClickListener(this);
		// setOnClickListener makes a view clickable even with a null listener, so inc swallows
		// taps instead of passing them to the list beneath.
		inc.setOnClickListener(null);
	}

	private void setDiscountAdapter() {
		mDiscountList = new ArrayList<JSONObject>();
		mDiscountAdapter = new ShopCouponsAdapterV2(mActivity, mDiscountList);
		mListView.setAdapter(mDiscountAdapter);
	}

	private void setOnItemClickListener() {
		// A row's text tag, parsed as an int, tells which popup it came from: 0 stores the chosen
		// cid on preferentialText, 1 on sequenceText. These tags are later sent as "c" and "o".
		popListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				// After an empty result the favourites filter is also cleared, so the new choice
				// is tried against all coupons: gf "1" with no rows, then picking a category sends
				// gf "0".
				if (isNoData) {
					collection.setImageResource(R.drawable.ic_red_star_default);
					collection.setTag("0");
					inc.setVisibility(View.GONE);
				}
				pop.setVisibility(View.GONE);
				triangle.setVisibility(View.GONE);
				isSequence = true;
				isPreferential = true;
				Drawable drawable1 = getResources().getDrawable(
						R.drawable.red_bottom_style);
				drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),
						drawable1.getIntrinsicHeight());
				preferentialText.setCompoundDrawables(null, null, drawable1,
						null);
				sequenceText.setCompoundDrawables(null, null, drawable1, null);
				TextView text = (TextView) v.findViewById(R.id.text);
				int tag = Integer.parseInt(text.getTag().toString());
				JSONObject jsonObject = (JSONObject) mPopAdapter.getItem(arg2);
				try {
					String cid = jsonObject.getString("cid");
					String val = jsonObject.getString("val");
					if (tag == 0) {
						preferentialText.setText(val);
						preferentialText.setTag(cid);
					} else if (tag == 1) {
						sequenceText.setText(val);
						sequenceText.setTag(cid);
					}
					setFilterInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Common path for filter picks, favourite toggles and pull refresh: closes the popup, goes
	 * back to page 1 and reloads; downRefresh decides whether the full-page loader shows.
	 */
	private void setFilterInfo() {
		pop.setVisibility(View.GONE);
		triangle.setVisibility(View.GONE);
		pi = 1;
		getDiscountList();
	}

	@SuppressWarnings("deprecation")
	private void setViewDrawableRight(TextView text, int direction) {
		if (direction == 1) {
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.red_top_style);
			drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),
					drawable1.getIntrinsicHeight());
			text.setCompoundDrawables(null, null, drawable1, null);
		} else {
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.red_bottom_style);
			drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),
					drawable1.getIntrinsicHeight());
			text.setCompoundDrawables(null, null, drawable1, null);
		}
		setViewCoordinate(text, direction);
	}

	private void setViewCoordinate(TextView text, int direction) {
		if (direction == 1) {
			triangle.setVisibility(View.VISIBLE);
			int[] i = new int[2];
			text.getLocationInWindow(i);
			int[] m = new int[2];
			fra.getLocationInWindow(m);
			// Centres the triangle under the header. With the header at 200 px, 240 px wide, and a
			// 20 px triangle: 200 + 120 - 10 = 310, used as the left margin.
			int x = i[0] + (text.getWidth() / 2 - triangle.getWidth() / 2);
			int y = fra.getTop() - triangle.getHeight();
			int left = x;
			int top = 0;
			int right = left + Common.getWidth(mActivity);
			int bottom = 0;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) triangle
					.getLayoutParams();
			lp.width = triangle.getWidth();
			lp.height = triangle.getHeight();
			lp.setMargins(left, top, right, bottom);
			triangle.setLayoutParams(lp);
			Common.println("left:" + left + ":top:" + top + ":right:" + right
					+ ":bottom:" + bottom + ":x:" + x + ":y:" + y + ":width:"
					+ Common.getWidth(mActivity) + ":height:"
					+ Common.getHeight(mActivity) + ":::::::" + lp.width + "::"
					+ triangle.getWidth());
		} else {
			triangle.setVisibility(View.INVISIBLE);
		}
	}

	private void setPOPAdapter(int tag) {
		// Alpha 80 out of 255 leaves the overlay background mostly see-through.
		pop.getBackground().setAlpha(80);
		if (tag == 0) {
			// Tag 0 lists the server categories and tag 1 the fixed sort list; any other tag keeps
			// the previous adapter.
			mPopAdapter = new POPAdapter(mActivity, preferentJsonArray, tag);
		} else if (tag == 1) {
			mPopAdapter = new POPAdapter(mActivity, getSequenceData(), tag);
		}
		popListView.setAdapter(mPopAdapter);
	}

	/**
	 * Builds the five fixed sort options with cids 1 to 5, one per loop pass; the chosen cid is
	 * sent as "o".
	 */
	private JSONArray getSequenceData() {
		JSONArray jsonArray = new JSONArray();
		try {
			for (int i = 1; i < 6; i++) {
				JSONObject jsonObject = new JSONObject();
				if (i == 1) {
					jsonObject.put("val", "默认排序");
					jsonObject.put("cid", 1);
				} else if (i == 2) {
					jsonObject.put("val", "名称a~z排序");
					jsonObject.put("cid", 2);
				} else if (i == 3) {
					jsonObject.put("val", "名称z~a排序");
					jsonObject.put("cid", 3);
				} else if (i == 4) {
					jsonObject.put("val", "受欢迎的商户优先显示");
					jsonObject.put("cid", 4);
				} else if (i == 5) {
					jsonObject.put("val", "评价较高的商户优先显示");
					jsonObject.put("cid", 5);
				}
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	@Override
	public void onClick(View v) {
		// Opening the category popup first resets the sort header; a second tap on the same header
		// closes it again.
		if (v.getId() == R.id.preferential_lin) {
			isSequence = true;
			setViewDrawableRight(sequenceText, -1);
			if (preferentJsonArray == null) {
				Toast.makeText(mActivity,
						"数据还未加载完毕", Toast.LENGTH_LONG)
						.show();
			} else if (isPreferential) {
				pop.setVisibility(View.VISIBLE);
				setViewDrawableRight(preferentialText, 1);
				setPOPAdapter(0);
				isPreferential = false;
			} else {
				setViewDrawableRight(preferentialText, -1);
				pop.setVisibility(View.GONE);
				isPreferential = true;
				triangle.setVisibility(View.INVISIBLE);
			}
		} else if (v.getId() == R.id.sequence_lin) {
			// Mirror of the category branch: resets the category header, then opens or closes the
			// sort popup.
			isPreferential = true;
			setViewDrawableRight(preferentialText, -1);
			if (isSequence) {
				pop.setVisibility(View.VISIBLE);
				setViewDrawableRight(sequenceText, 1);
				setPOPAdapter(1);
				isSequence = false;
			} else {
				setViewDrawableRight(sequenceText, -1);
				pop.setVisibility(View.GONE);
				isSequence = true;
				triangle.setVisibility(View.INVISIBLE);
			}
		} else if (v.getId() == R.id.new_text) {
			// The search text and the voice icon both open SearchActivity with type 5 and the
			// current keywords; voice adds "speak". In search mode this screen finishes, so the
			// new search replaces it rather than stacking.
			Intent intent = new Intent(mActivity, SearchActivity.class);
			intent.putExtra("type", 5);
			intent.putExtra("keywords", searchStr);
			intent.putExtra(
					"hint",
					"输入商户名称、优惠信息搜索");
			startActivity(intent);
			if (isSearch) {
				mActivity.finish();
			}
		} else if (v.getId() == R.id.new_voice) {
			Intent intent = new Intent(mActivity, SearchActivity.class);
			intent.putExtra("type", 5);
			intent.putExtra("keywords", searchStr);
			intent.putExtra("speak", "open");
			intent.putExtra(
					"hint",
					"输入商户名称、优惠信息搜索");
			startActivity(intent);
			if (isSearch) {
				mActivity.finish();
			}
		} else if (v.getId() == R.id.collection_lin) {// 关注优惠
			// Works only for logged-in users and only once collection has a tag. The tag, "0" or
			// "1", is sent as "gf", so flipping it reloads page 1 with the new value.
			if (!UserUtil.isLogin(mActivity))
				return;
			if (collection.getTag() != null) {
				if (collection.getTag().toString().equals("0")) {
					collection.setImageResource(R.drawable.ic_red_star_pressed);
					collection.setTag("1");
				} else {
					collection.setImageResource(R.drawable.ic_red_star_default);
					collection.setTag("0");
					inc.setVisibility(View.GONE);
				}
				setFilterInfo();
			}
		} else if (v.getId() == R.id.new_back) {
			if (isSearch) {
				mActivity.finish();
			} else {
				callback.startFragment();
			}
		} else if (v.getId() == R.id.pop) {
			// Tapping the dimmed overlay closes whichever popup is open and resets both headers.
			pop.setVisibility(View.GONE);
			triangle.setVisibility(View.GONE);
			isPreferential = true;
			isSequence = true;
			setViewDrawableRight(sequenceText, -1);
			setViewDrawableRight(preferentialText, -1);
		} else if (v.getId() == R.id.star_all) {
			inc.setVisibility(View.GONE);
			collection.setImageResource(R.drawable.ic_red_star_default);
			collection.setTag("0");
			setFilterInfo();
		}
	}

	/**
	 * Host hook used by the back button outside search mode; set through setCallback.
	 */
	public Callback callback;

	public interface Callback {
		public void startFragment();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Returns true only when it closed an open popup (pop and triangle both visible); otherwise it
	 * changes nothing and returns false.
	 */
	public boolean ViewGone() {
		if (pop.getVisibility() == View.VISIBLE
				&& triangle.getVisibility() == View.VISIBLE) {
			pop.setVisibility(View.GONE);
			triangle.setVisibility(View.GONE);
			isPreferential = true;
			isSequence = true;
			setViewDrawableRight(sequenceText, -1);
			setViewDrawableRight(preferentialText, -1);
			return true;
		} else {
			return false;
		}
	}

	private void getPreferentInfo() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// Sends an empty parameter list; the reply is handled in the GET_CATEGORY branch.
		WebAPI.getInstance(mActivity).postData(GET_CATEGORY, handler,
				"http://api.shopping.example/mall/GetCategory", list);
	}

	private void location() {
		// Without location access the list loads at once with zero coordinates and im 0. Otherwise
		// a cancellable dialog waits for a fix. Cancelling loads without coordinates, and a fix
		// stores x, y, floor and im 1 before loading.
		boolean bool = Common.isLocation(mActivity);
		if (bool) {
			dialog = new LoadingDialog(mActivity);
			dialog.progressDialogShowIsCancelable(
					"定位中...",
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							isLocation = false;
							BrinotraLocationV2.getInstance().stopLocation();
							getDiscountList();
							dialog.progressDialogDismiss();
						}
					});
			BrinotraLocationV2.getInstance().requestLocation(
					new BrinotraLocationV2.BrinotraLocationV2Listener() {
						@Override
						public void onReceiveLocation(WPCoordinate loc) {
							BrinotraLocationV2.getInstance().stopLocation();
							dialog.progressDialogClose();
							if (isLocation) {
								if (loc != null) {
									x = loc.x;
									y = loc.y;
									im = 1;
									cf = String.valueOf(loc.floor);
									Common.println("x::::::::::::::::::::::::::::::" + x + ":y:" + y + ":im:" + im + ":cf:" + cf);
									getDiscountList();
								} else {
									getDiscountList();
								}
							}
						}
					});
		} else {
			getDiscountList();
		}
	}

	public void getDiscountList() {
		// The full-page loader shows only for a fresh page-1 load, not during a pull refresh or
		// load-more. Tag-based filters go out only once set, but coordinates always do: before a
		// fix x is 0.0, sent as "0.0".
		if (pi == 1 && !downRefresh) {
			mLoadingView.setShowLoading(true);
		}
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("im", im + ""));
		if (preferentialText.getTag() != null) {
			list.add(new BasicNameValuePair("c", preferentialText.getTag()
					.toString()));
		}
		if (collection.getTag() != null) {
			list.add(new BasicNameValuePair("gf", collection.getTag()
					.toString()));
		}
		if (sequenceText.getTag() != null) {
			list.add(new BasicNameValuePair("o", sequenceText.getTag()
					.toString()));
		}
		if (!TextUtils.isEmpty(searchStr)) {
			list.add(new BasicNameValuePair("sn", searchStr));
		}
		list.add(new BasicNameValuePair("x", x + ""));
		list.add(new BasicNameValuePair("y", y + ""));
		list.add(new BasicNameValuePair("cf", cf));
		list.add(new BasicNameValuePair("pi", pi + ""));
		list.add(new BasicNameValuePair("ps", ps + ""));
		WebAPI.getInstance(mActivity).postData(GET_DISCOUNTLIST, handler,
				"http://api.shopping.example/Promotion/GetPromotionList_V2", list);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page when scrolling settles with the footer as the last visible row: 10
		// items give itemsLastIndex 9 and footer position 10, so visibleLastIndex 10 triggers
		// pi++.
		int itemsLastIndex = mDiscountAdapter.getCount() - 1;
		// the footer view occupies the position right after the last item
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			pi++;
			getDiscountList();
			loading.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Kept for onScrollStateChanged, which compares it with the footer position once scrolling
		// stops.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Opens the detail screen with the record's "id" as "pid"; optInt gives 0 when the field
		// is missing.
		if (mDiscountAdapter != null) {
			JSONObject jsonObject = (JSONObject) mDiscountAdapter
					.getItem(arg2);
			int pid = jsonObject.optInt("id");
			Intent intent = new Intent(mActivity,
					ShopCouponsDetailsActivityV2.class);
			intent.putExtra("pid", pid);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		// Set before reloading so getDiscountList skips the full-page loader and getResult
		// replaces the list rather than appending.
		downRefresh = true;
		setFilterInfo();
	}
}
