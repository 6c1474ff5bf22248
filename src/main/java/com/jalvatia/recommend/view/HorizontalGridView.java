/*
 * Builds a column section in code. addTitleView adds the heading row, addGridView lays the apps
 * into weighted rows, and each cell is a HorizontalGridItemView tagged with its app. The
 * package-visible static helpers showDetail, initDownloadState and clickDownload carry the cell
 * behavior and take everything they need as arguments. The title's more link reads the url that
 * addGridView stores, so the two can be called in either order as long as both run before the tap.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.RecommendMoreActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;

import java.util.List;

/**
 * A column of apps: an optional title row whose "更多" opens the column in RecommendMoreActivity,
 * then the apps in rows of three (four on screens wider than 720 px, as MoreListAdapter counts),
 * each cell a LinearLayout holding one HorizontalGridItemView. A cell opens its app's detail.
 */
public class HorizontalGridView extends LinearLayout {

	private Context mContext;
	private float mDensity;
	private String mColumnName;
	private String mUrl;

	public HorizontalGridView(Context context) {
		super(context);
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		setOrientation(LinearLayout.VERTICAL);
	}

	public void addTitleView(String name) {
		// Kept for the more link, which passes it as column_name.
		mColumnName = name;
		int margin = (int) (10 * mDensity);
		RelativeLayout title = new RelativeLayout(mContext);
		// No bottom padding, so the grid rows start right under the title.
		title.setPadding(margin, margin, margin, 0);

		TextView nameView = new TextView(mContext);
		nameView.setText(name);
		nameView.setTextSize(15);
		nameView.setTextColor(0xFF3C3C3C);
		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
		title.addView(nameView, nameParams);

		TextView more = new TextView(mContext);
		more.setText("更多");
		more.setTextSize(13);
		more.setTextColor(0xFF00B7EE);
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RecommendMoreActivity.class);
				// mUrl is read at tap time, so it holds the url of the latest addGridView call;
				// before any such call it is null.
				intent.putExtra("url", mUrl);
				intent.putExtra("column_name", mColumnName);
				// Required because mContext may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		moreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		moreParams.addRule(RelativeLayout.CENTER_VERTICAL);
		title.addView(more, moreParams);

		addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The url is the column's, which the title's "更多" opens.
	 */
	public void addGridView(String url, List<RecommendAppItem> apps) {
		mUrl = url;
		// Strictly wider than 720 px: 1080 gives 4 columns, and 720 gives 3.
		int columns = getResources().getDisplayMetrics().widthPixels > 720 ? 4 : 3;
		LinearLayout row = null;
		for (int i = 0; i < apps.size(); i++) {
			// A new row starts at every multiple of columns, so seven apps in three columns fill
			// rows of 3, 3 and 1. The first pass always creates the row before it is used.
			if (i % columns == 0) {
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// A short last row keeps the cells as wide as the full rows.
				row.setWeightSum(columns);
				addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.addView(newCell(apps.get(i)));
		}
	}

	private LinearLayout newCell(RecommendAppItem item) {
		LinearLayout cell = new LinearLayout(mContext);
		// Width 0 with weight 1 shares the row equally; with weightSum 3, each cell gets a third
		// of the row.
		cell.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		final HorizontalGridItemView view = new HorizontalGridItemView(mContext);
		view.setTag(item);
		view.setIcon(item.getIcon());
		view.setName(item.getName());
		view.setSize(item.getSize());
		view.setCount(item.getNum());
		initDownloadState(mContext, view.getDownloadText(), item);
		// Both listeners read the app from the cell's tag, which MoreListAdapter changes on reuse.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetail(mContext, (RecommendAppItem) v.getTag());
			}
		});
		view.getDownloadText().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickDownload(mContext, (TextView) v, (RecommendAppItem) view.getTag());
			}
		});
		cell.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return cell;
	}

	/**
	 * Opens the app's detail; an app without a detail url does nothing.
	 */
	static void showDetail(Context context, RecommendAppItem item) {
		if (item == null || TextUtils.isEmpty(item.getUrl())) {
			return;
		}
		Intent intent = new Intent(context, RecommendAppDetailActivity.class);
		intent.putExtra("package", item.getPackname());
		intent.putExtra("url", item.getUrl());
		intent.putExtra("progress", -1);
		// Required because the context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Shows open, install or download on a button tagged with the app's package.
	 */
	static void initDownloadState(Context context, TextView download, RecommendAppItem item) {
		// The boolean tells whether the app has a launch intent, that is, whether it is installed
		// and launchable.
		RecommendDownloadViewUtil.notifyStatusChanged(context, download, item.getPackname(),
				RecommendUtils.getStartIntent(context, item.getPackname()) != null);
	}

	/**
	 * A download the click starts shows "0%" until the engine reports progress.
	 */
	static void clickDownload(Context context, TextView download, RecommendAppItem item) {
		// A label ending in % marks a running download, so a second click keeps the shown
		// percentage instead of dropping it to 0%. A false result from downloadClickProgress means
		// a download was started, not an open or an install.
		boolean running = download.getText().toString().endsWith("%");
		if (!RecommendUtils.downloadClickProgress(context, download, item) && !running) {
			download.setText("0%");
		}
	}
}
