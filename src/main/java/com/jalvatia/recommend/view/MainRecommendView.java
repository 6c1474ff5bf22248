/*
 * Builds the tab screen in code. The constructor lays out an empty 44dp tab strip with a pager
 * below it. init fills both from a RecommendHomePage, with one CustomFragment and one tab per menu
 * at the same index. Tab taps move the pager and page changes recolor the tabs, so both paths meet
 * in selectTab. The refresh cover is added on demand above everything and is shown or hidden
 * through getRefreshView.
 */
package com.jalvatia.recommend.view;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.CustomFragment;
import com.jalvatia.recommend.gsonobjects.RecommendHomePage;
import com.jalvatia.recommend.gsonobjects.RecommendMenu;
import com.jalvatia.recommend.widget.RecommendPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The wall's tabs: a strip of menu titles over a pager holding one CustomFragment per menu, and a
 * RefreshView laid over both when the home page fails to load. Tapping a title selects its page.
 */
public class MainRecommendView extends FrameLayout {

	private static final int TAB_COLOR = 0xFF3C3C3C;
	private static final int TAB_SELECTED_COLOR = 0xFF00B7EE;

	private FragmentActivity mActivity;
	private LinearLayout mTabStrip;
	private ViewPager mPager;
	/**
	 * Filled by init in menu order; the pager adapter and getFragmentList share this same list.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private RefreshView mRefreshView;

	public MainRecommendView(FragmentActivity activity) {
		super(activity);
		mActivity = activity;
		float density = getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.WHITE);

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mTabStrip = new LinearLayout(activity);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		mTabStrip.setBackgroundColor(0xFFF5F5F5);
		content.addView(mTabStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (44 * density)));

		mPager = new ViewPager(activity);
		// FragmentPagerAdapter adds the fragments to the container with this id.
		mPager.setId(mPager.hashCode());
		// Keeps the tab colors in step with swipes as well as with taps.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Height 0 with weight 1 gives the pager all the height below the tab strip.
		content.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * The index menu (isindex 1) gets the page's own columns; every other menu loads its url.
	 */
	public void init(RecommendHomePage page) {
		// Clearing both first lets init run again for a new home page without duplicate tabs or
		// fragments.
		mFragments.clear();
		mTabStrip.removeAllViews();
		List<RecommendMenu> menus = page.getMenu();
		// titles[i], the tab at i and the fragment at i always describe the same menu.
		String[] titles = new String[menus.size()];
		for (int i = 0; i < menus.size(); i++) {
			RecommendMenu menu = menus.get(i);
			if (menu.getIsindex() == 1) {
				mFragments.add(new CustomFragment(menu.getUrl(), menu.getTplid(), menu.getId(), true,
						page.getCate()));
			} else {
				mFragments.add(new CustomFragment(menu.getUrl(), menu.getTplid(), menu.getId()));
			}
			titles[i] = menu.getCatename();
			addTab(i, titles[i]);
		}
		mPager.setAdapter(new RecommendPagerAdapter(mActivity.getSupportFragmentManager(), mFragments,
				titles));
		// Colors the tab of the current page right away, without waiting for a swipe.
		selectTab(mPager.getCurrentItem());
	}

	/**
	 * position is captured as final, so each tab keeps the index it was created with.
	 */
	private void addTab(final int position, String title) {
		TextView tab = new TextView(mActivity);
		tab.setText(title);
		tab.setTextSize(15);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});
		// Width 0 with weight 1 splits the strip equally: four menus give each tab a quarter.
		mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			tab.setTextColor(i == position ? TAB_SELECTED_COLOR : TAB_COLOR);
			tab.setSelected(i == position);
		}
	}

	public List<Fragment> getFragmentList() {
		return mFragments;
	}

	/**
	 * Lays the RefreshView over the tabs the first time; its visibility is left to the caller.
	 */
	public void showRefreshView() {
		if (mRefreshView == null) {
			mRefreshView = new RefreshView(mActivity);
			// Added after the content, so it is drawn over both the strip and the pager.
			addView(mRefreshView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public RefreshView getRefreshView() {
		return mRefreshView;
	}
}
