package com.brinotra.activity.mall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.activity.BaseActivity;
import com.brinotra.activity.R;

/**
 * The mall's place on an outdoor map. No map is drawn here: the screen shows the mall name and its
 * coordinates (extras "title", "dLat", "dLng") and hands them to a map app as a geo: link.
 */
public class MallAddressMapActivity extends BaseActivity implements View.OnClickListener {

	private double dLat, dLng;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_address_map);
		dLat = getIntent().getDoubleExtra("dLat", 0);
		dLng = getIntent().getDoubleExtra("dLng", 0);
		title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.text)).setText(title);
		((TextView) findViewById(R.id.address_map_name)).setText(title);
		((TextView) findViewById(R.id.address_map_location)).setText("纬度:" + dLat + "  经度:" + dLng);
		findViewById(R.id.new_back).setOnClickListener(this);
		findViewById(R.id.address_map_open).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.new_back) {
			finish();
		} else if (v.getId() == R.id.address_map_open) {
			String point = dLat + "," + dLng;
			Uri uri = Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(title == null ? "" : title) + ")");
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "没有可以打开地图的应用", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
