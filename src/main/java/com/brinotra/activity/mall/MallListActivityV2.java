/*
 * Lists malls for a city one page at a time and lets the user pick one. onCreate reads the city
 * and coordinates from the intent, adds a load-more footer, binds an adapter to mArrayList, and
 * asks for page 1. getResult receives each reply through the inherited handler and appends the
 * rows. The scroll listener asks for the next page while fewer rows are held than the reply's
 * total. Picking a row saves its id through LocalData and finishes with result MALL_LIST. The
 * top-right button opens the city list, and a returned city restarts paging at page 1.
 */
package com.brinotra.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.city.CityListActivity;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.LocalData;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallListActivityV2 extends HandlerActivity implements
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private LinearLayout back;
    private LinearLayout share;
    /**
     * Sent as the result code, not a request code, when a mall is picked.
     */
    public static final int MALL_LIST = 500;
    public MallListAdapterV2 mAdapter;
    private List<JSONObject> mArrayList;
    private String      city;
    private TextView    text;
    private TextView    right_text;
    private ImageView   right_img;
    public ListView     mlistView;
    private View listviewFooter;
    public LoadingView mLoadingView;
    private View loading;
    public final int GET_MALLLIST = 1;

    @Override
    public void getResult(Message msg) {
        switch (msg.what) {
            case GET_MALLLIST:
                // Cleared on every reply, including failed ones, so scrolling can request again.
                isLoadingMore = false;
                String str = msg.getData().getString("str");
                try {
                    JSONObject jd = new JSONObject(str);

                    // Status 1 fills the list and -1 stops the loading state. Any other value
                    // leaves the views as they are.
                    int status = CheckCallback.checkHttpResult(this, jd);

                    if (status == 1) {
                        mLoadingView.setVisibility(View.GONE);

                        // Total row count used by the scroll listener to stop paging. optInt gives
                        // 0 when "c" is absent, which blocks further pages.
                        datasize = jd.optInt("c");

                        loading.setVisibility(View.GONE);

                        JSONArray mjson = jd.getJSONArray("d");
                        if (mjson.length() > 0) {
                            // Page 1 replaces the rows, for example after a city switch, but only
                            // when the reply has rows.
                            if(pageIndex==1)
                            {
                                // Removing the list from itself empties it in place. The adapter
                                // holds this same object, so it must be changed in place, not
                                // replaced.
                                mArrayList.removeAll(mArrayList);
                            }
                            for(int i=0;i<mjson.length();i++)
                            {
                                mArrayList.add(mjson.optJSONObject(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        } else if (pageIndex == 1 && mjson.length() == 0) {
                            mLoadingView.setNoData();
                        }
                    } else if (status == -1) {
                        mLoadingView.setShowLoading(false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    mLoadingView.setShowLoading(false);
                }
                break;
        }
    }

    /**
     * "-1" means no coordinates. Both values are replaced in onCreate by the intent extras.
     */
    private String lng = "-1", lat = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall_list_v2);
        city = getIntent().getStringExtra("city");
        lng = getIntent().getStringExtra("lng");
        lat = getIntent().getStringExtra("lat");
        getViews();
        setOnClickListener();
        setAdapter();
        getMallList();
    }

    private void getViews() {

        // Inflated with no parent. Only its load-more part is kept, and it is shown only while a
        // further page loads.
        listviewFooter = LayoutInflater.from(this).inflate(
                R.layout.listview_footer, null);
        listviewFooter.findViewById(R.id.listview_footer_roundfooter)
                .setVisibility(View.GONE);
        loading = (LinearLayout) listviewFooter
                .findViewById(R.id.listview_footer_loadmoredata);
        mlistView = (ListView) findViewById(R.id.list);
        // The footer is added before setAdapter runs in onCreate, an order older ListView versions
        // require.
        mlistView.addFooterView(listviewFooter);
        back = (LinearLayout) this.findViewById(R.id.new_back);
        share = (LinearLayout) this.findViewById(R.id.new_share);
        right_text = (TextView) this.findViewById(R.id.right_text);
        text = (TextView) this.findViewById(R.id.text);
        right_img = (ImageView) this.findViewById(R.id.right_img);
        // The share slot is reused as the city-switch button, showing text instead of an icon.
        share.setVisibility(View.VISIBLE);
        right_img.setVisibility(View.GONE);
        right_text.setVisibility(View.VISIBLE);
        right_text.setText("切换城市");

        if (!TextUtils.isEmpty(city)) {
            text.setText(city + "商场选择");
        } else {
            text.setText("商场选择");
        }
        mLoadingView = (LoadingView) this.findViewById(R.id.loadingpage);
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying requests the current pageIndex again.
                getMallList();
            }
        });
    }

    private void setOnClickListener() {
        back.setOnClickListener(this);
        share.setOnClickListener(this);
        mlistView.setOnItemClickListener(this);
        mlistView.setOnScrollListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_back) {
            finish();
        } else if (v.getId() == R.id.new_share) {
            Intent intent = new Intent(this, CityListActivity.class);
            intent.putExtra("city", city);
            startActivityForResult(intent, CityListActivity.CITY_LIST);
        }

    }

    private void setAdapter() {
        mArrayList = new ArrayList<JSONObject>();
        mAdapter = new MallListAdapterV2(mArrayList, this);
        mlistView.setAdapter(mAdapter);
    }

    public void getMallList() {
        if (pageIndex == 1) {
            mLoadingView.setShowLoading(true);
        }
        if (!TextUtils.isEmpty(city)) {
            // Every occurrence of that character is removed, and the result is stored back in
            // city, so later requests send the stripped name.
            city = city.replace("市", "");
        }
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("pi", pageIndex + ""));
        list.add(new BasicNameValuePair("ps", pageSize + ""));
        list.add(new BasicNameValuePair("c", city));
        // Both coordinates are sent only when both differ from "-1".
        if (!lng.equals("-1") && !lat.equals("-1")) {
            list.add(new BasicNameValuePair("lng", lng));
            list.add(new BasicNameValuePair("lat", lat));
        }
        WebAPI.getInstance(this).postData(GET_MALLLIST, handler,
                "http://api.shop.example/mall/GetList_V2", list);
    }

    private int visibleLastIndex = 0;
    private int datasize = 0;
    private boolean isLoadingMore = false;
    public int pageIndex = 1;
    public int pageSize = 10;

    // Load the next page once scrolling stops with the footer in view
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer is added after the rows, so its position equals the item count. With 10 rows,
        // the footer is at 10, and stopping with it visible requests page 2 if "c" is above 10.
        int itemsLastIndex = mAdapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex
                && !isLoadingMore && mArrayList.size() < datasize) {
            // The flag is set before the request so further idle events cannot start a second
            // fetch until getResult clears it.
            isLoadingMore = true;
            pageIndex++;
            getMallList();
            // The footer spinner shows until a successful reply hides it.
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Index of the last visible row, counting the footer. For example, first 3 and count 8
        // give 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer row has no entry in the list
        JSONObject jd = position < mArrayList.size() ? mArrayList.get(position) : null;
        if (jd != null) {
            String mid = jd.optString("id");
            // The chosen id is saved through LocalData rather than returned in the result Intent.
            new LocalData(this).setMid(mid);
            setResult(MALL_LIST);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked. The city is read again from LocalData and pageIndex reset,
        // so the reply replaces the old rows.
        if (resultCode == CityListActivity.CITY_LIST) {
            LocalData lc = new LocalData(this);
            city = lc.getCity();
            text.setText(city + "商场选择");
            pageIndex = 1;
            getMallList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
