/*
 * Turns the activity's list of mall JSON objects into rows, each showing a name, an address and a
 * picture. The constructor keeps a reference to the caller's list, so the activity adds rows to it
 * and calls notifyDataSetChanged. Rows reuse a ViewHolder kept in the row's tag. The picture's
 * address is also stored in the image's tag, where the click listener reads it when tapped.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotra.activity.R;
import com.brinotra.imageloader.ImageLoader;
import com.brinotra.util.ImageProcessing;

import java.util.List;

import org.json.JSONObject;

public class MallListAdapterV2 extends BaseAdapter {

    private List<JSONObject> list;
    private LayoutInflater inflater;
    private Context         context;
    private ImageLoader mImageLoader;

    public MallListAdapterV2(List<JSONObject> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoader(context);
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
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        // A recycled view without a holder tag is inflated again instead of being reused.
        if (convertView == null || convertView.getTag() == null) {
            mViewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mall_list_item_v2, null);
            mViewHolder.img = (ImageView) convertView.findViewById(R.id.img);
            mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
            mViewHolder.address = (TextView) convertView.findViewById(R.id.address);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        final JSONObject jd = list.get(position);
        mViewHolder.name.setText(jd.optString("n"));
        mViewHolder.address.setText(jd.optString("adr"));
        final String url = jd.optString("p");
        if (!TextUtils.isEmpty(url)) {
            // The address is set as the tag before the 60x60 download starts. An empty address
            // shows the placeholder and clears the tag to "".
            mViewHolder.img.setTag(url);
            ImageProcessing.getInstance(context).batchDownload(url, 60, 60, mViewHolder.img, mImageLoader);
        } else {
            mViewHolder.img.setImageResource(R.drawable.ic_brinotra_head);
            mViewHolder.img.setTag("");
        }
        // A new listener is set on each bind. It reads the tag at click time, so a recycled row
        // opens its current row's picture.
        mViewHolder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImageProcessing.getInstance(context).viewPhotos(v.getTag().toString());
            }

        });
        return convertView;
    }

    public final class ViewHolder {
        private TextView name;
        private TextView address;
        private ImageView img;
    }
}
