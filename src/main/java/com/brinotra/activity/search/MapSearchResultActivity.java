/*
 * Shows the inherited shop list filtered by the "keywords" extra, with the shop list search bar
 * hidden. Voice and text taps send the current text back to SearchActivity in shop mode (type 2)
 * and finish this screen.
 */
package com.brinotra.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brinotra.activity.R;
import com.brinotra.activity.shop.ShopListActivity;

/**
 * 地图
 *
 */
public class MapSearchResultActivity extends ShopListActivity {

    private LinearLayout searchCon;
    private RelativeLayout searchRel;
    private ImageButton map;// 地图切换

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchCon = (LinearLayout) findViewById(R.id.shoplist_searchCon);
        searchCon.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        searchRight.setVisibility(View.INVISIBLE);

        searchTxt.setText(getIntent().getStringExtra("keywords"));

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_back) {
            finish();
        } else if (v.getId() == R.id.new_voice) {

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", 2);
            // The text travels as "str" rather than "keywords"; SearchActivity reads "str" only
            // when no "keywords" extra is present.
            intent.putExtra("str", searchTxt.getText().toString());
            intent.putExtra("hint", "搜索商家或品牌名称...");
            intent.putExtra("speak", "open");
            startActivityForResult(intent, 1);
            finish();
        } else if (v.getId() == R.id.new_text) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("str", searchTxt.getText().toString());
            intent.putExtra("hint", "搜索商家或品牌名称...");
            startActivityForResult(intent, 1);
            finish();
        }
    }

}
