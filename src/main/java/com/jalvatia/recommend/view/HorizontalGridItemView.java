/*
 * Builds one grid cell in code as a vertical stack: the icon, three single-line texts and a
 * download button, all centered inside 6dp padding. The setters fill the stack from an app's
 * fields. getDownloadText hands out the button so the owner can set its click listener and its
 * state.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;

/**
 * One app of a grid: icon, name, size, download count and a download button.
 */
public class HorizontalGridItemView extends LinearLayout {

	private NetworkImageView mIcon;
	private TextView mName;
	private TextView mSize;
	private TextView mCount;
	private TextView mDownload;

	public HorizontalGridItemView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (6 * density);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setPadding(padding, padding, padding, padding);
		// The whole cell takes taps. The button below is clickable on its own, so its taps go to
		// its own listener rather than the cell's.
		setClickable(true);

		mIcon = new NetworkImageView(context);
		mIcon.setDefaultImageDrawable(RecommendUtils.getDrawable(context, "jalvatia_rec_icon_default.png"));
		// The icon is a fixed 56dp square, e.g. 84 px at density 1.5. The default image shows
		// until the URL loads.
		addView(mIcon, new LayoutParams((int) (56 * density), (int) (56 * density)));

		mName = addText(context, 12, 0xFF3C3C3C);
		mSize = addText(context, 10, 0xFFA3A3A3);
		mCount = addText(context, 10, 0xFFA3A3A3);

		mDownload = new TextView(context);
		mDownload.setText("下载");
		mDownload.setTextColor(Color.WHITE);
		mDownload.setTextSize(12);
		mDownload.setGravity(Gravity.CENTER);
		mDownload.setClickable(true);
		mDownload.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
				"jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
		LayoutParams downloadParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (28 * density));
		downloadParams.topMargin = padding;
		addView(mDownload, downloadParams);
	}

	private TextView addText(Context context, float size, int color) {
		TextView text = new TextView(context);
		text.setTextSize(size);
		text.setTextColor(color);
		text.setGravity(Gravity.CENTER);
		text.setSingleLine();
		// Long names end in an ellipsis instead of wrapping onto a second line.
		text.setEllipsize(TextUtils.TruncateAt.END);
		addView(text, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return text;
	}

	/**
	 * Tagging the view with its app also tags the download button with the app's package, the tag
	 * RecommendDownloadViewUtil looks for, so a recycled view follows its new app.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		if (tag instanceof RecommendAppItem) {
			mDownload.setTag(((RecommendAppItem) tag).getPackname());
		}
	}

	public void setIcon(String url) {
		mIcon.setImageUrl(url, VolleyRequestQueue.getImageLoader(getContext()));
	}

	public void setName(String name) {
		mName.setText(name);
	}

	public void setSize(int size) {
		// Bytes are formatted through getAppSize, e.g. 2097152 shows 2.0M.
		mSize.setText(RecommendUtils.getAppSize(size));
	}

	public void setCount(String count) {
		// The count is shown as given with a fixed suffix; a null count shows as "null" followed
		// by the suffix.
		mCount.setText(count + "次下载");
	}

	public TextView getDownloadText() {
		return mDownload;
	}
}
