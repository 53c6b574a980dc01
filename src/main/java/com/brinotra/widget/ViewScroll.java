/*
 * An AbsoluteLayout that wraps a bitmap in a new TouchView sized w by h at position 0,0. The same
 * w and h are passed as that TouchView's screen bounds.
 */
package com.brinotra.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

public class ViewScroll extends AbsoluteLayout{

    private Context context;

	
	public ViewScroll(Context c , AttributeSet att) {
		super(c, att);
		 this.context = c;
	}
	
	public void setBitmap(Bitmap bB , int w , int h){
		int sw = w;int sh = h;  
		
		TouchView tv = new TouchView(context,sw,sh);  
        tv.setImageBitmap(bB);  
        
        bB.getWidth();  
        bB.getHeight();          
        
        //控件尺寸与屏幕相同
        int i = sw;  
        int j = sh;  
    	
        // Because i and j equal sw and sh, both position offsets are always 0.
        tv.setLayoutParams(new AbsoluteLayout.LayoutParams(i, j, i==sw?0:(sw-i)/2,j==sh?0:(sh-j)/2));
        addView(tv);
	}
	

}
