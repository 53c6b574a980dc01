/*
 * Shows one pending movie-ticket order and takes payment for it. The order is loaded from a web
 * endpoint by its id, and each network reply comes back to getResult as a Message whose what is
 * the request code. Once the reply fills the views, a Runnable counts down to the order's deadline
 * from the server's own time and sets expired, which submit checks before any payment starts. The
 * pay-type fragment is then attached and asked for its list using the order's prices and ticket
 * count, and the chosen type is sent to submit. Cancelling posts to a second endpoint and, on
 * success, returns UNLOCK_SEAT with the order id.
 */
package com.brinotra.activity.movie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.HandlerFragmentActivity;
import com.brinotra.activity.Payment;
import com.brinotra.activity.R;
import com.brinotra.activity.user.MyMovieOrderListActivity;
import com.brinotra.activity.user.MyMovieTicketsActivity;
import com.brinotra.fragment.PayListFragment;
import com.brinotra.unionpay.MCUnionpay;
import com.brinotra.util.CheckParams;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.CleanEditText;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends HandlerFragmentActivity implements View.OnClickListener {
    /**
     * Request codes passed to WebAPI.postData and read back as msg.what in getResult, so the two
     * values must stay distinct.
     */
    private final int GET_ORDER_INFO = 0, CENCEL_MOVIE_ORDER = 1;
    private String oid;
    private LinearLayout back, home;
    private CleanEditText etMobilePhone;
    private TextView text, overTime, movieAddress, movieTime, ticketDetails, movieName;
    /**
     * number stays -1 until the order reply sets it from "c"; cinema_id is only forwarded to the
     * VIP payment screen.
     */
    private int sid, cinema_id, number = -1;
    private LoadingView mLoadingView;
    private LoadingDialog cencelDialog;
    private String actualPrice, vipPrice;
    /**
     * Read from the launching intent; onKeyDown uses it to choose between confirm-then-cancel (1),
     * finish (2) or the default back behaviour (anything else, including the -1 default).
     */
    private int type = -1;
    /**
     * startDate comes from the order's "ct", currentDate from the server's "dt", and endDate is
     * built by Common.getendDate from startDate and the integer in wt.
     */
    private Date startDate, currentDate, endDate;
    private String wt;
    /**
     * Added to the server time rather than read from the device clock, so the countdown follows
     * the server even if the phone's clock is off.
     */
    private int elapsedSeconds = 1; //计时秒数
    /**
     * Set only by the countdown when the deadline is reached and never cleared, so payment stays
     * blocked for the rest of this screen's life.
     */
    private boolean expired = false;

    @Override
    public void getResult(Message msg) {
        boolean success = true;
        switch (msg.what) {
            case GET_ORDER_INFO:
                try {
                    // getInt and getString throw JSONException when a key is missing, which lands
                    // in the catch below; optString and optInt fall back to "" or 0 instead.
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
                    if (jsonObject.getInt("m") != 1)
                        success = false;
                    // Hidden before the success check; the failure branch shows it again so its
                    // retry click can reload the order.
                    mLoadingView.setVisibility(LoadingView.GONE);
                    if (success) {
                        jsonObject = jsonObject.getJSONObject("d");
                        etMobilePhone.setText(jsonObject.optString("mb"));
                        movieAddress.setText(jsonObject.getString("mn") + " " + jsonObject.getString("sn") + " " + jsonObject.getString("hn"));
                        number = jsonObject.optInt("c");
                        actualPrice = jsonObject.optString("bp");
                        vipPrice = jsonObject.optString("cp");
                        movieTime.setText(jsonObject.getString("st"));
                        ticketDetails.setText(number + "张(" + jsonObject.getString("t") + ")");
                        String ct = jsonObject.getString("ct");
                        movieName.setText(jsonObject.getString("n"));
                        wt = jsonObject.getString("wt");
                        cinema_id = jsonObject.getInt("cid");
                        if (!TextUtils.isEmpty(wt)) {
                            startDate = com.brinotra.util.Common.getDate(ct);
                            String dt = jsonObject.getString("dt");
                            currentDate = com.brinotra.util.Common.getDate(dt);
                            endDate = com.brinotra.util.Common.getendDate(startDate, Integer.parseInt(wt));
                            // An uptime of 1000 ms is already in the past, so the first tick runs as
                            // soon as the looper reaches it. Later ticks reschedule themselves one
                            // second apart through handler. Without "wt" there is no countdown.
                            mHandler.postAtTime(runnable, 1000);
                        }
                        // Must run after actualPrice, vipPrice and number are set above, because
                        // getPayList passes them on to the fragment.
                        getPayListFragment();
                    } else {
                        mLoadingView.setVisibility(LoadingView.VISIBLE);
                        com.brinotra.util.CheckCallback.Toast(this, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply only switches the loading view out of its spinner state,
                    // and no pay list is attached.
                    mLoadingView.setShowLoading(false);
                }
                break;
            case CENCEL_MOVIE_ORDER:
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
                    if (jsonObject.getInt("m") != 1)
                        success = false;
                    // Closed before branching so the dialog goes away on both success and
                    // server-reported failure.
                    cencelDialog.progressDialogClose();
                    if (success) {
                        Intent intent = new Intent();
                        intent.putExtra("oid", oid);
                        // The caller receives result code UNLOCK_SEAT together with the cancelled
                        // oid.
                        setResult(UNLOCK_SEAT, intent);
                        finish();
                        Toast.makeText(this, "取消订单成功", Toast.LENGTH_SHORT).show();
                    } else {
                        com.brinotra.util.CheckCallback.Toast(this, jsonObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cencelDialog.progressDialogClose();
                    Toast.makeText(this, "取消订单失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public static final int UNLOCK_SEAT = 500;
    Handler mHandler = new Handler();
    /**
     * Each tick computes n = currentDate + elapsedSeconds and asks Common.countdown for the
     * remaining time. With dt 12:00:00 and endDate 12:15:00, the first tick uses 12:00:01. If
     * countdown returns an empty string, nothing is shown and the tick is not rescheduled, so the
     * countdown stops there.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            now.setTime(currentDate);
            now.add(Calendar.SECOND, elapsedSeconds);
            Date n = now.getTime();
            String currentTime = com.brinotra.util.Common.countdown(n, endDate);
            if (!TextUtils.isEmpty(currentTime)) {
                String str;
                // Continuing the example, at elapsedSeconds 900 n equals 12:15:00, so this branch
                // shows zeros, sets expired and posts no further tick.
                if (endDate.getTime() <= n.getTime()) {
                    handler.removeCallbacks(runnable);
                    expired = true;
                    str = "1、我们将保留订单<font color=\"#FF0000\">" + wt + "</font>分钟，您还有<font" +
                            " color=\"#FF0000\">00:00:00:</font>完成支付。";
                } else {
                    str = "1、我们将保留订单<font color=\"#FF0000\">" + wt + "</font>分钟，您还有<font" +
                            " color=\"#FF0000\">" + currentTime + "</font>完成支付。";
                    // Only this branch reschedules, so ticking continues one second apart until
                    // the deadline.
                    handler.postDelayed(this, 1000);
                }

                overTime.setText(Html.fromHtml(str));
            }
            // Incremented after every tick, the last one included, so the next tick is one second
            // later in server time.
            elapsedSeconds++;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_order_details);
        // Must hold a number, because submit passes Integer.parseInt(oid) to the UnionPay and
        // Alipay calls.
        oid = getIntent().getStringExtra("oid");
        sid = getIntent().getIntExtra("sid", -1);
        type = getIntent().getIntExtra("type", -1);
        setupViews();
        setOnClickListener();
        // Views must be bound before the request, since its reply writes straight into them.
        getOrderDetails();
    }

    private void setupViews() {
        etMobilePhone = (CleanEditText) findViewById(R.id.ordersumbit_phone);
        back = (LinearLayout) findViewById(R.id.new_back);
        ((ImageView) findViewById(R.id.left_img)).setImageResource(R.drawable.ic_movie_title);
        home = (LinearLayout) findViewById(R.id.new_share);
        // This title button is labelled "取消" below, and onClick treats its id as the cancel-order
        // action.
        home.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.right_img)).setVisibility(View.GONE);
        TextView rightText = (TextView) findViewById(R.id.right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("取消");
        overTime = (TextView) findViewById(R.id.order_paytimetips);
        movieName = (TextView) findViewById(R.id.order_moviename);
        movieAddress = (TextView) findViewById(R.id.order_movieaddress);
        movieTime = (TextView) findViewById(R.id.order_movietime);
        ticketDetails = (TextView) findViewById(R.id.order_movietickets);
        mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
        text = (TextView) findViewById(R.id.text);
        text.setText("订单详情");
        // Retry after a failed load simply repeats the same request.
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getOrderDetails();
            }
        });
    }

    private void setOnClickListener() {
        back.setOnClickListener(this);
        home.setOnClickListener(this);
    }

    private void getOrderDetails() {
        mLoadingView.setShowLoading(true);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("oid", oid));
        // The reply is delivered through handler to getResult with what set to GET_ORDER_INFO.
        WebAPI.getInstance(this).postData(GET_ORDER_INFO, handler, "https://api.shop.example/Movie/GetOrderDetails", params);
    }

    private void cencelOrder() {
        // A new dialog is made for each attempt and kept in the field, so the CENCEL_MOVIE_ORDER
        // reply can close it.
        cencelDialog = new LoadingDialog(this);
        cencelDialog.progressDialogShowIsCancelable("释放座位中...");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("oid", oid));
        WebAPI.getInstance(this).postData(CENCEL_MOVIE_ORDER, handler, "https://api.shop.example/Movie/CencelOrder", params);
    }

    /**
     * vip支付
     *
     * @param price 需要支付的金额
     */
    private void vipPay(String price) {
        // Passes the phone number as it is typed, without the checks submit runs on it before the
        // other pay types.
        Intent intent = new Intent(this, VipPaymentActivity.class);
        intent.putExtra("oid", oid);
        intent.putExtra("sid", sid);
        intent.putExtra("price", price);
        intent.putExtra("mb", etMobilePhone.getText().toString());
        intent.putExtra("cinema_id", cinema_id);
        startActivity(intent);
    }

    public static final int PAY_TYPE = 4;
    private PayListFragment payListFragment;

    /**
     * 创建支付类型的页面
     */
    public void getPayListFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is created and its pay list fetched only once, once the transaction that
        // adds it is committed, so that the reply can't come before its views. Later calls only
        // attach the same instance to pay_type again.
        boolean created = payListFragment == null;
        if (created) {
            payListFragment = new PayListFragment();
        }
        // Tagged "pay" and placed in the pay_type container, replacing whatever is there.
        ft.replace(R.id.pay_type, payListFragment, "pay");
        ft.commit();
        if (created) {
            getPayList();
        }
    }

    /**
     * 获取支付类型列表
     */
    private void getPayList() {
        Common.println("actualPrice:" + actualPrice + ":number:" + number + ":vipPrice:" + vipPrice);
        // The callback runs when the user picks a pay type; its "p" price and "pt" code go to
        // submit unchanged.
        payListFragment.getPayList(sid + "", actualPrice, number, 1, false, vipPrice, new PayListFragment.IPayTypeCallBackListener() {
            @Override
            public void payTypeCallBack(JSONObject item) {
                String price = item.optString("p");
                int pt = item.optInt("pt");
                Common.println("price:" + price + ":pt:" + pt);
                submit(price, pt);
            }
        });
    }

    /**
     * Does nothing if the user is not logged in. Otherwise the phone must be non-empty and pass
     * CheckParams, and the order must not have expired; after that pt 5, 6 or 2 chooses UnionPay,
     * VIP or Alipay, and any other pt is ignored.
     */
    private void submit(String price, int pt) {
        if (UserUtil.isLogin(this)) {
            if (TextUtils.isEmpty(etMobilePhone.getText())) {
                LoadingDialog.alertDialog(this, "提示", "请输入正确的手机号码,取票信息将通过该号码发送给您。", "我知道了");
            } else if (!new CheckParams(this).isPhoneNumber(etMobilePhone.getText())) {
                LoadingDialog.alertDialog(this, "提示", "请输入正确的手机号码,取票信息将通过该号码发送给您。", "我知道了");
            } else if (!expired) {
                Payment pay = new Payment(this);
                if (pt == 5) {// 银联
                    pay.movieUnionPay(Integer.parseInt(oid), price, etMobilePhone.getText(), null);
                } else if (pt == 6) {// vip
                    vipPay(price);
                } else if (pt == 2) {// ali
                    pay.movieAliPay(Integer.parseInt(oid), price, etMobilePhone.getText(), new Payment.AliPayCallBackListener() {
                        @Override
                        public void payCallBack(boolean success, int movieId) {
                            // Only a successful Alipay result opens the ticket screen for this
                            // order; a failed one leaves the screen as it is.
                            if (success) {
                                Intent intent = new Intent(OrderDetailsActivity.this, MyMovieTicketsActivity.class);
                                intent.putExtra("oid", oid);
                                startActivity(intent);
                            }
                        }
                    });

                }
            } else {
                Toast.makeText(this, "订单已过期", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_share) {
            LoadingDialog.alertDialogCallback(this, "提示", "订单取消座位将被释放,确认删除该订单么？", "确认", "取消", new LoadingDialog.CallbackListener() {

                @Override
                public void callback(int which) {
                    // which == 1 is the "确认" (confirm) button; any other choice keeps the order.
                    if (which == 1) {
                        cencelOrder();
                    }
                }
            });
        } else if (v.getId() == R.id.new_back) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing order-list instance to the front and
            // clears the activities above it, this one included.
            Intent intent = new Intent(this, MyMovieOrderListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tag", -1);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // type 1 asks before cancelling and keeps the screen (and its dialog) open; type 2
            // closes directly.
            if (type == 1) {
                LoadingDialog.alertDialogCallback(this, "提示", "订单取消后将无法恢复,确认删除该订单么？", "确认", "取消", new LoadingDialog.CallbackListener() {

                    @Override
                    public void callback(int which) {
                        if (which == 1) {
                            cencelOrder();
                        }
                    }
                });
                // Returning true consumes the key, so the default back handling does not run for
                // type 1.
                return true;
            } else if (type == 2) {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent means no payment result was returned, so nothing happens.
        if (data != null) {
            String errMsg = "";
            Bundle bundle = data.getExtras();
            // The result is expected to carry an "xml" byte array, which is decoded and checked by
            // MCUnionpay.
            byte[] xml = bundle.getByteArray("xml");
            try {
                // UTF-8 is a charset every JVM must support, so the catch only exists to satisfy
                // the checked exception.
                String xmlString = new String(xml, "utf-8");
                MCUnionpay unionpay = new MCUnionpay();
                // A true result opens the ticket screen for this order; false leaves the user on
                // this screen.
                boolean result = unionpay.payCallBackHelper(xmlString, errMsg);
                if (result) {
                    Intent intent = new Intent();
                    intent.setClass(this, MyMovieTicketsActivity.class);
                    intent.putExtra("oid", oid);
                    startActivity(intent);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
