/*
 * Static helpers shared by the wall's views: init stores the publisher id and app version for the
 * getters, the dialog helpers hand the dialog back so callers keep a single instance, and the
 * drawable helpers decode asset images and combine them into selectors and a progress layer.
 * getAppSize and getDensitySize turn raw numbers into display values. downloadClickProgress is the
 * common path of every download button. It checks for a launch intent first, then the engine's
 * download directory through isDownloaded. Only after both does it ask DownloadClient to download,
 * with the ad fields from genRecommendDetailAdInfor added to the stat URL.
 */
package com.jalvatia.recommend.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvatia.engine.DownloadClient;
import com.jalvatia.recommend.gsonobjects.RecommendAppItem;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.stat.StatUrls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Shared helpers of the recommendation wall: the publisher's ids, the loading dialog, drawables
 * from the assets, sizes, and an app's download state (open, install or download).
 */
public class RecommendUtils {
	private static final String TAG = RecommendUtils.class.getName();

	/**
	 * Static, so the values passed to init serve every caller in the process until init runs
	 * again.
	 */
	private static String sPublisherID = "";

	private static String sAppVersion = "";

	public static void init(String publisherID, String appVersion) {
		sPublisherID = publisherID;
		sAppVersion = appVersion;
	}

	public static String getPublisherID() {
		return sPublisherID;
	}

	public static String getAppVersion() {
		return sAppVersion;
	}

	/**
	 * Shows the given dialog, or a new one when it is null; a null context (a detached fragment)
	 * shows nothing.
	 */
	public static ProgressDialog showLoadingDialog(ProgressDialog dialog, Context context) {
		// A null context returns the given dialog untouched, and that dialog may itself be null.
		if (context == null) {
			return dialog;
		}
		// A dialog is created only when none is passed. Passing the returned dialog back in reuses
		// it instead of stacking a new one. Touches outside do not cancel it, but the back key
		// still can, since the dialog stays cancelable.
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("正在加载...");
			dialog.setCanceledOnTouchOutside(false);
		}
		// A dialog that is already showing is not shown again, so repeated calls during one load
		// have no extra effect.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Always returns null, for the caller to drop its reference.
	 */
	public static ProgressDialog closeDialog(ProgressDialog dialog) {
		// Only a dialog that is showing is dismissed. The null return lets callers write dialog =
		// closeDialog(dialog).
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		return null;
	}

	public static String genRecommendDetailAdInfor(String stuffid, String campaignid, String adgroupid,
			String adowner) {
		// Values are joined as given, with no encoding: ids 7, 3 and 5 and owner 9 give
		// stuffid=7&campaignid=3&adgroupid=5&adowner=9.
		return "stuffid=" + stuffid + "&campaignid=" + campaignid + "&adgroupid=" + adgroupid + "&adowner="
				+ adowner;
	}

	public static boolean isWIFINetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo and so false. A connected mobile network is
		// also false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Adds a blank 10dp high view to parent at index (-1 appends it).
	 */
	public static void addEmptyPaddingView(Context context, ViewGroup parent, int index) {
		View view = new View(context);
		// The height is 10dp in pixels, truncated: density 1.5 gives 15 px and 2.0 gives 20.
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (10 * context.getResources().getDisplayMetrics().density)));
		parent.addView(view, index);
	}

	/**
	 * The image of that name in the assets: a NinePatchDrawable when it carries a compiled 9-patch
	 * chunk, else a BitmapDrawable; null when there is no such image.
	 */
	public static Drawable getDrawable(Context context, String name) {
		Bitmap bitmap;
		// try-with-resources closes the asset stream whether or not decoding succeeds. A missing
		// asset is logged and yields null.
		try (InputStream in = context.getAssets().open(name)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			PBLog.e(TAG, "no asset " + name);
			return null;
		}
		// decodeStream returns null for data it cannot decode, which also yields null here.
		if (bitmap == null) {
			return null;
		}
		// Only a 9-patch compiled into that form carries the chunk. A raw .9.png decodes with no
		// chunk and falls through to a BitmapDrawable.
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			// The empty Rect gives the drawable no padding of its own.
			return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), name);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Same result as getDrawable, which already handles the 9-patch case.
	 */
	public static Drawable getNinePatchDrawable(Context context, String name) {
		return getDrawable(context, name);
	}

	/**
	 * The pressed image while pressed, the normal one otherwise.
	 */
	public static Drawable getSelectorDrawable(Context context, String normal, String pressed) {
		return getNinePatchSelectorDrawable(context, getDrawable(context, normal), getDrawable(context, pressed));
	}

	public static Drawable getNinePatchSelectorDrawable(Context context, Drawable normal, Drawable pressed) {
		// Order matters here. A StateListDrawable uses the first state set that matches, and the
		// empty set matches every state, so it must stay last or the pressed image never shows.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	/**
	 * A progress bar's drawable: the track as background, the bar clipped from the left by the
	 * level.
	 */
	public static Drawable getProgressLayerListDrawable(Context context) {
		// ProgressBar sets this layer's level from 0 to 10000 as progress over max, and
		// ClipDrawable shows that share from the left. At 30 of 100, the left 30% of the bar
		// shows.
		Drawable progress = new ClipDrawable(getDrawable(context, "jalvatia_rec_detail_progress.9.png"),
				Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable drawable = new LayerDrawable(new Drawable[] {
				getDrawable(context, "jalvatia_rec_detail_progress_bg.9.png"), progress });
		// ProgressBar finds its layers by these ids, so layer 0 must stay the track and layer 1
		// the bar.
		drawable.setId(0, android.R.id.background);
		drawable.setId(1, android.R.id.progress);
		return drawable;
	}

	/**
	 * The size in sp of the smallest text: 10, or 12 from 240 dpi up.
	 */
	public static int getThirdFontSize(int dpi) {
		return dpi < 240 ? 10 : 12;
	}

	/**
	 * Scales a size drawn for density 2.0 to this density, e.g. 42 at 3.0 gives 63.
	 */
	public static int getDensitySize(int size, float density) {
		// The result is truncated: 15 at density 1.5 gives 11.25, so 11.
		return (int) (size * density / 2);
	}

	/**
	 * Bytes as "512.0K" below a megabyte and "1.2M" from there.
	 */
	public static String getAppSize(int size) {
		// 1048576 bytes is the first size shown in M, as 1.0M. 1048575 still gives 1024.0K because
		// of rounding. Locale.US keeps the decimal point a dot whatever the device locale.
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", size / 1024f);
		}
		return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
	}

	/**
	 * Percent-encodes spaces and non-ASCII characters and keeps the URL's own delimiters and
	 * escapes.
	 */
	public static String encodeUrl(String url) {
		return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
	}

	/**
	 * For a download URL: its APK is in the engine's download directory (the engine renames it
	 * there only when complete). For a package name: an APK of that package is there.
	 */
	public static boolean isDownloaded(Context context, String urlOrPackage) {
		// Null or empty input counts as not downloaded. A value containing a slash is taken as a
		// URL, and anything else as a package name.
		if (TextUtils.isEmpty(urlOrPackage)) {
			return false;
		}
		if (urlOrPackage.contains("/")) {
			File apk = DownloadClient.getDownloadFile(urlOrPackage);
			// The path must exist as a regular file, so a missing file or a directory counts as
			// not downloaded.
			return apk != null && apk.isFile();
		}
		return DownloadClient.findApk(context, DownloadClient.getDownloadDir(), urlOrPackage) != null;
	}

	/**
	 * The installed app's launch intent, or null.
	 */
	public static Intent getStartIntent(Context context, String pkg) {
		if (TextUtils.isEmpty(pkg)) {
			return null;
		}
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, and callers read that null as not installed.
		return context.getPackageManager().getLaunchIntentForPackage(pkg);
	}

	/**
	 * A download button's click: opens the installed app or installs its downloaded APK and returns
	 * true; otherwise starts the download through the engine, whose progress messages update the
	 * button, and returns false.
	 */
	public static boolean downloadClickProgress(Context context, View view, RecommendAppItem item) {
		// Opening is checked first, so an installed app opens even when its APK is still in the
		// download directory.
		Intent intent = getStartIntent(context, item.getPackname());
		if (intent != null) {
			// Required because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}
		String url = item.getDownurl();
		if (isDownloaded(context, url)) {
			// The same URL-to-file mapping that isDownloaded used finds the APK to install.
			DownloadClient.startInstaller(context, DownloadClient.getDownloadFile(url));
			return true;
		}
		// The download URL goes to the engine as given. The stat URL is StatUrls.logUrl, a
		// question mark and the ad fields.
		DownloadClient.getInstance(context, null).download(url, StatUrls.logUrl + "?"
				+ genRecommendDetailAdInfor(item.getStuffid(), item.getCampaignid(), item.getAdgroupid(),
						item.getAdowner()));
		return false;
	}
}
