/*
 * Wraps one CustomAppListView that fills the view. init binds a BoardListAdapter to the caller's
 * list and updateView refreshes it, so init must run before updateView or getList.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.widget.BoardListAdapter;

import java.util.List;

/**
 * The board tab: a CustomAppListView showing its apps two per row through a BoardListAdapter.
 */
public class BoardFragmentView extends LinearLayout {

	private CustomAppListView mListView;
	private BoardListAdapter mAdapter;
	private List<RecommendAppItem> mList;

	public BoardFragmentView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mListView = new CustomAppListView(context);
		// A transparent cache color hint keeps the list from filling its background with a solid
		// color while it scrolls.
		mListView.setCacheColorHint(Color.TRANSPARENT);
		addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public CustomAppListView getListView() {
		return mListView;
	}

	/**
	 * The adapter shows this very list, so items added to getList() appear after updateView().
	 */
	public void init(List<RecommendAppItem> list) {
		mList = list;
		mAdapter = new BoardListAdapter(getContext(), list);
		mListView.setAdapter(mAdapter);
	}

	public List<RecommendAppItem> getList() {
		return mList;
	}

	public void updateView() {
		mAdapter.notifyDataSetChanged();
	}
}
