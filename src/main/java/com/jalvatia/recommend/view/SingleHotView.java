/*
 * Builds a vertical list for the recommend view: the constructor adds a padded title, and each
 * addItemView call appends one row for a RecommendAppItem. Each row hands its clicks to
 * HorizontalGridView's static helpers, which open the detail, set the download button's first
 * state and handle its clicks. All sizes are dp values multiplied by the screen density kept at
 * construction.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

/**
 * A column of one app: its title over a row with the icon, name, size and a download button tagged
 * with the app's package. Tapping the row opens the app's detail.
 */
public class SingleHotView extends LinearLayout {

	/**
	 * Kept so the row listeners, created later in addItemView, can pass it to HorizontalGridView.
	 */
	private Context mContext;
	/**
	 * Pixels per dp; a 10 dp margin at density 2.0 is (int) (10 * 2.0) = 20 px.
	 */
	private float mDensity;

	public SingleHotView(Context context, String title) {
		super(context);
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		setOrientation(LinearLayout.VERTICAL);

		// The cast truncates, so at density 1.5 the margin is 15 px and at 1.33 it is 13 px.
		int margin = (int) (10 * mDensity);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(15);
		titleView.setTextColor(0xFF3C3C3C);
		titleView.setPadding(margin, margin, margin, 0);
		addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds and adds views, so it belongs on the UI thread; rows accumulate, and calling twice
	 * with the same item adds two rows.
	 */
	public void addItemView(final RecommendAppItem item) {
		int margin = (int) (10 * mDensity);
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(margin, margin, margin, margin);
		row.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// item is captured final, so each row opens the detail of its own item.
				HorizontalGridView.showDetail(mContext, item);
			}
		});

		NetworkImageView icon = new NetworkImageView(mContext);
		// Shown until the icon from item.getIcon() is loaded through the shared Volley
		// ImageLoader.
		icon.setDefaultImageDrawable(RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png"));
		icon.setImageUrl(item.getIcon(), VolleyRequestQueue.getImageLoader(mContext));
		row.addView(icon, new LayoutParams((int) (56 * mDensity), (int) (56 * mDensity)));

		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(margin, 0, margin, 0);
		TextView name = new TextView(mContext);
		name.setText(item.getName());
		name.setTextSize(14);
		name.setTextColor(0xFF3C3C3C);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		texts.addView(name);
		TextView size = new TextView(mContext);
		size.setText(RecommendUtils.getAppSize(item.getSize()));
		size.setTextSize(11);
		size.setTextColor(0xFFA3A3A3);
		texts.addView(size);
		// Width 0 with weight 1 gives the text column the space left between the 56 dp icon and
		// the 64 dp button, so a long name is ellipsized instead of pushing the button out.
		row.addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		TextView download = new TextView(mContext);
		download.setText("下载");
		download.setTextColor(Color.WHITE);
		download.setTextSize(12);
		download.setGravity(Gravity.CENTER);
		download.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext,
				"jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
		// The package tag is set before the button goes to initDownloadState and clickDownload,
		// which receive the button itself.
		download.setTag(item.getPackname());
		HorizontalGridView.initDownloadState(mContext, download, item);
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// v is the download TextView this listener was set on, so the cast holds.
				HorizontalGridView.clickDownload(mContext, (TextView) v, item);
			}
		});
		row.addView(download, new LayoutParams((int) (64 * mDensity), (int) (30 * mDensity)));

		addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
