/*
 * Updates download buttons as an app's state changes: a percentage while downloading, then
 * install, open or download. A button is either a plain TextView whose text and background change,
 * or a board RelativeLayout whose child 0 is an ImageView and child 1 a TextView. The board
 * methods pass plain TextView matches on to the matching text-only method, so one call covers both
 * forms. Drawables come from RecommendUtils by asset name, mostly as two-image selectors.
 */
package com.jalvatia.recommend.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every download button inside a parent view whose tag equals its package name is updated, as an
 * app may be listed more than once on a page; a null parent or no match changes nothing.
 */
public class RecommendDownloadViewUtil {
    /**
     * Sets the text and background of a download button: "open" when a launch
     * intent exists, "install" when the package was already downloaded.
     */
    public static void initDownloadText(Context context, Intent intent, TextView downloadView,
            String pkgname) {
        // A launch intent takes precedence over the downloaded check. Only this branch changes the
        // tag, to "start", which replaces a package-name tag, so the notify methods will no longer
        // find this button.
        if (intent != null) {
            downloadView.setText("打开");
            downloadView.setTag("start");
            downloadView.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                    "jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));

        }
        else if (RecommendUtils.isDownloaded(context, pkgname)) {
            downloadView.setText("安装");
            downloadView.setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                    "jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
        }
    }

    /**
     * Updates buttons from a progress value; the tag is left as it is, so later calls still find
     * the same buttons.
     */
    public static void notifyStatusChanged(Context context, View view, int progress, String pkgname) {
        if (view == null) {
            return;
        }
        // Every match is cast to TextView, so a tagged board layout here would throw
        // ClassCastException.
        for (View downloadView : findViewsWithTag(view, pkgname)) {
            // Below 100 shows the value, e.g. 42 gives "42%"; 100 or more switches to the install
            // text and background.
            if (progress < 100) {
                ((TextView) downloadView).setText(progress + "%");
            }
            else {
                ((TextView) downloadView).setText("安装");
                ((TextView) downloadView).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
            }
        }

    }

    /**
     * Progress update for pages that may hold board layouts as well as plain buttons.
     */
    public static void notifyBoardStatusChanged(Context context, View view, int progress, String pkgname) {
        if (view == null) {
            return;
        }
        for (View downloadView : findViewsWithTag(view, pkgname)) {
            if (downloadView instanceof TextView) {
                // The text-only method searches again from this view; a view carrying the tag
                // matches itself first, so only it is updated.
                notifyStatusChanged(context, downloadView, progress, pkgname);
                continue;
            }
            // Any other match is taken to be the board layout; its children are reached by index,
            // so their order must stay image first, label second.
            RelativeLayout layout = (RelativeLayout) downloadView;
            // While downloading, the image shows the downloading picture and the label the
            // percentage; at 100 or more both switch to install.
            if (progress < 100) {

                ((ImageView) layout.getChildAt(0)).setImageDrawable(RecommendUtils.getDrawable(context,
                        "jalvatia_rec_board_downloading.png"));

                ((TextView) layout.getChildAt(1)).setText(progress + "%");
                ((TextView) layout.getChildAt(1)).setTextColor(0xFF3BAA24);
            }
            else {
                ((ImageView) layout.getChildAt(0)).setImageDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_board_install.png", "jalvatia_rec_board_install_click.png"));

                ((TextView) layout.getChildAt(1)).setText("安装");
                ((TextView) layout.getChildAt(1)).setTextColor(0xFFFFCE54);
            }
        }

    }

    /**
     * Chooses open, install or download in that order: isOpen is checked first, then whether the
     * package was already downloaded.
     */
    public static void notifyBoardStatusChanged(Context context, View view, String pkgname, boolean isOpen) {
        if (view == null) {
            return;
        }
        for (View downloadView : findViewsWithTag(view, pkgname)) {
            if (downloadView instanceof TextView) {
                notifyStatusChanged(context, downloadView, pkgname, isOpen);
                continue;
            }
            RelativeLayout layout = (RelativeLayout) downloadView;
            // Each state clears the image set while downloading, so the selector set as
            // background shows.
            if (isOpen) {
                ((TextView) layout.getChildAt(1)).setText("打开");
                ((TextView) layout.getChildAt(1)).setTextColor(0xFF00B7EE);

                ((ImageView) layout.getChildAt(0)).setImageDrawable(null);
                ((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_board_open.png", "jalvatia_rec_board_open_click.png"));

                ((ImageView) layout.getChildAt(0)).invalidate();
            }
            else if (RecommendUtils.isDownloaded(context, pkgname)) {

                ((TextView) layout.getChildAt(1)).setText("安装");
                ((TextView) layout.getChildAt(1)).setTextColor(0xFFFFCE54);

                ((ImageView) layout.getChildAt(0)).setImageDrawable(null);
                ((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_board_install.png", "jalvatia_rec_board_install_click.png"));

                ((ImageView) layout.getChildAt(0)).invalidate();
            }
            else {

                ((TextView) layout.getChildAt(1)).setText("下载");
                ((TextView) layout.getChildAt(1)).setTextColor(0xFF3BAA24);
                ((ImageView) layout.getChildAt(0)).setImageDrawable(null);
                ((ImageView) layout.getChildAt(0)).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_board_download.png", "jalvatia_rec_board_download_click.png"));
            }
        }

    }

    /**
     * Text-only counterpart with the same order of checks; each match is cast to TextView.
     */
    public static void notifyStatusChanged(Context context, View view, String pkgname, boolean isOpen) {
        if (view == null) {
            return;
        }

        for (View downloadView : findViewsWithTag(view, pkgname)) {

            if (isOpen) {
                ((TextView) downloadView).setText("打开");
                ((TextView) downloadView).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_open.9.png", "jalvatia_rec_open_click.9.png"));
            }
            else if (RecommendUtils.isDownloaded(context, pkgname)) {
                ((TextView) downloadView).setText("安装");
                ((TextView) downloadView).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_install.9.png", "jalvatia_rec_install_click.9.png"));
            }
            else {
                ((TextView) downloadView).setText("下载");
                ((TextView) downloadView).setBackgroundDrawable(RecommendUtils.getSelectorDrawable(context,
                        "jalvatia_rec_download.9.png", "jalvatia_rec_download_click.9.png"));
            }
        }
    }

    /** The view itself when it bears the tag, else every descendant that does. */
    private static List<View> findViewsWithTag(View view, String tag) {
        List<View> views = new ArrayList<View>();
        // A null tag never matches, so the search gives an empty list; a view carrying the tag is
        // not searched further, so tagged views nested inside it are left out.
        if (tag != null && tag.equals(view.getTag())) {
            views.add(view);
        }
        else if (view instanceof ViewGroup) {
            // Children are visited by index, depth first, so results follow their order in the
            // layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(findViewsWithTag(((ViewGroup) view).getChildAt(i), tag));
            }
        }
        return views;
    }
}
