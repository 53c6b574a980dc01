/*
 * Shows the dining seat list filtered by the "keywords" extra, reusing the inherited list screen
 * with its function bar hidden. Text and voice taps reopen SearchActivity in dining mode (type 1)
 * with the current text, then finish this screen so the search page replaces it.
 */
package com.brinotra.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotra.activity.R;
import com.brinotra.activity.dining.DiningSeatsListActivity;

/**
 * 订座列表（搜索）
 */
public class DiningSeatsSearchActivity extends DiningSeatsListActivity {

	private LinearLayout dining_functionLin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dining_functionLin = (LinearLayout) findViewById(R.id.lin);
		dining_functionLin.setVisibility(View.GONE);
		searchTxt.setText(getIntent().getStringExtra("keywords"));
	}

	@Override
	public void onClick(View v) {

		// This branch differs from the text branch only by speak="open", which makes
		// SearchActivity open the speech dialog at once.
		if (v.getId() == R.id.new_voice) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("keywords", searchTxt.getText().toString());
			intent.putExtra("hint", "搜索餐厅名称或者菜系");
			intent.putExtra("speak", "open");
			intent.putExtra("type", 1);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.new_text) {
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("keywords", searchTxt.getText().toString());
			intent.putExtra("hint", "搜索餐厅名称或者菜系");
			intent.putExtra("type", 1);
			startActivity(intent);
			finish();
		} else if (v.getId() == R.id.new_back) {
			finish();

		}
	}
}
