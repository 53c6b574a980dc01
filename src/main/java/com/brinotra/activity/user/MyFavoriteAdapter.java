/*
 * Binds mall or shop favorite rows from a list of JSON objects that the activity owns and changes.
 * Rows are recycled through a ViewHolder kept in the row's tag. mType chooses which key fills the
 * name line, and isEdit decides whether each row's delete button is shown.
 */
package com.brinotra.activity.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinotra.activity.R;

import java.util.List;

import org.json.JSONObject;

public class MyFavoriteAdapter extends BaseAdapter  {

	public Context mContext;
	public List<JSONObject> mData;
	public int mResID;
	public LayoutInflater mInflater;
	public int mType = 0;
	/**
	 * Read only in getView, so a change shows after the list is redrawn.
	 */
	private boolean isEdit = false;

	public MyFavoriteAdapter(Context _context, List<JSONObject> arr, int resID, int _type) {
		mContext = _context;
        mData = arr;
        mResID = resID;
        mInflater = LayoutInflater.from(mContext);
        mType = _type;
	}
	
	public void setEdit(boolean isedit) {
		isEdit = isedit;
	}

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }
	 
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder mViewHolder = null;
        // A recycled row without a holder tag is inflated anew.
        if (convertView == null || convertView.getTag() == null) {
        	mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(mResID, null);
            mViewHolder.name = (TextView) convertView.findViewById(R.id.myfav_item_mallname);
            mViewHolder.address = (TextView) convertView.findViewById(R.id.myfav_item_malladdress);
            mViewHolder.rowPanel = convertView.findViewById(R.id.myfav_item_rowcon);
            mViewHolder.btnDel = (ImageButton) convertView.findViewById(R.id.myfav_item_delbtn);
            convertView.setTag(mViewHolder);
        } else {
        	mViewHolder = (ViewHolder)convertView.getTag();
        }
        
        // Alternating backgrounds by adapter position: position 0 gets table_bg_2, 1 gets
        // table_bg_1, 2 table_bg_2, and so on.
        if (position % 2 == 0) {
        	mViewHolder.rowPanel.setBackgroundResource(R.drawable.table_bg_2);
        } else {
        	mViewHolder.rowPanel.setBackgroundResource(R.drawable.table_bg_1);
        }
        
        if (isEdit) {
        	mViewHolder.btnDel.setVisibility(View.VISIBLE);
        	mViewHolder.btnDel.setEnabled(true);
        } else {
        	// INVISIBLE keeps the button's space in the row, and disabling it stops clicks while
        	// hidden.
        	mViewHolder.btnDel.setVisibility(View.INVISIBLE);
        	mViewHolder.btnDel.setEnabled(false);
        }
        
        // A missing key throws, so a recycled row keeps its earlier name or address text.
        try {
			JSONObject favModel = mData.get(position);
			if (mType == 1) {
				mViewHolder.name.setText(favModel.getString("mn"));
				mViewHolder.address.setText(favModel.getString("a"));
			} else {
				mViewHolder.name.setText(favModel.getString("sn"));
				mViewHolder.address.setText(favModel.getString("a"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return convertView;
    }

	public final class ViewHolder {
		public TextView name, address;
		public View rowPanel;
		public ImageButton btnDel;
		
	}
}
