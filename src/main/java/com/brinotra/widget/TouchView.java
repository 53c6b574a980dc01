/*
 * An ImageView that the user drags with one finger, pinch-zooms with two and taps to finish the
 * hosting Activity, all by moving its own layout bounds against the screen size it was given.
 * ACTION_DOWN enters DRAG, a second finger far enough away enters ZOOM, and ACTION_MOVE applies
 * either the shift or a 4% scale step. On ACTION_UP the bounds are snapped so the image fits or
 * covers the screen, and a TranslateAnimation slides it in from its old spot. The context must be
 * an Activity for the tap to work.
 */
package com.brinotra.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.brinotra.util.SystemInfoUtil;

public class TouchView extends ImageView{
	
	private static String TAG="TouchView";
	private static boolean drawFlag;  
	
	/**
	 * NONE, DRAG and ZOOM are the values of mode. BIGGER and SMALLER only choose the direction
	 * passed to setScale.
	 */
	static final int NONE = 0;  
    static final int DRAG = 1;  
    static final int ZOOM = 2;  
    static final int BIGGER =3;  
    static final int SMALLER = 4;
    
    private int mode = NONE;  
    
    //每次缩放的比例，放大时最大为屏幕宽度的5倍
     private float scale = 0.04f;  
       
    //用于记录拖拉图片移动的坐标位置  
    private int start_x;  
    private int start_y;  
    private int stop_x ;  
    private int stop_y ;  
    /**
     * Finger distance at the last applied zoom step. ACTION_MOVE compares the current distance
     * against it.
     */
    private float beforeLenght;  
    private float afterLenght;  
    
    private Bitmap bimap;  
    private TranslateAnimation trans;
    
    private float beginX = 0.0f;
	private float beginY = 0.0f;
	
	private float endX = 0.0f;
	private float endY = 0.0f;
	
	float[] oldClick;
	float[] newClick;
	
	private Context context;
	private int screenW,screenH;
	
	/**
	 * The w and h values are the screen size that every snap and zoom limit below is measured
	 * against.
	 */
	public TouchView(Context context,int w,int h){
		super(context);
		this.context = context;
		//去除内边距
		setPadding(0, 0, 0, 0);
		screenW = w;
		screenH = h;
	}  

	//为控件设置图片
	public void setBitmap(Bitmap b){
		bimap = b;
	}
	
	/**
	 * Returns the distance between pointers 0 and 1, so the event must carry two pointers.
	 */
	private float spacing(MotionEvent event) {  
        float x = event.getX(0) - event.getX(1);  
        float y = event.getY(0) - event.getY(1);  
        return FloatMath.sqrt(x * x + y * y);  
    } 
	
	 @Override  
	    public boolean onTouchEvent(MotionEvent event) {  
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {  
	      
	        case MotionEvent.ACTION_DOWN:  
	        	oldClick = this.getClickPoint(event);
	        	mode = DRAG;  
	            // The stop fields hold the raw screen point and the start fields hold the touch
	            // offset inside the view. During a drag the left edge therefore becomes rawX -
	            // start_x.
	            stop_x = (int) event.getRawX();  
	            stop_y = (int) event.getRawY();  
	            start_x = (int) event.getX();  
	            start_y = stop_y - this.getTop();  
	            if(event.getPointerCount()==2){  
	                beforeLenght = spacing(event);  
	            }  
	            break;  
	        case MotionEvent.ACTION_POINTER_DOWN:  
	            // Fingers closer than 10 pixels do not start zooming, and mode stays DRAG.
	            if (spacing(event) > 10f) {  
	                mode = ZOOM;  
	                beforeLenght = spacing(event);  
	            }  
	            break;  
	        case MotionEvent.ACTION_UP:
	        	
	        	newClick = this.getClickPoint(event);
	        	// A tap is a release within the checkClick tolerance of the press point. It
	        	// finishes the Activity, yet the snapping below still runs.
	        	if(this.checkClick(oldClick, newClick)){
	        		((Activity) context).finish();
	        	}
	        	
	        	int ll = 0;
	        	int tt = 0;
	        	
	        	//长款都小于屏幕时  设置为屏幕显示
	        	if(this.getRight() - this.getLeft()  < screenW && this.getBottom() -this.getTop()  < screenH){
	        		this.layout(0, 0, screenW, screenH);
	        	}
	        	//缩放超过屏幕15倍时  还原为屏幕大小
	        	if(this.getRight()- this.getLeft()  > screenW * 15){
	        		this.layout(0, 0, screenW, screenH);
	        	}
	        	//长度都大于屏幕时
	        	if(this.getRight() - this.getLeft()  > screenW  && this.getBottom() - this.getTop()  > screenH ){
	        		//上下左右 都超出屏幕
	        		if (this.getLeft() < 0 && this.getTop() < 0 && this.getRight() > screenW && this.getBottom() > screenH) {
	        			//设置不变
	        			this.layout(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
					}
	        		//顶部出现空白
	        		if (this.getTop() > 0 && this.getBottom() > screenH + this.getTop()) {
						//顶部移动到屏幕
	        			this.layout(this.getLeft(), 0, this.getRight(),this.getBottom() -  this.getTop()  );
					}
	        		//右边出现空白， 左边超出屏幕
	        		if (this.getRight() < screenW && this.getLeft() < this.getRight() - screenW  && this.getLeft() < 0) {
						//右边移动到屏
	        			this.layout(screenW - ( this.getRight() - this.getLeft() ), this.getTop(), screenW , this.getBottom());
					}
	        		//底部出现空白， 顶部部超出屏幕
	        		if (this.getBottom() < screenH && this.getTop() < 0 && this.getTop() < this.getBottom() - screenH  ) {
	        			// Shifts down by the bottom gap while keeping the height. For example,
	        			// with screenH 800, top -300 and bottom 700, the view moves to -200..800.
	        			this.layout(this.getLeft(), this.getTop() + (screenH - this.getBottom()  ), this.getRight(), screenH);
					}
	        		//左边出现空白， 右边超出屏幕
					if(this.getLeft() > 0 && this.getRight() > screenW && this.getRight()  > this.getLeft() + screenW){
	        			// Moves the left edge to 0 while keeping the width, since the new right is
	        			// the old width. None of the moves in this oversized branch set ll or tt,
	        			// so they jump without the slide.
	        			this.layout(ll, this.getTop(), this.getRight() - this.getLeft() , this.getBottom());
				    } 
	        	}
	        	
	        	// For a view no larger than the screen, tt records how far the top edge moves so
	        	// the slide can start at the old position. For example, top -50 moves to 0 with tt
	        	// = -50.
	        	if(this.getHeight() <= screenH && this.getWidth() <= screenW){
	        		
	        		if(this.getTop() < 0){
	        			tt = this.getTop();
	        			this.layout(this.getLeft(), 0, this.getRight(), this.getHeight());
	        			tt -= this.getTop();
	        		}else if(this.getBottom() > screenH){
	        			// Example: screenH 800, height 600, top 300 (bottom 900). Then tt = 600 -
	        			// 800 + 300 = 100 and the new top is 200, so the slide starts at 200 + 100
	        			// = 300, the old top.
	        			tt = this.getHeight() - screenH + this.getTop();
	        			this.layout(this.getLeft(), screenH - this.getHeight(), this.getRight(), screenH);
	        		}
	        			
	        	}
	        	
	        	if(this.getWidth() <= screenW){
	        		if(this.getLeft() < 0){
	        			ll = this.getLeft();
	        			this.layout(0, this.getTop(), this.getWidth()  , this.getBottom());
	        		}else if(this.getRight() > screenW){
	        			// Example: screenW 480, width 400, left 120. Then ll = 400 - 480 + 120 =
	        			// 40 and the new left is 80, so the slide starts at 120.
	        			ll = this.getWidth() - screenW + this.getLeft();
	        			this.layout(screenW - this.getWidth() , this.getTop(),screenW,this.getBottom());
	        		}
	        		
	        		
	        	}
	        	
	        	// Animates from the pre-snap offset back to zero over 500 ms. The layout has
	        	// already moved, so only the drawn image slides.
	        	trans = new TranslateAnimation(ll, 0, tt, 0); 
	        	trans.setDuration(500);
	        	startAnimation(trans);  
	            mode = NONE;  
	            break;  
	            
	        case MotionEvent.ACTION_POINTER_UP:  
	            // Lifting either finger stops both zooming and dragging until the next
	            // ACTION_DOWN.
	            mode = NONE;  
	            break;  
	            
	        case MotionEvent.ACTION_MOVE:  
	      
	            if (mode == DRAG) {  	            	
	            	if(Math.abs(stop_x - start_x - this.getLeft() ) < 88  ){
	            		if(Math.abs(stop_y - start_y - this.getTop() ) < 88){
		            	}
	            	}
	            	
	                //这里的原图在放大情况 拖拉后的位置调节 是按照长*宽 来调节  
	                this.setPosition(stop_x- start_x, stop_y- start_y, stop_x + this.getWidth()  - start_x, stop_y - start_y + this.getHeight());  
	                //每次拖动后重新赋予控件移动的起始位置  
	                stop_x = (int) event.getRawX();  
	                // The view was just placed using the raw point from the previous event. That
	                // point is now refreshed for the next move.
	                stop_y = (int) event.getRawY();  
	            } else if(mode == ZOOM){  
	                if(spacing(event) > 10f){  
	      
	                    afterLenght = spacing(event);  
	                    // A change of more than 5 pixels in finger distance applies one scale step
	                    // and becomes the new baseline. Smaller changes accumulate until the total
	                    // passes 5.
	                    float gapLenght = afterLenght - beforeLenght;  
	                    if(gapLenght == 0){  
	                          
	                    } else if(Math.abs(gapLenght) > 5f){  
	                        //放大图片，要在控件本身放大的基础上再进行操作 这里比较特殊 放大小操作后直接获取的控件本身的尺寸   
	                        if(gapLenght > 0){  
	                        	this.setScale(scale,BIGGER);  
	                        } else {  
	                        	this.setScale(scale,SMALLER);  
	                        }  
	                        beforeLenght = afterLenght;  
	                    }  
	                    }  
	                }  
	            break;  
	      
	        }  
	        return true;  
	      
	    }  	
	
	 /**
	  * Each step moves every edge outward or inward by 4% of the current size. For example, width
	  * 1000 grows by 40 on each side to 1080. Growing applies only while the width is at most five
	  * screen widths, and shrinking has no such check here.
	  */
	 private void setScale(float s,int w){  
		 
	        if(w == BIGGER){
	        	if(this.getRight() - this.getLeft()  <= screenW * 5){
	        		this.setFrame(this.getLeft() - (int)(this.getWidth()* s), this.getTop() - (int)(this.getHeight()* s),this.getRight()+ (int)(this.getWidth()* s) , this.getBottom()+ (int)(this.getHeight()* s));  
	        	}
	        }else if(w == SMALLER){
	        	 this.setFrame(this.getLeft()+ (int)(this.getWidth()* s),this.getTop()+ (int)(this.getHeight()* s), this.getRight() - (int)(this.getWidth()* s) , this.getBottom()- (int)(this.getHeight()* s));  
	       
	        }
	    }  
	    
	    private void setPosition(int left, int top, int right, int bottom){  
	    	this.layout(left, top, right, bottom);  
	    	
	    }
	    
	    private float[] getClickPoint(MotionEvent event){

			// Raw coordinates are truncated to whole pixels before the comparison.
			float eX = (int) event.getRawX();
			float eY = (int) event.getRawY();
			
			float[] points = new float[]{eX,eY};

			return points;
		}

	    private boolean checkClick(float[] op,float[] np){

			float ox = op[0];
			float oy = op[1];
			
			float nx = np[0];
			float ny = np[1];
			
			// With whole-pixel points, ±0.5 means press and release landed on the same pixel. The
			// wider ±2.5 range used below SDK 9 allows up to 2 pixels of movement on each axis.
			float valuemaxX = (float) 0.5;
			float valueminX = -(float)0.5;
			
			float valueminY = -(float)0.5;
			float valuemaxY = (float) 0.5;
			
			//SDK 9 以下放宽点击判定范围
			if(SystemInfoUtil.getSDKCode() < 9){
				valuemaxX = (float) 2.5;
				valueminX = -(float)2.5;
				
				valueminY = -(float)2.5;
				valuemaxY = (float) 2.5;
			}

			float x = nx - ox;
			float y = ny - oy;
			
			if( (x <= valuemaxX) && (x >= valueminX) && (y <= valuemaxY) && (y >= valueminY)){
				return true;
			}else{
				return false;
			}

		}

	
	
}
