/*
 * Builds the cover in code: a white full-size layout with a centered box holding the message and a
 * 96dp retry button. Visibility changes go only through updateVisibility. Retry runs the optional
 * RefreshDataListener set through setRefreshDataListener.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Cover for a page that failed to load: a message and a "重试" button, which hides the cover and
 * asks the listener to load again. It starts hidden.
 */
public class RefreshView extends RelativeLayout {

	public interface RefreshDataListener {
		void refreshData();
	}

	/**
	 * May stay null, in which case retry only hides the cover.
	 */
	private RefreshDataListener mListener;

	public RefreshView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.WHITE);
		// Taps on the cover must not reach the page below it.
		setClickable(true);
		setVisibility(View.GONE);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams boxParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(box, boxParams);

		TextView message = new TextView(context);
		message.setText("网络不给力，加载失败");
		message.setTextColor(0xFF3C3C3C);
		message.setTextSize(14);
		box.addView(message);

		Button retry = new Button(context);
		retry.setText("重试");
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cover is hidden before the listener runs, so a listener whose reload fails
				// again can show it right away and it stays up.
				updateVisibility(false);
				if (mListener != null) {
					mListener.refreshData();
				}
			}
		});
		LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams((int) (96 * density),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		retryParams.topMargin = (int) (12 * density);
		box.addView(retry, retryParams);
	}

	public void setRefreshDataListener(RefreshDataListener listener) {
		mListener = listener;
	}

	public void updateVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden cover takes no space in the layout.
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
