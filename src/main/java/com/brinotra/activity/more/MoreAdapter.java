/*
 * Renders each JSON object in a shared list as one row of the main_more_item layout, showing,
 * hiding or badging its menu entries from integer flags in that object. The list belongs to
 * MoreFragment and is held by reference, so the fragment changes its contents and calls
 * notifyDataSetChanged while the adapter only reads it. Every clickable entry sends its clicks to
 * that fragment, which dispatches by view id. Whether a newer app version exists is read from the
 * application singleton, not from the JSON.
 */
package com.brinotra.activity.more;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;
import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class MoreAdapter extends BaseAdapter{
	
	private List<JSONObject> list;
	private ImageLoader mImageLoader;
	private LayoutInflater mInflater;
	private Context context;
	MoreFragment mFragment;
	Intent intent;
	/**
	 * Keeps the caller's list object itself, so later changes the fragment makes to it show up on
	 * the next notifyDataSetChanged.
	 */
	public MoreAdapter(Context context, List<JSONObject> list,MoreFragment fragment) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.mImageLoader = new ImageLoader(context);
		this.mFragment = fragment;
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder = null;
		// A recycled view without a holder tag is rebuilt rather than cast, which keeps the cast
		// below from failing on a foreign view.
		if (convertView == null || convertView.getTag() == null) {
			mViewHolder = new ViewHolder();
			// With a null parent the layout's root layout parameters are ignored; the list
			// supplies its own.
			convertView = this.mInflater.inflate(R.layout.main_more_item, null);
			mViewHolder.more_notice_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_notice_layout_v2);
			// Listeners are attached once per inflated view, and recycled views keep them.
			mViewHolder.more_notice_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_notice_count_v2 = (TextView) convertView.findViewById(R.id.more_notice_count_v2);		
			mViewHolder.more_local_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_local_layout_v2);
			mViewHolder.more_local_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_game_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_game_layout_v2);
			mViewHolder.more_game_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_help_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_help_layout_v2);
			mViewHolder.more_help_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_share_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_share_layout_v2);
			mViewHolder.more_share_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_feedback_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_feedback_layout_v2);
			mViewHolder.more_feedback_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_feedback_count_v2 = (TextView) convertView.findViewById(R.id.more_feedback_count_v2);			
			mViewHolder.more_introduce_layout_v2 = (LinearLayout) convertView.findViewById(R.id.more_introduce_layout_v2);
			mViewHolder.more_introduce_layout_v2.setOnClickListener(mFragment);
			// The version row gets no listener here; one is attached further down only when the
			// application reports a newer version.
			mViewHolder.more_version_layout_v2 = (RelativeLayout) convertView.findViewById(R.id.more_version_layout_v2);			
			mViewHolder.more_about_layout_v2 = (RelativeLayout) convertView.findViewById(R.id.more_about_layout_v2);
			mViewHolder.more_about_layout_v2.setOnClickListener(mFragment);
			
			mViewHolder.more_version_content_v2 = (TextView) convertView.findViewById(R.id.more_version_content_v2);
			mViewHolder.more_version_count_v2 = (TextView) convertView.findViewById(R.id.more_version_count_v2);
			// Storing the holder lets later calls skip every findViewById above.
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		boolean isNewVersion=BrinotraApplication.getInstance().getIsNewVersion();
		if(!isNewVersion){
			mViewHolder.more_version_content_v2.setText("已是最新版本");
			mViewHolder.more_version_count_v2.setVisibility(View.GONE);
		}else{
			mViewHolder.more_version_layout_v2.setOnClickListener(mFragment);
			mViewHolder.more_version_count_v2.setVisibility(View.VISIBLE);
		}
		
		// optInt returns 0 for a missing key, so the empty placeholder object the fragment adds
		// first hides every flag-gated entry and badge.
		JSONObject model=this.list.get(position);
		// Any value above zero shows the entry; zero, negative or missing hides it. Help, share,
		// introduce, version and about rows are never hidden here.
		if (model.optInt("sn") > 0) {
			mViewHolder.more_notice_layout_v2.setVisibility(View.VISIBLE);
		}else {
			mViewHolder.more_notice_layout_v2.setVisibility(View.GONE);
		}
		
		if (model.optInt("nc") > 0) {
			mViewHolder.more_notice_count_v2.setVisibility(View.VISIBLE);
			// The badge shows the raw count, so an "nc" of 3 displays "3".
			mViewHolder.more_notice_count_v2.setText(""+model.optInt("nc"));
		}else {
			mViewHolder.more_notice_count_v2.setVisibility(View.GONE);
		}
		if (model.optInt("sc") > 0) {
			mViewHolder.more_local_layout_v2.setVisibility(View.VISIBLE);
		}else {
			mViewHolder.more_local_layout_v2.setVisibility(View.GONE);
		}
		if (model.optInt("sg") > 0) {
			mViewHolder.more_game_layout_v2.setVisibility(View.VISIBLE);
		}else {
			mViewHolder.more_game_layout_v2.setVisibility(View.GONE);
		}
		if (model.optInt("sf") > 0) {
			mViewHolder.more_feedback_layout_v2.setVisibility(View.VISIBLE);
		}else {
			mViewHolder.more_feedback_layout_v2.setVisibility(View.GONE);
		}
		
		// The feedback badge follows "rc" the same way, independent of whether "sf" shows its row.
		if (model.optInt("rc") > 0) {
			mViewHolder.more_feedback_count_v2.setVisibility(View.VISIBLE);
			mViewHolder.more_feedback_count_v2.setText(""+model.optInt("rc"));
		}else {
			mViewHolder.more_feedback_count_v2.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's looked-up views so one inflated row is searched only once.
	 */
	public class ViewHolder{
		LinearLayout more_notice_layout_v2;
		TextView more_notice_count_v2;
		
		LinearLayout more_local_layout_v2;
		LinearLayout more_game_layout_v2;
		LinearLayout more_help_layout_v2;
		LinearLayout more_share_layout_v2;
		
		LinearLayout more_feedback_layout_v2;
		TextView more_feedback_count_v2;
		LinearLayout more_introduce_layout_v2;
		RelativeLayout more_version_layout_v2;
		RelativeLayout more_about_layout_v2;
		
		TextView more_version_content_v2;
		TextView more_version_count_v2;
	}

}
