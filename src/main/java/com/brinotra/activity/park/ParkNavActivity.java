package com.brinotra.activity.park;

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
 * Shows the destination from the "lat"/"lng" extras and hands it to a map app with a geo: view
 * intent; there is no map of its own.
 */
public class ParkNavActivity extends BaseActivity implements View.OnClickListener {

	private double lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_nav);
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		((TextView) findViewById(R.id.park_nav_dest)).setText(String.format("目的地：%f, %f", lat, lng));
		findViewById(R.id.park_nav_back).setOnClickListener(this);
		findViewById(R.id.park_nav_go).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.park_nav_back) {
			finish();
		} else if (v.getId() == R.id.park_nav_go) {
			String ll = lat + "," + lng;
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + ll + "?q=" + ll)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "未找到可用的地图应用", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
