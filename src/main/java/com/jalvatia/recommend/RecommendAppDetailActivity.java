/*
 * Shows the detail page for one app. onCreate wraps AppDetailView in the base frame, registers
 * itself for refresh, download-progress and install callbacks, and reads the progress, package and
 * url extras. It then shows the loading dialog with the content hidden and requests the url. A
 * good response fills the view, shows the bottom bar and sends a present log; errors show the
 * refresh view and report a display error. Progress and install callbacks affect only the bottom
 * bar, and only for mPackage.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvatia.recommend.gsonobjects.RecommendAppDetail;
import com.jalvatia.recommend.request.AppDetailRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.AppDetailView;
import com.jalvatia.recommend.view.RefreshView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.jalvatia.exception.PBException;
import com.jalvatia.v4.json.JsonParser;

import org.json.JSONObject;

public class RecommendAppDetailActivity extends RecommendBaseActivity implements
		RecommendBaseActivity.DownloadProgressUpdateListener, RecommendBaseActivity.InstallStatusUpdateListener,
		RefreshView.RefreshDataListener,ErrorListener, Response.Listener<JSONObject>{

	private AppDetailView mAppDetailView;
	
	private String mUrl;
	
	private ProgressDialog mDialog;
	
	private String mPackage;
	
	/**
	 * -1 means the caller passed no progress extra.
	 */
	private int mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppDetailView = new AppDetailView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mAppDetailView.setLayoutParams(params);
		setContentView(initFrameView(getApplicationContext(), mAppDetailView));
		// The refresh view can be null, so its listener is set only when it exists.
		if (this.getRefreshView() != null) {
			this.getRefreshView().setRefreshDataListener(this);
		}
		setProgressUpdateListener(this);
		setInstallStatusUpdateListener(this);
		mProgress = getIntent().getIntExtra("progress", -1);
		mPackage = getIntent().getStringExtra("package");
		mUrl = getIntent().getStringExtra("url");
		// Shows download progress that was already under way before the page loads, e.g. an extra
		// of 40 shows 40; the -1 default is skipped.
		if(mProgress != -1){
			mAppDetailView.getBottomView().updateProgress(mProgress);
		}
		
		mDialog = RecommendUtils.showLoadingDialog(mDialog,this);
		// Content and bottom bar stay hidden until onResponse; only a successful parse makes the
		// bottom bar visible.
		mAppDetailView.updateVisibility(false);
		mAppDetailView.getBottomView().setVisibility(View.INVISIBLE);
		getDetailRequest();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mUrl != null){
			// Cancels by the url, the tag that getDetailRequest gives the request.
			VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll(mUrl);
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		// The refresh view is shown on network failure so its tap reaches refreshData.
		if(this.getRefreshView() != null){
			this.getRefreshView().updateVisibility(true);
		}
		this.sendDisplayError(PBException.NETWORK_ERROR, error.getMessage());
	}
	

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		try{
			JsonParser jsonParser = new JsonParser();
			RecommendAppDetail detail = jsonParser.parse(response.toString(), RecommendAppDetail.class);
			// Only error 0 counts as success. A null page or any other error code is reported as
			// RETURN_NULL.
			if(detail != null && detail.getError() == 0){
				if(mAppDetailView != null){
					mAppDetailView.updateDetailContent(detail);
					mAppDetailView.getBottomView().setVisibility(View.VISIBLE);
					// A stuffid of "0" selects log type 100 and any other value selects 8; both
					// pass the same ad fields, e.g. stuffid "0" is logged as 100.
					if(!detail.getStuffid().equals("0")){
						this.sendPresentLog(8,
								RecommendUtils.genRecommendDetailAdInfor(detail.getStuffid(), detail.getCampaignid(), 
										detail.getAdgroupid(), detail.getAdowner()));
					}else{
						this.sendPresentLog(100,
								RecommendUtils.genRecommendDetailAdInfor(detail.getStuffid(), detail.getCampaignid(), 
										detail.getAdgroupid(), detail.getAdowner()));
					}
				}
			}else{
				this.sendDisplayError(PBException.RETURN_NULL, "data error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.sendDisplayError(PBException.RETURN_NULL, "data error");
		}
		
	}
	
	/**
	 * 开始加载详情数据
	 */
	private void getDetailRequest(){
		AppDetailRequest request = new AppDetailRequest();
		Request rrRequest = request.genGetRequest(mUrl, this, this);
		// Tagging with the url lets onDestroy cancel it.
		rrRequest.setTag(mUrl);
		VolleyRequestQueue.getInstance(getApplicationContext()).add(rrRequest);
	}

	@Override
	public void updateProgress(String packageName, int progress) {
		// Progress for any other package is ignored, so the bottom bar only follows this page's
		// app.
		if(mAppDetailView != null && packageName.equals(mPackage)){
			mAppDetailView.getBottomView().updateProgress(progress);
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mAppDetailView.getBottomView().getDownloadText(), progress, packageName);
		}
	}

	@Override
	public void updateAppStatus(String packageName, boolean isAdd) {
		// Install changes for other packages are likewise ignored.
		if(mAppDetailView != null && packageName.equals(mPackage)){
			RecommendDownloadViewUtil.notifyStatusChanged(getApplicationContext(), mAppDetailView.getBottomView().getDownloadText(), packageName, isAdd);
		}
	}
	

	@Override
	public void refreshData() {
		// Triggered from the refresh view; it reloads the same url.
		mDialog = RecommendUtils.showLoadingDialog(mDialog,this);
		getDetailRequest();
	}
}
