/*
 * Runs the recommendation home page. onCreate takes publisher, placement and version from the
 * intent extras, falling back to manifest meta-data and the package version name. It then sets up
 * the shared utilities, binds JalvaTiaService, registers a package add/remove receiver, shows a
 * loading dialog and sends a Volley GET for the home page. A parsed RecommendHomePage fills
 * MainRecommendView; a failure shows a refresh view whose tap calls refreshData to send the same
 * request again. Download progress from the service, arriving over the Messenger pair, and install
 * broadcasts are both pushed to every fragment of the view. onDestroy undoes the setup and sets
 * mIsClose so late responses are dropped.
 */
package com.jalvatia.recommend;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.jalvatia.engine.DownloadClient;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendHomePage;
import com.jalvatia.recommend.request.RecommendHomePageRequest;
import com.jalvatia.recommend.util.RecommendDownloadViewUtil;
import com.jalvatia.recommend.util.RecommendLogic;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.MainRecommendView;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.util.LogUtil;
import com.jalvatia.util.UserAgentUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.jalvatia.v4.json.JsonParser;

import org.json.JSONObject;

/****
 * 
 * @功能： 推荐页入口
 *************
 */
public class RecommendActivity extends FragmentActivity implements
		AdListener, RefreshView.RefreshDataListener, ErrorListener, Response.Listener<JSONObject> {
	
	/**
	 * Built in onCreate before the service is bound or the request is sent; the handler, receiver
	 * and Volley callbacks still check it for null before use.
	 */
	MainRecommendView mRecommendView;
	
	private ProgressDialog mDialog = null;
	
	Messenger mService = null;
	
	/**
	 * Static, so getSID works without an instance; each parsed home page overwrites it, and the
	 * value outlives the activity within the process.
	 */
	private static String sSID = "";
	
	private LogUtil mLogUtil;
	
	private AdListener mListener;
	
	/**
	 * Set in onDestroy; both Volley callbacks close the dialog and then return when it is true, so
	 * a response arriving after destruction touches neither the view nor the listener.
	 */
	private boolean mIsClose = false;

	private String mPublisherID = null;
	
	private String mPlacementID = null;
	
	private String mAppVersion = null;

	/**
	 * Created as a field, so it runs on the thread that builds the activity. It handles service
	 * messages that arrive through mMessenger, but only JalvaTiaService.MSG_PROGRESS is acted on;
	 * its data bundle carries "progress" and "package".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JalvaTiaService.MSG_PROGRESS:
				Bundle bundle = msg.getData();
				int progress = bundle.getInt("progress");
				String packname = bundle.getString("package");
				if ((mRecommendView == null)
						|| (mRecommendView.getFragmentList() == null)) {
					return;
				}
				// Every fragment gets the update, since the view does not track which fragment
				// shows which package; template 2 uses the board variant of the notifier and all
				// others use the plain one.
				for (int i = 0; i < mRecommendView.getFragmentList().size(); i++) {
					CustomFragment tempFragment = (CustomFragment) mRecommendView
							.getFragmentList().get(i);
					if (tempFragment.getTempleteID() == 2) {
						RecommendDownloadViewUtil
								.notifyBoardStatusChanged(
										RecommendActivity.this
												.getApplicationContext(),
										tempFragment.getView(), progress,
										packname);
					} else {
						RecommendDownloadViewUtil.notifyStatusChanged(
								RecommendActivity.this.getApplicationContext(),
								tempFragment.getView(), progress, packname);
					}
					// Only the first item whose package name matches gets the new progress; the
					// break leaves any later duplicate in the same fragment unchanged.
					if ((tempFragment.getList() != null)
							&& (tempFragment.getList().size() > 0)) {
						for (RecommendAppItem item : tempFragment.getList()) {
							if (item.getPackname().equals(packname)) {
								item.setProgress(progress);
								break;
							}
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * 监听应用安装状态广播
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent == null) || (intent.getAction() == null)) {
				return;
			}
			// isAdd stays false for ACTION_PACKAGE_REMOVED and becomes true only for
			// ACTION_PACKAGE_ADDED; for any other action packageName stays null.
			boolean isAdd = false;
			String packageName = null;
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || 
					intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					isAdd = true;
				}
				Uri data = intent.getData();
				if (data != null) {
					// Package broadcasts carry a package: URI, so the scheme-specific part is the
					// bare package name, e.g. "package:com.example.app" gives "com.example.app".
					packageName = data.getSchemeSpecificPart();
				}
			}
			if (mRecommendView == null) {
				return;
			}
			// As in the handler, every fragment is notified, with template 2 routed to the board
			// variant.
			for (int i = 0; i < mRecommendView.getFragmentList().size(); i++) {
				CustomFragment tmpFragment = (CustomFragment) mRecommendView
						.getFragmentList().get(i);
				if (tmpFragment.getTempleteID() == 2) {
					RecommendDownloadViewUtil.notifyBoardStatusChanged(context,
							tmpFragment.getView(), packageName, isAdd);
				} else {
					RecommendDownloadViewUtil.notifyStatusChanged(context,
							tmpFragment.getView(), packageName, isAdd);
				}
			}
		}
	};

	/** Receives messages from the service */
	Messenger mMessenger = new Messenger(mHandler);
	
	/**
	 * On connect, sends MSG_REGISTER_CLIENT with mMessenger as replyTo, which gives the service a
	 * channel back to mHandler.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Sent without a target handler; it travels through mService, and replyTo lets the
			// service reach mHandler.
			Message msg = Message.obtain(null, JalvaTiaService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so that onDestroy skips sending MSG_UNREGISTER_CLIENT once the service is gone.
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which happens further down in
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_NoTitleBar);
		// 初始化UserAgent
		UserAgentUtil.init(RecommendActivity.this, "");
		
		// The DownloadClient singleton reports to this activity as its AdListener.
		DownloadClient.getInstance(this,
				(new RecommendLogic()).getMainHandler()).setListener(this);

		Intent intent = getIntent();
		mPublisherID = intent.getStringExtra("publisherID");
		mPlacementID = intent.getStringExtra("placementID");
		mAppVersion = intent.getStringExtra("appversion");

		// getAppInfo runs only when the intent gave no publisher ID, and it also overwrites
		// mAppVersion from the package info.
		if (TextUtils.isEmpty(mPublisherID)) {
			getAppInfo(this);
		}
		// If the ID is still empty, the exception is thrown and caught at once, so it is only
		// printed and onCreate continues with an empty ID.
		if (TextUtils.isEmpty(mPublisherID)) {
			try {
				throw new PBException(PBException.CONTEXT_OR_PUBLISHERID_IS_NULL, PBException.MSG_CONTEXT_OR_PUBLISHERID_IS_NULL);
			} catch (PBException e) {
				e.printStackTrace();
			}
		}
		
		mRecommendView = new MainRecommendView(this);
		setContentView(mRecommendView);
		
		// Registers the activity as its own listener; its AdListener methods below are empty, so
		// the callbacks in the response handlers do nothing unless another listener is set.
		setAdListener(this);
		
		// Both utilities get the IDs before any request is sent or anything is logged.
		RecommendUtils.init(mPublisherID, mAppVersion);
		mLogUtil = LogUtil.getInstance(getApplicationContext());
		mLogUtil.init(mPublisherID, mAppVersion, mPlacementID);
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later, on its own
		// schedule, so mService may still be null for a while.
		bindService(new Intent(RecommendActivity.this, JalvaTiaService.class),
				mConnection, Context.BIND_AUTO_CREATE);
		registerPackageReceiver();
		
		// showLoadingDialog takes the current dialog and returns the one to keep; the response and
		// error callbacks release it through closeDialog.
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getHomePageRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * 获取应用信息
	 */
	private void getAppInfo(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			// Any failure here, including a missing meta-data bundle, ends in the catch and leaves
			// an empty ID rather than null.
			mPublisherID = appInfo.metaData.getString("chukong_publisherid");
		} catch (Exception e) {
			mPublisherID = "";
		}
		
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Replaces any version given in the intent; a failed lookup gives an empty string.
			mAppVersion = pinfo.versionName;
		} catch (Exception e) {
			mAppVersion = "";
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set first, so a Volley callback that runs after this point returns early.
		mIsClose = true;
		if (mListener != null) {
			mListener.onDismissScreen();
		}
		// MSG_UNREGISTER_CLIENT carries client_version and is sent before unbindService.
		if (mService != null) {
			Message msg = Message.obtain(null, JalvaTiaService.MSG_UNREGISTER_CLIENT);
			msg.replyTo = mMessenger;
			Bundle bundle = new Bundle();
			bundle.putInt("client_version", EngineConfig.clientVersion);
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Unbinding comes after the unregister message, so the message is sent while the
		// connection is still open.
		unbindService(mConnection);
		// Nulling the field guards against a second unregisterReceiver call, which would throw for
		// a receiver that is not registered.
		if(mReceiver != null){
			RecommendActivity.this.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if(mLogUtil != null){
			mLogUtil.release();
		}
		RecommendUtils.closeDialog(mDialog);
		// Uses the same tag that getHomePageRequest sets, so any pending home-page request is
		// dropped.
		VolleyRequestQueue.getInstance(getApplicationContext()).cancelAll("http://m.recommend.example/api/index/");
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The dialog is closed before the mIsClose check, so it is dismissed even during teardown.
		mDialog = RecommendUtils.closeDialog(mDialog);
		if(mIsClose){
			return ;
		}
		error.printStackTrace();
		
		if (mRecommendView != null) {
			mRecommendView.showRefreshView();
			mRecommendView.getRefreshView().updateVisibility(true);
			// Pointing the refresh view at this activity routes a retry tap to refreshData.
			mRecommendView.getRefreshView().setRefreshDataListener(this);
		}
		
		if(mLogUtil != null){
			// Logged with empty ad fields because no ad data exists on a network failure.
			mLogUtil.logError(PBException.NETWORK_ERROR,
					error.getMessage(),
					RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
		}
		
		if (mListener != null) {
			mListener.onFailedToReceiveAd(new PBException(PBException.NETWORK_ERROR, "data error"));
		}
	}

	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		if(mIsClose){
			return ;
		}
		try {
			JsonParser jsonParser = new JsonParser();

			RecommendHomePage page = jsonParser.parse(response.toString(),
					RecommendHomePage.class);
			// 拉取广告成功
			if (mListener != null) {
				// Reported once parsing does not throw, even if the page turns out null;
				// onPresentScreen follows only after the view has been filled.
				mListener.onReceiveAd();
			}
			if (page != null) {
				sSID = page.getSID();
				if (mRecommendView != null) {
					mRecommendView.init(page);
					if (mListener != null) {
						mListener.onPresentScreen();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			if (mRecommendView != null) {
				mRecommendView.showRefreshView();
				mRecommendView.getRefreshView().updateVisibility(true);
				mRecommendView.getRefreshView().setRefreshDataListener(this);
			}
			
			if (mListener != null) {
				mListener.onFailedToReceiveAd(new PBException(PBException.RETURN_NULL, "data error"));
			}
			if(mLogUtil != null){
				mLogUtil.logError(PBException.RETURN_NULL, "data error",
					RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
			}
			
		}
	}

	public void setAdListener(AdListener adListener) {
		mListener = adListener;
	}

	public static String getSID() {
		// TextUtils.isEmpty covers both null and "", so callers always get a non-empty ID, using
		// the fixed fallback until a page supplies one.
		return TextUtils.isEmpty(sSID) ? "a6e53d36-a620-4aae-a1c0-644a843af12a"
				: sSID;
	}
	
	/**
	 * 开始加载数据
	 */
	private void getHomePageRequest(){
		RecommendHomePageRequest request = new RecommendHomePageRequest();
		// This activity is both the error and the success listener, so exactly one of
		// onErrorResponse and onResponse handles each request.
		Request rrRequest = request.genGetRequest("http://m.recommend.example/api/index/", this, this);
		// The tag matches the cancelAll call in onDestroy.
		rrRequest.setTag("http://m.recommend.example/api/index/");
		VolleyRequestQueue.getInstance(getApplicationContext()).add(rrRequest);
	}
	
	/**
	 * 注册应用安装广播
	 */
	private void registerPackageReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// The broadcasts carry package: data URIs, and an intent with data matches only a filter
		// that declares its scheme.
		filter.addDataScheme("package");
		RecommendActivity.this.registerReceiver(mReceiver, filter);
	}

	@Override
	public void onReceiveAd() {
		
	}

	@Override
	public void onFailedToReceiveAd(PBException error) {
		
	}

	@Override
	public void onPresentScreen() {
		
	}

	@Override
	public void onDismissScreen() {
		
	}
	
	/**
	 * 重新加载数据
	 */
	public void refreshData(){
		// Called from the refresh view; it shows the dialog again and sends the same home-page
		// request.
		mDialog = RecommendUtils.showLoadingDialog(mDialog, this);
		getHomePageRequest();
	}
}
