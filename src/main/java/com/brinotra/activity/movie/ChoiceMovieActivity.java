/*
 * Drives the seat-picking step of a movie ticket purchase: it reads the show from the launching
 * intent, fetches the seat map from the web API and draws it as a zoomable grid. Network replies
 * come back through mHandler, keyed by the three message codes, and the seat reply fills the
 * shared static grid sizes and the seat array that initSeatUI reads. Taps on seats add or remove
 * seat JSON objects in buySeatList, which feeds the cart grid, the total price and the lock
 * request. The cinema member-card toggle sets isVipPay, which adds card fields to the lock
 * request.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsoluteLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.LocalData;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.VipPaymentWebViewActivity;
import com.brinotra.widget.AbsoluteLayoutZoom;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceMovieActivity extends BaseActivity implements OnClickListener{

	/**
	 * Message codes passed to WebAPI.postData and matched in mHandler to tell the three replies
	 * apart.
	 */
	private final int GET_SEAT_LIST = 0;
	private final int GET_SEAT_CHANGED_LIST = 1;
	private final int LOCK_SEAT = 2;
	
	private LinearLayout back, home, submit;
	
	private LinearLayout confirmBuy;
	
	private LoadingView mLoadingView;
	
	private int cinema_id = -1;
	private TextView titleText, infoText, priceText, rightText;
	
	private JSONObject jsonObjectInfo;
	private GridView grid;
	/**
	 * Show id, play id and per-seat price, all read from the intent's info JSON; they stay 0 if
	 * that JSON fails to parse.
	 */
	private int sid = 0, pid = 0, price = 0;
	private String ut = "";
	
	/**
	 * When true, the lock request also carries the stored member card name and token.
	 */
	private boolean isVipPay = false;
	
	public static int blankAreaHeight;
	
	public static int zoomWidth, zoomHeight, seatX, seatY, seatWidth, seatHeight;
	/**
	 * lie is the column count, hang the row count and max the most tickets per order; the reply
	 * overwrites lie, hang and max before any drawing, and box_size is recomputed from the view
	 * size.
	 */
	public static int lie = 5, hang = 5, space = 3, box_size = 40 ,max_box_size = 200,min_box_size = 30,max;
	
	/**
	 * Static, so onDestroy clears it only when it still points at this activity's view.
	 */
	public static View cart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getViews must run before setIntentInfo, which writes into the text views, and both
		// before getData, which sends the sid, pid and ut that setIntentInfo parses.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_choice_movie);
		getViews();
		setOnClickListener();
		setIntentInfo(getIntent());
		getData();
	}
	
	private void setIntentInfo(Intent intent){
		try {
			// Keys read before a failing key keep their parsed values; the rest keep their
			// defaults.
			jsonObjectInfo = new JSONObject(intent.getStringExtra("info"));
			sid = jsonObjectInfo.getInt("sid");
			pid = jsonObjectInfo.getInt("pid");
			price = jsonObjectInfo.getInt("p");
			ut = jsonObjectInfo.getString("ut");
			titleText.setText(jsonObjectInfo.getString("n"));
			infoText.setText(Common.formatDateTime(jsonObjectInfo.getString("st"), "yyyy-MM-dd HH:mm")+"  "+jsonObjectInfo.getString("h"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void getViews(){
		confirmBuy = (LinearLayout) findViewById(R.id.scheduled);
		back = (LinearLayout)findViewById(R.id.new_back);
		home = (LinearLayout)findViewById(R.id.new_share);
		home.setVisibility(View.VISIBLE);
		ImageView vipImg = (ImageView) findViewById(R.id.right_img);
		vipImg.setVisibility(View.GONE);
		rightText = (TextView) findViewById(R.id.right_text);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText("影城会员");
		priceText = (TextView) findViewById(R.id.price);
		infoText = (TextView) findViewById(R.id.info);
		titleText = (TextView) findViewById(R.id.text);
		grid = (GridView) findViewById(R.id.movie_grid);
		grid.setNumColumns(3);
		submit = (LinearLayout)findViewById(R.id.movie_submit);
		cart = findViewById(R.id.shopping_cart);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		// The failure state of the loading view doubles as a retry button that resends the seat
		// request.
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			public void onClick(View v) {
				getData();
			}
		});
	}
	
	private void setOnClickListener(){
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		confirmBuy.setOnClickListener(this);
		home.setOnClickListener(this);
	}
	
	private void getData(){
		new LocalData(ChoiceMovieActivity.this).getMovieStatus();
		String status = "";
		if(TextUtils.isEmpty(status) || status.equals("false")){
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Sends sid, pid and ut; the reply is handled in mHandler under GET_SEAT_LIST.
			params.add(new BasicNameValuePair("sid",sid+""));
			params.add(new BasicNameValuePair("pid",pid+""));
			params.add(new BasicNameValuePair("ut",ut));
			new WebAPI(this).postData(GET_SEAT_LIST, mHandler, "http://api.service.example/Movie/GetPlaySeatStatus", params);
		}else{
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("sid",sid+""));
			params.add(new BasicNameValuePair("pid",pid+""));
			params.add(new BasicNameValuePair("startTime", new LocalData(this).getMovieSeatTime()));
			new WebAPI(this).postData(GET_SEAT_CHANGED_LIST, mHandler, "http://api.service.example/Movie/GetPlayChangedSeats", params);
		}
	}
	
	Handler mHandler = new Handler() {
		// Each reply counts as a success only when its m field is 1; otherwise CheckCallback shows
		// the server's message.
		public void handleMessage(Message msg) {
			String str = "";
			boolean bool = true;
			JSONObject jsonObject;
			switch (msg.what) {
			case GET_SEAT_LIST:
				try {
					str = msg.getData().getString("str");
					jsonObject = new JSONObject(str);
					bool = jsonObject.getInt("m") == 1 ? true : false;
					// The loading view is hidden before the success check, so the failure branch
					// must show it again in its failure state.
					mLoadingView.setVisibility(View.GONE);
					if(bool){
						new LocalData(ChoiceMovieActivity.this).setMovieStatus("true");
						new LocalData(ChoiceMovieActivity.this).setMovieSeat(jsonObject.toString());
						new LocalData(ChoiceMovieActivity.this).setMovieSeatTime(Common.getToday());
						// x and y give the grid's column and row counts, c the ticket limit and
						// cid the cinema; optInt gives 0 when cid is absent, which keeps the
						// member-card toggle disabled.
						lie = jsonObject.getInt("x");
						hang = jsonObject.getInt("y");
						max = jsonObject.getInt("c");
						cinema_id = jsonObject.optInt("cid");
						// Stops before any grid is built, so a zero-sized map shows only the
						// toast.
						if(lie <=0 || hang <=0){
							Toast.makeText(ChoiceMovieActivity.this, "影院座位信息异常", Toast.LENGTH_LONG).show();
							return;
						}
						jsonArray = jsonObject.getJSONArray("d");
						// A valid stored member card switches card payment on at once, the same
						// way vipPay does.
						if(checkMovieExpires()){
							rightText.setText("不使用\n影城会员");
							rightText.setCompoundDrawables(null, null, null, null);
							isVipPay = true;
							priceText.setVisibility(View.GONE);
							vipPayCount++;
						}
						// The map is sized from seatraw: a reply that comes before the first layout
						// waits for it (a view not yet shown runs posted work after laying out).
						findViewById(R.id.seatraw).post(new Runnable() {
							public void run() {
								initSeatUI();
							}
						});
					}else{
						mLoadingView.setVisibility(View.VISIBLE);
						mLoadingView.setShowLoading(false);
						CheckCallback.Toast(ChoiceMovieActivity.this, jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setShowLoading(false);
				}
				break;
			case GET_SEAT_CHANGED_LIST:
				try {
					str = msg.getData().getString("str");
					jsonObject = new JSONObject(str);
					bool = jsonObject.getInt("m") == 1 ? true : false;
					mLoadingView.setVisibility(View.GONE);
					// Only the failure case is handled here; a successful reply changes nothing on
					// screen.
					if(!bool){
						mLoadingView.setShowLoading(false);
						CheckCallback.Toast(ChoiceMovieActivity.this, jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case LOCK_SEAT:
				try {
					str = msg.getData().getString("str");
					jsonObject = new JSONObject(str);
					bool = jsonObject.getInt("m") == 1 ? true : false;
					// The dialog opened in lockSeat is closed on every parsed reply, and also on a
					// parse failure.
					dialog.progressDialogClose();
					if(bool){
						Intent intent = new Intent(ChoiceMovieActivity.this,OrderDetailsActivity.class);
						intent.putExtra("oid", jsonObject.getString("oid"));
						intent.putExtra("sid", sid);
						intent.putExtra("type", 1);
						// On success the new order id opens the order details screen with request
						// code 4.
						startActivityForResult(intent, 4);
					}else{
						CheckCallback.Toast(ChoiceMovieActivity.this, jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.progressDialogClose();
				}
				break;
			}
		};
    };
    
    boolean bool = true;
	
	private void initSeatUI() {
		// Rebuilds the whole map: old children are removed, sizes are recomputed from the current
		// view size, then rows of seat boxes go into one vertical block inside the zoom view.
		myView = (AbsoluteLayout) findViewById(R.id.seatraw);
		myView.removeAllViews();
		intSize(myView);
		AbsoluteLayoutZoom zoom = getZoom();
		LinearLayout Seatraw = getSeatBGLinearLayout();
		
		// Rows and columns are 1-based so they match the x and y values in the seat array.
		for(int y=1;y<=hang;y++){
			LinearLayout Softline = getColLinearLayout();
			for(int i=1;i<=lie;i++){
				LinearLayout box = getItemLinearLayout();
				ImageView iv = getImageView();
				box.addView(iv);
				initSeatStatus(box,iv,y,i);
				Softline.addView(box);
			}
			Seatraw.addView(Softline);
		}
		zoom.addView(Seatraw);
		zoom.setHoming();
		myView.addView(zoom);
	}

	private LinearLayout getColLinearLayout(){
		
		LinearLayout Softline = new LinearLayout(this);
		Softline.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 1;//权重
		Softline.setLayoutParams(llp);
		return Softline;
	}

	private LinearLayout getItemLinearLayout(){
		
		LinearLayout box = new LinearLayout(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 1;//权重
		box.setLayoutParams(llp);
		return box;
	}
	
	private ImageView getImageView(){
		
		ImageView iv = new ImageView(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp.weight = 1;//权重
		llp.setMargins(ChoiceMovieActivity.space, 0, ChoiceMovieActivity.space, 0);
		iv.setLayoutParams(llp);
		return iv;
	}
	
	private LinearLayout getSeatBGLinearLayout(){
		
		seatX = (zoomWidth - seatWidth ) / 2;
		seatY = (zoomHeight - seatHeight) / 2;
		LinearLayout Seatraw = new LinearLayout(this);
		Seatraw.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(seatWidth, seatHeight);
		Seatraw.setLayoutParams(llp);
		return Seatraw;
	}
	
	private void intSize(View view){
		
		int width = view.getWidth();
		int height = view.getHeight();
		
		// Integer division truncates, so the block may fall a few pixels short of the view edge.
		if (hang > lie){
			
			box_size = height / hang ;
			
		}else{
			
			box_size = width / lie ;
		}
		
		if(box_size*lie >= width){
			
			zoomWidth = box_size * lie;
			
		}else{
			
			zoomWidth = width;
		}
		
		if(box_size*hang >= height){
			
			zoomHeight = box_size * hang;
			
		}else{
			
			zoomHeight = height;
		}
		
		seatWidth = box_size * lie;
		seatHeight = box_size * hang;
		
		// blankAreaHeight is the unused height below a seat block shorter than the view; it is 0
		// whenever the zoom area reaches the view's height.
		if(zoomHeight >= height){
			blankAreaHeight = 0;
		}else{
			blankAreaHeight = view.getHeight() - seatHeight;
		}
	}
	
	private AbsoluteLayoutZoom getZoom(){
		
		AbsoluteLayoutZoom zoom = new AbsoluteLayoutZoom(this, zoomWidth, zoomHeight);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		zoom.setLayoutParams(llp);
		// Clicks arrive with the seat box, whose tag holds the seat JSON that initSeatStatus
		// stored.
		zoom.setSeatClickListener(new AbsoluteLayoutZoom.SeatClickListener() {
			
			@Override
			public void MovieSeat(View view) {
				JSONObject jsonObject;
				try {
					jsonObject = (JSONObject) view.getTag();
					int id = jsonObject.getInt("id");
					// Sold seats and empty positions ignore taps.
					if(isClick(jsonObject)){
						return;
					}
					ImageView img = (ImageView)view.findViewById(id);
					// The image tag holds the selection state as the text "true" or "false".
					boolean imgTag = Boolean.parseBoolean(img.getTag().toString());
					if(imgTag){
						img.setTag("false");
						// Deselecting restores the couple-seat image for type 2 and the free-seat
						// image for every other type.
						buySeatList.remove(jsonObject);
						if(jsonObject.getInt("t") == 2){
							img.setImageResource(R.drawable.seat_lovers);
						}else{
							img.setImageResource(R.drawable.seat_ok);
						}
					}else if(!buySeatList.contains(jsonObject)){
						// Refuses a new seat when the list already holds max seats; with max 4 the
						// fifth tap only shows the toast.
						if(buySeatList.size()+1 > max){
							Toast.makeText(ChoiceMovieActivity.this, "最多订"+ max +"张票", Toast.LENGTH_SHORT).show();
							return;
						}
						img.setTag("true");
						buySeatList.add(jsonObject);
						img.setImageResource(R.drawable.seat_select);
					}
					zoom.setLayoutParams(new AbsoluteLayout.LayoutParams(zoom.getWidth(), zoom.getHeight(), zoom.getLeft(),zoom.getTop() ));
					// The cart and the total are rebuilt after every change of the selection.
					initShopingCart();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		return zoom;
	}
	
	private void initShopingCart(){
		// A new adapter is built from buySeatList on each call; the total is price times the seat
		// count, so price 45 with 3 seats shows ￥135.
		if(buySeatList.size()>0){
			cart.setVisibility(View.VISIBLE);
		}else{
			cart.setVisibility(View.GONE);
		}
		grid.setAdapter(new MovieTicketsAdapter(this, buySeatList));
		priceText.setText("￥"+(price*buySeatList.size()));
	}
	
	private boolean isClick(JSONObject jsonObject){
		// Returns true for a sold seat (s is 0) or an empty position (t is 5); a JSON error counts
		// as clickable.
		int s;
		int t;
		try {
			s = jsonObject.getInt("s");
			t = jsonObject.getInt("t");
			if(s == 0 || t == 5){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private JSONArray jsonArray;
	AbsoluteLayout myView;
	private void initSeatStatus(LinearLayout Softline,ImageView iv,int y,int i){
		// Scans the whole seat array for the entry at column i and row y, so building the map
		// costs rows times columns times seats.
		try {

			for(int l=0;l<jsonArray.length();l++){
				JSONObject jsonObject = jsonArray.getJSONObject(l);
				int x = jsonObject.getInt("x");
				int y1 = jsonObject.getInt("y");
				if(x == i && y1 == y){
					int s = jsonObject.getInt("s");// 0:不可选, 1:可选
					int t = jsonObject.getInt("t");// 2 情侣座 ; 5:无座
					// Later checks overwrite earlier images: the couple-seat image replaces the
					// sold image, and an empty position is hidden.
					iv.setImageResource(R.drawable.seat_ok);
					if(s == 0){
						iv.setImageResource(R.drawable.seat_selled);
					}
					if(t == 2){
						iv.setImageResource(R.drawable.seat_lovers);
					}else if(t == 5){
						iv.setVisibility(View.INVISIBLE);
					}
					int id =jsonObject.getInt("id");
					// The seat id becomes the image's view id, which the click handler uses to
					// find the image inside its box.
					iv.setId(id);
					iv.setTag("false");
					// The box carries the seat JSON; a box with no matching seat gets no tag.
					Softline.setTag(jsonObject);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private LoadingDialog dialog;
	
	private void lockSeat(){
		// The dialog is cancelable and is closed when the LOCK_SEAT reply is handled in mHandler.
		dialog = new LoadingDialog(this);
		dialog.progressDialogShowIsCancelable("玩命锁定座位中...");
		JSONObject jsonObject;
		String id = "";
		String sn = "";
		int x,y;
		try {
			// Joins seat ids and row-seat labels with commas and no trailing comma: seats at x 3
			// and 4 in row 5 give sn "5排3座,5排4座".
			for(int i=0;i<buySeatList.size();i++){
				jsonObject = buySeatList.get(i);
				x = jsonObject.getInt("x");
				y = jsonObject.getInt("y");
				if(i == buySeatList.size()-1){
					id+=jsonObject.getString("id");
					sn+=y+"排"+x+"座";
				}else{
					id+=jsonObject.getString("id")+",";
					sn+=y+"排"+x+"座"+",";
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sid",sid+""));
		params.add(new BasicNameValuePair("pid",pid+""));
		params.add(new BasicNameValuePair("id",id));
		params.add(new BasicNameValuePair("sn",sn));
		params.add(new BasicNameValuePair("ut", ut));
		// The amount sent is price times the seat count, the same figure the cart shows.
		params.add(new BasicNameValuePair("p",price*buySeatList.size()+""));
		if(isVipPay){
			params.add(new BasicNameValuePair("c", new LocalData(this).getMovieCardName()));
			params.add(new BasicNameValuePair("t", new LocalData(this).getMovieToken()));
		}
		new WebAPI(this).postData(LOCK_SEAT, mHandler, "https://api.service.example/Movie/BuyAndLockSeat", params);
	}
	
	private List<JSONObject> buySeatList = new ArrayList<JSONObject>();
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.new_back){
			finish();
		}else if(v.getId() == R.id.scheduled){
			// Locking needs a logged-in user and at least one chosen seat; otherwise the tap does
			// nothing.
			if(UserUtil.isLogin(this) &&buySeatList.size() > 0)
				lockSeat();
		}else if(v.getId() == R.id.new_share){
			// The member-card toggle works only after a seat reply has given a positive cinema id.
			if(cinema_id > 0){
				if(vipPayCount == 0){
					vipPay();
				}else{
					rightText.setText("影城会员");
					isVipPay = false;
					priceText.setVisibility(View.VISIBLE);
					// Switching the card off undoes the state set by vipPay or onActivityResult.
					vipPayCount--;
				}
			}
		}
	}
	
	/**
	 * Zero means card payment is off; each path that switches it on adds one and switching off
	 * subtracts one.
	 */
	private int vipPayCount = 0;

	private void vipPay() {
		// Without a valid stored card the payment web page opens with request code 100; with one,
		// card payment is switched on here.
		if(!checkMovieExpires()){
			Intent intent = new Intent(this,VipPaymentWebViewActivity.class);
			intent.putExtra("cinema_id", cinema_id);
			intent.putExtra("sid", sid);
			startActivityForResult(intent, 100);
		}else{
			rightText.setText("不使用\n影城会员");
			rightText.setCompoundDrawables(null, null, null, null);
			isVipPay = true;
			priceText.setVisibility(View.GONE);
			vipPayCount++;
		}
	}
	
	private boolean checkMovieExpires(){
		// True only when a stored expiry exists and Common.checkTime returns a negative number.
		boolean isCard = false;
		if(!TextUtils.isEmpty(new LocalData(this).getMovieExpires())){
			int movieExpires = Common.checkTime(new LocalData(this).getMovieExpires());
			if(movieExpires != 0 && movieExpires <= 0){
				isCard =true;
			}
			
		}
		return isCard;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Keyed on the result code, not the request code, so any activity started from here that
		// finishes with result 100 switches card payment on.
		if(resultCode == 100){
			rightText.setText("不使用\n影城会员");
			rightText.setCompoundDrawables(null, null, null, null);
			isVipPay = true;
			vipPayCount++;
			priceText.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static cart, so only this activity's own
		// view is cleared.
		if(cart != null && cart.getContext() == this){
			cart = null;
		}
		super.onDestroy();
	}
	
}
