/*
 * Base activity for the wall's pages. onCreate removes the title bar, sets up logging, binds
 * JalvaTiaService and registers for package add and remove broadcasts, and onDestroy undoes the
 * binding and the receiver. Progress messages from the service and package changes are forwarded
 * to whichever listeners the subclass set. initFrameView wraps the subclass's content with a
 * RefreshView overlay. Subclasses must call super.onCreate before setting their content view,
 * because requestWindowFeature has to come first.
 */
package com.jalvatia.recommend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.JalvaTiaService;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.util.LogUtil;

/**
 * Base of the wall's secondary pages: no title bar, a RefreshView over the content, the engine's
 * download progress from JalvaTiaService and the package added/removed broadcasts handed to the
 * page's listeners, and the page's present and error logs.
 */
public class RecommendBaseActivity extends FragmentActivity {

	public interface DownloadProgressUpdateListener {
		void updateProgress(String packageName, int progress);
	}

	public interface InstallStatusUpdateListener {
		void updateAppStatus(String packageName, boolean isAdd);
	}

	private DownloadProgressUpdateListener mProgressListener;

	private InstallStatusUpdateListener mInstallListener;

	private RefreshView mRefreshView;

	private LogUtil mLogUtil;

	private Messenger mService = null;

	/**
	 * Created with the activity on the main thread, so it runs on that looper. Progress from
	 * JalvaTiaService is dropped while no progress listener is set.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == JalvaTiaService.MSG_PROGRESS && mProgressListener != null) {
				Bundle bundle = msg.getData();
				mProgressListener.updateProgress(bundle.getString("package"), bundle.getInt("progress"));
			}
		}
	};

	/**
	 * Sent as replyTo when registering and unregistering, so the service recognises this page by
	 * this same Messenger instance.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registration happens here rather than in onCreate because bindService is
			// asynchronous, and the service Messenger only exists once the connection is up.
			mService = new Messenger(service);
			Message msg = Message.obtain(null, JalvaTiaService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events that arrive before a listener is set, or without a package URI, are ignored.
			if (mInstallListener == null || intent.getData() == null) {
				return;
			}
			// isAdd is true only for ACTION_PACKAGE_ADDED; the filter also lets in
			// ACTION_PACKAGE_REMOVED, which gives false.
			mInstallListener.updateAppStatus(intent.getData().getSchemeSpecificPart(),
					Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLogUtil = LogUtil.getInstance(getApplicationContext());
		mLogUtil.init(RecommendUtils.getPublisherID(), RecommendUtils.getAppVersion(), "");
		bindService(new Intent(this, JalvaTiaService.class), mConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a connected service is sent the unregister message; if the connection never came up
		// there is nothing to remove.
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
		// These calls pair with bindService and registerReceiver in onCreate.
		unbindService(mConnection);
		unregisterReceiver(mReceiver);
	}

	public void setProgressUpdateListener(DownloadProgressUpdateListener listener) {
		mProgressListener = listener;
	}

	public void setInstallStatusUpdateListener(InstallStatusUpdateListener listener) {
		mInstallListener = listener;
	}

	/**
	 * A FrameLayout holding content with a RefreshView over it.
	 */
	public View initFrameView(Context context, View content) {
		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(content);
		// The RefreshView is added after the content so it draws on top. getRefreshView returns
		// null until this method has run.
		mRefreshView = new RefreshView(context);
		mRefreshView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(mRefreshView);
		return frameLayout;
	}

	public RefreshView getRefreshView() {
		return mRefreshView;
	}

	protected void sendPresentLog(int type, String info) {
		// mLogUtil is set in onCreate, so logs requested before then are skipped.
		if (mLogUtil != null) {
			mLogUtil.sendLog(type, info, "");
		}
	}

	protected void sendDisplayError(int type, String info) {
		if (mLogUtil != null) {
			mLogUtil.sendErrorLog(type, info, RecommendUtils.genRecommendDetailAdInfor("", "", "", ""));
		}
	}
}
