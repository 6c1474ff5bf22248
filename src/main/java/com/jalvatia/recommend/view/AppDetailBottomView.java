/*
 * Builds a 48dp download bar pinned to the bottom of its parent, with a horizontal progress bar
 * laid under a clickable text label. Callers pass the label to the download helper through
 * initDownloadView or getDownloadText. They then feed percentages into updateProgress, which
 * rewrites the label and fills the bar.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;

public class AppDetailBottomView extends RelativeLayout {
	
	private ProgressBar mProgressBar;
	
	private TextView mText;
	
	private int mDefaultMargin;
	
	private float mDensity;
	
	private Context mContext;
	
	public AppDetailBottomView(Context context) {
		super(context);
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		// Turns the 6dp margin into pixels: density 1.5 gives (int) 9.0 = 9 px, which is applied
		// on every side of the label.
		mDefaultMargin = (int) (6 * mDensity);
		init();
	}
	
	/**
	 * 更新下载进度
	 * @param progress
	 */
	public void updateProgress(int progress) {
		if (mText != null) {
			// Any value other than 100 shows as a percentage, e.g. 42 shows "42%"; exactly 100
			// switches the label to the install prompt.
			if (progress != 100) {
				mText.setText(progress + "%");
			} else {
				mText.setText("安装");
			}
			// Dropping the label's selector background lets the progress bar drawn behind it show
			// through.
			mText.setBackgroundDrawable(null);
		}
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
		}
	}
	
	/**
	 * 初始化下载进度界面;
	 * @param packageName
	 * @param url
	 */
	public void initDownloadView(String packageName, String url) {
		// RecommendDownloadViewUtil sets the label's starting text and behaviour; it receives the
		// package's start intent and the download url.
		Intent intent = RecommendUtils.getStartIntent(mContext, packageName);
		RecommendDownloadViewUtil.initDownloadText(mContext, intent, mText, url);
	}
	
	private void init() {
		RelativeLayout relativeLayout = new RelativeLayout(mContext);
		// hashCode serves as the view id so that RelativeLayout rules can refer to this view.
		relativeLayout.setId(relativeLayout.hashCode());
		LayoutParams relativeLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				(int) (48 * mDensity));
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(relativeLayoutParams);
		Drawable relativeLayoutDrawable = RecommendUtils.getDrawable(mContext, "jalvatia_rec_detail_download_bg.9.png");
		relativeLayout.setBackgroundDrawable(relativeLayoutDrawable);
		relativeLayoutDrawable = null;
		addView(relativeLayout);
		
		/** 下载文字进度条*/
		mText = new TextView(mContext);
		mText.setId(mText.hashCode());
		LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textParams.setMargins(mDefaultMargin, mDefaultMargin, mDefaultMargin, mDefaultMargin);
		mText.setLayoutParams(textParams);
		textParams = null;
		mText.setClickable(true);
		Drawable textDrawable = RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png");
		mText.setBackgroundDrawable(textDrawable);
		
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setId(mProgressBar.hashCode());
		LayoutParams progressBarParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The four align rules make the progress bar cover the label's margin-inset bounds
		// exactly, so the fill sits behind the text.
		progressBarParams.addRule(RelativeLayout.ALIGN_LEFT, mText.getId());
		progressBarParams.addRule(RelativeLayout.ALIGN_TOP, mText.getId());
		progressBarParams.addRule(RelativeLayout.ALIGN_RIGHT, mText.getId());
		progressBarParams.addRule(RelativeLayout.ALIGN_BOTTOM, mText.getId());
		mProgressBar.setLayoutParams(progressBarParams);
		progressBarParams = null;
		Drawable progressDrawable = RecommendUtils.getProgressLayerListDrawable(mContext);
		mProgressBar.setProgressDrawable(progressDrawable);
		// A maximum of 100 matches updateProgress, which treats its argument as a percentage.
		mProgressBar.setMax(100);
		// Added before the label, so the label is drawn on top of the progress bar.
		relativeLayout.addView(mProgressBar);
		
		mText.setText("极速下载");
		mText.setTextColor(Color.WHITE);
		mText.setTextSize(14);
		mText.setGravity(Gravity.CENTER);
		textDrawable = null;
		relativeLayout.addView(mText);
	}
	
	public TextView getDownloadText() {
		return mText;
	}
}
