/*
 * Shows recommended apps in rows of three or four cells, each row a HorizontalGridView whose cells
 * are bound from the shared list. The constructor fixes the column count from screen width, and
 * getCount, getItem and getView all index the list as position * column + cell. getView builds a
 * full row once, then on each bind fills the cells that have items and hides the rest. It also
 * sets each download button's open, install or download look, unless the button shows a running
 * percentage. Clicking a cell opens the detail activity with the progress read back from that
 * button's text.
 */
package com.jalvatia.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatia.recommend.RecommendAppDetailActivity;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.view.HorizontalGridItemView;
import com.jalvatia.recommend.view.HorizontalGridView;

import java.util.ArrayList;
import java.util.List;

public class MoreListAdapter extends BaseAdapter {

	private List<RecommendAppItem> mList;

	Context mContext;

	/**
	 * Columns per row: 3, or 4 when the screen is wider than 720 pixels; set once, so every row
	 * and every index uses the same value.
	 */
	private int mColumn = 3;

	public MoreListAdapter(Context context, List<RecommendAppItem> list) {
		mContext = context;
		mList = list;
		int windowWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		if (windowWidth > 720)
			mColumn = 4;
	}

	@Override
	public int getCount() {
		// Rows rounded up: 10 items in 4 columns give 3 rows, the last holding 2 items.
		return mList == null ? 0 : (int) Math.ceil(mList.size() / (double) mColumn);
	}

	@Override
	public Object getItem(int position) {
		if (mList == null) {
			return null;
		}
		if (position >= getCount())
			return null;
		// The first item of the row.
		return mList.get(position * mColumn);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Lets callers lay out with the same column count the adapter indexes by.
	 */
	public int getColumns() {
		return mColumn;
	}

	/**
	 * Scratch list for building one row; it is cleared after each use so items do not pile up
	 * across rows.
	 */
	private List<RecommendAppItem> mTempList = new ArrayList<RecommendAppItem>();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			HorizontalGridView view = new HorizontalGridView(mContext);
			// Cells past the end get an empty RecommendAppItem, so a built row always has mColumn
			// cells and can be recycled for a full row.
			for (int i = 0; i < mColumn; i++) {
				if ((position * mColumn + i) < mList.size()) {
					RecommendAppItem item = mList.get(position * mColumn + i);
					mTempList.add(item);
				} else {
					mTempList.add(new RecommendAppItem());
				}
			}
			view.addGridView(null, mTempList);
			mTempList.clear();
			convertView = view;
			holder = new ViewHolder();
			holder.viewArray = new HorizontalGridItemView[mColumn];
			LinearLayout row = (LinearLayout) view.getChildAt(0);

			// Cells are read from the row's first child, and each cell's first child is the item
			// view.
			for (int i = 0; i < row.getChildCount(); i++) {
				LinearLayout cell = (LinearLayout) row.getChildAt(i);
				holder.viewArray[i] = (HorizontalGridItemView) cell.getChildAt(0);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		for (int i = 0; i < mColumn; i++) {
			if ((position * mColumn + i) < mList.size()) {
				// A cell recycled from another app may show that app's progress; its state is set anew.
				if (holder.viewArray[i].getTag() != mList.get(position * mColumn + i)) {
					// Empty text does not end with %, so initDownloadView below sets the state
					// anew.
					holder.viewArray[i].getDownloadText().setText("");
				}
				holder.viewArray[i].setTag(mList.get(position * mColumn + i));
				holder.viewArray[i].setOnClickListener(mDetailClickListener);
				holder.viewArray[i].setVisibility(View.VISIBLE);
				updateContent(holder.viewArray[i], mList.get(position * mColumn + i));
				initDownloadView(position * mColumn + i, holder.viewArray[i].getDownloadText());
			} else {
				// INVISIBLE keeps the empty cells' space in the row.
				holder.viewArray[i].setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

	private void updateContent(HorizontalGridItemView view, RecommendAppItem appItem) {
		view.setIcon(appItem.getIcon());
		view.setName(appItem.getName());
		view.setSize(appItem.getSize());
		view.setCount(appItem.getNum());
	}

	private void initDownloadView(int position, final TextView downloadTextView) {
		String progress = downloadTextView.getText().toString();
		// a text ending in "%" means a download is running; leave it as it is
		if (!progress.endsWith("%")) {
			// Same order as the board list: a launch intent gives the open state, then a
			// downloaded file gives install, else download; each state sets its own label and
			// background selector.
			if (null != RecommendUtils.getStartIntent(mContext, mList.get(position).getPackname())) {
				downloadTextView.setText("打开");
				downloadTextView.setTextColor(Color.WHITE);
				downloadTextView.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext,
						"jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));
			} else if (RecommendUtils.isDownloaded(mContext, mList.get(position).getDownurl())) {
				downloadTextView.setText("安装");
				downloadTextView.setTextColor(Color.WHITE);
				downloadTextView.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext,
						"jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
			} else {
				downloadTextView.setText("下载");
				downloadTextView.setTextColor(Color.WHITE);
				downloadTextView.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(mContext,
						"jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
			}
		}
	}

	/**
	 * Field initialisers run during construction, so this is set before getView first uses it.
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
			// The cast holds because getView attaches this listener only to HorizontalGridItemView
			// cells.
			TextView downloadText = ((HorizontalGridItemView) v).getDownloadText();
			String progressText = downloadText.getText().toString();
			int progress = -1;
			// A label such as "45%" yields 45; any other text, or a failed parse, leaves -1.
			if (progressText.endsWith("%")) {
				try {
					progress = Integer.valueOf(progressText.substring(0, progressText.length() - 1));
				} catch (Exception e) {
				}
			}
			intent.putExtra("progress", progress);
			// NEW_TASK lets the activity start from a Context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	};

	/** The item views of one row, kept on the row's view for reuse. */
	static class ViewHolder {
		HorizontalGridItemView[] viewArray;
	}
}
