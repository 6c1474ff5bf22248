/*
 * A horizontal scroller placed inside a vertical ScrollView that decides, for each gesture, which
 * of the two scrolls. It claims the touch on down and hands it back to the parent unless the move
 * is mostly sideways. setParentView must be called before any touch, because both touch methods
 * use the parent.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CustomHSView extends HorizontalScrollView{
	/**
	 * About 2.414. A move counts as horizontal when its vertical-to-horizontal ratio is below
	 * this, that is within 67.5 degrees of horizontal.
	 */
	private static final double CRITICAL_RATE_VALUE = Math.tan(Math.toRadians(67.5f));
	private static final int DEFAULT_GAP = 20;
	private float mDownY;
	private float mDownX;
	private ScrollView mParentView;
	
	public CustomHSView(Context ctx) {
		super(ctx);
	}
	
	public void setParentView(ScrollView v){
		mParentView = v;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mDownX = ev.getX();
				mParentView.requestDisallowInterceptTouchEvent(true);
				break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				mParentView.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:	
				float xGap = Math.abs(mDownX - event.getX());
				float yGap = Math.abs(mDownY - event.getY());
				// Example: a move of 30 px across and 60 px down gives a rate of 2.0, under the
				// limit, and xGap exceeds 20, so this view keeps scrolling. Any move of 20 px or
				// less across goes to the parent.
				float rate = Math.abs(yGap / xGap);
				
				// let the parent scroll unless the move is mostly horizontal
				if(!(xGap > DEFAULT_GAP && rate < CRITICAL_RATE_VALUE)){
					mParentView.requestDisallowInterceptTouchEvent(false);
					return false;
				}
						
				break;
				
			default:
				break;		
		}
		
		return super.onTouchEvent(event);
	}
}
