/*
 * Runs a restaurant table-booking form for the shop id passed in the intent, prefilled with the
 * locally stored name, phone and salutation. On creation it posts two requests, one for business
 * hours and one for room options. Both replies arrive on mHandler, keyed by request code, which
 * turns the hours into 30-minute time slots, builds the room dialog, or reacts to the booking
 * result. Pickers for date, time, party size and room write their choices back into the form's
 * views and the st field, and save() validates those views and posts them as the booking. timeList
 * and isDate are set only by the hours reply, so the time picker and calendar depend on that reply
 * having arrived.
 */
package com.brinotra.activity.dining;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.user.MyScheduledActivity;
import com.brinotra.calendar.CalendarPickerView;
import com.brinotra.calendar.CalendarPickerView.OnDateSelectedListener;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.CheckParams;
import com.brinotra.util.LocalData;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadButton;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.MyEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivity extends BaseActivity implements OnClickListener, OnEditorActionListener{

	private TextView textTitle;
	private TextView textSex;
	private TextView textDate;
	private TextView textTime;
	private TextView textNumber;
	private MyEditText textName;
	private MyEditText textPhone;
	private View boxView;
	private LoadButton save;
	private String sid;
	private String name;
	private TextView box;
	private LinearLayout back,linPeople,linMerchant;
	private List<String> timeList;
	private CheckBox boxCheckBox;
	/**
	 * BOX, BOOK_RESTAURANT and GET_TIME are handed to WebAPI.postData as request codes and matched
	 * against msg.what in mHandler to choose how a reply is handled.
	 */
	public static final int BOX = 1;
	public static final int BOOK_RESTAURANT = 3;
	public static final int GET_TIME = 4;
	private LayoutInflater inflater;
	private Builder boxAlertBuilder;
	private AlertDialog boxAlertDialog;
	private AlertDialog alertDialog;
	private LoadingView mLoadingView;
	/**
	 * Set from the "ib" value of the business-hours reply; when false, the save button is disabled
	 * with a notice.
	 */
	private boolean isScheduled = false;
	
	/**
	 * Every reply carries its JSON text under "str"; success means "m" equals 1. If parsing fails,
	 * success stays false and jsonObject may stay null, so only failure branches run.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			JSONObject jsonObject = null;
			boolean success = false;
			try {
				jsonObject = new JSONObject(data.getString("str"));
				int okCode = jsonObject.getInt("m");
				if(okCode == 1){
					success = true;
				}else {
					success = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			switch (msg.what) {
			case BOX:
				if(success){
					JSONArray boxJsonArray;
					try {
						boxJsonArray = jsonObject.getJSONArray("d");
						// A single-entry room list shows and checks the checkbox, labels the room
						// field and disables it; the dialog is still built below.
						if(boxJsonArray.length() == 1){
							boxCheckBox.setVisibility(View.VISIBLE);
							boxCheckBox.setChecked(true);
							box.setText("商户无包厢");
							box.setEnabled(false);
						}
						creatBoxDialog(boxJsonArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case BOOK_RESTAURANT:
				if(success){
					Intent i = new Intent(ScheduledActivity.this, MyScheduledActivity.class);
					startActivity(i);
				}else{
					CheckCallback.Toast(ScheduledActivity.this, jsonObject);
				}
				// Runs on both outcomes so the button leaves the loading state that save()
				// switched on before posting.
				save.isLoad(false);
				break;
			case GET_TIME:
				if(success){
					mLoadingView.setVisibility(View.GONE);
					try {
						// Only the exact string "true" counts; any other value leaves booking
						// disabled.
						isScheduled = jsonObject.getString("ib").equals("true") ? true : false;
						if(!isScheduled){
							save.setText("暂不能预订");
							save.setEnabled(false);
						}
						
						String am = jsonObject.getString("bl");
						String pm = jsonObject.getString("bd");
						
						// Slots are built only when both "bl" and "bd" are non-empty. Otherwise
						// timeList stays null and the time picker opens with no rows.
						if(!TextUtils.isEmpty(am) && !TextUtils.isEmpty(pm)){
							timeList = getTime(am, pm);
						}else{
							save.setText("暂不能预订");
							save.setEnabled(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Stops the spinner so the failure state shows; the fail-click listener set in
					// getViews retries getServerTime().
					mLoadingView.setShowLoading(false);
				}
				break;
			default:
				break;
			}
			
		}
		
		
	};
	
	/**
	 * "0" means no room chosen; a chosen room's type ("st" of its entry) replaces it.
	 */
	private String st = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dining_scheduledn);
		
		// With no "id" extra nothing is bound or requested, so the screen stays an unwired layout.
		sid = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		if(!TextUtils.isEmpty(sid)){
			inflater = getLayoutInflater();
			// Views must be bound before the requests go out, because mHandler writes into them
			// when the replies arrive.
			getViews();
			OnClickListener();
			initDate();
			getServerTime();
			getBoxData(sid);
		}
	}
	
	
	private void getViews() {
		TextView tt = (TextView)findViewById(R.id.text);
		tt.setText("餐位预订");
		textSex = (TextView)findViewById(R.id.preordain_sex);
		textDate = (TextView)findViewById(R.id.preordain_date);
		textTime = (TextView)findViewById(R.id.preordain_time);
		box = (TextView)findViewById(R.id.preordain_box);
		linPeople = (LinearLayout)findViewById(R.id.preordain_lin_people);
		linMerchant = (LinearLayout)findViewById(R.id.scheculedn_merchant);
		save = (LoadButton)findViewById(R.id.preordain_save);
		textNumber = (TextView)findViewById(R.id.preordain_number);
		textName = (MyEditText)findViewById(R.id.preordain_name);
		textPhone = (MyEditText)findViewById(R.id.preordain_phone);
		textPhone.setOnEditorActionListener(this);
		back = (LinearLayout)findViewById(R.id.new_back);
		textTitle = (TextView)findViewById(R.id.scheculedn_title);
		boxCheckBox = (CheckBox)findViewById(R.id.preordain_check_box);
		
		textTitle.setText(name);
		textName.setText(new LocalData(this).getUserName());
		textPhone.setText(new LocalData(this).getUserPhone());
		
		
		// Maps the stored sex to a salutation: empty or "1" gives 先生, "2" gives 女士, and any other
		// value is shown as is. The tag becomes "2" only for 女士, so an unknown value such as "x"
		// shows "x" with tag "1", and onClick toggling then works from the tag.
		String g = new LocalData(this).getUserSex();
		if(TextUtils.isEmpty(g)){
			g = "先生";
		}else if(g.equals("1")){
			g = "先生";
		}else if(g.equals("2")){
			g = "女士";
		}
		
		textSex.setTag(g.equals("女士") ? "2" : "1");
		textSex.setText(g);
		// Defaults to the current clock time, which need not match any 30-minute slot.
		textTime.setText(new SimpleDateFormat("HH:mm").format(new Date()));
		mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
		// Stays visible until a successful hours reply hides it.
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getServerTime();
			}
		});
	}
	
	private void OnClickListener(){
		back.setOnClickListener(this);
		linPeople.setOnClickListener(this);
		save.setOnClickListener(this);
		linMerchant.setOnClickListener(this);
		textSex.setOnClickListener(this);
		textDate.setOnClickListener(this);
		textTime.setOnClickListener(this);
		box.setOnClickListener(this);
		textNumber.setOnClickListener(this);
	}
	
	
	private void initDate(){
		// This default is zero-padded, while a calendar pick writes month and day unpadded, so
		// both forms can reach the "ot" value sent by save().
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        String str = sDateFormat.format(new Date());
		textDate.setText(str);
	}
	
	
	private void setDate(){
		View view = inflater.inflate(R.layout.dining_date, null);
		CalendarPickerView calendar = (CalendarPickerView)view.findViewById(R.id.calendar_view);
		
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		
		// Once today's business hours are over, bookings start from tomorrow
		if(isDate){
            Date d = new Date();
            calendar.init(new Date(d.getTime() + 1000*60*60*24), new Date(d.getTime() + 1000*60*60*24), nextYear.getTime());
		}else{
			calendar.init(new Date(), new Date(), nextYear.getTime());
		}
		
		calendar.setOnDateSelectedListener(new OnDateSelectedListener() {

			@Override
			public void onDateSelected(Date date) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				
				String str = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) +"/"+c.get(Calendar.DAY_OF_MONTH);
				textDate.setText(str);
				alertDialog.dismiss();
			}
		});
		// alertDialog is shared by the date, people and time dialogs, so each listener dismisses
		// whichever of them was opened last.
		alertDialog = new AlertDialog.Builder(this).setView(view).setInverseBackgroundForced(true).show();
	}
	
	private void getServerTime(){
		List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
		parms.add(new BasicNameValuePair("sid", sid));
		// The reply is handled under GET_TIME in mHandler.
		new WebAPI(this).postData(GET_TIME, mHandler, "https://api.dining-service.example/Book/GetRestaurantBusinessHours", parms);
	}
	
	
	private void setPeople(){
		inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dining_people_number, null);
		GridView grid = (GridView) view.findViewById(R.id.dining_people_grid);
		grid.setOnItemClickListener(gridItemClick);
		grid.setAdapter(new PeopleAdapter(getPeopleData(), this));
		alertDialog = new AlertDialog.Builder(this).setView(view).setInverseBackgroundForced(true).show();
	}
	
	
	/**
	 * Produces twelve labels, "1" to "11" and then "12 +". The chosen label is copied verbatim
	 * into textNumber and sent as "pc", so "12 +" is sent with its suffix.
	 */
	private ArrayList<String> getPeopleData(){
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 1; i < 13; i++) {
			if(i == 12){
				list.add(i + " +");
			}else{
				list.add(i+"");
			}
		}
		return list;
	}
	
	
	/**
	 * Builds the room dialog from the reply array, one radio button per entry, and only creates
	 * it; showBoxDialog() shows it later. An entry missing a key is skipped on its own, and the
	 * others are still added.
	 */
	private void creatBoxDialog(JSONArray array){
		boxAlertBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();
		boxView = inflater.inflate(R.layout.dining_box, null);
		boxView.findViewById(R.id.box_error).setOnClickListener(this);
		RadioGroup radioGroup = (RadioGroup) boxView.findViewById(R.id.box_radio_group);

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = array.getJSONObject(i);
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				RadioButton radio = new RadioButton(this);
				radio.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				radio.setTextColor(getResources().getColor(R.color.text_color));
				radio.setTextSize(12);
				
				
				String sn = json.getString("sn");
				String pc = json.getString("pc");
				String mc = "";
				// The entry named 不需要包房 shows only its name. Other entries show their capacity
				// "pc" and, when "mc" is non-empty, a minimum-spend suffix.
				if(json.getString("sn").equals("不需要包房")){
					radio.setText(sn);
				}else{
					if(!TextUtils.isEmpty(json.getString("mc"))){
						mc = ",最低消费：" + json.getString("mc");
					}
					radio.setText(sn + "(可容纳" + pc +"人" + mc + ")");
				}
				// Tag holds "room name:room type"
				radio.setTag(sn + ":" + json.getString("st"));
				radioGroup.addView(radio);
				radio.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boxCheckBox.setChecked(true);
						// Picking any room also checks the checkbox. Only the entry whose text is
						// exactly 不需要包房 hides it, because the other labels carry the capacity
						// suffix.
						if(((RadioButton)v).getText().equals("不需要包房")){
							boxCheckBox.setVisibility(View.GONE);
						}else{
							boxCheckBox.setVisibility(View.VISIBLE);
						}
						// Splits the "name:type" tag; for a tag "A:3", st becomes "3" and the room
						// field shows 包厢:A.
						st = v.getTag().toString().split(":")[1];
						box.setText("包厢:"+v.getTag().toString().split(":")[0]);
						boxAlertDialog.dismiss();
					}
				});
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		boxAlertBuilder.setView(boxView);
		boxAlertBuilder.setInverseBackgroundForced(true);
		boxAlertDialog = boxAlertBuilder.create();
	}
	
	
	private void showBoxDialog(){
		// The dialog exists only after a successful room reply; tapping earlier does nothing.
		if(boxAlertDialog != null){
			boxAlertDialog.show();
		}
	}
	
	
	private void getBoxData(String sid){
		List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
		parms.add(new BasicNameValuePair("sid" ,sid));
		new WebAPI(this).postData(BOX, mHandler, "https://api.dining-service.example/Services/GetBookRoomItem", parms);
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is closed before any click is handled.
		SystemInfoUtil.closeBoard(this);
		if(v.getId() == R.id.new_back){
			finish();
		}else if(v.getId() == R.id.preordain_sex){
			// Toggles the tag between "1" and "2" and keeps the text in step; any other tag leaves
			// the salutation unchanged.
			if(v.getTag().toString().equals("1")){
				textSex.setTag("2");
				textSex.setText("女士");
			}else if(v.getTag().toString().equals("2")){
				textSex.setTag("1");
				textSex.setText("先生");
			}
		}else if(v.getId() == R.id.preordain_date){
			setDate();
		}else if(v.getId() == R.id.preordain_time){
			alertDialogTime(timeList);
		}else if(v.getId() == R.id.preordain_box){
			showBoxDialog();
		}else if(v.getId() == R.id.box_error){
			boxAlertDialog.dismiss();
		}else if(v.getId() == R.id.preordain_save){
			save();
		}else if(v.getId() == R.id.preordain_lin_people){
			setPeople();
		}else if(v.getId() == R.id.scheculedn_merchant){
			Intent i = new Intent(this, ShopDetailsActivity_v2.class);
			// The shop screen gets sid as an int, so sid must be numeric here; Integer.parseInt
			// throws otherwise.
			i.putExtra("sid", Integer.parseInt(sid));
			startActivity(i);
			finish();
		}else if(v.getId() == R.id.dining_time_exit){
			alertDialog.dismiss();
		}
	}
		/**
		 * Once set it is never cleared during this activity's life, so later calendar openings
		 * keep starting from tomorrow.
		 */
		private boolean isDate = false;
		/**
		 * Expects am and pm as "HH:mm-HH:mm". The closing time is pm's end when pm is non-empty,
		 * otherwise am's. For am "10:00-14:00" and pm "17:00-21:00", the closing time is 21:00; at
		 * 22:00 checkToDate returns a negative value, so the form moves to tomorrow. Each range
		 * then yields 9 slots (10:00 to 14:00 and 17:00 to 21:00), 18 in all, in that order.
		 */
		private List<String> getTime(String am, String pm){
			
			String endPM = pm.substring(pm.indexOf("-")+1, pm.length());
			String time;
			
			if(pm != null && !"".equals(pm)){
				time = endPM;
			}else{
				time = am.substring(am.indexOf("-")+1, am.length());
			}
			
			int m = checkToDate(time);
			
			if(m < 0){
				isDate = true;
				Date d = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	            // Moves the shown date to tomorrow in the zero-padded format that initDate uses.
	            String str = df.format(new Date(d.getTime() + 1000*60*60*24));
				textDate.setText(str);
			}
			
			List<String> list = new ArrayList<String>();
			if(!"".equals(am)){
				String beginAM = am.substring(0, am.indexOf("-"));
				String endAM = am.substring(am.indexOf("-")+1, am.length());
				List<String> listAM = formatTime(beginAM, endAM);
				for (int i = 0; i < listAM.size(); i++) {
					list.add(listAM.get(i));
				}
			}
			
			if(!"".equals(pm)){
				String beginPM = pm.substring(0, pm.indexOf("-"));
				endPM = pm.substring(pm.indexOf("-")+1, pm.length());
				List<String> listPM = formatTime(beginPM, endPM);
				for (int i = 0; i < listPM.size(); i++) {
					list.add(listPM.get(i));
				}
			}
			return list;
		}
		
		private void alertDialogTime(List<String> list){
			View view = inflater.inflate(R.layout.dining_time, null);
			view.findViewById(R.id.dining_time_exit).setOnClickListener(this);
			alertDialog = new AlertDialog.Builder(this).setView(view).setInverseBackgroundForced(true).show();
			ListView listView = (ListView) view.findViewById(R.id.dining_time_list);
			listView.setOnItemClickListener(listItemClick);
			// A null or empty list leaves the dialog open with no rows and no adapter.
			if(list != null && list.size()>0){
				listView.setAdapter(new ScheduledTimeAdapter(this, list));
			}
		}
		
		/**
		 * Counts whole 30-minute steps between begin and end; integer division drops the
		 * remainder. For 10:00 to 11:45, 105 / 30 = 3 gives 10:00, 10:30, 11:00 and 11:30. If end
		 * is before begin, the count is zero or less and only begin is returned.
		 */
		private List<String> formatTime(String begin, String end) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			java.util.Date beginDate = null;
			java.util.Date endDate = null;
			try {
				beginDate = sdf.parse(begin);
				endDate = sdf.parse(end);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long minute1 = (endDate.getTime() - beginDate.getTime()) / 1000 / 60;
			int size = (int) minute1 / 30;
			return timePlus(begin, size);
		}
		
		// Builds the start time followed by size further slots, 30 minutes apart
		private List<String> timePlus(String time, int size) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			try {
				java.util.Date date = format.parse(time);
				List<String> list = new ArrayList<String>();
				// Rounds the parsed time down to whole seconds before stepping.
				long Time = (date.getTime() / 1000);
				date.setTime(Time * 1000);
				list.add(formatter.format(date));
				for (int i = 0; i < size; i++) {
					// Each pass adds 1800 seconds. Because only HH:mm is formatted, a step past
					// midnight wraps, so 23:30 is followed by 00:00.
					Time = (date.getTime() / 1000) + 60 * 30;
					date.setTime(Time * 1000);
					list.add(formatter.format(date));
				}
				return list;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}
	
		/**
		 * Both strings are parsed with the "HH:mm" pattern onto the same base day, so only the
		 * time of day is compared. The result is Calendar.compareTo's sign: negative when s1 is
		 * earlier than the current time, zero when equal, positive when later.
		 */
		public int checkToDate(String s1) {
	        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
	        
	        String s2 = df.format(new Date());
	        
	        Calendar c1 = Calendar.getInstance();
	        Calendar c2 = Calendar.getInstance();
	        
	        try {
	           c1.setTime(df.parse(s1));
	           c2.setTime(df.parse(s2));
	        } catch(ParseException e){
	           System.err.println("格式不正确");
	        }
	        int result = c1.compareTo(c2);
	        return result;
	      }
		
	
	private void save(){
		String name = textName.getText().toString().trim();
		String phone = textPhone.getText().toString().trim();
		String time = textDate.getText().toString().trim()+" "+textTime.getText().toString().trim();
		
		// The checks short-circuit left to right, so only the first failing field is reported.
		// checkTime receives the date and time joined by a space.
		if(new CheckParams(this).isOrderingName(name, textName) && new CheckParams(this).isPhone(phone, textPhone) && new CheckParams(this).checkTime(time)){
			String number = textNumber.getText().toString().trim();
			boolean check = boxCheckBox.isChecked();
			// A booking needs either a chosen room, where st is no longer "0", or the checkbox
			// checked.
			if(st.equals("0") && !check){
				Toast.makeText(this, "如果未选择包厢请选择接受散台", Toast.LENGTH_LONG).show();
			}else{
				String sex = textSex.getTag().toString();
				List<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
				parms.add(new BasicNameValuePair("n",name));
				parms.add(new BasicNameValuePair("mb",phone));
				parms.add(new BasicNameValuePair("sid",sid+""));
				parms.add(new BasicNameValuePair("pc",number));
				parms.add(new BasicNameValuePair("st",st));
				// Sends the checkbox state as "true" or "false".
				parms.add(new BasicNameValuePair("it",check+""));
				parms.add(new BasicNameValuePair("ot",time));
				parms.add(new BasicNameValuePair("g",sex));
				
				// When the user is not logged in, nothing is sent and no message is shown here.
				if(UserUtil.isLogin(this)){
					// With no stored flag, the first attempt only shows the notice dialog and
					// stores "false". The booking is posted on a later tap.
					if(TextUtils.isEmpty(new LocalData(this).getScheduled())){
						LoadingDialog.fristScheduledOrNumber(this);
						new LocalData(this).setScheduled("false");
					}else{
						// Puts the button into its loading state; mHandler clears it when the
						// BOOK_RESTAURANT reply arrives.
						save.isLoad(true);
						new WebAPI(this).postData(BOOK_RESTAURANT, mHandler, "https://api.dining-service.example/Book/BookRestaurant", parms);
					}
				}
			}
		}
	}
	
	
	OnItemClickListener listItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,
				long arg3) {
			// Rows tagged 午市 or 晚市 are ignored and the dialog stays open. Any other row's tag
			// becomes the chosen time.
			if(!view.getTag().toString().trim().equals("午市") && !view.getTag().toString().trim().equals("晚市")){
				textTime.setText(view.getTag().toString());
				alertDialog.dismiss();
			}
		}
	};
	
	
	OnItemClickListener gridItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,
				long arg3) {
			// Copies the tapped label into the form and marks the cell selected before closing the
			// dialog.
			textNumber.setText(((TextView)view.findViewById(R.id.dining_people_number_data)).getText().toString());
			((TextView)view.findViewById(R.id.dining_people_number_data)).setBackgroundResource(R.drawable.person_sele_bg_down);
			alertDialog.dismiss();
		}
	};
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Closes the keyboard on any touch that reaches the activity, then keeps the default
		// handling.
		SystemInfoUtil.closeBoard(this);
		return super.onTouchEvent(event);
	}
	
	

	/**
	 * NEXT moves focus down with a simulated key press, and DONE submits the form while the save
	 * button is enabled. Returning true consumes every editor action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
	         SystemInfoUtil.sendKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
	         break;  
	    case EditorInfo.IME_ACTION_DONE:
	         SystemInfoUtil.closeBoard(this);
	         if(save.isEnabled()){
	             save();
	         }
	         break;
		}
		return true;
	}
	
	

}
