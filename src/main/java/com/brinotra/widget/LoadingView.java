/*
 * A FrameLayout that inflates three panels into itself and switches which of them are visible: a
 * loading panel with a frame animation, a load-failed panel, and a no-data panel with text. Every
 * state method first makes the whole view visible. It also clears the click listeners on the
 * loading and no-data panels, leaving the failed panel's listener in place across state changes.
 */
package com.brinotra.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotra.activity.R;

/**
 * Switches between loading, load-failed and no-data panels. Both constructors inflate them.
 */
public class LoadingView extends FrameLayout{
	
	/**
	 * Started in the two-argument constructor, which the one-argument constructor delegates to. No
	 * state method here stops it.
	 */
	public AnimationDrawable draw;
    private Context context;
    public LinearLayout loadingView ;
    public LinearLayout loadfailedView;
    public LinearLayout noDataView;
    public TextView noDataText;
    public ImageView imageView;
	
    /**
     * Delegating means this constructor also inflates and binds every panel.
     */
    public LoadingView(Context c){
        this(c, null);
        this.context = c;
    }

    public LoadingView(Context c, AttributeSet atts) {
        super(c, atts);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.common_loading, this);
        loadingView = (LinearLayout)findViewById(R.id.common_loading);
        loadfailedView = (LinearLayout)findViewById(R.id.common_loadfail);
        noDataView = (LinearLayout)findViewById(R.id.common_nodata);
        noDataText = (TextView)findViewById(R.id.common_nodata_text);
        imageView = (ImageView)findViewById(R.id.common_loading_anim);
        imageView.setBackgroundResource(R.anim.loading_animation);
        draw = (AnimationDrawable)imageView.getDrawable();
        draw.start();
    }
    
    //设置无数据
    public void setNoData(){
    	loadingView.setOnClickListener(null);
    	noDataView.setOnClickListener(null);
    	this.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        loadfailedView.setVisibility(View.GONE);
    }
    //设置消息
    public void setMessage(String message){
    	loadingView.setOnClickListener(null);
    	noDataView.setOnClickListener(null);
    	this.setVisibility(View.VISIBLE);
        // Unlike setNoData, this shows the no-data text and the loading panel together.
        noDataView.setVisibility(View.VISIBLE);
        noDataText.setText(message);
        loadingView.setVisibility(View.VISIBLE);
        loadfailedView.setVisibility(View.GONE);
    }
    //设置无数据
    public void setNoData(String text){
    	loadingView.setOnClickListener(null);
    	noDataView.setOnClickListener(null);
    	this.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.VISIBLE);
        noDataText.setText(text);
        loadingView.setVisibility(View.GONE);
        loadfailedView.setVisibility(View.GONE);
    }

    public void setShowLoading(boolean v){
    	loadingView.setOnClickListener(null);
		noDataView.setOnClickListener(null);
		this.setVisibility(View.VISIBLE);
        // True shows the loading panel and false shows the load-failed panel. The no-data panel is
        // hidden in both cases.
        if(v){
        	loadingView.setVisibility(View.VISIBLE);
            loadfailedView.setVisibility(View.GONE);
        }else{
        	loadingView.setVisibility(View.GONE);
            loadfailedView.setVisibility(View.VISIBLE);
        }
        noDataView.setVisibility(View.GONE);
	}
    
    public void setOnLoadFailClickListener(View.OnClickListener l){
    	// This is the only panel listener that survives the state methods, which clear the other
    	// two.
    	loadfailedView.setOnClickListener(l);
    }
        
}
