/*
 * Shows recommended apps two to a row: each row is a DoubleBoardView whose two item cards get
 * icon, name, size, download count and a download control, all bound from the shared list.
 * getCount and getItem turn row positions into list indices by doubling, and getView builds or
 * recycles rows. For each card, initDownloadView picks an open, install or download state from
 * what is installed or already downloaded. Clicking a card opens the detail activity. Clicking a
 * card's download icon first goes through RecommendUtils.downloadClickProgress; when that returns
 * false for an item at progress -1, the label shows 0% and the item's progress becomes 0.
 */
package com.jalvatia.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.DoubleBoardItemView;
import com.jalvatia.recommend.view.DoubleBoardView;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class BoardListAdapter extends BaseAdapter {
	private ImageLoader mImageLoader;

	Context mContext;

	/**
	 * The caller's list, kept as given; the click handling writes progress into its items.
	 */
	List<RecommendAppItem> mList;

	/**
	 * Placeholder icon shown on each card until its image URL loads.
	 */
	private Drawable mDefaultDrawable;
	/**
	 * Badges drawn left of the names on the first row only; the constructor sets their bounds
	 * because setCompoundDrawables draws a drawable at the bounds it already has.
	 */
	private Drawable mSecond;
	private Drawable mThird;

	/**
	 * Opens the detail screen for the clicked card, whose tag is the item set in getView; an item
	 * without a URL is ignored.
	 */
	private OnClickListener mDetailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			RecommendAppItem item = (RecommendAppItem) v.getTag();
			if (item == null || TextUtils.isEmpty(item.getUrl()))
				return;
			Intent intent = new Intent(mContext, RecommendAppDetailActivity.class);
			intent.putExtra("package", item.getPackname());
			intent.putExtra("url", item.getUrl());
			intent.putExtra("progress", item.getProgress());
			mContext.startActivity(intent);
		}
	};
	/**
	 * Listens on a card's download icon, whose tag is the label TextView, whose own tag is the
	 * item; initDownloadView sets both.
	 */
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView download = (TextView) v.getTag();
			RecommendAppItem appItem = (RecommendAppItem) download.getTag();
			// When the helper returns true it has handled the click, and nothing more is done
			// here.
			if (RecommendUtils.downloadClickProgress(mContext, download, appItem))
				return;

			// Progress -1 marks an item not yet started, as set by initDownloadView; showing 0%
			// makes later rebinds keep this label.
			if (appItem.getProgress() == -1) {
				download.setText("0%");
				download.setTextColor(Color.parseColor("#3baa24"));
				// The item is found again by app id, and only the first match is set to 0.
				for (RecommendAppItem item : mList) {
					if (item.getAppid() == appItem.getAppid()) {
						item.setProgress(0);
						break;
					}
				}
			}
		}
	};

	public BoardListAdapter(Context context, List<RecommendAppItem> list) {
		mContext = context;
		mList = list;
		mImageLoader = VolleyRequestQueue.getImageLoader(mContext);
		mDefaultDrawable = RecommendUtils.getDrawable(mContext, "jalvatia_rec_icon_default.png");
		mThird = RecommendUtils.getDrawable(mContext, "jalvatia_rec_board_no3.png");

		Resources res = mContext.getResources();
		float density = res.getDisplayMetrics().density;

		// Each badge's bounds are its intrinsic size times the screen density, passed through
		// getDensitySize.
		int w = (int) (mThird.getIntrinsicWidth() * density);
		w = RecommendUtils.getDensitySize(w, density);
		int h = (int) (mThird.getIntrinsicHeight() * density);
		h = RecommendUtils.getDensitySize(h, density);

		mThird.setBounds(0, 0, w, h);

		mSecond = RecommendUtils.getDrawable(mContext, "jalvatia_rec_board_no2.png");

		w = (int) (mSecond.getIntrinsicWidth() * density);
		w = RecommendUtils.getDensitySize(w, density);
		h = (int) (mSecond.getIntrinsicHeight() * density);
		h = RecommendUtils.getDensitySize(h, density);

		mSecond.setBounds(0, 0, w, h);
	}

	@Override
	public int getCount() {
		// Two items per row, rounded up: 5 items give 3 rows, the last holding one item.
		return mList == null ? 0 : (int) Math.ceil(mList.size() / 2.0);
	}

	@Override
	public Object getItem(int position) {
		if (mList == null) {
			return null;
		}
		if (position >= getCount())
			return null;
		// The row's left item, at index position * 2.
		return mList.get(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isSingleItem(int position) {
		// True when the row has no right item: with 5 items, row 2 would need index 5, and 5 < 6,
		// so it is single.
		return mList != null && mList.size() < (position + 1) * 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		boolean isSingleItem = isSingleItem(position);
		// A row built for a lone item has no right card set up and its right cell hidden, so a full
		// row builds its own.
		if (convertView == null || !isSingleItem && ((ViewHolder) convertView.getTag()).viewArray[1].getIcon() == null) {
			DoubleBoardView view = new DoubleBoardView(mContext);
			view.addLayoutView(mList.get(position * 2), isSingleItem ? null : mList.get(position * 2 + 1));
			convertView = view;
			holder = new ViewHolder();
			holder.viewArray = new DoubleBoardItemView[2];
			for (int i = 0; i < 2; i++) {
				// Each of the row's two children is a LinearLayout cell holding its item card as
				// its first child.
				LinearLayout cell = (LinearLayout) view.getChildAt(i);
				holder.viewArray[i] = (DoubleBoardItemView) cell.getChildAt(0);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem is null only when the row is past the end or its left item is null.
		if (getItem(position) == null) {
			return convertView;
		}
		// INVISIBLE rather than GONE, so the empty right cell keeps its space in the row.
		holder.viewArray[1].setVisibility(isSingleItem ? View.INVISIBLE : View.VISIBLE);
		int itemCount = isSingleItem ? 1 : 2;
		for (int i = 0; i < itemCount; i++) {
			RecommendAppItem appItem = mList.get(position * 2 + i);
			holder.viewArray[i].setOnClickListener(mDetailClickListener);
			holder.viewArray[i].setTag(appItem);
			// The placeholder is set before the URL so it shows while the image loads.
			holder.viewArray[i].getIcon().setDefaultImageDrawable(mDefaultDrawable);
			holder.viewArray[i].getIcon().setImageUrl(appItem.getIcon(), mImageLoader);
			holder.viewArray[i].getName().setText(appItem.getName());
			holder.viewArray[i].getSize().setText(RecommendUtils.getAppSize(appItem.getSize()));
			holder.viewArray[i].getDCount().setText(appItem.getNum() + "次下载");
			holder.viewArray[i].getDownloadView().setTag(appItem.getPackname());
			// position * 2 + i is this card's index in mList; the download view's child 1 is the
			// label and child 0 the icon.
			initDownloadView(position * 2 + i, (TextView) holder.viewArray[i].getDownloadView().getChildAt(1),
					(ImageView) holder.viewArray[i].getDownloadView().getChildAt(0));
		}
		// The first row's cards carry mSecond on the left and mThird on the right.
		if (position == 0) {
			for (int i = 0; i < itemCount; i++) {
				holder.viewArray[i].getName().setCompoundDrawables(i == 0 ? mSecond : mThird, null, null, null);
				holder.viewArray[i].getName().setCompoundDrawablePadding(4);
			}
		} else {
			// Other rows clear the badges, since a recycled first row may still show them.
			for (int i = 0; i < itemCount; i++) {
				holder.viewArray[i].getName().setCompoundDrawables(null, null, null, null);
			}
		}

		return convertView;
	}

	private void initDownloadView(int position, TextView textView, ImageView icon) {
		String progress = textView.getText().toString();
		// a text ending in "%" means this item's download is running; leave it as it is. A recycled
		// view still tagged with another item shows that item's progress, so it is set anew.
		if (!progress.endsWith("%") || textView.getTag() != mList.get(position)) {
			// States are checked in order: a launch intent for the package gives the open state,
			// else a file already downloaded from its URL gives the install state, else the
			// download state.
			if (null != RecommendUtils.getStartIntent(mContext, mList.get(position).getPackname())) {
				textView.setText("打开");
				icon.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_open.png",
						"jalvatia_rec_board_open_click.png"));
				textView.setTextColor(Color.parseColor("#00b7ee"));
			} else if (RecommendUtils.isDownloaded(mContext, mList.get(position).getDownurl())) {
				textView.setText("安装");
				icon.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_install.png",
						"jalvatia_rec_board_install_click.png"));
				textView.setTextColor(Color.parseColor("#ffce54"));
			} else {
				textView.setText("下载");
				icon.setImageDrawable(RecommendUtils.getSelectorDrawable(mContext, "jalvatia_rec_board_download.png",
						"jalvatia_rec_board_download_click.png"));
				textView.setTextColor(Color.parseColor("#3baa24"));
				// Marks the item as not started, which mClickListener checks before showing 0%.
				mList.get(position).setProgress(-1);
			}
		}
		// Links icon to label and label to item so mClickListener can reach both from the clicked
		// icon; this runs even when the state was kept.
		icon.setTag(textView);
		textView.setTag(mList.get(position));
		icon.setOnClickListener(mClickListener);
	}

	/** The item views of one row, kept on the row's view for reuse. */
	static class ViewHolder {
		DoubleBoardItemView[] viewArray;
	}
}
