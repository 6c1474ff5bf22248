/*
 * Shows a set of images full screen on a black background. A ViewPager fills the view, and a
 * translucent 32dp strip of dot indicators sits at its bottom. initFullScreenImageView builds one
 * fragment and one dot per url and marks the starting dot. It also listens for page changes, so
 * updateSelectorView moves the highlight to the visible page.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvatia.recommend.FullScreenImageFragment;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.widget.RecommendPagerAdapter;

import java.util.ArrayList;

/**
 * 软件详情页面，点击图片，全屏显示图片
 */
public class AppDetailFullScreenImageView extends RelativeLayout {

	private Context mContext;

	private ViewPager mPager;
	/**
	 * 图片对应的选择view
	 */
	private LinearLayout mSelectorView;

	public AppDetailFullScreenImageView(Context context) {
		super(context);
		mContext = context;
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
		addViewPager();
		addSelectorView();
	}

	private void addViewPager() {
		mPager = new ViewPager(mContext);
		mPager.setId(mPager.hashCode());
		ViewPager.LayoutParams pagerParams = new ViewPager.LayoutParams();
		pagerParams.width = ViewPager.LayoutParams.MATCH_PARENT;
		pagerParams.height = ViewPager.LayoutParams.MATCH_PARENT;
		mPager.setLayoutParams(pagerParams);
		pagerParams = null;
		addView(mPager);
	}

	private void addSelectorView() {
		mSelectorView = new LinearLayout(mContext);
		mSelectorView.setOrientation(LinearLayout.HORIZONTAL);
		// An alpha of 0xA0 is about 63% opaque black, so images stay faintly visible behind the
		// dot strip.
		mSelectorView.setBackgroundColor(0xA0000000);
		float density = mContext.getResources().getDisplayMetrics().density;
		// The strip is 32dp tall; at density 2.0 that is 64 px.
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * density));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mSelectorView.setLayoutParams(params);
		params = null;
		mSelectorView.setGravity(Gravity.CENTER);
		addView(mSelectorView);
	}

	/**
	 * Only the dot whose index equals selectedIndex gets the selected image.
	 */
	private void addSelectorViewChild(int index, int selectedIndex) {
		ImageView imageView = new ImageView(mContext);
		Drawable drawable = index == selectedIndex ? RecommendUtils.getDrawable(
				mContext, "jalvatia_rec_fullscreen_selected_small.png")
				: RecommendUtils
						.getDrawable(mContext,
								"jalvatia_rec_fullscreen_unselect_small.png");
		imageView.setImageDrawable(drawable);
		mSelectorView.addView(imageView);
	}

	/**
	 * Redraws every dot and selects only the one at position; a position past the last dot leaves
	 * all dots unselected.
	 */
	final void updateSelectorView(int position) {
		int childCount = mSelectorView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ImageView imageView = (ImageView) mSelectorView.getChildAt(i);
			Drawable drawable = i == position ? RecommendUtils
					.getDrawable(mContext,
							"jalvatia_rec_fullscreen_selected_small.png")
					: RecommendUtils
							.getDrawable(mContext,
									"jalvatia_rec_fullscreen_unselect_small.png");
			imageView.setImageDrawable(drawable);
			drawable = null;
		}
	}

	/**
	 * 初始化全屏显示图片
	 * 
	 * @param imageUrls
	 * @param current
	 */
	public void initFullScreenImageView(final String[] imageUrls, int current) {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// Dots from an earlier call are removed first, so calling this again leaves one dot per
		// url instead of appending more.
		mSelectorView.removeAllViews();
		int length = imageUrls.length;
		// Each index gets a fragment and a dot, so page i and dot i correspond; an empty array
		// yields no pages and no dots.
		for (int i = 0; i < length; i++) {
			fragments.add(new FullScreenImageFragment(imageUrls[i]));
			addSelectorViewChild(i, current);
		}
		// The cast requires this view to be created with a FragmentActivity context; any other
		// context throws ClassCastException here.
		FragmentManager fm = ((FragmentActivity) mContext)
				.getSupportFragmentManager();
		// The adapter receives an empty titles array alongside the fragments.
		mPager.setAdapter(new RecommendPagerAdapter(fm, fragments,
				new String[] {}));
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the highlighted dot in step with the page the user swiped to.
				updateSelectorView(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The dot for current was already marked in the loop, e.g. current 2 with 5 urls
		// highlights the third of five dots.
		mPager.setCurrentItem(current);
	}
}
