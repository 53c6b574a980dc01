/*
 * Shows a paged list of shops with filter controls, pull-to-refresh and load-more on scroll.
 * Filter state is split between fields (iQgf, isIndoor, floorId, indoorcf, keywords, indoor
 * coordinates) and view tags: the sort code on txt_Sequence, the floor ID on txt_floor, the
 * category ID on txt_category and "0"/"1" on btnFav. getShopList reads all of these into POST
 * parameters, and getResult handles the replies by the request codes GET_SHOPLIST,
 * GET_MALLFLOORLIST and GET_CATEGORY. Each filter change goes through searchShopList, which resets
 * to page 1; scrolling onto the footer asks for the next page. An indoor location fix adds
 * coordinates and a floor, and can show a banner that switches the list to distance order.
 */
package com.brinotra.activity.shop;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.HandlerActivity;
import com.brinotra.activity.R;
import com.brinotra.activity.search.SearchActivity;
import com.brinotra.entity.ShopCategoryDict;
import com.brinotra.location.BrinotraLocationV2;
import com.brinotra.util.CheckCallback;
import com.brinotra.util.Common;
import com.brinotra.util.UserUtil;
import com.brinotra.util.WebAPI;
import com.brinotra.widget.LoadingView;
import com.brinotra.widget.pull.PullToRefreshBase;
import com.brinotra.widget.pull.PullToRefreshListView;
import com.garvotro.api.entity.WPCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListActivity extends HandlerActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener, AbsListView.OnScrollListener, RadioGroup.OnCheckedChangeListener {
    /**
     * getShopList posts to the same address as a literal string and does not read this field, so
     * changing only this field does not change the request.
     */
    public String SHOPLIST_APIURL = "http://api.shopguide.example/shop/GetList_V2";

    public LinearLayout btnGoBack;

    public LinearLayout searchRight;
    private TextView searchRightText;

    public ImageView btnFav;
    public LinearLayout btnFavLin;

    public LinearLayout btnQuerySequence;

    public LinearLayout btnQueryfloor;

    public LinearLayout btnQuerycategory;

    public ListView mList;

    public PullToRefreshListView pullListView;
    public ShopListAdapter mAdapter;

    public List<JSONObject> mData;

    public View listview_footer;
    public View listview_footer_loading;
    public View listview_footer_nodata;

    /**
     * One-based page number sent as "pi". It is reset to 1 by searchShopList and onRefresh and
     * raised by one in onScrollStateChanged; page 1 replaces the list, while later pages are
     * appended to it.
     */
    public int pageIndex = 1;
    /**
     * Sent as "ps" with every list request.
     */
    public int pageSize = 10;
    public TextView txt_Sequence;// 排序txt
    public TextView txt_floor;// 当前楼层txt
    public TextView txt_category;// 商家分类txt
    public TextView searchTxt;
    private ImageView btnVoice;
    public ImageView imgSequence;

    public String keywords;
    /**
     * Favorites filter sent as "gf": 1 while the star is selected and 0 otherwise. It is always
     * changed together with btnFav's "0"/"1" tag and its star drawable.
     */
    public int iQgf = 0;
    /**
     * Sent as "im". It becomes 1 when the user accepts the indoor banner or when a location fix
     * arrives after distance sort was picked, and goes back to 0 when any other sort is chosen.
     */
    public int isIndoor = 0;
    private int indoorBuilding;
    /**
     * Floor from the last location fix, as a string. It is sent as "cf" only when not empty, and
     * setIndoorFloor matches it against floor IDs.
     */
    public String indoorcf = "";
    /**
     * Display name of the chosen floor. It is shown in txt_floor and passed to the map screen as
     * "floorname".
     */
    public String iSearchFloor = "";
    /**
     * ID of the chosen floor, sent as "f". The synthetic all-floors row (ID -99) sets it to ""
     * instead.
     */
    private String floorId = "";

    /**
     * True while a pull-to-refresh is in progress. getShopList then shows the footer spinner
     * instead of the full loading view, and getResult clears the old rows and ends the refresh
     * gesture.
     */
    public boolean isRefresh = false;
    /**
     * Request codes passed to WebAPI.postData; getResult switches on msg.what to tell the replies
     * apart.
     */
    public final int GET_SHOPLIST = 0;
    public final int GET_MALLFLOORLIST = 1;
    public final int GET_CATEGORY = 2;

    public View shopSequenceCon;

    private FrameLayout fra;
    private ImageView triangle;
    private RelativeLayout indoorRel;
    private ImageView indoorCancel;
    private TextView indoorFloor;
    public RadioGroup rdSequence;

    public View shopcategoryCon;
    public View shopfloorCon;
    public ListView mListViewFloor;
    private LinearLayout floor_item;
    public ListView mListViewCategory;
    private TextView starAll;
    private View starNoData;

    public ShopFloorAdapter floorAdapter;

    public JSONArray mfloorData;

    ShopCategoryDict dict = null;
    ShopCategoryAdapter subcategoryAdapter = null;
    int selectSubCategoryIndex = 0;

    private LoadingView mLoadingView;

    /**
     * Parses the JSON string stored under "str" in the message bundle and routes it by request
     * code: shop pages go into mData, floors into mfloorData, and categories into a new category
     * adapter.
     */
    @Override
    public void getResult(Message msg) {
        Bundle bd = msg.getData();
        switch (msg.what) {
            case GET_SHOPLIST:
                JSONObject jObj;
                try {
                    jObj = new JSONObject(bd.getString("str"));
                    // CheckCallback returns the status that picks the branch below. 1 means rows
                    // under "d" can be used, -1 drops the loading state, and -2 shows the server's
                    // message; any other value only ends a pending refresh.
                    int m = CheckCallback.checkHttpResult(this, jObj);
                    // Total count from field "c"; it stays 0 when the field is absent.
                    datasize = jObj.optInt("c");
                    if (m == 1) {
                        mLoadingView.setVisibility(View.GONE);
                        JSONArray listData = jObj.getJSONArray("d");
                        // A first page or a refresh replaces the rows instead of appending. For
                        // example, with 20 rows shown, a refresh returning 10 leaves 10, while
                        // page 3 returning 10 makes 30.
                        if (isRefresh || pageIndex == 1) {
                            pullListView.onRefreshComplete();
                            isRefresh = false;
                            // Empties the list in place. The adapter was built on this same list
                            // object, so mData must not be reassigned here.
                            mData.removeAll(mData);
                            mAdapter.notifyDataSetChanged();
                        }
                        if (listData.length() > 0) {
                            for (int i = 0; i < listData.length(); i++) {
                                mData.add(listData.getJSONObject(i));
                            }
                            if (pageIndex == 1) {
                                // Turning stack-from-bottom on and straight off makes the ListView
                                // lay out again, so a fresh first page starts at its top instead
                                // of at the old scroll offset.
                                if (!mList.isStackFromBottom()) {
                                    mList.setStackFromBottom(true);
                                }
                                mList.setStackFromBottom(false);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else if (pageIndex == 1) {
                            if (btnFav.getTag().toString().equals("1")) {
                                starNoData.setVisibility(View.VISIBLE);
                            } else {
                                starNoData.setVisibility(View.GONE);
                                mLoadingView.setNoData();
                            }
                        }
                        // After every successful reply the footer switches to its no-more-data
                        // row, whether or not a full page arrived.
                        showFooterLoading(false);
                    } else if (m == -1) {
                        mLoadingView.setShowLoading(false);
                    } else if (m == -2) {
                        mLoadingView.setMessage(CheckCallback.getMessage(this, jObj));
                    }
                    // Failed replies must still end the pull gesture, or the refresh header would
                    // stay open.
                    if (m != 1 && isRefresh) {
                        pullListView.onRefreshComplete();
                        isRefresh = false;
                    }
                } catch (JSONException e) {
                    // On a reply that cannot be parsed, the loading indicator is turned off and
                    // the list is left as it was.
                    e.printStackTrace();
                    mLoadingView.setShowLoading(false);
                }
                break;
            case GET_MALLFLOORLIST:// 获取楼层信息
                try {
                    // The floor list is read only when "m" is 1. mfloorData is never cleared here,
                    // so this request is expected once per screen, from onCreate.
                    jObj = new JSONObject(bd.getString("str"));
                    boolean success = jObj.getInt("m") == 1 ? true : false;
                    if (success) {
                        JSONArray listData = jObj.getJSONArray("d");
                        if (listData.length() > 0) {
                            // A synthetic "全部" (all) row with ID -99 goes first. The floor click
                            // handler and getShopList treat -99 as "no floor filter".
                            JSONObject allFloor = new JSONObject();
                            allFloor.put("ID", -99);
                            allFloor.put("Name", "全部");
                            allFloor.put("Tag", "");
                            mfloorData.put(allFloor);
                            for (int i = 0; i < listData.length(); i++) {
                                boolean IsHavePark = listData.getJSONObject(i).optBoolean("IsHavePark");
                                // Floors flagged IsHavePark are left out, so parking levels are
                                // not offered as shop floors.
                                if (!IsHavePark) {// 停车场
                                    mfloorData.put(listData.get(i));
                                }

                            }
                            floorAdapter.notifyDataSetChanged();
                            // The location fix may have arrived before the floor list, so matching
                            // for the indoor banner is tried again now that the floors are known.
                            setIndoorFloor();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GET_CATEGORY:
                final JSONArray jsonArray;
                try {
                    JSONObject jsonObject = new JSONObject(bd.getString("str"));
                    boolean isSuccess = jsonObject.getInt("m") == 1 ? true : false;
                    if (isSuccess) {
                        // Categories come from "c" of a reply whose "m" is 1, and each reply
                        // builds a fresh adapter.
                        jsonArray = jsonObject.getJSONArray("c");
                        initACategory(jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Track which of the three dropdown labels shows an up arrow. The onClick handlers keep at
     * most one of them true and reset the other two.
     */
    private boolean isFloor = false;
    private boolean isSequence = false;
    private boolean isCategory = false;

    /**
     * The order matters: views must exist before listeners are attached, and both adapters must be
     * created before getResult can write into mData or mfloorData. The floor and category requests
     * run once per creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_shoplist);
        Intent intent = getIntent();
        iSearchFloor = intent.getStringExtra("floorname");
        floorId = intent.getStringExtra("floor");
        setupViews();
        setOnClickListener();
        getMallFloorList();
        getCategoryInfo();
        setFloorAdapter();
        setAdapter();
        // A floor passed in by the caller is preselected, with its name as text and its ID as tag,
        // so the first request already filters by it. A missing name is normalised to "".
        if (iSearchFloor != null && !iSearchFloor.equals("")) {
            txt_floor.setText(iSearchFloor);
            txt_floor.setTag(floorId);
        } else {
            iSearchFloor = "";
        }
        keywords = intent.getStringExtra("keywords");

        Common.println("keywords::::::::::::::::::::::::::::::" + keywords);
        // Both branches load the list. Only the branch without keywords also starts indoor
        // location, and with isWifiDialog still false a fix there only offers the floor banner.
        if (!TextUtils.isEmpty(keywords)) {
            getShopList();
        } else {
            getShopList();
            searchShopByIndoorLocation();
        }

    }

    private void setupViews() {
        mLoadingView = (LoadingView) findViewById(R.id.loadingpage);
        // The retry tap on a failed load runs the full search again from page 1.
        mLoadingView.setOnLoadFailClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchShopList();
            }
        });
        findViewById(R.id.red_line).setVisibility(View.GONE);
        triangle = (ImageView) findViewById(R.id.triangle);
        fra = (FrameLayout) findViewById(R.id.fra);

        indoorRel = (RelativeLayout) findViewById(R.id.indoor_rel);
        indoorFloor = (TextView) findViewById(R.id.indoor_floor);
        indoorCancel = (ImageView) findViewById(R.id.indoor_cancel);

        btnFav = (ImageView) findViewById(R.id.shoplist_btnFav);
        btnFavLin = (LinearLayout) findViewById(R.id.shoplist_btnFav_lin);

        imgSequence = (ImageView) findViewById(R.id.txt_sequence_img);
        txt_Sequence = (TextView) findViewById(R.id.txt_sequence);
        shopSequenceCon = findViewById(R.id.shoplist_shopsequencecon);
        rdSequence = (RadioGroup) findViewById(R.id.rdSequenceGroup);
        btnQuerySequence = (LinearLayout) findViewById(R.id.shoplist_sequencecon);
        // An alpha of 80 out of 255 makes the dropdown backdrops semi-transparent.
        findViewById(R.id.sequence_item).getBackground().setAlpha(80);

        txt_floor = (TextView) findViewById(R.id.txt_floor);
        btnQueryfloor = (LinearLayout) findViewById(R.id.shoplist_searchfloorcon);
        shopfloorCon = findViewById(R.id.shoplist_shopfloorcon);
        mListViewFloor = (ListView) findViewById(R.id.shopfloor);
        floor_item = (LinearLayout) findViewById(R.id.floor_items);
        floor_item.getBackground().setAlpha(80);
        txt_category = (TextView) findViewById(R.id.txt_category);
        shopcategoryCon = findViewById(R.id.shoplist_shopcategorycon);
        shopcategoryCon.setVisibility(View.GONE);
        findViewById(R.id.category_item).getBackground().setAlpha(80);
        mListViewCategory = (ListView) findViewById(R.id.shopcategory);
        searchTxt = (TextView) findViewById(R.id.new_text);
        searchTxt.setHint("搜索商家或品牌名称...");
        btnGoBack = (LinearLayout) findViewById(R.id.new_back);
        btnVoice = (ImageView) findViewById(R.id.new_voice);
        searchRight = (LinearLayout) findViewById(R.id.search_right);
        searchRight.setVisibility(View.VISIBLE);
        searchRightText = (TextView) findViewById(R.id.search_right_text);
        searchRightText.setText("地图");

        starNoData = findViewById(R.id.star_no_data);
        starAll = (TextView) findViewById(R.id.star_all);
        starAll.setText("查看全部品牌");

        btnQuerycategory = (LinearLayout) findViewById(R.id.shoplist_btncategory);
        // The footer is a separate list row added as non-selectable. onScrollStateChanged counts
        // it as the position right after the last shop.
        listview_footer = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        listview_footer_loading = listview_footer.findViewById(R.id.listview_footer_loadmoredata);
        listview_footer_nodata = listview_footer.findViewById(R.id.listview_footer_nomoredata);

        // Only the load-more and no-more-data parts of the footer are used; the round footer is
        // hidden.
        listview_footer.findViewById(R.id.listview_footer_roundfooter).setVisibility(View.GONE);

        pullListView = (PullToRefreshListView) findViewById(R.id.shoplist_list);
        mList = pullListView.getRefreshableView();
        mList.addFooterView(listview_footer, null, false);

    }

    private void setOnClickListener() {
        mList.setOnScrollListener(this);
        pullListView.setOnRefreshListener(this);

        searchRight.setOnClickListener(this);
        btnGoBack.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnQuerycategory.setOnClickListener(this);
        searchTxt.setOnClickListener(this);
        shopcategoryCon.setOnClickListener(this);
        btnQuerySequence.setOnClickListener(this);
        shopSequenceCon.setOnClickListener(this);
        rdSequence.setOnCheckedChangeListener(this);
        btnQueryfloor.setOnClickListener(this);
        btnFavLin.setOnClickListener(this);
        shopfloorCon.setOnClickListener(this);
        starAll.setOnClickListener(this);
        // A null listener still marks the panel clickable, so taps on it are taken by the panel
        // and do not reach the list beneath.
        starNoData.setOnClickListener(null);

        indoorRel.setOnClickListener(this);
        indoorCancel.setOnClickListener(this);
    }

    private void setAdapter() {
        // The adapter keeps this same list. getResult and onActivityResult change it in place and
        // then call notifyDataSetChanged.
        mData = new ArrayList<JSONObject>();

        mAdapter = new ShopListAdapter(ShopListActivity.this, mData);
        mList.setAdapter(mAdapter);

        // ListView的点击事件
        mList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, final int arg2, long arg3) {
                // If the row has no "id", the details screen is opened with shop ID 0.
                int shopID = 0;
                try {
                    shopID = mData.get(arg2).getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(ShopListActivity.this,
                        ShopDetailsActivity_v2.class);
                intent.putExtra("sid", shopID);
                // Request code 5 makes onActivityResult apply the like change made on the details
                // screen to this row.
                startActivityForResult(intent, 5);
            }
        });
    }

    private void setFloorAdapter() {
        mfloorData = new JSONArray();
        floorAdapter = new ShopFloorAdapter(
                ShopListActivity.this, mfloorData, R.layout.common_shopfloor_item);
        mListViewFloor.setAdapter(floorAdapter);
        mListViewFloor.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                try {
                    JSONObject floormodel = mfloorData.getJSONObject(arg2);
                    shopfloorCon.setVisibility(View.GONE);
                    // The ID is read with getString, so the numeric -99 of the synthetic row comes
                    // back as "-99". The tag holds the ID and the text holds the name.
                    txt_floor.setTag(floormodel.getString("ID"));
                    txt_floor.setText(floormodel.getString("Name"));
                    iSearchFloor = floormodel.getString("Name");
                    // Picking "all" clears floorId, and getShopList also leaves out "f" while the
                    // tag is "-99".
                    if (!floormodel.getString("ID").equals("-99")) {
                        floorId = floormodel.getString("ID");
                    } else {
                        floorId = "";
                    }
                    searchShopList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initACategory(final JSONArray jsonArray) {
        final ShopCategoryAdapter categoryAdapter = new ShopCategoryAdapter(
                this, jsonArray, R.layout.shopcategory_item, 0);
        mListViewCategory.setAdapter(categoryAdapter);
        mListViewCategory.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                shopcategoryCon.setVisibility(View.GONE);

                JSONObject jsonObject = jsonArray.optJSONObject(position);
                Common.println("jsonObject" + jsonObject);
                // The category ID goes into the label's tag, where getShopList reads it as "c",
                // and the display name goes into the label text.
                txt_category.setTag(jsonObject.optString("cid"));
                txt_category.setText(jsonObject.optString("val"));
                searchShopList();
                // The checked row is updated after the search starts, and the redraw only moves
                // the check mark.
                categoryAdapter.setChecked(position);
                categoryAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Maps each sort radio button to a label and a sort code from "1" to "9", stored as
     * txt_Sequence's tag and sent as "o". An ID not listed leaves both as "", and "" is then sent.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String _txt = "";
        String tag = "";
        if (checkedId == R.id.sq_default) {
            _txt = "默认排序";
            tag = "1";
        } else if (checkedId == R.id.sq_distance_asc) {
            _txt = "距离较近的商户";
            tag = "2";
        } else if (checkedId == R.id.sq_comment_desc) {
            _txt = "评价较高的商户";
            tag = "3";
        } else if (checkedId == R.id.sq_like_desc) {
            _txt = "最受欢迎的商户";
            tag = "4";
        } else if (checkedId == R.id.sq_discount_desc) {
            _txt = "有优惠/打折/促销的商户优先";
            tag = "5";
        } else if (checkedId == R.id.sq_hav_group) {
            _txt = "有团购的商户优先";
            tag = "6";
        } else if (checkedId == R.id.sq_hav_vipcard) {
            _txt = "有会员卡的商户优先";
            tag = "7";
        } else if (checkedId == R.id.sq_shopname_asc) {
            _txt = "名称a~z";
            tag = "8";
        } else if (checkedId == R.id.sq_shopname_desc) {
            _txt = "名称z~a";
            tag = "9";
        }
        txt_Sequence.setText(_txt);
        txt_Sequence.setTag(tag);
        shopSequenceCon.setVisibility(View.GONE);

        // Distance sort does not search at once. It asks for a location with isWifiDialog set, and
        // the list reloads with isIndoor 1 only when a non-null fix arrives; if Common.isLocation
        // is false, no search runs.
        if (tag.equals("2")) {
            isWifiDialog = true;
            searchShopByIndoorLocation();
        } else {
            isIndoor = 0;
            searchShopList();
        }
    }

    /**
     * 当查询条件发生变化时，重新查找列表数据
     */
    private void searchShopList() {
        // The favorites no-data panel is visible only after an empty favorites result. Leaving it
        // clears the favorites filter, so this search covers all shops.
        if (starNoData.getVisibility() == View.VISIBLE) {
            starNoData.setVisibility(View.GONE);
            btnFav.setBackgroundResource(R.drawable.ic_red_star_default);
            iQgf = 0;
            btnFav.setTag("0");
        }
        isCategory = false;
        isFloor = false;
        isSequence = false;

        setViewDrawableRight(txt_category, -1);
        setViewDrawableRight(txt_floor, -1);
        setViewDrawableRight(txt_Sequence, -1);
        // Each filter change starts again from the first page.
        pageIndex = 1;
        getShopList();
    }

    /**
     * 是否显示加载更多数据footer
     * 
     * @param show
     */
    public void showFooterLoading(boolean show) {
        // The footer itself always stays visible; only which of its two rows shows changes.
        listview_footer.setVisibility(View.VISIBLE);
        if (show) {
            listview_footer_loading.setVisibility(View.VISIBLE);
            listview_footer_nodata.setVisibility(View.GONE);
        } else {
            listview_footer_loading.setVisibility(View.GONE);
            listview_footer_nodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏所有弹出选择框
     * 
     * @return boolean
     */
    public boolean hideAllAlertCon() {
        // Returns whether any dropdown was on screen before all three are hidden. isShown also
        // needs every ancestor to be visible.
        boolean hasShown = false;
        if (shopfloorCon.isShown() || shopcategoryCon.isShown() || shopSequenceCon.isShown()) {
            hasShown = true;
        }
        shopfloorCon.setVisibility(View.GONE);
        shopcategoryCon.setVisibility(View.GONE);
        shopSequenceCon.setVisibility(View.GONE);
        return hasShown;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean eventRes;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open dropdown and resets the arrows, consuming the key. Only when
            // none was open does the default handling run.
            eventRes = hideAllAlertCon();
            if (eventRes) {
                isCategory = false;
                isFloor = false;
                isSequence = false;

                setViewDrawableRight(txt_category, -1);
                setViewDrawableRight(txt_floor, -1);
                setViewDrawableRight(txt_Sequence, -1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_back) {
            finish();
        } else if (v.getId() == R.id.search_right) {
            // Opens the map with the current floor choice. FLAG_ACTIVITY_CLEAR_TOP reuses an
            // existing map screen already in the back stack.
            Intent intent = new Intent(this, ShopListMapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("floor", floorId);
            intent.putExtra("floorname", iSearchFloor);
            startActivity(intent);
        } else if (v.getId() == R.id.new_voice) {
            // Voice search opens the same search screen as the text box, with "speak" set to
            // "open". Request code 1 gets no handling in this class's onActivityResult.
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("str", searchTxt.getText().toString());
            intent.putExtra("hint", "搜索商家或品牌名称...");
            intent.putExtra("speak", "open");
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.new_text) {
            hideAllAlertCon();
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("str", searchTxt.getText().toString());
            intent.putExtra("hint", "搜索商家或品牌名称...");
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.shoplist_btncategory) {
            // Opening one dropdown turns the other two arrows down. The arrow flag and the panel's
            // visibility are toggled separately.
            setViewDrawableRight(txt_Sequence, -1);
            isSequence = false;
            setViewDrawableRight(txt_floor, -1);
            isFloor = false;
            if (!isCategory) {
                setViewDrawableRight(txt_category, 1);
                isCategory = true;
            } else {
                setViewDrawableRight(txt_category, -1);
                isCategory = false;
            }
            if (!shopcategoryCon.isShown()) {
                hideAllAlertCon();
                shopcategoryCon.setVisibility(View.VISIBLE);
            } else {
                shopcategoryCon.setVisibility(View.GONE);
            }

        } else if (v.getId() == R.id.shoplist_btnFav_lin) {

            isCategory = false;
            isFloor = false;
            isSequence = false;

            setViewDrawableRight(txt_category, -1);
            setViewDrawableRight(txt_floor, -1);
            setViewDrawableRight(txt_Sequence, -1);

            // The favorites toggle works only for a logged-in user; otherwise the tap just resets
            // the arrows.
            if (UserUtil.isLogin(this)) {
                if (btnFav.getTag().toString().equals("0")) {// 未选择
                    btnFav.setBackgroundResource(R.drawable.ic_red_star_pressed);
                    iQgf = 1;
                    btnFav.setTag("1");
                } else {// 已选择，取消
                    btnFav.setBackgroundResource(R.drawable.ic_red_star_default);
                    iQgf = 0;
                    btnFav.setTag("0");
                }
                hideAllAlertCon();
                searchShopList();// 查找
            }

        } else if (v.getId() == R.id.star_all) {
            // "View all brands" from the empty favorites panel turns the favorites filter off and
            // searches again.
            btnFav.setBackgroundResource(R.drawable.ic_red_star_default);
            iQgf = 0;
            btnFav.setTag("0");
            hideAllAlertCon();
            searchShopList();// 查找
        } else if (v.getId() == R.id.shoplist_sequencecon) {
            setViewDrawableRight(txt_category, -1);
            isCategory = false;
            setViewDrawableRight(txt_floor, -1);
            isFloor = false;
            if (!isSequence) {
                setViewDrawableRight(txt_Sequence, 1);
                isSequence = true;
            } else {
                setViewDrawableRight(txt_Sequence, -1);
                isSequence = false;
            }
            if (shopSequenceCon.isShown()) {
                shopSequenceCon.setVisibility(View.GONE);
            } else {
                hideAllAlertCon();
                shopSequenceCon.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.shoplist_searchfloorcon) {
            setViewDrawableRight(txt_Sequence, -1);
            isSequence = false;
            setViewDrawableRight(txt_category, -1);
            isCategory = false;
            if (!isFloor) {
                setViewDrawableRight(txt_floor, 1);
                isFloor = true;
            } else {
                setViewDrawableRight(txt_floor, -1);
                isFloor = false;
            }
            if (shopfloorCon.isShown()) {
                shopfloorCon.setVisibility(View.GONE);
            } else {
                hideAllAlertCon();
                shopfloorCon.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.shoplist_shopsequencecon) {
            // Tapping the dim backdrop around an open dropdown closes it and resets every arrow
            // without searching.
            isCategory = false;
            isFloor = false;
            isSequence = false;

            setViewDrawableRight(txt_category, -1);
            setViewDrawableRight(txt_floor, -1);
            setViewDrawableRight(txt_Sequence, -1);
            shopSequenceCon.setVisibility(View.GONE);
        } else if (v.getId() == R.id.shoplist_shopfloorcon) {

            isCategory = false;
            isFloor = false;
            isSequence = false;

            setViewDrawableRight(txt_category, -1);
            setViewDrawableRight(txt_floor, -1);
            setViewDrawableRight(txt_Sequence, -1);
            shopfloorCon.setVisibility(View.GONE);
        } else if (v.getId() == R.id.shoplist_shopcategorycon) {
            isCategory = false;
            isFloor = false;
            isSequence = false;
            setViewDrawableRight(txt_category, -1);
            setViewDrawableRight(txt_floor, -1);
            setViewDrawableRight(txt_Sequence, -1);
            shopcategoryCon.setVisibility(View.GONE);
        } else if (v.getId() == R.id.indoor_cancel) {
            // Dismissing the banner keeps the location data; only the prompt is hidden.
            indoorRel.setVisibility(View.GONE);
        } else if (v.getId() == R.id.indoor_rel) {
            // Accepting the indoor banner switches to distance order and sets isIndoor to 1. The
            // tag is stored as the Integer 2, whose toString gives "2", the same value the radio
            // path stores.
            txt_Sequence.setText("距离较近的商户");
            txt_Sequence.setTag(2);
            isIndoor = 1;
            indoorRel.setVisibility(View.GONE);

            isCategory = false;
            isFloor = false;
            isSequence = false;

            setViewDrawableRight(txt_category, -1);
            setViewDrawableRight(txt_floor, -1);
            setViewDrawableRight(txt_Sequence, -1);
            shopcategoryCon.setVisibility(View.GONE);
            searchShopList();
        }
    }

    /**
     * 设置文本右侧的箭头方向（1 向上，其他向下），并调整三角指示的位置
     * 
     * @param text
     * @param direction
     */
    private void setViewDrawableRight(TextView text, int direction) {
        // Direction 1 shows an up arrow and places the pointer triangle under the label; any other
        // value shows a down arrow and hides the triangle.
        if (direction == 1) {
            Drawable drawable1 = getResources().getDrawable(R.drawable.red_top_style);
            drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),
                    drawable1.getIntrinsicHeight());
            text.setCompoundDrawables(null, null, drawable1, null);
        } else {
            Drawable drawable1 = getResources().getDrawable(R.drawable.red_bottom_style);
            drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),
                    drawable1.getIntrinsicHeight());
            text.setCompoundDrawables(null, null, drawable1, null);
        }
        setViewCoordinate(text, direction);
    }

    /**
     * Places the triangle with margins so that it sits centred under the label and just above the
     * dropdown frame fra.
     */
    private void setViewCoordinate(TextView text, int direction) {
        if (direction == 1) {
            triangle.setVisibility(View.VISIBLE);
            int i[] = new int[2];
            text.getLocationInWindow(i);
            int m[] = new int[2];
            fra.getLocationInWindow(m);
            // Centres the triangle on the label. For example, a label at window x 120 with width
            // 200 and a triangle 20 wide gives 120 + 100 - 10 = 210.
            int x = i[0] + (text.getWidth() / 2 - triangle.getWidth() / 2);
            int y = fra.getTop() - triangle.getHeight();
            int left = x;
            int top = y;
            // The right and bottom margins are taken from the screen size. The bottom margin is
            // measured from fra's position in the window and grows by the banner's height while
            // the banner is showing.
            int right = Common.getWidth(this) - left;
            int bottom = Common.getHeight(this) - m[1];
            if (indoorRel.getVisibility() == View.VISIBLE) {
                bottom += indoorRel.getHeight();
            }
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) triangle
                    .getLayoutParams();
            lp.width = triangle.getWidth();
            lp.height = triangle.getHeight();
            lp.setMargins(left, top, right, bottom);
            triangle.setLayoutParams(lp);
            Common.println("left:" + left + ":top:" + top + ":right:" + right + ":bottom:"
                    + bottom + ":x:" + x + ":y:" + y + ":width:" + Common.getWidth(this)
                    + ":height:" + Common.getHeight(this) + ":::::::" + lp.width + "::"
                    + triangle.getWidth());

        } else {
            // INVISIBLE rather than GONE keeps the triangle's measured size, which the next
            // placement reads.
            triangle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // isRefresh is set before the search so that getShopList uses the pull header instead of
        // the full loading view.
        isRefresh = true;
        pageIndex = 1;
        searchShopList();
    }

    /**
     * 最后可见的索引
     */
    private int visibleLastIndex = 0;
    private int datasize = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastIndex equals the number of shop rows, which is the position right after the last
        // shop, taken as the footer. With 10 shops, lastIndex is 10, and the next page is
        // requested when scrolling stops with position 10 as the last visible one.
        int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
            // Each such stop requests one more page; datasize is not checked here.
            pageIndex++;
            getShopList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Applies the like result from the details screen opened with code 5. Each row whose "id"
        // equals "sid" has "lc" raised or lowered by one, and a count that would drop below zero
        // is not written (0 stays 0 on an unlike).
        if (requestCode == 5 && data != null) {
            int sid = data.getIntExtra("sid", 0);
            boolean like = data.getBooleanExtra("like", false);
            try {
                // A row without "id" or "lc" throws, and that stops the loop for any rows after
                // it.
                for (int i = 0; i < mData.size(); i++) {
                    JSONObject jsonObject = mData.get(i);
                    if (sid == jsonObject.getInt("id")) {
                        System.out.println("sid:" + sid + ":id:" + jsonObject.getInt("id")
                                + ":jsonObject:" + jsonObject);
                        int lc = jsonObject.getInt("lc");
                        if (like) {
                            lc++;
                        } else {
                            lc--;
                        }
                        if (lc >= 0) {
                            jsonObject.put("lc", lc);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True once any non-null fix has arrived; it gates the x/y parameters and the banner match in
     * setIndoorFloor.
     */
    private boolean isIndoorLocation = false;
    /**
     * Passed to the location request, and also decides what a fix does: when true (set only by
     * distance sort) the list reloads at once, otherwise the floor banner may be offered.
     */
    private boolean isWifiDialog = false;
    public double indoorX;
    public double indoorY;

    private void getShopList() {

        // Only a first page that is not a pull-refresh uses the full-screen loading view; later
        // pages and refreshes show the footer spinner.
        if (pageIndex == 1 && !isRefresh) {
            mLoadingView.setShowLoading(true);
        } else {
            showFooterLoading(true);
        }

        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("gf", iQgf + ""));

        list.add(new BasicNameValuePair("im", isIndoor + ""));
        // keywords comes straight from the starting intent and may be null.
        list.add(new BasicNameValuePair("n", keywords));
        // The x and y parameters are sent only once a location fix has been received.
        if (isIndoorLocation) {
            list.add(new BasicNameValuePair("x", indoorX + ""));
            list.add(new BasicNameValuePair("y", indoorY + ""));
        }

        if (!TextUtils.isEmpty(indoorcf)) {
            list.add(new BasicNameValuePair("cf", indoorcf));
        }
        Common.println("当前楼层" + indoorcf);
        if (txt_Sequence.getTag() != null) {
            list.add(new BasicNameValuePair("o", txt_Sequence.getTag().toString()));
        }
        Common.println("排序" + txt_Sequence.getTag());
        // The floor parameter sends floorId, not the tag; the tag only decides whether "f" is sent
        // at all.
        if (txt_floor.getTag() != null
                && !txt_floor.getTag().toString().equals("-99")) {
            list.add(new BasicNameValuePair("f", floorId));
        }
        Common.println("选择楼层" + txt_floor.getTag());
        if (txt_category.getTag() != null) {
            list.add(new BasicNameValuePair("c", txt_category.getTag().toString()));
        }

        Common.println("分类" + txt_category.getTag());

        list.add(new BasicNameValuePair("pi", pageIndex + ""));
        list.add(new BasicNameValuePair("ps", pageSize + ""));

        // The reply comes back to getResult as GET_SHOPLIST.
        WebAPI.getInstance(this).postData(GET_SHOPLIST, handler,
                "http://api.shopguide.example/shop/GetList_V2", list);
    }

    private void searchShopByIndoorLocation() {
        // Nothing happens unless Common.isLocation returns true.
        boolean bool = Common.isLocation(this);
        Common.println(":isFirstInndoor:" + isWifiDialog);
        if (bool) {
            BrinotraLocationV2.getInstance()
                    .requestLocation(this, isWifiDialog,
                            new BrinotraLocationV2.BrinotraLocationV2Listener() {

                                @Override
                                public void onReceiveLocation(WPCoordinate loc) {
                                    // Location updates stop on the first callback, so each request
                                    // yields at most one fix.
                                    BrinotraLocationV2.getInstance().stopLocation();
                                    Common.println("loc:::::::::" + loc + ":isFirstInndoor:"
                                            + isWifiDialog);
                                    if (loc != null) {
                                        isIndoorLocation = true;
                                        indoorX = loc.x;
                                        indoorY = loc.y;
                                        indoorBuilding = loc.building;
                                        indoorcf = String.valueOf(loc.floor);

                                        if (isWifiDialog) {
                                            indoorRel.setVisibility(View.GONE);

                                            isIndoor = 1;
                                            searchShopList();
                                        } else {
                                            setIndoorFloor();
                                        }
                                    } else {
                                        // A null fix clears the coordinates and floor, but leaves
                                        // isIndoorLocation as it was.
                                        indoorX = 0;
                                        indoorY = 0;
                                        indoorcf = "";
                                    }
                                }

                            });

        }
    }

    private void setIndoorFloor() {

        // Runs after both the fix and the floor list arrive, whichever comes second. The first
        // floor whose ID string equals indoorcf shows the banner with that floor's name; with no
        // match, nothing changes.
        if (isIndoorLocation && mfloorData != null) {
            for (int i = 0; i < mfloorData.length(); i++) {
                JSONObject jsonObject = mfloorData.optJSONObject(i);
                Common.println(":setIndoorFloor:" + indoorcf + ":::" + jsonObject.optString("ID")
                        + "::" + jsonObject.optString("Name") + ":indoorX:" + indoorX + ":indoorY:"
                        + indoorY + ":indoorBuilding:" + indoorBuilding);
                if (indoorcf.equals(jsonObject.optString("ID"))) {
                    indoorRel.setVisibility(View.VISIBLE);
                    indoorFloor.setText("系统监测到您在" + jsonObject.optString("Name") + "，点击切换到该楼层");
                    return;
                }
            }
        }
    }

    private void getCategoryInfo() {
        // Sends no parameters. The reply is handled in getResult as GET_CATEGORY and becomes the
        // category dropdown.
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        WebAPI.getInstance(this).postData(GET_CATEGORY, handler,
                "http://api.shopguide.example/mall/GetCategory",
                list);
    }

    public void getMallFloorList() {
        // Sends no parameters. The reply is handled in getResult as GET_MALLFLOORLIST, which
        // appends rows to mfloorData.
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        WebAPI.getInstance(this).postData(GET_MALLFLOORLIST, handler,
                "http://api.shopguide.example/mall/Getfloorlist",
                list);
    }
}
