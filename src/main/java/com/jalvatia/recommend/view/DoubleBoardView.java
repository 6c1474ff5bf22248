/*
 * Lays out two app cards side by side with equal widths, each wrapped in its own weighted
 * container. A missing right item still gets an empty card that is made invisible, so the left
 * card keeps half the width.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;

public class DoubleBoardView extends LinearLayout{

	private Context mContext;
	private int mDefaultMargin;
	
	public DoubleBoardView(Context ctx) {
		super(ctx);
		mContext = ctx;
		setOrientation(LinearLayout.HORIZONTAL);
		float density = ctx.getResources().getDisplayMetrics().density;
		mDefaultMargin = (int)(6 * density);
	}
	
	public void addLayoutView(RecommendAppItem leftItem, RecommendAppItem rightItem){		
		addItemView(leftItem,true);
		addItemView(rightItem,false);
		
		if(rightItem == null)
			getChildAt(1).setVisibility(View.INVISIBLE);
	}
	
	private void addItemView(RecommendAppItem appItem,boolean isLeft){
		LinearLayout itemBase = new LinearLayout(mContext);
		LinearLayout.LayoutParams itemBaseParams = 
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemBaseParams.weight = 1;
		// Outer edges get the full 6 dp margin and inner edges half of it. At density 2.0 that is
		// 12 px at each side and 6 + 6 = 12 px between the cards, matching the edges. The top
		// margin is also 6 dp.
		itemBaseParams.setMargins(isLeft?mDefaultMargin:mDefaultMargin/2, mDefaultMargin, isLeft?mDefaultMargin/2:mDefaultMargin, 0);
		itemBase.setLayoutParams(itemBaseParams);
		itemBaseParams = null;
		
		DoubleBoardItemView view = new DoubleBoardItemView(mContext);
		// With a null item the card keeps only its background and has no children, so its getters
		// return null.
		if(appItem != null){
			view.initItemView(appItem);
		}
			
		itemBase.addView(view);
		addView(itemBase);
	}

}
