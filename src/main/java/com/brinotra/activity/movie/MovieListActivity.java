/*
 * Shows the movies now on screen in two switchable views, a ListView and a MovieGallery, both fed
 * by one shared list of JSON objects. onCreate binds the views, posts the request and builds both
 * adapters over that list. The reply comes back through getResult under GET_MOVIE_LIST, which
 * fills the list, adds one indicator dot per movie and refreshes both adapters. Tapping a movie
 * opens MovieDetailsActivity for a result, and onActivityResult then edits that movie's like count
 * in place so both views show the new value.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.MovieGallery;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieListActivity extends HandlerActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * Used both as the request id passed to WebAPI and as the case that getResult matches.
	 */
	private static final int GET_MOVIE_LIST = 1;
	private ListView mListView;
	/**
	 * Both adapters read this list, so any change to it must be followed by notifyDataSetChanged
	 * on each of them.
	 */
	private List<JSONObject> list;

	private MovieListAdapter smallAdapter;

	private MovieListBigAdapter bigAdapter;

	/**
	 * sid comes from the list response and fid from the tapped row; both are passed to the details
	 * screen.
	 */
	private int sid, fid;
	private MovieGallery mGallery;
	private LinearLayout promptLin, back;
	private ImageView rightImg;
	private TextView text;
	private FrameLayout fra;
	private LoadingView mLoadingView;
	private LinearLayout home;

	@Override
	public void getResult(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case GET_MOVIE_LIST:
			try {
				JSONObject jResult = new JSONObject(bundle.getString("str"));
				mLoadingView.setVisibility(View.GONE);
				// A result of 1 fills the views, -2 shows the message CheckCallback returns, and
				// -1 only stops the loading spinner.
				int result = CheckCallback.checkHttpResult(MovieListActivity.this, jResult);
				if (result == 1) {
					text.setText(jResult.getString("n"));
					sid = jResult.getInt("sid");
					if (jResult.getJSONArray("d").length() > 0) {
						// Old dots are removed so the row ends with one ImageView per movie, which
						// onItemSelected indexes by gallery position.
						promptLin.removeAllViews();
						for (int i = 0; i < jResult.getJSONArray("d").length(); i++) {
							list.add(jResult.getJSONArray("d").getJSONObject(i));
							
							ImageView img = new ImageView(this);
							img.setImageResource(R.drawable.ic_cancel);
							img.setPadding(5, 0, 5, 0);
							promptLin.addView(img);
						}
						smallAdapter.notifyDataSetChanged();
						bigAdapter.notifyDataSetChanged();
					}else {
						// An empty "d" array shows the loading view's no-data state and leaves the
						// list untouched.
						mLoadingView.setNoData();
					}

				} else if (result == -2) {
					mLoadingView.setMessage(CheckCallback.getMessage(MovieListActivity.this, jResult));
				} else if (result == -1) {
					mLoadingView.setShowLoading(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply empties the list, the dots and both views, then shows the
				// loading view without its spinner so its fail-click listener can post the request
				// again.
				list.clear();
				promptLin.removeAllViews();
				smallAdapter.notifyDataSetChanged();
				bigAdapter.notifyDataSetChanged();
				mLoadingView.setVisibility(View.VISIBLE);
				mLoadingView.setShowLoading(false);
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_list);
		getViews();
		getData();
		list = new ArrayList<JSONObject>();
		
		setSmallAdapter();
		setBigAdapter();
		setOnClickListener();
	}
	
	/**
	 * Toggles between the gallery frame and the list; the right icon shows the mode that the next
	 * tap switches to.
	 */
	public void setVisibility(){
		if (fra.getVisibility() == View.VISIBLE) {
			fra.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			rightImg.setImageResource(R.drawable.ic_move_big);
		}else {
			fra.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			rightImg.setImageResource(R.drawable.ic_movie_list);
		}
	}

	private void getViews() {
		back = (LinearLayout) findViewById(R.id.new_back);
		home = (LinearLayout) findViewById(R.id.new_share);
		home.setVisibility(View.VISIBLE);
		rightImg = (ImageView) findViewById(R.id.right_img);
		rightImg.setImageResource(R.drawable.ic_move_big);
		((TextView) findViewById(R.id.right_text)).setText("切换");
		text = (TextView) findViewById(R.id.text);
		fra = (FrameLayout) findViewById(R.id.movie_fra);
		mGallery = (MovieGallery) findViewById(R.id.gallery);
		promptLin = (LinearLayout) findViewById(R.id.movie_prompt);
		mListView = (ListView) findViewById(R.id.list);
		mLoadingView = (LoadingView)findViewById(R.id.loadingpage);
		
		// The spinner is on from the start, and the fail-click listener re-posts the same request.
		mLoadingView.setShowLoading(true);
		mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	private void setOnClickListener() {
		back.setOnClickListener(this);
		home.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setOnItemClickListener(this);
	}

	private void setSmallAdapter() {
		smallAdapter = new MovieListAdapter(this, list, mListView);
		mListView.setAdapter(smallAdapter);
	}

	private void setBigAdapter() {
		bigAdapter = new MovieListBigAdapter(list, this, mGallery);
		mGallery.setAdapter(bigAdapter);
	}

	private void getData() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		WebAPI.getInstance(this).postData(GET_MOVIE_LIST, handler, "http://api.cinema-app.example/Movie/GetMovieListOnScreen",
				nameValuePairs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 5 is the movie details screen; sync its like count back into the list
		if (requestCode == 5 && data != null) {
			try {
				int fid = data.getIntExtra("fid", 0);
				boolean isLike = data.getBooleanExtra("like", false);
				int number;
				// fid falls back to 0 when the extra is missing, and then nothing is changed.
				if (fid != 0) {
					for (int i = 0; i < list.size(); i++) {
						JSONObject job = list.get(i);
						// Every list entry whose "id" matches gets the change.
						if (fid == job.getInt("id")) {
							if (isLike) {
								number = job.getInt("l") + 1;
							} else {
								number = job.getInt("l") - 1;
							}

							// Keeps the count from going negative: with "l" at 0, an unlike gives
							// -1 and the entry is left as it was.
							if (number >= 0) {
								job.put("l", number);
								smallAdapter.notifyDataSetChanged();
								bigAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Both adapters tag the row's item view with the movie id string, so taps from the list
		// and from the gallery both resolve here.
		fid = Integer.parseInt(view.findViewById(R.id.item).getTag().toString());
		Intent intent = new Intent(this, MovieDetailsActivity.class);
		intent.putExtra("sid", sid);
		intent.putExtra("fid", fid);
		// Request code 5 is the one onActivityResult matches.
		startActivityForResult(intent, 5);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Marks the dot at the gallery's selected position and resets every other dot.
		for (int i = 0; i < promptLin.getChildCount(); i++) {
			if (position == i) {
				((ImageView) promptLin.getChildAt(i)).setImageResource(R.drawable.ic_selected);
			} else {
				((ImageView) promptLin.getChildAt(i)).setImageResource(R.drawable.ic_cancel);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		// getViews makes the share slot visible, and here it acts as the switch between the two
		// views.
		if (v.getId() == R.id.new_share) {
			setVisibility();
		}else if (v.getId() == R.id.new_back) {
			finish();
		}
	}

}
