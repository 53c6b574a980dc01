/*
 * Shows a restaurant's dishes grouped by category, marks the ones already in the shopping cart,
 * and lets the user open the order-editing screen. onCreate posts the category request for the
 * restaurant id from the intent. The GET_CATEGORY_LIST reply builds one tab per category and
 * requests the dishes of the first one. Each GET_MENU_LIST reply tags its dishes with their
 * category, appends them to jsonItemArray and publishes that array to BrinotraApplication.
 * checkItemData then fills the adapter's list with the current category's dishes, merged with the
 * application-wide shoppingCarList. categoryMap records which categories have been fetched, so a
 * tab tap re-filters the cached dishes instead of requesting them again.
 */
package com.brinotra.activity.dining;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点菜列表
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * what codes passed to WebAPI.postData; the handler's case 2 has the same value as IS_ADD.
	 */
	private static final int GET_CATEGORY_LIST = 0;
	private static final int GET_MENU_LIST = 1;
	
	private MenuUtil menuUtil;
	
	private LinearLayout back;//返回
	private LinearLayout complete;//完成
	private LinearLayout categoryLin;
	private TextView nodata;
	private ListView listView;//菜单列表
	private MenuAdapter mAdapter;
	private LoadingView mLoadingView;
	
	/**
	 * This list instance is handed to MenuAdapter, so it is emptied and refilled in place and
	 * never reassigned.
	 */
	private List<JSONObject> array;//菜单列表
	private String categoryId;//需要展示的分类ID;
	
	public static final int IS_ADD = 2;//加菜
	
	private String sid;
	private String name;//餐厅名称
	
	private View shoppingCart;//购物车
	private TextView number;//购物车数量
	private TextView price;//购物车价格
	
	/**
	 * Maps category id to "true" once its dishes have arrived, else "false".
	 */
	private HashMap<String, String> categoryMap;//分类加载状态
	
	/**
	 * Every dish fetched so far, across all categories, each carrying the id of its category in
	 * "cid".
	 */
	private JSONArray jsonItemArray = new JSONArray();//所有菜单数据
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_CATEGORY_LIST://分类list

				try {
					// Each reply arrives as a JSON string under the bundle key "str"; "m" equal to
					// 1 means success and "cl" holds the categories.
					JSONObject object = new JSONObject(msg.getData().getString("str"));
					boolean isSuccess = (object.getInt("m") == 1);
					if (isSuccess) {
						mLoadingView.setVisibility(View.GONE);
						
						if (object.getJSONArray("cl").length() > 0) {
							nodata.setVisibility(View.GONE);
							setCategoryData(object.getJSONArray("cl"));//展示分类list
							// The first category becomes current, and getItemData sends it as
							// "cid".
							categoryId = object.getJSONArray("cl").getJSONObject(0).getString("id");
							getItemData();//获取默认分类第一个的菜单列表数据
						}else {
							nodata.setVisibility(View.VISIBLE);
						}
					}else {
						// On a server-reported failure the loading view stays up with its spinner
						// off; tapping it calls getCategoryData again.
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.setShowLoading(false);
						CheckCallback.Toast(MenuActivity.this, object);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setShowLoading(false);
				}
				
				break;
			case GET_MENU_LIST://菜单list数据
				try {
					JSONObject object = new JSONObject(msg.getData().getString("str"));
					boolean isSuccess = (object.getInt("m") == 1);
					
					if (isSuccess) {
						if (object.getJSONArray("ml").length() > 0) {
							// The reply belongs to the category it was requested for, which may
							// differ from the one shown now.
							String shownId = categoryId;
							categoryId = msg.getData().getString("cid");
							// Marks the reply's category as loaded, so later taps on its tab read
							// jsonItemArray instead of refetching. A reply with an empty "ml" is
							// never marked, so the next tap requests it again.
							setCategoryInfo();
							// Each call returns the same objects with cid set to the requested
							// categoryId. jsonItemArray keeps growing with every category fetched.
							for (int i = 0; i < modifyItemData(object.getJSONArray("ml")).length(); i++)
								jsonItemArray.put(modifyItemData(object.getJSONArray("ml")).get(i));
							// Example: the user taps B while A's request is pending; A's reply
							// arrives, categoryId is briefly A so A is marked and its dishes are
							// tagged A, then it is set back to B and only B's rows are shown.
							categoryId = shownId;
							// Shares the accumulated dishes application-wide, which onRestart
							// reads back.
							BrinotraApplication.getInstance().jsonItemArray = jsonItemArray;
							checkItemData(jsonItemArray);
						}
					}else {
						CheckCallback.Toast(MenuActivity.this, object);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				menuUtil.setShoppingCartInfo(shoppingCart, number, price, msg.getData().getString("str"));
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_menu);
		menuUtil = new MenuUtil();
		sid = getIntent().getStringExtra("sid");
		name = getIntent().getStringExtra("name");
		getViews();
		setOnClickListener();
		getCategoryData();
		setItemAdapter();
		
		mLoadingView = (LoadingView) findViewById(R.id.scheduled_loading);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCategoryData();
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another screen (such as MenuModifyActivity) may have changed the cart, so
		// selection and cart totals are recomputed from the shared data.
		if (BrinotraApplication.getInstance().jsonItemArray != null) {
			checkItemData(BrinotraApplication.getInstance().jsonItemArray);
			menuUtil.refreshShoppingCart(shoppingCart, number, price);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the application-wide menu and cart so the next menu screen starts empty.
		BrinotraApplication.getInstance().jsonItemArray = null;
		BrinotraApplication.getInstance().shoppingCarList = null;
		super.onDestroy();
	}
	
	private void getViews() {
		categoryLin = (LinearLayout) findViewById(R.id.menu_category);
		listView = (ListView) findViewById(R.id.memu_list);
		nodata = (TextView) findViewById(R.id.menu_nodata);
		shoppingCart = findViewById(R.id.menu_shopping_cart);
		number = (TextView) findViewById(R.id.menu_number);
		price = (TextView) findViewById(R.id.menu_price);
		back = (LinearLayout) findViewById(R.id.new_back);
		((TextView)findViewById(R.id.text)).setText(name);
		complete = (LinearLayout)findViewById(R.id.menu_complete);
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		complete.setOnClickListener(this);
	}
	
	/**
	 * 获取分类list
	 */
	private void getCategoryData() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		new WebAPI(this).postData(GET_CATEGORY_LIST, mHandler,
				"http://api.dining.example/menu/GetCategoryList", params);
	}
	
	/**
	 * 设置分类list
	 * @param jsonArray 分类list JsonArray
	 */
	@SuppressWarnings("deprecation")
	private void setCategoryData(JSONArray jsonArray) {
		// A fresh map on each category reply, with every category starting as not loaded.
		categoryMap = new HashMap<String, String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject object = jsonArray.getJSONObject(i);
				String id = object.getString("id");
				categoryMap.put(id, "false");
				TextView mTextView = new TextView(this);
				mTextView.setTag(id);
				mTextView.setText(object.getString("n"));
				// Each tab is a quarter of the screen width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Common.getWidth(this) / 4,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				mTextView.setLayoutParams(params);
				mTextView.setTextSize(18);
				mTextView.setGravity(Gravity.CENTER);
				mTextView.setPadding(0, 10, 0, 10);
				mTextView.setBackgroundColor(Color.rgb(51, 51, 51));
				mTextView.setTextColor(Color.WHITE);
				mTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Loaded state is checked before categoryId changes. An unloaded category
						// is fetched, a loaded one is re-filtered from jsonItemArray. The tapped
						// tab is then highlighted and every other tab reset to the default
						// drawable.
						if (!TextUtils.isEmpty(v.getTag().toString())) {
							String cid = v.getTag().toString();
							boolean isSuccess = checkCategoryInfo(cid);//分类是否已加载过
							categoryId = cid;//记录当前分类ID
							
							if (!isSuccess) {
								getItemData();//获取分类数据
							}else {
								checkItemData(jsonItemArray);
							}

							for(int i = 0; i < categoryLin.getChildCount(); i++)
							{
								TextView mTx = (TextView) categoryLin.getChildAt(i);
								if (mTx.getTag().toString().equals(cid)) {
									mTx.setBackgroundColor(Color.rgb(85, 85, 85));
								}else {
									mTx.setBackgroundResource(R.drawable.menu_text_style);
								}
							}
						}
					}
				});
				categoryLin.addView(mTextView);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 设置分类信息，标记当前分类已加载
	 */
	private void setCategoryInfo() {
		// Only switches an existing key from "false" to "true"; ids not in the map are ignored.
		Set<String> set = categoryMap.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			if (key.equals(categoryId)) {
				if (categoryMap.get(categoryId).equals("false")) {
					categoryMap.put(categoryId, "true");
					break;
				}
			}
		}
	}
	
	/**
	 * 检查分类信息
	 * @param categoryId 分类ID
	 * @return 该分类是否已加载过
	 */
	private boolean checkCategoryInfo(String categoryId) {
		// Gives false for an id that is unknown or still "false".
		boolean isSuccess = false;
		Set<String> set = categoryMap.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next().toString();
			if (key.equals(categoryId)) {
				if (categoryMap.get(categoryId).equals("true")) {
					isSuccess = true;
				}
				break;
			}
		}
		
		return isSuccess;
	}

	/**
	 * 获取分类下菜单list
	 */
	private void getItemData() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		params.add(new BasicNameValuePair("cid", categoryId));//菜单类别ID
		// Captured here so the reply carries the category it was requested for, even if categoryId
		// changes before it arrives. The wrapper handler adds it under "cid", then passes the
		// message straight to mHandler.
		final String cid = categoryId;
		new WebAPI(this).postData(GET_MENU_LIST, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				msg.getData().putString("cid", cid);
				mHandler.handleMessage(msg);
			}
		}, "http://api.dining.example/menu/GetMenuList", params);
	}
	
	/**
	 * 菜单list数据检查，判断购物车数据，判断哪些菜品需要被选中
	 * @param jsonArray 菜单数据总和
	 */
	private void checkItemData(JSONArray jsonArray) {
		// Empties the shared adapter list in place.
		array.removeAll(array);
		try {
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject object = jsonArray.getJSONObject(j);
				String cid = object.getString("cid");//该菜所属分类的ID
				
				// This local shadows the field and refers to the cart list.
				List<JSONObject> array = BrinotraApplication.getInstance().shoppingCarList;
				if (array != null) {
					for (int i = 0; i < array.size(); i ++) {
						JSONObject item = array.get(i);
						// A cart entry whose "did" equals this dish's id updates the dish. With a
						// count of 0 the dish is unselected and the entry removed from the cart.
						// i-- keeps the next entry from being skipped; example: for [x(nb 0), y],
						// x goes, i goes back to -1, and then y is read at 0.
						if (object.getInt("id") == item.getInt("did")) {
							if (item.getInt("nb") == 0) {
								object.put("select", false);
								array.remove(i);
								i--;
							}else if (item.getInt("nb") > 0) {
								object.put("select", true);
								object.put("price", item.getBoolean("price"));
								object.put("nb", item.getInt("nb"));
							}
						}
					}
				}
				
				// Cart merging touches every dish, but only the current category's dishes are
				// shown.
				if (categoryId.equals(cid)) {
					this.array.add(object);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Marks displayed rows as selected when a cart entry matches both their category and dish
		// id.
		modifyCheckItemData();
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 筛选出需要被选中的菜品
	 */
	private void modifyCheckItemData() {
		// Each cart entry must carry every key read below, since a missing key throws
		// JSONException and ends the loop for the remaining entries.
		List<JSONObject> array = BrinotraApplication.getInstance().shoppingCarList;
		if (array != null) {
			try {
				for (int j = 0; j < array.size(); j ++) {//购物车菜品
					JSONObject object = array.get(j);
					String cid = object.getString("cid");//该菜所属分类的ID
					String did = object.getString("did");//该菜品ID
					String name = object.getString("name");//名称
					String pid = object.getString("pid");
					String pName = object.getString("n");
					String p = object.getString("p");
					String nb = object.getString("nb");//数量

					// Runs once per cart entry; with a null or empty cart the totals are not
					// refreshed here.
					menuUtil.refreshShoppingCart(shoppingCart, number, price);

					for (int i = 0; i < this.array.size(); i ++) {
						JSONObject item = this.array.get(i);
						if (cid.equals(item.getString("cid")) && did.equals(item.getString("id"))) {
							item.put("select", true);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 菜单list数据处理
	 * @param jsonArray 列表数据
	 * @return 增加分类id
	 */
	private JSONArray modifyItemData(JSONArray jsonArray)
	{
		try{
			// The incoming objects are changed in place and collected into a new array. Defaults:
			// unselected, "price" true, "price2"/"price3" false, count 1. Gives null if reading a
			// dish fails.
			JSONArray category = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i ++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// Tags with the field categoryId, which the GET_MENU_LIST handler sets to the
				// requested category beforehand.
				object.put("cid", categoryId);//该菜所属分类的ID
				object.put("select", false);
				object.put("price", true);
				object.put("price2", false);
				object.put("price3", false);
				object.put("nb", 1);
				category.put(object);
			}
			return category;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 菜单列表适配器
	 */
	private void setItemAdapter() {
		array = new ArrayList<JSONObject>();
		mAdapter = new MenuAdapter(MenuActivity.this, array, mHandler, listView);
		listView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// "Complete" opens MenuModifyActivity with the restaurant id and tag "f".
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.menu_complete) {
			Intent mIntent = new Intent(this, MenuModifyActivity.class);
			mIntent.putExtra("sid", sid);
			mIntent.putExtra("tag", "f");
			startActivity(mIntent);
		}
	}
}
