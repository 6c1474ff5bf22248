/*
 * Builds the detail screen in code: a download bar pinned to the bottom, a scroll view above it
 * holding the header, screenshot row and intro, and a full-screen image view created on the first
 * screenshot tap. The constructor only builds empty views. updateDetailContent fills them from a
 * RecommendAppDetail, builds one thumbnail per screenshot URL, wires the download button through
 * RecommendUtils.downloadClickProgress and then shows the scroll view. updateVisibility hides or
 * shows only the scrolled content and leaves the bar in place.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.jalvatia.recommend.gsonobjects.RecommendAppDetail;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

/**
 * An app's detail: icon, name, version and size, a row of screenshots and the intro above the
 * download bar. A tapped screenshot opens the screenshots full screen at that one, over the whole
 * view; the back key closes them. The context must be a FragmentActivity.
 */
public class AppDetailView extends RelativeLayout {

	private Context mContext;
	private float mDensity;
	private ScrollView mScrollView;
	private NetworkImageView mIcon;
	private TextView mName;
	private TextView mVersion;
	private TextView mSize;
	private TextView mIntro;
	private LinearLayout mThumbs;
	private AppDetailBottomView mBottomView;
	private AppDetailFullScreenImageView mFullScreenView;

	public AppDetailView(Context context) {
		super(context);
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		int margin = dp(10);
		setBackgroundColor(Color.WHITE);

		// The bar is added first and given an id (its hashCode) so the scroll view's ABOVE rule
		// has a view to refer to.
		mBottomView = new AppDetailBottomView(context);
		mBottomView.setId(mBottomView.hashCode());
		LayoutParams bottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(mBottomView, bottomParams);

		mScrollView = new ScrollView(context);
		LayoutParams scrollParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// ABOVE keeps the scroll view from running under the 48dp bar, even though its height is
		// MATCH_PARENT.
		scrollParams.addRule(RelativeLayout.ABOVE, mBottomView.getId());
		addView(mScrollView, scrollParams);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(margin, margin, margin, margin);
		mScrollView.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		mIcon = new NetworkImageView(context);
		mIcon.setDefaultImageDrawable(RecommendUtils.getDrawable(context, "jalvatia_rec_icon_default.png"));
		header.addView(mIcon, new LinearLayout.LayoutParams(dp(64), dp(64)));
		LinearLayout info = new LinearLayout(context);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(margin, 0, 0, 0);
		mName = addText(info, 16, 0xFF3C3C3C);
		mVersion = addText(info, 12, 0xFFA3A3A3);
		mSize = addText(info, 12, 0xFFA3A3A3);
		header.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		content.addView(header);

		CustomHSView thumbsScroll = new CustomHSView(context);
		thumbsScroll.setParentView(mScrollView);
		thumbsScroll.setHorizontalScrollBarEnabled(false);
		mThumbs = new LinearLayout(context);
		mThumbs.setOrientation(LinearLayout.HORIZONTAL);
		thumbsScroll.addView(mThumbs);
		LinearLayout.LayoutParams thumbsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		thumbsParams.topMargin = margin;
		content.addView(thumbsScroll, thumbsParams);

		mIntro = new TextView(context);
		mIntro.setTextSize(13);
		mIntro.setTextColor(0xFF3C3C3C);
		LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		introParams.topMargin = margin;
		content.addView(mIntro, introParams);
	}

	private int dp(int value) {
		// Truncates: 48dp at density 1.5 gives 72 px, and 6dp at 1.33 gives 7.98, so 7.
		return (int) (value * mDensity);
	}

	private TextView addText(LinearLayout parent, float size, int color) {
		TextView text = new TextView(mContext);
		text.setTextSize(size);
		text.setTextColor(color);
		// Single line, so a long name or version is cut off instead of making the header taller.
		text.setSingleLine();
		parent.addView(text);
		return text;
	}

	public AppDetailBottomView getBottomView() {
		return mBottomView;
	}

	public void updateVisibility(boolean visible) {
		mScrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fills the page and shows it; the download button is tagged with the app's package, as
	 * RecommendDownloadViewUtil finds it.
	 */
	public void updateDetailContent(RecommendAppDetail detail) {
		ImageLoader imageLoader = VolleyRequestQueue.getImageLoader(mContext);
		mIcon.setImageUrl(detail.getIcon(), imageLoader);
		mName.setText(detail.getName());
		mVersion.setText("版本：" + detail.getVer());
		mSize.setText("大小：" + RecommendUtils.getAppSize(detail.getSize()));
		mIntro.setText(detail.getIntro());

		// Clearing first lets the method run again for another detail without the old screenshots
		// stacking up.
		mThumbs.removeAllViews();
		final String[] thumbs = detail.getThumbs();
		// A null thumbs array builds no screenshots, because the null check sits in the loop
		// condition.
		for (int i = 0; thumbs != null && i < thumbs.length; i++) {
			NetworkImageView thumb = new NetworkImageView(mContext);
			thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumb.setDefaultImageDrawable(RecommendUtils.getDrawable(mContext,
					"jalvatia_rec_detail_default.png"));
			thumb.setImageUrl(thumbs[i], imageLoader);
			// Each listener keeps its own index: three screenshots give listeners that open the
			// same array at 0, 1 and 2.
			final int index = i;
			thumb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showFullScreen(thumbs, index);
				}
			});
			LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(dp(120), dp(200));
			thumbParams.rightMargin = dp(6);
			mThumbs.addView(thumb, thumbParams);
		}

		final TextView download = mBottomView.getDownloadText();
		download.setTag(detail.getPackname());
		mBottomView.initDownloadView(detail.getPackname(), detail.getDownurl());
		// The detail carries the item's fields under the same names, so it reads as an item.
		final RecommendAppItem item = new Gson().fromJson(new Gson().toJson(detail), RecommendAppItem.class);
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A label ending in % means a download is already under way, e.g. "45%". A click
				// on it then does not reset the bar to 0.
				boolean running = download.getText().toString().endsWith("%");
				// downloadClickProgress returns false only when it started a download. So the bar
				// resets to 0 only for a fresh download, not after opening or installing.
				if (!RecommendUtils.downloadClickProgress(mContext, download, item) && !running) {
					mBottomView.updateProgress(0);
				}
			}
		});
		updateVisibility(true);
	}

	private void showFullScreen(String[] urls, int index) {
		// Built once on the first tap and then reused; later taps only reload it with the new urls
		// and index.
		if (mFullScreenView == null) {
			mFullScreenView = new AppDetailFullScreenImageView(mContext);
			// Focusable in touch mode so that requestFocus below can give it the key events its
			// OnKeyListener needs for back.
			mFullScreenView.setFocusableInTouchMode(true);
			mFullScreenView.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode != KeyEvent.KEYCODE_BACK) {
						return false;
					}
					// Back is consumed on both down and up, so it never reaches the activity while
					// the images show. The view hides on up only, once per press.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						mFullScreenView.setVisibility(View.GONE);
					}
					return true;
				}
			});
			// Added last, so it is drawn above the bar and the scroll view.
			addView(mFullScreenView);
		}
		mFullScreenView.setVisibility(View.VISIBLE);
		mFullScreenView.initFullScreenImageView(urls, index);
		mFullScreenView.requestFocus();
	}
}
