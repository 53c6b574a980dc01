/*
 * Runs the "more" screen: a pull-to-refresh list whose single row is drawn by MoreAdapter from one
 * server JSON object, plus the click handling for every entry in that row. After the activity is
 * created it finds its views, installs the adapter with an empty placeholder object and posts a
 * GET_MORE request; the reply comes back through the handler to getResult, which replaces the
 * list's contents and redraws. Check-in tries the indoor locator first, falls back to Baidu
 * location, builds request parameters from whichever fix arrived, and posts a REGISRATION request
 * whose reply becomes a dialog or a toast. Location results travel from the callbacks to
 * checkCoordinate through shared fields.
 */
package com.brinotra.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.brinotra.activity.HandlerFragment;
import com.brinotra.activity.R;
import com.brinotra.activity.mall.MallGameActivity;
import com.brinotra.activity.mall.MallIntroductionActivity;
import com.brinotra.activity.mall.MallNotificationListActivity;
import com.brinotra.activity.mall.MallQAActivity;
import com.brinotra.activity.user.AboutActivity_v2;
import com.brinotra.activity.user.LoginActivity;
import com.brinotra.activity.user.MyCouponsDetailsActivityV2;
import com.brinotra.location.BaiduLocationAPI;
import com.brinotra.location.BrinotraLocationV2;
import com.brinotra.updateapp.UpdateAPP;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.webview.HelpWebViewActivity;
import com.brinotra.widget.LoadingDialog;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase;
import com.brinotra.widget.pull.PullToRefreshListView;
import com.garvotro.api.entity.WPCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends HandlerFragment implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener {

    private View view;
    private List<JSONObject> mList;
    private MoreAdapter mAdapter;
    private LoadingView mLoadingView;
    private PullToRefreshListView mPullToRefreshListView;
    public ListView mlistView;
    Intent intent;
    TextView more_notice_count_v2;
    TextView more_version_content_v2;
    TextView more_version_count_v2;
    TextView more_feedback_count_v2;

    private TextView title;
    private LinearLayout back;
    private Activity mActivity;
    /**
     * Message codes passed to postData and matched in getResult; the two must stay distinct so
     * replies reach the right branch.
     */
    private final static int GET_MORE = 1;
    private final int REGISRATION = 2;// 签到

    @Override
    public void getResult(Message msg) {
        switch (msg.what) {
            case GET_MORE:
                // The refresh indicator is stopped before parsing, so it stops even when the body
                // is not valid JSON.
                mPullToRefreshListView.onRefreshComplete();
                isRefresh = false;
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
                    // Only a result of 1 replaces the data; -1 turns the loading view out of its
                    // loading state, and any other value changes nothing more.
                    int m = CheckCallback.checkHttpResult(mActivity, jsonObject);

                    if (m == 1) {
                        mLoadingView.setVisibility(View.GONE);
                        // Clearing then adding keeps exactly one object, so the list shows one
                        // row; the list instance must stay the same because the adapter holds it.
                        mList.removeAll(mList);
                        mList.add(jsonObject);

                        mAdapter.notifyDataSetChanged();
                    } else if (m == -1) {
                        // The loading view's fail click listener, set in setupViews, calls
                        // getMoreList again.
                        mLoadingView.setShowLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLoadingView.setShowLoading(false);
                }
                break;
            case REGISRATION:
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("str"));
                    int m = CheckCallback.checkHttpResult(mActivity, jsonObject);
                    if (m == 1) {
                        // A "tid" above zero offers a dialog whose button opens that coupon's
                        // details; otherwise the server text in "r" is only toasted. It is final
                        // so the anonymous callback can capture it.
                        final int tid = jsonObject.optInt("tid");
                        String strMsg = jsonObject.optString("r");
                        if (tid > 0) {
                            LoadingDialog.alertDialogCallback(mActivity, "提示", strMsg, "立即查看", new LoadingDialog.CallbackListener() {
                                @Override
                                public void callback(int type) {
                                    Intent intent = new Intent(mActivity, MyCouponsDetailsActivityV2.class);
                                    intent.putExtra("tid", tid);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            Toast.makeText(mActivity,
                                    strMsg, Toast.LENGTH_LONG).show();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cached because the location and dialog callbacks use it later.
        mActivity = getActivity();
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.main_more, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupViews must run first since setMoreAdapter uses mlistView, and the adapter must
        // exist before the GET_MORE reply reaches getResult.
        setupViews();
        setMoreAdapter();
        getMoreList();
    }

    public void setupViews() {
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingpage);
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMoreList();
            }
        });
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // The adapter goes on the inner ListView that the pull-to-refresh wrapper contains.
        mlistView = mPullToRefreshListView.getRefreshableView();
        back = (LinearLayout) view.findViewById(R.id.new_back);
        title = (TextView) view.findViewById(R.id.text);
        title.setText("更多");
        // INVISIBLE hides the back button while keeping its layout space.
        back.setVisibility(View.INVISIBLE);
        mPullToRefreshListView.setOnRefreshListener(this);
    }

    private void setMoreAdapter() {
        mList = new ArrayList<JSONObject>();
        mAdapter = new MoreAdapter(mActivity, mList, this);
        mlistView.setAdapter(mAdapter);

        // The empty placeholder lets the row draw at once; with every flag reading 0 only the
        // ungated entries appear until the server reply arrives.
        mList.add(new JSONObject());
        mAdapter.notifyDataSetChanged();
    }

    private boolean isRefresh = false;

    private void getMoreList() {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        // The request carries no parameters; its reply is delivered to the handler under GET_MORE.
        WebAPI.getInstance(mActivity).postData(GET_MORE, handler, "http://api.shopping.example/Mall/GetMoreInfo", list);
    }

    /**
     * x and y hold the indoor fix, lat and lng the Baidu fix; sid is only given a value inside
     * checkCoordinate, where null or empty becomes "0".
     */
    private double x;
    private double y;
    private double lat;
    private double lng;
    private String sid;
    private boolean isIndoor = false;
    private boolean isBadu = false;

    private void checkin() {
        // Both flags are reset on each check-in so an earlier success cannot decide this attempt's
        // parameters.
        isIndoor = false;
        isBadu = false;
        // When the indoor locator is usable it is tried first; stopping it on the first callback
        // limits each attempt to one fix.
        if (Common.isLocation(mActivity)) {
            BrinotraLocationV2.getInstance().requestLocation(new BrinotraLocationV2.BrinotraLocationV2Listener() {
                @Override
                public void onReceiveLocation(WPCoordinate loc) {
                    BrinotraLocationV2.getInstance().stopLocation();
                    if (loc != null) {
                        isIndoor = true;
                        x = loc.x;
                        y = loc.y;
                        List<BasicNameValuePair> list = checkCoordinate();
                        WebAPI.getInstance(mActivity).postData(REGISRATION, handler, "http://api.shopping.example/mall/Checkin", list);
                    } else {
                        // A null indoor fix falls back to Baidu location.
                        locateBaidu();
                    }
                }
            });
        } else {
            locateBaidu();
        }
    }

    private void locateBaidu() {
        // Without a connection nothing is requested and nothing is shown.
        if (Common.isConnect(mActivity)) {
            final BaiduLocationAPI api = BaiduLocationAPI.getInstance(mActivity);
            api.requestLocationInfo(new BaiduLocationAPI.SuccessLocationListenner() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    api.stop();
                    // A fix counts only when it also carries a city; otherwise the user is told
                    // check-in failed.
                    if (location != null && location.getCity() != null) {
                        isBadu = true;
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                        List<BasicNameValuePair> list = checkCoordinate();

                        WebAPI.getInstance(mActivity).postData(REGISRATION, handler, "http://api.shopping.example/mall/Checkin", list);
                    } else {
                        Toast.makeText(mActivity, "定位失败，无法签到。请重试...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

    }

    /**
     * The indoor fix wins over Baidu. Indoor sends im "1" with x and y and zero lat and lng; Baidu
     * sends im "0" with lat and lng, e.g. lat 31.2 and lng 121.5 give lng "121.5", lat "31.2", x
     * "0", y "0", sid "0". With neither flag set it toasts and returns an empty list.
     */
    private List<BasicNameValuePair> checkCoordinate() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (isIndoor) {
            if (sid == null || "".equals(sid)) {
                sid = "0";
            }
            params.add(new BasicNameValuePair("sid", sid));
            params.add(new BasicNameValuePair("im", "1"));
            params.add(new BasicNameValuePair("x", x + ""));
            params.add(new BasicNameValuePair("y", y + ""));
            params.add(new BasicNameValuePair("lng", "0"));
            params.add(new BasicNameValuePair("lat", "0"));
        } else if (isBadu) {
            params.add(new BasicNameValuePair("im", "0"));
            params.add(new BasicNameValuePair("lng", lng + ""));
            params.add(new BasicNameValuePair("lat", lat + ""));
            params.add(new BasicNameValuePair("x", "0"));
            params.add(new BasicNameValuePair("y", "0"));
            params.add(new BasicNameValuePair("sid", "0"));
        } else {
            Toast.makeText(mActivity, "定位失败请重新定位", Toast.LENGTH_LONG).show();
        }

        return params;
    }

    @Override
    public void onRefresh() {
        // Marks a pull-to-refresh in progress; any GET_MORE response clears it.
        isRefresh = true;
        // A pull reloads with the same request as the first load.
        getMoreList();
    }

    @Override
    public void onClick(View v) {
        // The ids come from the adapter's row, which registers this fragment as listener for each
        // clickable entry.
        if (v.getId() == R.id.more_notice_layout_v2) {
            intent = new Intent(mActivity, MallNotificationListActivity.class);
            // The badge is hidden before the notification list opens.
            more_notice_count_v2 = (TextView) view.findViewById(R.id.more_notice_count_v2);
            more_notice_count_v2.setVisibility(View.GONE);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.more_local_layout_v2) {
            // Check-in, games and feedback send a user who is not logged in to LoginActivity
            // instead.
            if (!UserUtil.isLogin(mActivity, false)) {
                intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else {
                checkin();
            }
        } else if (v.getId() == R.id.more_game_layout_v2) {
            if (!UserUtil.isLogin(mActivity, false)) {
                intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else {
                intent = new Intent(mActivity, MallGameActivity.class);
                mActivity.startActivity(intent);
            }
        } else if (v.getId() == R.id.more_help_layout_v2) {
            intent = new Intent(mActivity, HelpWebViewActivity.class);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.more_share_layout_v2) {
            intent = new Intent(mActivity, ShareAppAcitivity_v2.class);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.more_feedback_layout_v2) {
            if (!UserUtil.isLogin(mActivity, false)) {
                intent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            } else {
                intent = new Intent(mActivity, MallQAActivity.class);
                more_feedback_count_v2 = (TextView) view.findViewById(R.id.more_feedback_count_v2);
                more_feedback_count_v2.setVisibility(View.GONE);
                mActivity.startActivity(intent);
            }
        } else if (v.getId() == R.id.more_introduce_layout_v2) {
            intent = new Intent(mActivity, MallIntroductionActivity.class);
            mActivity.startActivity(intent);
        } else if (v.getId() == R.id.more_version_layout_v2) {
            // These lookups search inside the clicked version row; when the update check reports
            // no update, the row's text is reset and its badge hidden.
            more_version_content_v2 = (TextView) v.findViewById(R.id.more_version_content_v2);
            more_version_count_v2 = (TextView) v.findViewById(R.id.more_version_count_v2);
            UpdateAPP app = new UpdateAPP(mActivity);
            app.appUpdate(new UpdateAPP.CheckCode() {
                @Override
                public void noUpdate() {
                    more_version_content_v2.setText("已是最新版本");
                    more_version_count_v2.setVisibility(View.GONE);
                }
            });
        } else if (v.getId() == R.id.more_about_layout_v2) {
            intent = new Intent(mActivity, AboutActivity_v2.class);
            mActivity.startActivity(intent);
        }
    }
}
