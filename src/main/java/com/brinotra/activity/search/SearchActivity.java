/*
 * Edits a search query, fetches suggestion lists from the server as the text changes, accepts
 * spoken input through a speech recognition dialog, and launches the matching result screen. The
 * integer extra "type" selects the mode (1 dining, 2 shops, 3 map, 5 promotions) and steers
 * search(), onItemClick and startActivity(). Suggestion requests go through WebAPI with mHandler
 * and a message code, SUGGEST or SHOPSUGGEST; the handler parses the reply and replaces mAdapter
 * on mListView. Speech results arrive in onResults, which writes them into the edit box and
 * searches.
 */
package com.brinotra.activity.search;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;
import com.brinotra.activity.shop.ShopListMapActivity;
import com.brinotra.util.SystemInfoUtil;
import com.brinotra.util.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements TextWatcher, OnClickListener, RecognizerDialogListener, OnKeyListener,
		OnEditorActionListener, OnItemClickListener {

	private EditText edit;//输入框
	private TextView text;
	private ImageView cancel;// 清除按钮
	private ImageView voice;// 语音按钮
	private TextView search;// 查询
	private LinearLayout back;
	private LinearLayout searchRight;// 右侧按钮
	private ListView mListView;
	/**
	 * Shop suggestions from the last SHOPSUGGEST reply; onItemClick indexes it by row position in
	 * modes 2 and 3.
	 */
	public JSONArray arrData;// 建议（查询下拉） 访问数据
	List<JSONObject> list;
	public static final String ENGINE_POI = "poi";
	public int type = 1;// 类型
	public static final int SEARCH_RESULT_CODE = 1;
	private SuggestAdapter mAdapter;// 建议（查询下拉）适配器

	private int ps = 10;

	// 建议建议标示
	public final int SUGGEST = 3;
	/**
	 * Both codes are passed to WebAPI.postData and come back as msg.what, which is how mHandler
	 * tells dining replies from shop replies.
	 */
	public final int SHOPSUGGEST = 4;

	// 存储本地语言设置
	private SharedPreferences mSharedPreferences;

	// 语音听写UI
	private RecognizerDialog iatDialog;

	// 语音
	private String mInitParams;


	/** 状态判断处理 **/
	Handler mHandler = new Handler() {
		// Reads the reply text from the bundle key "str". Only a reply whose "m" field equals 1
		// changes the list, and a JSON error leaves the current adapter in place.
		public void handleMessage(Message msg) {

			String str = null;
			Bundle b = null;
			b = msg.getData();
			// 获得数据
			str = b.getString("str");
			JSONObject jsonObject;
			switch (msg.what) {
			case SUGGEST:// 查询标示
				try {
					jsonObject = new JSONObject(str);
					boolean m = jsonObject.getInt("m") == 1;
					if (m) {

						list = new ArrayList<JSONObject>();
						// In dining replies "l" holds the list as a string that checkString splits
						// by hand. An empty or "[]" value still installs an adapter over an empty
						// list, which clears old suggestions.
						String suggest = jsonObject.getString("l");
						// 判断不为空
						if (!TextUtils.isEmpty(suggest) && !suggest.equals("[]")) {
							list = checkString(suggest);
							mAdapter = new SuggestAdapter(SearchActivity.this, list, R.layout.shopcategory_item);
							mListView.setAdapter(mAdapter);

						} else {
							mAdapter = new SuggestAdapter(SearchActivity.this, list, R.layout.shopcategory_item);
							mListView.setAdapter(mAdapter);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case SHOPSUGGEST:
				try {
					jsonObject = new JSONObject(str);
					boolean m = jsonObject.getInt("m") == 1;
					if (m) {

						// Shop replies carry a real JSON array in "d", so it goes to the adapter's
						// JSONArray constructor as is.
						arrData = jsonObject.getJSONArray("d");
						mAdapter = new SuggestAdapter(SearchActivity.this, arrData, R.layout.shopcategory_item);
						mListView.setAdapter(mAdapter);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			}

		}
	};

	private List<JSONObject> checkString(String str) {
		String[] s1 = str.replace("[", "").replace("]", "").replace("\"", "").replace("},{", "@@").replace("{", "").replace("}", "").split("@@");
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (int i = 0; i < s1.length; i++) {
				String[] s2 = s1[i].split(",");
				JSONObject jsonObject = new JSONObject();
				for (int j = 0; j < s2.length; j++) {
					String key = s2[j].split(":")[0];
					String value = s2[j].split(":", -1)[1];
					jsonObject.put(key, value);
				}
				list.add(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		edit = (EditText) findViewById(R.id.new_edit);
		edit.setVisibility(View.VISIBLE);
		text = (TextView) findViewById(R.id.new_text);
		text.setVisibility(View.GONE);
		cancel = (ImageView) findViewById(R.id.new_clean);
		voice = (ImageView) findViewById(R.id.new_voice);
		search = (TextView) findViewById(R.id.search_right_text);
		searchRight = (LinearLayout) findViewById(R.id.search_right);
		searchRight.setVisibility(View.VISIBLE);
		back = (LinearLayout) findViewById(R.id.new_back);
		mListView = (ListView) findViewById(R.id.search_list);
		mListView.setOnItemClickListener(this);
		// 语音初始化
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// The app id from resources is the init parameter for both the recognizer dialog and the
		// speech user login.
		mInitParams = "appid=" + getString(R.string.app_id);
		iatDialog = new RecognizerDialog(SearchActivity.this, mInitParams);
		iatDialog.setListener(this);
		SpeechUser.getUser().login(SearchActivity.this, null, null, mInitParams, listener);
		setOnClickListener();

		// Callers send the query as "keywords" or as "str"; "keywords" wins when present.
		String str = getIntent().hasExtra("keywords") ? getIntent().getStringExtra("keywords") : getIntent().getStringExtra("str");
		String hint = getIntent().getStringExtra("hint");
		String speak = getIntent().getStringExtra("speak");

		// speak="open" is sent by the result screens' voice buttons and opens the dialog at once
		// with the keyboard closed.
		if (!TextUtils.isEmpty(speak) && speak.equals("open")) {
			SystemInfoUtil.closeBoard(this);
			showIatDialog();
		}

		// Read once here, before setText fires the first suggestion request; defaults to 1 when the caller sends none.
		type = getIntent().getIntExtra("type", 1);// 判断查询的数据类型
		edit.setText(str);
		
		edit.setHint(hint);
		if (edit.getText().length() > 0) {
			edit.setSelection(edit.getText().length());
		}
		// 初始查询
		search(str);
	}

	private SpeechListener listener = new SpeechListener() {

		@Override
		public void onEvent(int arg0, Bundle arg1) {
		}

		@Override
		public void onData(byte[] arg0) {
		}

		@Override
		public void onEnd(SpeechError error) {
			if (error != null) {
				error.printStackTrace();

			}
		}
	};

	private void setOnClickListener() {
		cancel.setOnClickListener(this);
		voice.setOnClickListener(this);
		search.setOnClickListener(this);
		back.setOnClickListener(this);
		// 查询框异步输入监听
		edit.addTextChangedListener(this);
		edit.setOnEditorActionListener(this);
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text swaps the clear controls for the voice button. Any change, including clearing
		// to empty, sends a new suggestion request for the whole current text.
		if (s.toString().length() == 0) {
			cancel.setVisibility(View.GONE);
			findViewById(R.id.new_clean_text).setVisibility(View.GONE);
			voice.setVisibility(View.VISIBLE);
		} else {
			cancel.setVisibility(View.VISIBLE);
			findViewById(R.id.new_clean_text).setVisibility(View.VISIBLE);
			voice.setVisibility(View.GONE);
		}
		search(s.toString());

	}

	/**
	 * Mode 1 asks for dining suggestions, modes 2 and 3 for shop suggestions, and any other mode
	 * sends nothing.
	 */
	private void search(String str) {
		if (type == 1) {
			searchFood(str);
		} else if (type == 2 || type == 3) {
			searchShops(str);
		}
	}

	// 下拉提示列表
	private void searchFood(String str) {

		// Posts the page size and the query n with the SUGGEST code so the reply reaches
		// mHandler's dining branch.
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("ps", ps + ""));
		list.add(new BasicNameValuePair("n", str));
		WebAPI webAPI = new WebAPI(this);
		webAPI.postData(SUGGEST, mHandler, "http://api.retail-app.example/book/GetRestaurantSuggest", list);

	}

	// 商铺提示
	private void searchShops(String keywords) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("ps", ps + ""));
		list.add(new BasicNameValuePair("n", keywords));
		WebAPI webAPI = new WebAPI(this);
		webAPI.postData(SHOPSUGGEST, mHandler, "http://api.retail-app.example/shop/GetShopSuggest", list);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_clean) {
			// Clearing also fires onTextChanged, which repeats these visibility changes and sends
			// a request for empty text.
			edit.setText("");
			cancel.setVisibility(View.GONE);
			findViewById(R.id.new_clean_text).setVisibility(View.GONE);
			voice.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.new_voice) {
			SystemInfoUtil.closeBoard(this);
			// 语音输入
			showIatDialog();

		} else if (v.getId() == R.id.search_right_text) {

			// 区分类型，打开相应查询界面
			startActivity();
		} else if (v.getId() == R.id.new_back) {
			SystemInfoUtil.closeBoard(this);
			finish();
		}
	}

	@Override
	public void onEnd(SpeechError arg0) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {

		// Only the results of this one callback are joined, so each delivery replaces the box
		// content with its own text.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}

		String str = builder.toString();

		if (!TextUtils.isEmpty(str)) {
			edit.setText(str);
			if (edit.getText().length() > 0) {
				edit.setSelection(edit.getText().length());
			}

			search(str);
		}

	}

	public void showIatDialog() {
		iatDialog.setEngine("sms", "asr_ptt=0", null);

		// A stored rate matching none of the four names leaves the dialog's sample rate unchanged.
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate), getString(R.string.preference_default_iat_rate));
		if (rate.equals("rate8k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		} else if (rate.equals("rate11k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		} else if (rate.equals("rate16k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		} else if (rate.equals("rate22k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		iatDialog.show();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Counts IME search actions with text since the last onResume; while nonzero, further actions
	 * launch nothing.
	 */
	int i = 0;

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
		// 打开对应的查询界面
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
			if (i == 0) {
				startActivity();
			}
			if (!TextUtils.isEmpty(edit.getText().toString())) {
				i++;
			}
		}

		return true;
	}

	@Override
	protected void onResume() {
		// Resetting here lets the search key work again after returning to this page.
		i = 0;
		super.onResume();
	}

	// 在选中的位置打开对应的查询界面
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		// Mode 1 rows carry the restaurant id as the text view's tag, set by SuggestAdapter's list
		// branch; it is parsed to an int for the details screen.
		if (type == 1) {
			TextView text = (TextView) view.findViewById(R.id.shopcategory_item_categoryname);
			String sid = text.getTag().toString();

			Intent intent = new Intent(this, ShopDetailsActivity_v2.class);
			intent.putExtra("sid", Integer.parseInt(sid));
			startActivity(intent);

		} else if (type == 2) {
			try {
				// Indexes arrData by row position, relying on the adapter showing arrData in the
				// same order.
				JSONObject obj = arrData.getJSONObject(arg2);
				Intent intent = new Intent(this, ShopDetailsActivity_v2.class);
				intent.putExtra("sid", Integer.parseInt(obj.getString("id")));
				startActivity(intent);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (type == 3) {
			try {
				JSONObject obj = arrData.getJSONObject(arg2);
				Intent intent = new Intent(this, ShopListMapActivity.class);
				intent.putExtra("sid", Integer.parseInt(obj.getString("id")));
				intent.putExtra("floorname", obj.getString("f"));
				intent.putExtra("floor", obj.getString("fid"));
				startActivity(intent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 打开对应的查询界面
	private void startActivity() {
		Intent intent;
		// Empty text only shows a toast and keeps this page open.
		if (TextUtils.isEmpty(edit.getText().toString())) {
			Toast.makeText(this, "输入点什么再搜索！", Toast.LENGTH_LONG).show();
		} else {
			// Each mode opens its result screen with the query as "keywords". Every non-empty path
			// then closes the keyboard and finishes this page, including an unknown mode, which
			// starts nothing.
			if (type == 3) {
				intent = new Intent(this, MapSearchResultActivity.class);
				intent.putExtra("keywords", edit.getText().toString());

				startActivity(intent);

			} else if (type == 1) {
				intent = new Intent(this, DiningSeatsSearchActivity.class);
				intent.putExtra("keywords", edit.getText().toString());

				startActivity(intent);
				finish();
			} else if (type == 2) {
				intent = new Intent(this, ShopListSearchActivity.class);
				intent.putExtra("keywords", edit.getText().toString());
				startActivity(intent);
				finish();
			} else if (type == 5) {
				intent = new Intent(this, PromotionListSearchActivity.class);
				intent.putExtra("keywords", edit.getText().toString());
				startActivity(intent);
			}
			SystemInfoUtil.closeBoard(this);
			finish();
		}
	}
}
