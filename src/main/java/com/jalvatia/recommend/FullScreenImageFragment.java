/*
 * Shows one image, fetched from a URL through Volley's NetworkImageView, filling the fragment's
 * root layout. A bundled placeholder drawable is set first. The URL comes from the constructor, or
 * from the saved instance state under "url" after the platform re-creates the fragment through the
 * no-arg constructor.
 */
package com.jalvatia.recommend;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.android.volley.toolbox.NetworkImageView;

@SuppressLint("ValidFragment")
public class FullScreenImageFragment extends Fragment {

	private String mUrl = null;
	private NetworkImageView mImage = null;

	public FullScreenImageFragment() {
	}

	public FullScreenImageFragment(String url) {
		mUrl = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout rootLayout = new RelativeLayout(getActivity());
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mImage = new NetworkImageView(getActivity());
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((RelativeLayout.LayoutParams) mImage.getLayoutParams())
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The placeholder is set before any URL, so it is what shows when no URL is known.
		mImage.setImageDrawable(RecommendUtils.getDrawable(getActivity(),
				"jalvatia_rec_detail_default.png"));
		// A null URL together with saved state means re-creation, so the URL is read back from the
		// Bundle.
		if (mUrl == null && savedInstanceState != null) {
			mUrl = savedInstanceState.getString("url");
		}
		// Without a URL the view keeps only the placeholder.
		if (mUrl != null) {
			mImage.setImageUrl(mUrl,
					VolleyRequestQueue.getImageLoader(getActivity()));
		}

		rootLayout.addView(mImage);

		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view reference so that the destroyed view is not held until the fragment
		// itself goes away.
		mImage = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The URL is saved only when known, which matches the null check on restore.
		if (mUrl != null) {
			outState.putString("url", mUrl);
		}
		super.onSaveInstanceState(outState);
	}
}
