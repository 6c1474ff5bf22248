/*
 * Builds the load-more footer row used by the list: a label and a small indeterminate spinner,
 * centred side by side in a 32 dp high horizontal strip. The list reaches both children through
 * the getters and switches their visibility itself.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomListFooterView extends RelativeLayout{

	private TextView mMore;
	private ProgressBar mMoreProgress;
	private Context mContext;
	private float mDensity;
	
	public CustomListFooterView(Context cxt) {
		super(cxt);
		mContext = cxt;
		// Density converts dp to pixels; at density 2.0 the 32 dp row becomes 64 px.
		mDensity = mContext.getResources().getDisplayMetrics().density;
		init();
	}
	
	private void init(){
		LinearLayout footerBase = new LinearLayout(mContext);
		footerBase.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams footerParams = 
				new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int)(32*mDensity));
		footerBase.setLayoutParams(footerParams);
		footerBase.setGravity(Gravity.CENTER);
		
		
		mMore = new TextView(mContext);
		LinearLayout.LayoutParams moreParams = 
				new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, (int)(32*mDensity));
		// The 8 px right margin separating the label from the spinner is in raw pixels and is not
		// scaled by density.
		moreParams.setMargins(0, 0, 8, 0);
		mMore.setLayoutParams(moreParams);
		mMore.setGravity(Gravity.CENTER_VERTICAL);
		mMore.setText("加载更多数据");
		footerBase.addView(mMore);
		
		mMoreProgress = new ProgressBar(mContext,null,android.R.attr.progressBarStyleSmallInverse);
		LinearLayout.LayoutParams progressParams = 
				new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMoreProgress.setLayoutParams(progressParams);
		// Indeterminate, so the spinner animates without progress values while a load is pending.
		mMoreProgress.setIndeterminate(true);
		footerBase.addView(mMoreProgress);

		addView(footerBase);		
	}
	
	public TextView getFooterTextView(){
		return mMore;
	}
	
	public ProgressBar getFooterProgress(){
		return mMoreProgress;
	}
}
