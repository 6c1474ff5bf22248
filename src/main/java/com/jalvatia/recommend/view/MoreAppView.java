/*
 * Stacks a fixed 48dp title strip over a list that takes all the remaining height. The list is
 * built without an adapter, and getListView hands it out for filling.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A column's "more" page: a title bar with the column's name over the list of its apps.
 */
public class MoreAppView extends LinearLayout {

	private CustomAppListView mListView;

	public MoreAppView(Context context, String columnName) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);

		TextView title = new TextView(context);
		title.setText(columnName);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine();
		title.setBackgroundColor(0xFF00B7EE);
		addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		mListView = new CustomAppListView(context);
		// Height 0 with weight 1 lets the list fill what the 48dp title leaves, e.g. 800 px minus
		// 96 at density 2.0.
		addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public CustomAppListView getListView() {
		return mListView;
	}
}
