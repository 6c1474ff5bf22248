/*
 * Shows one page of recommended apps fetched as JSON from a URL, using one of two layouts chosen
 * by template id. Id 2 builds a paged BoardFragmentView list that loads more rows on refresh, and
 * any other id builds a vertical scroll column of single-app and horizontal-grid sections.
 * Requests go through the shared Volley queue, tagged with the URL, and this fragment is both the
 * success and the error listener; onResponse parses a RecommendOtherPage and fills the views. A
 * RefreshView laid over the content calls refreshData to retry after an error. The URL, template
 * id and category id are saved in the instance state so that a re-created fragment can restore
 * them.
 */
package com.jalvatia.recommend;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.recommend.gsonobjects.RecommendOtherPage;
import com.jalvatia.recommend.gsonobjects.RecommendSubColumn;
import com.jalvatia.recommend.request.MoreAppRequest;
import com.jalvatia.recommend.request.RecommendOtherPageRequest;
import com.jalvatia.recommend.util.RecommendUtils;
import com.jalvatia.recommend.util.VolleyRequestQueue;
import com.jalvatia.recommend.view.BoardFragmentView;
import com.jalvatia.recommend.view.CustomAppListView;
import com.jalvatia.recommend.view.HorizontalGridView;
import com.jalvatia.recommend.view.RefreshView;
import com.jalvatia.recommend.view.SingleHotView;
import com.jalvatia.util.LogUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.jalvatia.exception.PBException;
import com.jalvatia.v4.json.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment has non-default constructors, but the platform re-creates it with the no-arg one,
 * so its fields return only through onSaveInstanceState and onCreateView.
 */
@SuppressLint("ValidFragment")
public class CustomFragment extends Fragment implements RefreshView.RefreshDataListener,
		ErrorListener, Response.Listener<JSONObject> {

	/** 自定义模板的数据 **/
	private List<RecommendAppItem> mList;
	private boolean mIsHomePage = false;
	/** 人气榜fragment的view **/
	private BoardFragmentView mBoardView;
	/**
	 * Page number taken from the last board response and passed to MoreAppRequest when more rows
	 * are requested.
	 */
	private int mPage;
	/**
	 * A non-null value means the page data is present. onResume and setUserVisibleHint fetch only
	 * while it is null, so passing sections into the constructor skips the first request.
	 */
	private List<RecommendSubColumn> mCateList;
	private String mFragmentUrl;

	/**
	 * Id 2 selects the board list layout; every other value selects the scroll column of sections.
	 */
	private int mTempleteId = 0;
	/** 自定义模板的主滑动视图 **/
	private ScrollView mScrollView = null;
	/** 自定义模板的主滑动视图的子布局 **/
	private LinearLayout mScrollViewChild = null;
	/** 自定义模板的单应用的view **/
	private SingleHotView mSingleHotView;
	/** 备用遮盖布局 **/
	private FrameLayout mFrameLayout;
	/** 刷新遮盖布局 **/
	private RefreshView mRefreshView;
	/** 加载中的dlg **/
	private ProgressDialog mDialog = null;
	/** 是否正在加载中 **/
	private boolean mIsLoading;
	/** 日志接口 **/
	private LogUtil mLogUtil;
	/** pos参数 categoryId，默认值为2 **/
	private int mMenuId = 2;

	/**
	 * Used when the platform re-creates the fragment; the URL, template id and category id are
	 * then read back from the saved Bundle in onCreateView.
	 */
	public CustomFragment() {
	}

	public CustomFragment(String url, int templeteId, int menuId) {
		this(url, templeteId, menuId, false, null);
	}

	public CustomFragment(String url, int templeteId, int menuId,
			boolean isHomePage, List<RecommendSubColumn> cateList) {
		mFragmentUrl = url;
		mTempleteId = templeteId;
		mDialog = null;
		mBoardView = null;
		mPage = 0;
		mCateList = cateList;
		mIsHomePage = isHomePage;
		mIsLoading = false;
		mMenuId = menuId;
	}

	public int getTempleteID() {
		return mTempleteId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ArrayList<RecommendAppItem>();
		// The logger is initialised here, before any sendPresentLog or sendDisplayError call can
		// use it.
		mLogUtil = LogUtil.getInstance(getActivity());
		mLogUtil.init(RecommendUtils.getPublisherID(),
				RecommendUtils.getAppVersion(), "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("xdebug", "onCreateView : " + mFragmentUrl + ", mTempleteId : "
				+ mTempleteId);
		// A null URL together with saved state means the fragment was re-created through the
		// no-arg constructor, so the fields come from the keys written in onSaveInstanceState.
		if (mFragmentUrl == null && savedInstanceState != null) {
			mFragmentUrl = savedInstanceState.getString("url");
			mTempleteId = savedInstanceState.getInt("templete");
			mMenuId = savedInstanceState.getInt("category");
			Log.i("xdebug", "onCreateView savedInstanceState url : "
					+ mFragmentUrl + ", mTempleteId : " + mTempleteId);
		}

		if (mTempleteId != 2) {
			addScrollView();
			initFrameView(mScrollView);
			initDynamicView();
		} else {
			mBoardView = new BoardFragmentView(getActivity());
			mBoardView.getListView().setOnRefreshListener(
					new CustomAppListView.OnRefreshListener() {

						@Override
						public void onRefresh(int state) {
							getMoreBoardData();
						}
					});
			// When sections were supplied up front, onResume never fetches, so the board is
			// initialised here rather than from a response.
			if (mCateList != null && mCateList.size() > 0) {
				mBoardView.init(mList);
			}
			initFrameView(mBoardView);
		}

		// The frame holds the content view with the RefreshView added above it.
		return mFrameLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On Wi‑Fi the page fetches even while hidden, without a dialog. On other networks it
		// fetches only when visible and shows a loading dialog.
		if (mCateList == null) {
			if (RecommendUtils.isWIFINetwork(getActivity())) {
				if (mFragmentUrl != null) {
					getFragmentDataReq();
				}
			} else if (getUserVisibleHint()) {
				if (mFragmentUrl != null) {
					mDialog = RecommendUtils.showLoadingDialog(mDialog,
							getActivity());
					getFragmentDataReq();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The dialog is closed and every pending request tagged with this URL is cancelled, so
		// Volley delivers no callback to the destroyed fragment.
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (mFragmentUrl != null) {
			VolleyRequestQueue.getInstance(getActivity()).cancelAll(mFragmentUrl);
		}
		if (mLogUtil != null) {
			mLogUtil.release();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Fetches whenever the page becomes visible without data. The mIsLoading guard stops a
		// second request if onResume already started one. A page not yet attached fetches in
		// onResume instead.
		if (isVisibleToUser && mCateList == null && mFragmentUrl != null && getActivity() != null) {
			mDialog = RecommendUtils.showLoadingDialog(mDialog,
					getActivity());
			getFragmentDataReq();
		} else {
			Log.i("xdebug", "setUserVisibleHint !null : " + mFragmentUrl);
		}
		// A type 8 log is sent each time the page becomes visible, whether or not a fetch started.
		if (getUserVisibleHint()) {
			Log.i("xdebug", "setUserVisibleHint url : " + mFragmentUrl);
			sendPresentLog(8, RecommendUtils
					.genRecommendDetailAdInfor("", "", "", ""));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreateView.
		outState.putString("url", mFragmentUrl);
		outState.putInt("templete", mTempleteId);
		outState.putInt("category", mMenuId);
		super.onSaveInstanceState(outState);
	}

	public List<RecommendAppItem> getList() {
		return mList;
	}

	/**
	 * For example, mMenuId 2 gives "&categoryId=2", which is appended to the log info.
	 */
	private String getCategoryString() {
		return "&categoryId=" + mMenuId;
	}

	/**
	 * 日志操作接口
	 * 
	 * @param type
	 *            Log的类型
	 * @param adInfo
	 *            adInfo
	 */
	private void sendPresentLog(int type, String adInfo) {
		if (mLogUtil != null) {
			mLogUtil.sendLog(type, adInfo + getCategoryString(), "");
		}
	}

	/**
	 * 展示错误的接口
	 * 
	 * @param type
	 *            错误类型，
	 * @param adInfo
	 *            错误信息
	 */
	private void sendDisplayError(int type, String adInfo) {
		if (mLogUtil != null) {
			// The category string is added to the detail info here, not to the error message.
			mLogUtil.sendErrorLog(type, adInfo, RecommendUtils.genRecommendDetailAdInfor(
					"", "", "", "") + getCategoryString());
		}
	}

	/**
	 * FrameLayout draws later children on top, so the RefreshView added second covers the content
	 * view.
	 */
	private void initFrameView(View view) {
		mFrameLayout = new FrameLayout(getActivity());
		mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mFrameLayout.addView(view);

		mRefreshView = new RefreshView(getActivity());
		mRefreshView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((RelativeLayout.LayoutParams) mRefreshView.getLayoutParams())
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRefreshView.setRefreshDataListener(this);
		mFrameLayout.addView(mRefreshView);
	}

	/**
	 * 添加主滑动视图
	 */
	private void addScrollView() {
		mScrollView = new ScrollView(getActivity());
		mScrollView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mScrollViewChild = new LinearLayout(getActivity());
		mScrollViewChild.setOrientation(LinearLayout.VERTICAL);
		mScrollViewChild.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mScrollView.addView(mScrollViewChild);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The dialog is closed before the activity check, so it is dismissed even when the
		// fragment has detached.
		mDialog = RecommendUtils.closeDialog(mDialog);
		if (getActivity() == null) {
			return;
		}
		mIsLoading = false;

		// Ends the board's load-more indicator whether or not rows exist.
		if (mBoardView != null) {
			mBoardView.getListView().onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}

		if (mRefreshView != null) {
			// The board shows the retry overlay only when it has no rows, so a failed load-more
			// keeps existing rows visible. Other templates always show the overlay.
			if (mTempleteId == 2) {
				if (mBoardView != null
						&& (mBoardView.getList() == null || mBoardView
								.getList().size() == 0)) {
					mRefreshView.updateVisibility(true);
				}
			} else {
				mRefreshView.updateVisibility(true);
			}
		}
		if (getUserVisibleHint()) {
			// Errors are logged only for the visible page.
			sendDisplayError(PBException.NETWORK_ERROR, error.getMessage());
		}
	}

	/**
	 * 请求的回调方法
	 */
	@Override
	public void onResponse(JSONObject response) {
		mDialog = RecommendUtils.closeDialog(mDialog);
		// The loading flag is cleared before the activity check, so a later getFragmentDataReq is
		// not blocked.
		mIsLoading = false;
		if (getActivity() == null) {
			return;
		}
		try {
			JsonParser jsonParser = new JsonParser();
			RecommendOtherPage other = jsonParser.fromJson(response.toString(),
					RecommendOtherPage.class);
			// Views change only when the response parses and reports error 0; any other value
			// leaves the page as it was.
			if (other != null && other.getError() == 0) {
				mCateList = other.getCate();
				if (mTempleteId != 2) {
					// Appends a view to the scroll column for each section that has apps.
					initDynamicView();
				} else {
					// The page number is saved for the next load-more request.
					mPage = other.getPage();
					if (mBoardView != null && mCateList.size() > 0) {
						// The first board response initialises the list. Later responses append
						// the first section's apps and refresh the view.
						if (mBoardView.getList() == null) {
							mBoardView.init(mCateList.get(0).getApps());
						} else {
							mBoardView.getList()
									.addAll(mCateList.get(0).getApps());
							mBoardView.updateView();
						}
						// mList collects every app loaded into the board and is what getList
						// returns.
						mList.addAll(mCateList.get(0).getApps());
					}
				}

			}
		} catch (Exception e) {
			if (getUserVisibleHint()) {
				// Any parse or view-building failure is reported as RETURN_NULL.
				sendDisplayError(PBException.RETURN_NULL, "data error");
			}
		}
		// Runs after both a successful parse and a caught failure, so the refresh indicator always
		// stops.
		if (mBoardView != null) {
			mBoardView.getListView().onRefreshComplete(CustomAppListView.LOADING_MORE_INFO);
		}
	}

	/**
	 * 获取fragment的数据请求接口
	 */
	private void getFragmentDataReq() {
		// Allows one page request at a time; both callbacks reset the flag.
		if (mIsLoading) {
			return;
		}
		mIsLoading = true;
		Request jsonRequest = new RecommendOtherPageRequest().genGetRequest(
				mFragmentUrl, this, this);
		// The tag lets onDestroy cancel this request by URL.
		jsonRequest.setTag(mFragmentUrl);
		VolleyRequestQueue.getInstance(getActivity()).add(jsonRequest);
	}

	/**
	 * 获得更多的人气榜数据
	 */
	final void getMoreBoardData() {
		// Load-more requests neither check nor set mIsLoading. Their response takes the board
		// branch of onResponse, which appends the first section's apps.
		Request request = new MoreAppRequest(mPage).genGetRequest(mFragmentUrl,
				this, this);
		request.setTag(mFragmentUrl);
		VolleyRequestQueue.getInstance(getActivity()).add(request);
	}

	/**
	 * 初始化不同数量的view
	 */
	private void initDynamicView() {
		if (mCateList != null) {
			for (int i = 0; i < mCateList.size(); i++) {
				// Sections with no apps get no view.
				if (mCateList.get(i).getApps().size() == 0) {
					continue;
				}
				// A section with num 1 shows only its first app. Any other section gets a titled
				// horizontal grid built from its URL and its app list.
				if (mCateList.get(i).getNum() == 1) {
					mSingleHotView = new SingleHotView(getActivity(),mCateList.get(i).getCatename());
					mSingleHotView.addItemView(mCateList.get(i).getApps()
							.get(0));
					mScrollViewChild.addView(mSingleHotView);
				} else {
					HorizontalGridView gridView = new HorizontalGridView(
							getActivity());
					gridView.addTitleView(mCateList.get(i).getCatename());
					gridView.addGridView(mCateList.get(i).getUrl(),
							mCateList.get(i).getApps());
					mScrollViewChild.addView(gridView);
				}

			}
			if (mScrollViewChild != null) {
				RecommendUtils.addEmptyPaddingView(getActivity(),
						mScrollViewChild, -1);
			}
		}
	}

	@Override
	public void refreshData() {
		// Called by the RefreshView. The dialog is shown even when getFragmentDataReq returns
		// early because a request is already in flight.
		mDialog = RecommendUtils.showLoadingDialog(mDialog, getActivity());
		getFragmentDataReq();
	}

}
