/*
 * Shows one movie's screenings at one cinema for today, tomorrow and the day after, with one tab
 * and one cached list per day. A tab click calls setAdapter(day), which binds that day's list and
 * either shows the cached rows or calls getData to post a request. getData tags the request with
 * message code MOVIE_SUBPRIME + day, and mHandler recovers the day from that code to refill the
 * matching list, set its loaded flag and notify its adapter. Tapping a row opens
 * ChoiceMovieActivity with the row's JSON when the user is logged in and the row permits it.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieSubprimeList extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private LinearLayout back;
	private View listview_header,listview_footer;
	private TextView today,tomorrow,acquired;
	
	private ListView mList;
	/**
	 * Each adapter is rebuilt on every tab selection but wraps the same list field, so the handler
	 * always notifies the newest instance.
	 */
	private MovieSubprimeAdapter mTodayAdapter,mTomorrowAdapter,mAcquiredAdapter;
	private LoadingView mLoadingView;
	
	private TextView text;
	private String name,cinemaName;
	private int fid,sid;
	
	/**
	 * Base request code: requests use MOVIE_SUBPRIME + day, so codes 2, 3 and 4 mean today,
	 * tomorrow and the day after.
	 */
	private final int MOVIE_SUBPRIME = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_subprime);
		name = getIntent().getStringExtra("name");
		cinemaName = getIntent().getStringExtra("cinemaName");
		// Missing extras default to 0 and are still sent as request parameters.
		fid = getIntent().getIntExtra("fid", 0);
		sid = getIntent().getIntExtra("sid", 0);
		getViews();
		setOnClickListener();
		// No day is loaded yet, so this binds today's list and starts its fetch.
		setAdapter(1);
	}
	
	private void getViews(){
		listview_header = LayoutInflater.from(this).inflate(R.layout.listview_header, null);
		listview_footer = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
		listview_footer.findViewById(R.id.listview_img).setVisibility(View.GONE);
		text = (TextView) findViewById(R.id.text);
		text.setText(name);
		back = (LinearLayout)this.findViewById(R.id.new_back);
		today = (TextView) findViewById(R.id.today);
		tomorrow = (TextView) findViewById(R.id.tomorrow);
		acquired = (TextView) findViewById(R.id.acquired);
		mList = (ListView) findViewById(R.id.movie_list);
		// Header and footer are added before any adapter is set and are not selectable, so item
		// clicks come only from data rows.
		mList.addFooterView(listview_footer, null, false);
		mList.addHeaderView(listview_header,null,false);
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retries the day held in the date field, which is the last day getData requested,
				// not necessarily the tab on screen.
				getData(date);
			}
		});
		setTextBackground(R.id.today);
		today.setText(Common.formatDateTime(Common.getToday(), "MM月dd日") + " 今天");
	    tomorrow.setText(Common.formatDateTime(Common.getTomorrow(), "MM月dd日") + " 明天");
	    acquired.setText(Common.formatDateTime(Common.getAcquired(), "MM月dd日") + " 后天");
	}
	
	private void setOnClickListener(){
		back.setOnClickListener(this);
		today.setOnClickListener(this);
		tomorrow.setOnClickListener(this);
		acquired.setOnClickListener(this);
	}
	
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Example: a reply with code 3 gives date 3 - 1 = 2 and is filed under tomorrow.
			case MOVIE_SUBPRIME + 1:
			case MOVIE_SUBPRIME + 2:
			case MOVIE_SUBPRIME + 3:
				// The day a reply belongs to is carried in its message code.
				int date = msg.what - MOVIE_SUBPRIME;
				try {
					JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
					// A missing "m" or "d" key throws JSONException and is handled by the catch
					// below.
					boolean r = jsonObject.getInt("m") == 1 ? true : false;
					if (r){
						mLoadingView.setVisibility(View.GONE);
						if (date == 1) mTodayList.clear(); else if (date == 2) mTomorrowList.clear(); else if (date == 3) mAcquiredList.clear();
						if (jsonObject.getJSONArray("d").length() > 0){
							for (int i=0;i<jsonObject.getJSONArray("d").length();i++){
								
								// Rows are filed by the day the request was sent for.
								if (date == 1){
									// Rows are appended to the list cleared above, so a second
									// successful fetch for a day replaces its rows.
									mTodayList.add(jsonObject.getJSONArray("d").getJSONObject(i));
								}else if (date == 2){
									mTomorrowList.add(jsonObject.getJSONArray("d").getJSONObject(i));
								}else if (date == 3){
									mAcquiredList.add(jsonObject.getJSONArray("d").getJSONObject(i));
								}
							}
						}else {
							// An empty array shows the no-data state, yet the day is still flagged
							// as loaded below, so later visits show no-data without fetching.
							mLoadingView.setVisibility(View.VISIBLE);
							mLoadingView.setNoData();
						}
						// Setting the flag makes setAdapter reuse this list instead of requesting
						// again.
						if (date == 1){
							isToday = true;
							mTodayAdapter.notifyDataSetChanged();
						}else if(date == 2){
							isTomorrow = true;
							mTomorrowAdapter.notifyDataSetChanged();
						}else if (date == 3){
							isAcquired = true;
							mAcquiredAdapter.notifyDataSetChanged();
						}
					}else{
						// The day's flag stays false, so selecting that tab again sends a new
						// request.
						if (date == 1){
							mLoadingView.setShowLoading(false);
						}else if(date == 2){
							mLoadingView.setShowLoading(false);
						}else if (date == 3){
							mLoadingView.setShowLoading(false);
						}
						CheckCallback.Toast(MovieSubprimeList.this, jsonObject);
					}
					
				} catch (JSONException e) {
					// A reply that cannot be parsed leaves the loading view visible but idle and
					// the day unflagged.
					e.printStackTrace();
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setShowLoading(false);
				}
				break;

			default:
				break;
			}
		}
		
	};
	
	/**
	 * Backing lists for the three adapters; they keep rows across tab switches for the activity's
	 * lifetime.
	 */
	private List<JSONObject> mTodayList = new ArrayList<JSONObject>();
	private List<JSONObject> mTomorrowList = new ArrayList<JSONObject>();
	private List<JSONObject> mAcquiredList = new ArrayList<JSONObject>();
	
	/**
	 * Set only after a successful reply for that day.
	 */
	private boolean isToday = false;
	private boolean isTomorrow = false;
	private boolean isAcquired = false;
	// 1 = today, 2 = tomorrow, 3 = the day after tomorrow
	private int date;
	
	/**
	 * Takes a day of 1 to 3; any other value binds no adapter but still sets the item listener.
	 */
	private void setAdapter(int type){
		if (type == 1){
			mTodayAdapter = new MovieSubprimeAdapter(this, mTodayList);
			mList.setAdapter(mTodayAdapter);
			if(isToday){
				mTodayAdapter.notifyDataSetChanged();
				// A cached empty result shows the no-data state instead of an empty list.
				if (mTodayList.size() == 0){
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setNoData();
				}else {
					mLoadingView.setVisibility(View.GONE);
				}
			}else{
				getData(type);
			}
		}else if (type == 2){
			mTomorrowAdapter = new MovieSubprimeAdapter(this, mTomorrowList);
			mList.setAdapter(mTomorrowAdapter);
			if(isTomorrow){
				mTomorrowAdapter.notifyDataSetChanged();
				if (mTomorrowList.size() == 0){
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setNoData();
				}else {
					mLoadingView.setVisibility(View.GONE);
				}
			}else{
				getData(type);
			}
		}else if (type == 3){
			mAcquiredAdapter = new MovieSubprimeAdapter(this, mAcquiredList);
			mList.setAdapter(mAcquiredAdapter);
			if(isAcquired){
				mAcquiredAdapter.notifyDataSetChanged();
				if (mAcquiredList.size() == 0){
					mLoadingView.setVisibility(View.VISIBLE);
					mLoadingView.setNoData();
				}else {
					mLoadingView.setVisibility(View.GONE);
				}
			}else{
				getData(type);
			}
		}
		mList.setOnItemClickListener(this);
	}
	
	private void getData(int day){
	    // Recorded so a retry requests the same day.
	    date = day;
	    mLoadingView.setShowLoading(true);
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("fid", fid + ""));
		list.add(new BasicNameValuePair("sid", sid + ""));
		// A day outside 1 to 3 sends an empty date.
		String dt = "";
	    if (day == 1){
	    	dt = Common.getToday();
	    }else if(day == 2){
	    	dt = Common.getTomorrow();
	    }else if (day == 3){
	    	dt = Common.getAcquired();
	    }
	    list.add(new BasicNameValuePair("dt", dt));
		// Because the day travels in the message code, a reply that arrives after the user has
		// switched tabs still fills the right list.
		new WebAPI(this).postData(MOVIE_SUBPRIME + day, mHandler, "http://api.app.example/Movie/GetMovieListOnScreenInDay",list);
	}
	
	/**
	 * Draws the selected tab white on grey and the other two black on white; an unknown id changes
	 * nothing.
	 */
	private void setTextBackground(int index){
		if (index == R.id.today){
			today.setTextColor(Color.WHITE);
			today.setBackgroundColor(Color.rgb(102, 102, 102));
			tomorrow.setTextColor(Color.BLACK);
			tomorrow.setBackgroundColor(Color.WHITE);
			acquired.setTextColor(Color.BLACK);
			acquired.setBackgroundColor(Color.WHITE);
		}else if(index ==  R.id.tomorrow){
			today.setTextColor(Color.BLACK);
			today.setBackgroundColor(Color.WHITE);
			tomorrow.setTextColor(Color.WHITE);
			tomorrow.setBackgroundColor(Color.rgb(102, 102, 102));
			acquired.setTextColor(Color.BLACK);
			acquired.setBackgroundColor(Color.WHITE);
		}else if (index == R.id.acquired){
			today.setTextColor(Color.BLACK);
			today.setBackgroundColor(Color.WHITE);
			tomorrow.setTextColor(Color.BLACK);
			tomorrow.setBackgroundColor(Color.WHITE);
			acquired.setTextColor(Color.WHITE);
			acquired.setBackgroundColor(Color.rgb(102, 102, 102));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back){
			// Closes this screen and returns to the previous one.
			this.finish();
		}else if (v.getId() == R.id.today){
			setTextBackground(v.getId());
			setAdapter(1);
		}else if (v.getId() == R.id.tomorrow){
			setTextBackground(v.getId());
			setAdapter(2);
		}else if (v.getId() == R.id.acquired){
			setTextBackground(v.getId());
			setAdapter(3);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// When not logged in, a row tap does nothing.
		if (UserUtil.isLogin(this)){
			// The row's JSON is read from the tag of its item layout, so the position offset from
			// the header is not used.
			LinearLayout item = (LinearLayout) view.findViewById(R.id.item);
			JSONObject data = null;
			int state = 0,bookableMovie = 0;
			try {
				data = (JSONObject) item.getTag();
				// The name, cinema name and sid are written into the cached row object itself
				// before it is passed on.
				data.put("n", name);
				data.put("c", cinemaName);
				data.put("sid", sid);
				state = data.getInt("s");
				bookableMovie = data.getInt("b");
			} catch (JSONException e) {
				// If "s" is missing, the exception is thrown before "b" is read, so both stay 0
				// and the not-for-sale toast appears.
				e.printStackTrace();
			}
			// Example: s = 2 and b = 1 opens ChoiceMovieActivity; s = 0 and b = 1 fails this test.
			if (state > 0 && bookableMovie == 1){
				Intent intent = new Intent(this,ChoiceMovieActivity.class);
				intent.putExtra("info", data.toString());
				startActivity(intent);
			}else {
				// Only b == 0 shows the toast; a row with b == 1 and s not positive gets no
				// response.
				if (bookableMovie == 0)
					Toast.makeText(this, "该场次不支持售票!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
