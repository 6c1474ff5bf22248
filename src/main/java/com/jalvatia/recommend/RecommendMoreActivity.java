/*
 * Shows a paged list of further apps for one column. onCreate builds MoreAppView titled from the
 * column_name extra, binds a MoreListAdapter over mList and requests page mPage from the url
 * extra. Each response appends the first category's apps to mList, stores the server's page number
 * in mPage, notifies the adapter and ends the list's loading state. Load-more from the list and
 * taps on the refresh view both send another request with the current mPage. Errors and the
 * present log are sent only while mPage is 0, the first load.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendOtherPage;
import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.MoreAppView;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.recommend.widget.MoreListAdapter;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.jalvatia.exception.PBException;
import com.jalvatia.v4.json.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecommendMoreActivity extends RecommendBaseActivity implements
		RecommendBaseActivity.DownloadProgressUpdateListener,
		RecommendBaseActivity.InstallStatusUpdateListener,
		CustomAppListView.OnRefreshListener, RefreshView.RefreshDataListener,ErrorListener,Response.Listener<JSONObject>  {

	private ProgressDialog mDialog;
	
	private String mUrl;

	private CustomAppListView mListView;

	/**
	 * The adapter shares this list, so appends show only after notifyDataSetChanged.
	 */
	private List<RecommendAppItem> mList;
	
	private MoreListAdapter mAdapter;

	/**
	 * 0 until a response with a page arrives; from then on it holds the page number the server
	 * sent, which the next request passes on.
	 */
	private int mPage = 0;

	private MoreAppView mMoreAppView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMoreAppView = new MoreAppView(this, this.getIntent().getStringExtra(
				"column_name"));
		setContentView(initFrameView(getApplicationContext(), mMoreAppView));
		if (this.getRefreshView() != null) {
			this.getRefreshView().setRefreshDataListener(this);
		}
		this.setProgressUpdateListener(this);
		this.setInstallStatusUpdateListener(this); 
		mListView = mMoreAppView.getListView();
		mList = new ArrayList<RecommendAppItem>();
		mAdapter = new MoreListAdapter(getApplicationContext(), mList);
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setOnRefreshListener(this);
		mUrl = getIntent().getStringExtra("url");
		mDialog = RecommendUtils.showLoadingDialog(mDialog,this);
		getMoreAppRequest();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mUrl != null){
			VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll(mUrl);
		}
	}
	
	/**
	 * 开始加载更多应用数据
	 */
	private void getMoreAppRequest(){
		// The request carries the current mPage, so repeated calls ask for whatever page the last
		// response named.
		MoreAppRequest request = new MoreAppRequest(mPage);
		Request rrRequest = request.genGetRequest(mUrl, this, this);
		rrRequest.setTag(mUrl);
		VolleyRequestQueue.getInstance(getApplicationContext()).add(rrRequest);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if(mListView != null){
			// The loading-more state ends on failure as well as on success.
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
		// Only a failure of the first load is reported; later page failures stay silent.
		if(this.mPage == 0){
			this.sendDisplayError(PBException.NETWORK_ERROR, error.getMessage());
		}
		if(this.getRefreshView() != null){
			this.getRefreshView().updateVisibility(true);
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		try {
			JsonParser jsonParser = new JsonParser();
			RecommendOtherPage page = jsonParser.parse(response.toString(),
					RecommendOtherPage.class);
			if (page != null) {
				// Only the first category is read; any others in the page are ignored.
				if (page.getCate() != null && page.getCate().size() > 0) {
					// 解析出数据
					if (page.getCate().get(0).getApps() != null) {
						if(mPage == 0){
							// The present log goes out only for the first page and carries the
							// category suffix from the url.
							this.sendPresentLog(8,
								RecommendUtils.genRecommendDetailAdInfor("", "", "", "") + getCategoryString());
						}
						if (mList != null) {
							mList.addAll(page.getCate().get(0).getApps());
						}
						
					} else {
						if(this.mPage == 0){
							this.sendDisplayError(PBException.RETURN_NULL, "data error");
						}
					}
				}
				// Updated whenever a page parses, even when it had no categories, e.g. a returned
				// page of 2 makes the next request ask for 2.
				mPage = page.getPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(mPage == 0){
				this.sendDisplayError(PBException.RETURN_NULL, "data error");
			}
		}
		// Runs on every path, including parse failures, so the list always redraws and leaves its
		// loading state.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if(mListView != null){
			mListView.onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
	}

	@Override
	public void onRefresh(int refreshType) {
		// Load-more reuses the same request; the page number comes from mPage.
		getMoreAppRequest();
	}

	@Override
	public void updateAppStatus(String packageName, boolean isAdd) {
		if (mMoreAppView != null) {
			// The whole MoreAppView is passed with the package name, leaving the notifier to find
			// the matching rows.
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), 
					mMoreAppView, packageName, isAdd);
		}

	}

	@Override
	public void updateProgress(String packageName, int progress) {
		if (mMoreAppView != null) {
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), 
					mMoreAppView, progress, packageName);
		}
	}

	@Override
	public void refreshData() {
		mDialog = RecommendUtils.showLoadingDialog(mDialog,this);
		getMoreAppRequest();
	}
	
	/**
	 * 生产分类的字符串
	 */
	private String getCategoryString(){
		StringBuilder builder = new StringBuilder();
		// Takes everything after "?id=", e.g. "list?id=15" gives "&categoryId=15"; further
		// parameters after the id are kept as part of the value, and a url without "?id=" gives
		// "".
		int index = mUrl.indexOf("?id=");
		if(index != -1){
			String categoryId = mUrl.substring(index + 4, mUrl.length());
			return builder.append("&categoryId=").append(categoryId).toString();
		}
		return "";
	}
}
