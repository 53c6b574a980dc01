/*
 * Shows details of one parking lot, identified by the "pid" extra and fetched from a web endpoint,
 * and offers three actions from them. onCreate calls getParkDetails, whose response comes back
 * through handler into getResult and then getParkDetailsResult. That method fills the views and
 * stores parkModel, parkLat, parkLng and plid, which onClick later passes on. Those actions are
 * saving a parking record in ParkActivityV2 with type 2, opening ParkPickActivityV2 with plid, and
 * navigating in ParkNavActivity with the coordinates. A LoadingView covers the content until a
 * load succeeds, and tapping it after a failure retries.
 */
package com.brinotra.activity.park;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.entity.park.Park;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkDetailsV2Activity extends HandlerActivity implements
        View.OnClickListener {

    private LoadingView mLoadingView;

    private Intent intent;

    /**
     * parkId comes from the "pid" extra (0 if absent); plid comes from the details response, and
     * only a positive value enables the pick button.
     */
    private int parkId, plid;

    private Park parkModel;

    private TextView txtTitle;

    private TextView txtParkName;
    private TextView txtParkPrice;
    private TextView txtParkTotalCount;
    private TextView txtParkAddress;
    private TextView txtParkTips;

    private LinearLayout btnBack;

    private Button parkdetails_btn_save;
    private Button parkdetails_btn_pick;

    private RelativeLayout parkdetails_address_layout;

    private View vParkTipsCon;

    private final int PARK_DETAILS = 1;

    /**
     * These stay 0.0 until a load succeeds, and are what the address row passes to navigation.
     */
    private double parkLat, parkLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.park_detailsv2);

        intent = getIntent();
        parkId = intent.getIntExtra("pid", 0);

        setupViews();
        getParkDetails();
    }

    private void setupViews() {
        btnBack = (LinearLayout) findViewById(R.id.new_back);
        txtTitle = (TextView) findViewById(R.id.text);
        txtTitle.setText("停车场详情");

        txtParkName = (TextView) findViewById(R.id.parkdetails_name);
        txtParkPrice = (TextView) findViewById(R.id.parkdetails_price);
        txtParkTotalCount = (TextView) findViewById(R.id.parkdetails_parkcount);
        txtParkAddress = (TextView) findViewById(R.id.parkdetails_address);
        txtParkTips = (TextView) findViewById(R.id.parkdetails_tips);

        vParkTipsCon = findViewById(R.id.parkdetails_tipscon);

        mLoadingView = (LoadingView) findViewById(R.id.loadingview);

        parkdetails_btn_save = (Button) findViewById(R.id.parkdetails_btn_save);
        parkdetails_btn_pick = (Button) findViewById(R.id.parkdetails_btn_pick);

        parkdetails_address_layout = (RelativeLayout) findViewById(R.id.parkdetails_address_layout);

        parkdetails_btn_save.setOnClickListener(this);

        parkdetails_btn_pick.setOnClickListener(this);

        parkdetails_address_layout.setOnClickListener(this);

        btnBack.setOnClickListener(this);

        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // parkModel is cleared before retrying so the new response alone decides what is
                // shown.
                parkModel = null;
                getParkDetails();
            }
        });
    }

    private void getParkDetails() {
        // The loading view is removed only on a successful parse, where its visibility is set to
        // GONE.
        mLoadingView.setShowLoading(true);
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("id", String.valueOf(parkId)));
        WebAPI api = WebAPI.getInstance(this);
        api.postData(PARK_DETAILS, this.handler, "https://api.shop-app.example/Park/Details", list);
    }

    private void getParkDetailsResult(String strResult) {
        try {
            JSONObject jsonObj = new JSONObject(strResult);

            // Only the codes 1, -1 and -2 are handled; any other value leaves the loading view in
            // its current state.
            int success = CheckCallback.checkHttpResult(this, jsonObj);

            if (success == 1) {
                // The park object is parsed from the "d" string; a null result takes the same
                // setShowLoading(false) path as a request failure.
                parkModel = Park.constructPark(jsonObj.optString("d"));

                if (parkModel != null) {

                    txtParkName.setText(parkModel.getParkName());
                    // A negative price shows "--", zero shows the free label, and any other value
                    // is formatted with %.0f, so 5.6 shows as 6 per hour.
                    txtParkPrice
                            .setText((parkModel.getFirstHourPrice() < 0) ? "--"
                                    : (parkModel.getFirstHourPrice() == 0) ? "免费"
                                    : (String.format("%.0f元/小时", parkModel.getFirstHourPrice())));
                    // A count of 0 or less shows "--"; 120 shows as "120个车位".
                    txtParkTotalCount.setText((parkModel.getTotalParkCount() <= 0) ? "--" : String.format("%d个车位", parkModel.getTotalParkCount()));
                    txtParkAddress.setText(parkModel.getAddress());

                    // The tips container is hidden when tips are null or empty, so no blank
                    // section shows.
                    if (parkModel.getTips() != null && !"".equals(parkModel.getTips())) {
                        txtParkTips.setText(parkModel.getTips());
                        vParkTipsCon.setVisibility(View.VISIBLE);
                    } else
                        vParkTipsCon.setVisibility(View.GONE);

                    parkLat = parkModel.getLat();
                    parkLng = parkModel.getLng();

                    // plid is read from the top level of the response, not from "d"; optInt gives
                    // 0 when it is absent, which disables the button and greys its text.
                    plid = jsonObj.optInt("plid");
                    if (plid > 0)
                        parkdetails_btn_pick.setEnabled(true);
                    else {
                        parkdetails_btn_pick.setEnabled(false);
                        parkdetails_btn_pick.setTextColor(Color.parseColor("#666666"));
                    }
                    mLoadingView.setVisibility(View.GONE);
                } else {
                    mLoadingView.setShowLoading(false);
                }
            } else if (success == -1)
                mLoadingView.setShowLoading(false);
            else if (success == -2) {
                // For -2 the loading view shows the server-supplied message instead of the
                // spinner.
                mLoadingView.setMessage(CheckCallback.getMessage(this, jsonObj));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            mLoadingView.setShowLoading(false);
        }
    }

    @Override
    public void getResult(Message msg) {
        Bundle bd = msg.getData();
        switch (msg.what) {
            case PARK_DETAILS:
                getParkDetailsResult(bd.getString("str"));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_back) {
            finish();
        } else if (id == R.id.parkdetails_btn_save) {
            if (UserUtil.isLogin(this)) {
                intent = new Intent(ParkDetailsV2Activity.this,
                        ParkActivityV2.class);

                // These short keys are the ones ParkActivityV2.postParkInfo reads back; "mid" and
                // "mn" come from the application's current mall info, the rest from the loaded
                // park.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("mid", BrinotraApplication.getInstance().mallInfo.getMid());
                    obj.put("mn", BrinotraApplication.getInstance().mallInfo.getName());
                    obj.put("pid", parkModel.getParkId());
                    obj.put("lat", parkModel.getLat());
                    obj.put("lng", parkModel.getLng());
                    obj.put("n", parkModel.getParkName());
                    obj.put("a", parkModel.getAddress());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("parkInfo", obj.toString());
                // Type 2 is forwarded unchanged as the "Type" field of the posted record.
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        } else if (id == R.id.parkdetails_btn_pick) {
            if (UserUtil.isLogin(this)) {
                intent = new Intent(ParkDetailsV2Activity.this,
                        ParkPickActivityV2.class);
                // The pick screen gets the plid read from the details response, which is positive
                // whenever this button is enabled.
                intent.putExtra("plid", plid);
                startActivity(this.intent);
            }
        } else if (id == R.id.parkdetails_address_layout) {
            intent = new Intent(ParkDetailsV2Activity.this,
                    ParkNavActivity.class);
            // If the details have not loaded, both coordinates are still 0.0.
            intent.putExtra("lat", parkLat);
            intent.putExtra("lng", parkLng);
            startActivity(this.intent);
        }
    }

}
