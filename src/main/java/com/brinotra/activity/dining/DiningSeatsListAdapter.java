/*
 * Binds a list of dining-venue JSON records to list rows and routes taps on each row to other
 * screens. getView reuses inflated rows through a ViewHolder kept in the view tag and fills every
 * row from fixed short keys of its record. It also rebuilds a per-table queue block each time. It
 * stamps an "id:name" tag on the clickable views, so this one adapter, as the shared click
 * listener, can open CollarNumberActivity, ScheduledActivity, MenuActivity or
 * ShopDetailsActivity_v2 for the right venue. isIndoor and curFloor, set from outside, decide
 * whether distance is shown, and the device clock checked against the record's lunch and dinner
 * ranges decides whether claiming is enabled.
 */
package com.brinotra.activity.dining;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopDetailsActivity_v2;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener on views in every row, so onClick cannot use a position; it
 * recovers the venue only from the clicked view's tag.
 */
public class DiningSeatsListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Held by reference and read directly by getCount, getItem and getView on every call.
     */
    private List<JSONObject> list;
    private LayoutInflater mInflater;
    /**
     * Starts false, so distance labels stay hidden until setIndoor(true) is called.
     */
    public boolean isIndoor = false;
    /**
     * Compared with equals against each record's "fn" value, case-sensitively; only read when
     * isIndoor is true, and then it must not be null.
     */
    public String curFloor = "";

    public DiningSeatsListAdapter(List<JSONObject> list, Context context) {
        this.list = list;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setIndoor(boolean isIndoor) {
        this.isIndoor = isIndoor;
    }

    public void setCurFloor(String curFloor) {
        this.curFloor = curFloor;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject jsonObject = list.get(position);
        ViewHolder mHolder;
        // Views are looked up once per inflated row and cached in the tag; a recycled row skips
        // this and reuses the holder. Inflating with a null parent means the item root's layout
        // parameters are not applied.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.dining_seats_item, null);
            mHolder.name = (TextView) convertView.findViewById(R.id.seats_name);
            mHolder.dish = (TextView) convertView.findViewById(R.id.seats_dish);
            mHolder.average = (TextView) convertView.findViewById(R.id.seats_average);
            mHolder.score = (TextView) convertView.findViewById(R.id.seats_score);
            mHolder.locate = (TextView) convertView.findViewById(R.id.seats_locate);
            mHolder.claim = (TextView) convertView.findViewById(R.id.seats_claim);
            mHolder.scheduled = (TextView) convertView.findViewById(R.id.seats_scheduled);
            mHolder.ordering = (TextView) convertView.findViewById(R.id.seats_ordering);
            mHolder.claimNo = (TextView) convertView.findViewById(R.id.seats_claim_no);
            mHolder.time = (TextView) convertView.findViewById(R.id.seats_time);
            mHolder.deskLin = (LinearLayout) convertView.findViewById(R.id.seats_desk_lin);
            mHolder.deskLin1 = (LinearLayout) convertView.findViewById(R.id.seats_desk_lin1);
            mHolder.titleLin = (LinearLayout) convertView.findViewById(R.id.seats_name_lin);
            mHolder.claimOk = (LinearLayout) convertView.findViewById(R.id.seats_claim_ok);
            mHolder.button1 = (ImageButton) convertView.findViewById(R.id.seats_button1);
            mHolder.button2 = (ImageButton) convertView.findViewById(R.id.seats_button2);
            mHolder.button3 = (ImageButton) convertView.findViewById(R.id.seats_button3);
            mHolder.button4 = (ImageButton) convertView.findViewById(R.id.seats_button4);
            mHolder.button5 = (ImageButton) convertView.findViewById(R.id.seats_button5);
            mHolder.view = convertView.findViewById(R.id.seats_claim_include);
            mHolder.address = (TextView) convertView.findViewById(R.id.seats_address);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // A missing or mistyped key here aborts the rest of the binding, and a recycled row keeps
        // the previous record's values in any fields not yet reached.
        try {

            // Each visibility is set in both branches because a recycled row may still carry the
            // previous record's state.
            if (jsonObject.getBoolean("hb")) {
                mHolder.scheduled.setVisibility(View.VISIBLE);
            } else {
                mHolder.scheduled.setVisibility(View.GONE);
            }

            if (jsonObject.getBoolean("hm")) {
                mHolder.ordering.setVisibility(View.VISIBLE);
            } else {
                mHolder.ordering.setVisibility(View.GONE);
            }

            // Tag format is "id:name"; onClick finds the id before the first colon, so an id must
            // not contain a colon.
            String id = jsonObject.getString("id");
            String name = jsonObject.getString("n");
            mHolder.claim.setTag(id + ":" + name);
            mHolder.scheduled.setTag(id + ":" + name);
            mHolder.ordering.setTag(id + ":" + name);
            mHolder.name.setTag(id + ":" + name);
            mHolder.titleLin.setTag(id + ":" + name);
            mHolder.claim.setOnClickListener(this);
            mHolder.scheduled.setOnClickListener(this);
            mHolder.ordering.setOnClickListener(this);
            mHolder.titleLin.setOnClickListener(this);

            mHolder.name.setText(name);
            mHolder.dish.setText(jsonObject.getString("t"));
            // A positive "p" shows as text, anything else as a dash pair: p=85 gives "人均:￥85", p=0
            // gives "人均:￥--".
            mHolder.average.setText("人均:￥" + (jsonObject.getInt("p") > 0 ? jsonObject.getString("p") : "--"));
            String floor = jsonObject.getString("fn");
            mHolder.address.setText(floor + "  " + jsonObject.getString("dn"));
            // The score always has one decimal: 3.86 shows "3.9" and 4 shows "4.0".
            DecimalFormat df = new DecimalFormat("0.0");
            mHolder.score.setText("酷评:" + df.format(jsonObject.getDouble("s")));
            mHolder.locate.setText(jsonObject.getInt("dis") + "米");
            // The distance text is set anyway, but it is only shown indoors on the floor that
            // matches curFloor.
            if (isIndoor && curFloor.equals(floor)) {
                mHolder.locate.setVisibility(View.VISIBLE);
            } else {
                mHolder.locate.setVisibility(View.GONE);
            }
            // Keys "hd", "hl", "hg", "he" and "hv" each toggle one of button1 to button5, in that
            // order.
            if (jsonObject.getBoolean("hd")) {
                mHolder.button1.setVisibility(View.VISIBLE);
            } else {
                mHolder.button1.setVisibility(View.GONE);
            }
            if (jsonObject.getBoolean("hl")) {
                mHolder.button2.setVisibility(View.VISIBLE);
            } else {
                mHolder.button2.setVisibility(View.GONE);
            }
            if (jsonObject.getBoolean("hg")) {
                mHolder.button3.setVisibility(View.VISIBLE);
            } else {
                mHolder.button3.setVisibility(View.GONE);
            }
            if (jsonObject.getBoolean("he")) {
                mHolder.button4.setVisibility(View.VISIBLE);
            } else {
                mHolder.button4.setVisibility(View.GONE);
            }
            if (jsonObject.getBoolean("hv")) {
                mHolder.button5.setVisibility(View.VISIBLE);
            } else {
                mHolder.button5.setVisibility(View.GONE);
            }
            // A failure in this queue section is caught here, so the fields above stay filled.
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("ll");
                // Needed because a recycled row still holds the previous record's table views;
                // without clearing, they would pile up.
                mHolder.deskLin.removeAllViews();
                // Each range reads as "start-end" with HH:mm times, e.g. "11:00-14:00" becomes
                // "11:00" and "14:00"; a non-empty value must contain a hyphen for index 1 to
                // exist.
                String am = jsonObject.getString("qlt");
                String pm = jsonObject.getString("qdt");
                boolean amBoolean = false;
                boolean pmBoolean = false;
                // An empty range leaves its flag false, so that session counts as not open now.
                if (!TextUtils.isEmpty(am)) {
                    String am1 = am.split("-")[0];
                    String am2 = am.split("-")[1];
                    amBoolean = compare(am1, am2);
                }
                if (!TextUtils.isEmpty(pm)) {
                    String pm1 = pm.split("-")[0];
                    String pm2 = pm.split("-")[1];
                    pmBoolean = compare(pm1, pm2);
                }
                // With "hq" true, claiming is offered. If neither session contains the current
                // time, the hours panel shows and the claim button is greyed and disabled;
                // otherwise it is purple and enabled, and the table list shows.
                if (jsonObject.getBoolean("hq")) {
                    mHolder.claim.setVisibility(View.VISIBLE);
                    mHolder.claimNo.setVisibility(View.GONE);
                    if (!amBoolean && !pmBoolean) {
                        mHolder.view.setVisibility(View.VISIBLE);
                        mHolder.deskLin.setVisibility(View.GONE);
                        mHolder.claimOk.setVisibility(View.VISIBLE);
                        mHolder.time.setText("午市:" + am + "    晚市:" + pm);
                        mHolder.claim.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fillet_gray));
                        mHolder.claim.setEnabled(false);
                    } else {
                        mHolder.claim.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fillet_purple));
                        mHolder.claim.setEnabled(true);
                        mHolder.deskLin.setVisibility(View.VISIBLE);
                        mHolder.claimOk.setVisibility(View.GONE);
                        mHolder.view.setVisibility(View.GONE);
                    }
                } else {
                    // With claiming not offered, the claim button and table list are hidden and
                    // the included panel shows claimNo instead of claimOk.
                    mHolder.view.setVisibility(View.VISIBLE);
                    mHolder.deskLin.setVisibility(View.GONE);
                    mHolder.claim.setVisibility(View.GONE);
                    mHolder.view.setVisibility(View.VISIBLE);
                    mHolder.claimOk.setVisibility(View.GONE);
                    mHolder.claimNo.setVisibility(View.VISIBLE);
                }


                // Hidden by default; any table entry makes it visible, so it only shows when "ll"
                // is non-empty.
                mHolder.deskLin1.setVisibility(View.GONE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    mHolder.deskLin1.setVisibility(View.VISIBLE);
                    // From here jsonObject points at the table entry, not the venue record; code
                    // added after the loop must read venue keys via list.get(position).
                    jsonObject = jsonArray.getJSONObject(i);
                    // Table rows are freshly inflated on every bind, so their fields need no reset
                    // from earlier records.
                    View view = mInflater.inflate(R.layout.dining_seats_item_desk, null);
                    TextView desk = (TextView) view.findViewById(R.id.seats_desk);
                    TextView current = (TextView) view.findViewById(R.id.seats_current);
                    TextView number = (TextView) view.findViewById(R.id.seats_number);
                    TextView numberTag = (TextView) view.findViewById(R.id.seats_number_tag);
                    View line = view.findViewById(R.id.seats_line);
                    // The divider is hidden only under the last table entry.
                    if (i == jsonArray.length() - 1) {
                        line.setVisibility(View.GONE);
                    } else {
                        line.setVisibility(View.VISIBLE);
                    }
                    // For example, st "A" and pc "4" give "A(4人位)".
                    desk.setText(jsonObject.getString("st") + "(" + jsonObject.getString("pc") + "人位)");
                    String str = jsonObject.getString("cn");
                    // A JSON null read with getString arrives as the text "null", so it is treated
                    // like an empty value and shown as "----".
                    if (TextUtils.isEmpty(str) || str.equals("null")) {
                        str = "----";
                    }
                    current.setText(str);
                    str = jsonObject.getString("wc");
                    // A missing, "null" or "0" count hides the number and shows "不用排队" in the tag
                    // label instead.
                    if (TextUtils.isEmpty(str) || str.equals("null") || str.equals("0")) {
                        number.setVisibility(View.GONE);
                        numberTag.setText("不用排队");
                    } else {
                        number.setText(str);
                    }
                    // Added even when deskLin is hidden, so the list is ready if the same row is
                    // shown again.
                    mHolder.deskLin.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches the views of one inflated row so getView avoids repeated findViewById calls on
     * recycled rows.
     */
    class ViewHolder {

        TextView name;
        TextView dish;
        TextView average;
        TextView score;
        TextView locate;
        TextView claim;
        TextView scheduled;
        TextView ordering;
        TextView claimNo;
        TextView time;
        TextView address;
        LinearLayout deskLin;
        LinearLayout titleLin;
        LinearLayout deskLin1;
        LinearLayout claimOk;
        ImageButton button1;
        ImageButton button2;
        ImageButton button3;
        ImageButton button4;
        ImageButton button5;
        /**
         * The included block, toggled as a whole along with claimOk and claimNo.
         */
        View view;
    }


    @Override
    public void onClick(View v) {
        // Uses split, so the name is only the part between the first and second colon:
        // "12:Tea:House" sends name "Tea", while the other branches send "Tea:House".
        if (v.getId() == R.id.seats_claim) {
            String tag = v.getTag().toString();
            Intent intent = new Intent(context, CollarNumberActivity.class);
            intent.putExtra("id", tag.split(":")[0]);
            intent.putExtra("name", tag.split(":", -1)[1]);
            context.startActivity(intent);
        } else if (v.getId() == R.id.seats_scheduled) {
            String tag = v.getTag().toString();
            Intent intent = new Intent(context, ScheduledActivity.class);
            intent.putExtra("id", tag.substring(0, tag.indexOf(":")));
            intent.putExtra("name", tag.substring(tag.indexOf(":") + 1, tag.length()));
            context.startActivity(intent);
        } else if (v.getId() == R.id.seats_ordering) {
            // Clears two application-wide fields before opening the menu, so it does not start
            // with item data or cart contents left from another venue.
            BrinotraApplication.getInstance().jsonItemArray = null;
            BrinotraApplication.getInstance().shoppingCarList = null;
            String tag = v.getTag().toString();
            Intent intent = new Intent(context, MenuActivity.class);
            // The id goes under key "sid" here, not "id" as in the claim and booking branches,
            // along with a fixed "tag" of "f".
            intent.putExtra("sid", tag.substring(0, tag.indexOf(":")));
            intent.putExtra("name", tag.substring(tag.indexOf(":") + 1, tag.length()));
            intent.putExtra("tag", "f");
            context.startActivity(intent);
        } else if (v.getId() == R.id.seats_name_lin) {
            String tag = v.getTag().toString();
            Intent intent = new Intent(context, ShopDetailsActivity_v2.class);
            // The id is sent as an int; a non-numeric id throws NumberFormatException here.
            intent.putExtra("sid", Integer.parseInt(tag.substring(0, tag.indexOf(":"))));
            context.startActivity(intent);
        }

    }

    /**
     * Formats now as HH:mm and parses it back, so all three times share the same base day, then
     * compares them as HHmm integers with inclusive bounds. At 12:30, "11:00" to "14:00" gives
     * 1100 ≤ 1230 ≤ 1400, which is true. A range that crosses midnight, such as "22:00" to
     * "02:00", can never match.
     */
    private boolean compare(String time1, String time2) {
        SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
        String time = sd.format(new Date());//当时时间
        return Hour(StringToDate(time)) >= Hour(StringToDate(time1))
                && Hour(StringToDate(time)) <= Hour(StringToDate(time2));
    }

    /**
     * 将日期转换为时分
     *
     * @param time
     * @return
     */
    public static int Hour(Date time) {
        // Turns a time into an integer that sorts like clock order within a day: 09:05 becomes
        // "0905", which is 905.
        SimpleDateFormat st = new SimpleDateFormat("HHmm");
        return Integer.parseInt(st.format(time));
    }

    /**
     * 将字符串转为时间
     *
     * @param s
     * @return
     */
    public static Date StringToDate(String s) {
        // If parsing fails, the current date and time are returned, so in compare that bound
        // equals the current clock time.
        Date time = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
        try {
            time = sd.parse(s);
        } catch (ParseException e) {
            System.out.println("输入的日期格式有误！");
        }
        return time;
    }
}
