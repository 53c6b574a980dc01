/*
 * Lists the user's parking records. onCreate wires the views, posts an empty parameter list to the
 * GetList_V2 endpoint through the shared WebAPI, and binds MyParkingListAdapterV2 to mArrayList.
 * HandlerActivity delivers the reply to getResult, which appends each record to that same list and
 * notifies the adapter. The loading view shows an empty state, an error message or a retry option,
 * depending on the result code.
 */
package com.brinotra.activity.user;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyParkingListActivityV2 extends HandlerActivity implements View.OnClickListener {
    
    /** View. */
    private LinearLayout back;
    private TextView title;
    private ListView mListView;
    private MyParkingListAdapterV2 mAdapter;
    private LoadingView mLoadingView;
    
    /** other. */
    private ArrayList<JSONObject> mArrayList;
    
    /** const. */
    private final int GET_MYPARKLOGLIST=1;
    
    /**
     * checkHttpResult decides the outcome. A result of 1 appends the "d" array to the list, or
     * shows the empty state when the array is empty; -1 shows the retry state; -2 shows the
     * server's message.
     */
    @Override
    public void getResult(Message msg) {
		switch(msg.what){
		case GET_MYPARKLOGLIST:
			try {
				// The loading view is hidden first on every reply, and the branches below only
				// change what it shows.
				mLoadingView.setVisibility(View.GONE);
				JSONObject jsonObject= new JSONObject(msg.getData().getString("str"));
				int m = CheckCallback.checkHttpResult(MyParkingListActivityV2.this, jsonObject);
				if(m==1){
					JSONArray arr=jsonObject.getJSONArray("d");
					if(arr!=null&&arr.length()>0){
						for(int i=0;i<arr.length();i++){
						    // Records are appended rather than replacing the list, and the adapter
						    // reads from this same list instance.
						    mArrayList.add(arr.getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
					}else {
						mLoadingView.setNoData();
					}
				}
				else if(m == -1){
					mLoadingView.setShowLoading(false);
				}else if(m == -2){
					mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObject));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that fails to parse falls back to the retry state.
				mLoadingView.setShowLoading(false);
			}
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_parking_list_v2);
        mLoadingView=(LoadingView)findViewById(R.id.loadingpage);
        back=(LinearLayout)findViewById(R.id.new_back);
        title=(TextView)findViewById(R.id.text);
        title.setText("我的停车记录");
        mListView=(ListView)findViewById(R.id.myparking_list);
        
        // A retry click reuses the same request.
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getMyParkLog();
            }
        });
        
        // The request is sent before setAdapter creates mArrayList, and getResult later writes
        // into that list.
        getMyParkLog();
        setAdapter();
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.new_back){
            this.finish();
        }
    }
    
    /**
     * 设定适配器
     */
    private void setAdapter() {
        // The list is handed to the adapter by reference, so appending to it and calling
        // notifyDataSetChanged is enough to refresh the rows.
        mArrayList=new ArrayList<JSONObject>();
        mAdapter=new MyParkingListAdapterV2(this,mArrayList);
        mListView.setAdapter(mAdapter);
    }
    
    /**
     * 获取停车记录
     */
    private void getMyParkLog(){
        // The loading state is turned on before each request, including retries.
        mLoadingView.setShowLoading(true);
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        WebAPI.getInstance(this).postData(GET_MYPARKLOGLIST,handler,"http://api.shop-guide.example/ParkLog/GetList_V2", list);
    }
}
