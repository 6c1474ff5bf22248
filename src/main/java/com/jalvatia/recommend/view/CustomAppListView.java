/*
 * Adds automatic load-more paging to a list. When the last row comes into view and scrolling
 * stops, a footer with a spinner appears, and after 1500 ms the registered OnRefreshListener is
 * asked for data with LOADING_MORE_INFO. The view is its own scroll listener and passes every
 * event on to any listener the caller set. mRefreshState, needLoadMore and mSavedLastVisibleIndex
 * together allow one load at a time. The caller must call onRefreshComplete when data arrives,
 * which hides the footer and permits the next load.
 */
package com.jalvatia.recommend.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomAppListView extends ListView implements OnScrollListener{
	
	private RelativeLayout mFooterView = null;
	private TextView mMore = null;
	private ProgressBar mMoreProgress = null;
	/**
	 * -1 means no position is saved. A load is armed only when the last visible position differs
	 * from this, so reaching the same end twice does not load again until resetLastVisibleIndex
	 * clears it.
	 */
	private int mSavedLastVisibleIndex = -1;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 3;
	private int mRefreshState;
	public static final int LOADING_LATEST_INFO = 0;
	public static final int LOADING_MORE_INFO = 1;
	private Handler mMoreHandler = new Handler();
	private static final int DEFAULT_DELAY_TIMER = 1500;
	private OnScrollListener mOnScrollListener = null;
	private OnRefreshListener mRefreshListener = null;
	private boolean needLoadMore = false;
	
	public CustomAppListView(Context ctx) {
		super(ctx);	
		init(ctx);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer added in init makes getAdapter return a HeaderViewListAdapter, so the second
		// branch is the usual one. Its wrapped adapter must be a BaseAdapter or the cast throws.
		if(scrollState == OnScrollListener.SCROLL_STATE_IDLE && getAdapter() != null) {
            if(getAdapter() instanceof BaseAdapter) {
                BaseAdapter adapter = (BaseAdapter)getAdapter();
                adapter.notifyDataSetChanged();
            } else if(getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter header = (HeaderViewListAdapter)getAdapter();
                BaseAdapter adapter = (BaseAdapter)header.getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        }
		
		if(mOnScrollListener != null){
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
				
		switch(scrollState){
			case OnScrollListener.SCROLL_STATE_IDLE:		
				// The load starts only once the scroll has stopped. The state check stops a second
				// idle event from posting another delayed load while one is pending.
				if(needLoadMore && mRefreshState != REFRESHING){
					showLoadMoreContent();
					mRefreshState = REFRESHING;
					mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
				}
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				break;
			default:
				break;	
		}
	}

	private final Runnable mLoadMore = new Runnable() {
        public void run() {
            refreshListView(LOADING_MORE_INFO);
        }
    };

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts the footer row. With 20 data rows the total is 21, and this fires
		// when position 20, the footer, is the last visible. Positions 0 and 1 never arm a load.
		if(visibleItemCount > 0 && getLastVisiblePosition() == (totalItemCount -1)){
			if (getLastVisiblePosition() != mSavedLastVisibleIndex
				&& mRefreshState != REFRESHING 
				&& getLastVisiblePosition() > 1) {
				mSavedLastVisibleIndex = getLastVisiblePosition();
				needLoadMore = true;
			} 
		}
		
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
		}
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}
	
	public interface OnRefreshListener{
		public void onRefresh(int state);
	}
	
	public void setOnRefreshListener(OnRefreshListener listener){
		
		mRefreshListener = listener;
	}
	
	public void refreshListView(int state) {

		// Removing the callback drops any pending delayed load. A direct call, for example with
		// LOADING_LATEST_INFO, therefore does not also fire a later load-more.
		if(mMoreHandler != null)
			mMoreHandler.removeCallbacks(mLoadMore);
		
		if(mRefreshListener != null)
			mRefreshListener.onRefresh(state);
	}
	  
	private void showLoadMoreContent(){
		setFooterDividersEnabled(true);
		
		mFooterView.setVisibility(View.VISIBLE);
		mMore.setVisibility(View.VISIBLE);
		mMoreProgress.setVisibility(View.VISIBLE);
		
		mRefreshState = REFRESHING;
	}
	
	/**
	 * Does nothing unless a load is running. The state argument is not read.
	 */
	public void onRefreshComplete(int state) {
		if(mFooterView != null && mRefreshState == REFRESHING){
			mRefreshState = PULL_TO_REFRESH;
			
			mMore.setVisibility(View.GONE);
			mMoreProgress.setVisibility(View.GONE);
			setFooterDividersEnabled(false);
			mFooterView.setVisibility(View.GONE);
			needLoadMore = false;
		}
	}
	

	public void onRefreshError() {
		resetLastVisibleIndex();
	}

	public void resetLastVisibleIndex(){
		mSavedLastVisibleIndex = -1;
	}
	
	private void init(Context ctx){
		mRefreshState = PULL_TO_REFRESH;
		// This calls the superclass because the override above only stores the caller's listener.
		// The list then reports to this view, which forwards each event onward.
		super.setOnScrollListener(this);

		CustomListFooterView more = new CustomListFooterView(ctx);
		mMore = more.getFooterTextView();
		mMoreProgress = more.getFooterProgress();
		
		mFooterView = more;

		addFooterView(more);
		mFooterView.setVisibility(View.GONE);
		setDividerHeight(0);
	}

}
