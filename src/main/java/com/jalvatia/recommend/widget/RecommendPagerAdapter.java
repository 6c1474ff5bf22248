/*
 * Serves a fixed list of fragments as pager pages, with titles taken by index from a separate
 * array that runs parallel to the fragment list.
 */
package com.jalvatia.recommend.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class RecommendPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> mFragments;
	private String[] mTitleString;

	public RecommendPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titleString) {
		super(fm);
		mFragments = fragments;
		mTitleString = titleString;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Positions outside the title array get an empty title rather than an exception.
		return position < 0 || position >= mTitleString.length ? "" : mTitleString[position];
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}
}
