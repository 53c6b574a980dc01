/*
 * Shows and edits the cart of JSON items shared through BrinotraApplication.shoppingCarList, then
 * posts its non-zero items to the server. onCreate reads the sid, tag and name extras. With tag
 * "f" it draws the existing cart at once. Otherwise it posts the "id" extra, and when mHandler
 * gets a successful reply it adds each returned item to the shared cart through
 * MenuUtil.setShoppingCartInfo before drawing it. Each row's plus and minus buttons change that
 * item's "nb" in the shared list and refresh the totals bar. Confirming posts sid, the shown total
 * and the item list, and a successful reply opens MyMenuActivity.
 */
package com.brinotra.activity.dining;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyMenuActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the cart kept in BrinotraApplication.shoppingCarList. With tag "f" it shows that cart as it
 * is; otherwise it loads a saved menu by "id" and rebuilds the cart from it.
 */
public class MenuModifyActivity extends BaseActivity implements View.OnClickListener{
	
	private View shoppingCart;
	private LinearLayout back,share,completeLin,mListLin;
	private TextView text,number,priceText,completeText;
	/**
	 * Keeps no state of its own in the shown code; it reads and writes the application-wide cart
	 * list, so every update here goes straight to that shared list.
	 */
	private MenuUtil menuUtil;
    /**
     * Values come from the launching intent. A tag of "f" selects confirm mode and hides share;
     * sid, name and tag are passed on unchanged when share opens MenuActivity.
     */
    private String sid,tag,name;
    /**
     * These request codes come back as msg.what, so mHandler can tell which of the two posts
     * replied.
     */
    private final static int POST_USER_MENU = 0;
    private final static int GET_USER_MENU_BY_ID = 1;
    private LoadingView mLoadingView;
    /**
     * After initMenu this is the same list object as shoppingCarList, so editing its JSONObjects
     * edits the shared cart directly.
     */
    private List<JSONObject> mList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_menu_modify);
		menuUtil = new MenuUtil();
		sid = getIntent().getStringExtra("sid");
	    tag = getIntent().getStringExtra("tag");
	    name = getIntent().getStringExtra("name");
		getViews();
		setOnClickListener();
		Drawable submitImg = this.getResources().getDrawable(R.drawable.btn_submit_green);
		// setCompoundDrawables draws nothing unless the drawable already has bounds, so they are
		// set to its intrinsic size first.
		submitImg.setBounds(0, 0, submitImg.getIntrinsicWidth(), submitImg.getIntrinsicHeight());
		completeText.setCompoundDrawables(submitImg, null, null, null);
		completeText.setText("确认");
		mLoadingView = (LoadingView) findViewById(R.id.menu_loadingpage);
		mLoadingView.setShowLoading(true);
		// The tag extra is required, because it is dereferenced here and again in getViews.
		if(tag.trim().equals("f")){
			mLoadingView.setVisibility(View.GONE);
			((TextView)findViewById(R.id.text)).setText("确认菜单");
			initMenu();	
		}else{
			String id = getIntent().getStringExtra("id");
			// With an empty id no request is sent and the loading view stays showing.
			if(!TextUtils.isEmpty(id)){
				((TextView)findViewById(R.id.text)).setText("修改菜单");
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", id));
				new WebAPI(MenuModifyActivity.this).postData(GET_USER_MENU_BY_ID, mHandler, "http://api.shop.example/menu/GetMenuMyID",params);
			}
		}
		// Retry repeats the same branch choice as onCreate: redraw the cart for "f", or post the
		// id again.
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tag.equals("f")){
					mLoadingView.setVisibility(View.GONE);
					((TextView)findViewById(R.id.text)).setText("确认菜单");
					initMenu();	
				}else{
					String id = getIntent().getStringExtra("id");
					if(!TextUtils.isEmpty(id)){
						((TextView)findViewById(R.id.text)).setText("修改菜单");
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("id", id));
						new WebAPI(MenuModifyActivity.this).postData(GET_USER_MENU_BY_ID, mHandler, "http://api.shop.example/menu/GetMenuMyID",params);
					}
				}
			}
		});

	}
		
	/**
	 * WebAPI replies arrive here with the request code as msg.what and the raw JSON reply under
	 * "str" in the message data.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case POST_USER_MENU:
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					// A reply field "m" equal to 1 means success; any other value is an error code
					// shown by CheckCallback.
					boolean isSuccess = jsonObject.getInt("m") == 1 ? true
							: false;
					if (isSuccess) {
						Intent intent = new Intent(MenuModifyActivity.this,MyMenuActivity.class);
						startActivity(intent);
					} else {
						// Codes 1203 and 1204 get the same toast plus a call to UserUtil.isLogin
						// after it.
						if(jsonObject.getInt("m") == 1203 || jsonObject.getInt("m") == 1204){
							CheckCallback.Toast(MenuModifyActivity.this, jsonObject);
							UserUtil.isLogin(MenuModifyActivity.this);
						}else{
							CheckCallback.Toast(MenuModifyActivity.this, jsonObject);
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case GET_USER_MENU_BY_ID:
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					boolean isSuccess = jsonObject.getInt("m") == 1 ? true: false;
					if (isSuccess) {
						mLoadingView.setVisibility(View.GONE);
						// Items under "l" carry the server keys mc, id, n, s, sn, p and c, which
						// restructuringInfo turns into cart entries.
						JSONArray array = jsonObject.getJSONArray("l");
						restructuringInfo(array);
						initMenu();
					} else {
						// Showing the view in its failed state, with loading off, exposes the
						// retry listener set in onCreate.
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.setShowLoading(false);
						CheckCallback.Toast(MenuModifyActivity.this, jsonObject);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply only stops the spinner; no cart is drawn.
					mLoadingView.setShowLoading(false);
				}
				break;
			}
		}

	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void getViews(){
		number = (TextView) findViewById(R.id.menu_number);
		priceText = (TextView) findViewById(R.id.menu_price);
		shoppingCart = findViewById(R.id.menu_shopping_cart);
		// This title is replaced in onCreate by the branch for the tag.
		text = (TextView) findViewById(R.id.text);text.setText("修改菜单");
		back = (LinearLayout) findViewById(R.id.new_back);
		share = (LinearLayout) findViewById(R.id.new_share);
		ImageView imgRight = (ImageView)findViewById(R.id.right_img);
		imgRight.setImageResource(R.drawable.btn_list_style);    
		((TextView) findViewById(R.id.right_text)).setText("点菜");
		// getViews reads tag, so onCreate must read the extras before calling it.
		if(tag.equals("f")){
			share.setVisibility(View.INVISIBLE);
		}else{
			share.setVisibility(View.VISIBLE);
		}
		completeText = (TextView) findViewById(R.id.menu_complete_text);
		mListLin = (LinearLayout) findViewById(R.id.menu_modify_list_lin);
		completeLin = (LinearLayout) findViewById(R.id.menu_complete);
	}
	private void setOnClickListener(){
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		completeLin.setOnClickListener(this);
	}
	
	/**
	 * Binds mList to the shared list, refreshes the totals bar and adds one row per item to
	 * mListLin without clearing it first. A null list is treated as an expired menu: the bar is
	 * hidden and a toast is shown.
	 */
	private void initMenu(){
		mList = BrinotraApplication.getInstance().shoppingCarList;
		menuUtil.refreshShoppingCart(shoppingCart, number, priceText);
		if(mList != null){
			for (int i = 0; i < mList.size(); i++) {
				initItemView(mList.get(i),mList.size(),i);
			}
		}
		else{
			shoppingCart.setVisibility(View.GONE);
			Toast.makeText(MenuModifyActivity.this, "菜单已经过期", Toast.LENGTH_LONG).show();
		}
	}
	
	private void initItemView(JSONObject obj,int size,int i){
		try {
			String cid = obj.getString("cid");
			String did = obj.getString("did");
			String name = obj.getString("name");
			// These values are unused, but getString throws when "u" or "pid" is absent, so such
			// an item gets no row because inflation comes later.
			obj.getString("u");
			obj.getString("pid");
			String n = obj.getString("n");
			String p = obj.getString("p");
			String nb = obj.getString("nb");
			View v = LayoutInflater.from(this).inflate(R.layout.dining_menu_modify_item, null);
			mListLin.addView(v);
			View dashed = v.findViewById(R.id.menu_item_dashed);
			// The last row (i == size - 1) hides its dashed separator.
			if(size-1 == i){
				dashed.setVisibility(View.GONE);
			}
			TextView nameText = (TextView) v.findViewById(R.id.menu_item_name);
			TextView priceText = (TextView) v.findViewById(R.id.menu_item_money);
			TextView plus = (TextView) v.findViewById(R.id.menu_item_plus);
			TextView minus = (TextView) v.findViewById(R.id.menu_item_minus);
			TextView quantity = (TextView) v.findViewById(R.id.menu_item_quantity);
			// Tags join cid and did, for example cid "3" and did "17" give "3:17:plus". Click
			// handlers split them on ":" to recover both ids, so neither id may contain ":".
			final String plusTag = cid+":"+did+":plus";
			final String minusTag = cid+":"+did+":minus";
			final String quantityTag = cid+":"+did+":quantity";
			final String priceTag = cid+":"+did+":money";
			plus.setTag(plusTag);
			minus.setTag(minusTag);
			quantity.setTag(quantityTag);
			priceText.setTag(priceTag);
			nameText.setText(name+"("+n+")");
			priceText.setText("￥"+p);
			quantity.setText(nb);
			final String money = p;
			final View view = v;
			final TextView nameTextTemp = nameText;
			final TextView priceTextTemp = priceText;
			plus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.getTag().equals(plusTag)){
						TextView quantity = (TextView) view.findViewWithTag(quantityTag);
						int count = Integer.parseInt(quantity.getText().toString());
						// Counts stop at 100: 99 can still step to 100, but 100 cannot go higher.
						if(count<=99){
							quantity.setText(count+1+"");
							
							String did = quantityTag.split(":")[1];
							String cid = quantityTag.split(":")[0];
							putMenuInfo(cid, did,"nb",(count+1)+"");
							float p = 0;
							try {
								setMoneyTextColor(true,nameTextTemp,priceTextTemp);
								// The row shows unit price times the new count, for example "12.5"
								// going from 2 to 3 shows ￥37.5. If "p" does not parse, p stays 0
								// and the row shows ￥0.0.
								p = Float.parseFloat(money);
								p = p*(count+1);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							priceTextTemp.setText("￥"+p);
							// Clears the strike-through that was set when the count reached zero.
							nameTextTemp.getPaint().setFlags(0);
							priceTextTemp.getPaint().setFlags(0);
							menuUtil.refreshShoppingCart(shoppingCart, number, MenuModifyActivity.this.priceText);
						}
					}
					
				}
			});
			
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getTag().equals(minusTag)){
						TextView quantity = (TextView) view.findViewWithTag(quantityTag);
						int count = Integer.parseInt(quantity.getText().toString());
						// The count stops at 0. The item stays in the list with "nb" "0", and
						// getPostML leaves it out.
						if(count>0){
							quantity.setText(count-1+"");
							String did = quantityTag.split(":")[1];
							String cid = quantityTag.split(":")[0];
							putMenuInfo(cid, did,"nb",(count-1)+"");
							float p = 0;
							try {
								// an item dropped to zero is struck through and greyed, showing its unit price
								if(count-1 == 0){
									nameTextTemp.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
									priceTextTemp.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
									setMoneyTextColor(false,nameTextTemp,priceTextTemp);
									// At zero the row shows the unit price rather than 0.
									p = Float.parseFloat(money);
								}else{
									p = Float.parseFloat(money);
									p = p*(count-1);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							priceTextTemp.setText("￥"+p);
							menuUtil.refreshShoppingCart(shoppingCart, number, MenuModifyActivity.this.priceText);
						}
					}
					
				}
			});
			// Writes the same list object back to the application.
			BrinotraApplication.getInstance().shoppingCarList = mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets key on every entry matching both cid and did, so duplicate entries are all updated
	 * together.
	 */
	private void putMenuInfo(String cid,String did,String key,String value){
		try {
			for(int i=0;i<mList.size();i++){
				JSONObject obj = mList.get(i);
				if(cid.equals(obj.getString("cid")) && did.equals(obj.getString("did"))){
					obj.put(key, value);
				}
			}
			BrinotraApplication.getInstance().shoppingCarList = mList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * true restores the active colours (black name, red price); false greys both out.
	 */
	private void setMoneyTextColor(boolean isFlag,TextView nameText,TextView priceText){
		if(isFlag){
			nameText.setTextColor(Color.BLACK);
			priceText.setTextColor(Color.rgb(255, 76, 76));
		}else{
			nameText.setTextColor(Color.GRAY);
			priceText.setTextColor(Color.GRAY);
		}
	}
	/**
	 * The posted "p" is the totals text with its first character, the currency sign, removed, for
	 * example "￥37.5" becomes "37.5".
	 */
	private void postUserMenu(){
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		String price = priceText.getText().toString();
		params.add(new BasicNameValuePair("p", price.substring(1, price.length())));
		params.add(new BasicNameValuePair("ml", getPostML()));
		new WebAPI(MenuModifyActivity.this).postData(POST_USER_MENU, mHandler, "http://api.shop.example/menu/PostUserMenu",params);
	}
	/**
	 * Maps cart keys back to server keys (cid to mc, did to id, name to n, pid to s, nb to c) and
	 * skips items whose nb is 0. getInt parses the string value; a non-numeric nb throws, which
	 * ends the loop and returns the items gathered so far.
	 */
	private String getPostML(){
		JSONArray array = new JSONArray();
		try {
			// With no cart (an expired menu) the array stays empty.
			for(int i=0;mList != null && i<mList.size();i++){
				JSONObject obj = mList.get(i);
				if(obj.getInt("nb") != 0){
					JSONObject object = new JSONObject();
					object.put("mc", obj.getString("cid"));
					object.put("id", obj.getString("did"));
					object.put("n", obj.getString("name"));
					object.put("s", obj.getString("pid"));
					object.put("c", obj.getString("nb"));
					array.put(object);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}
	
	private void restructuringInfo(JSONArray array){
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String cid = obj.getString("mc");
				String did = obj.getString("id");
				String name = obj.getString("n");
				String u = "";
				String pid = obj.getString("s");
				String n = obj.getString("sn");
				String p = obj.getString("p");
				String nb = obj.getString("c");
				boolean isAdd = true;
				String price = "false";
				// The price flag is "true" only when the server's "s" value is exactly "1".
				if(pid.equals("1")){
					price = "true";
				}
				final String info = cid+"@"+did+"@"+name+"@"+u+"@"+pid+"@"+n+"@"+p+"@"+nb+"@"+isAdd+"@"+price;
				menuUtil.setShoppingCartInfo(shoppingCart, number, priceText, info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_back){
			finish();
		}else if(v.getId() == R.id.menu_complete){
			// The menu is posted only when UserUtil.isLogin returns true.
			if(UserUtil.isLogin(this)){
				postUserMenu();
			}
		}else if(v.getId() == R.id.new_share){
			// Share opens MenuActivity with this screen's sid, name and tag.
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("sid", sid);
			intent.putExtra("name", name);
			intent.putExtra("tag", tag);
			startActivity(intent);
		}
		
	}

}
