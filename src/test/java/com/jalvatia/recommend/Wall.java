package com.jalvatia.recommend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatia.StandIn;
import com.jalvatia.engine.JalvaTiaService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: the wall as a host app starts it, against the stand-in; views by class and text. */
class Wall {

    /** The stand-in, the engine's bound service and mounted storage, as on a device. */
    static void prepare() throws Exception {
        StandIn.up();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services by itself; every bindService to JalvaTiaService now
        // gets the binder of a service that has really been set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JalvaTiaService.class),
                Robolectric.setupService(JalvaTiaService.class).onBind(null));
        // Code that checks the storage state before writing downloads sees it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static RecommendActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class)
                .putExtra("publisherID", "pub-1").putExtra("placementID", "wall").putExtra("appversion", "2.0");
        // setup() drives the activity through create, start and resume, so its views exist once
        // this returns.
        return Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
    }

    /** RecommendActivity with its home page shown. */
    static RecommendActivity home() throws Exception {
        prepare();
        RecommendActivity activity = start();
        StandIn.await("the home page", () -> !texts(activity.findViewById(android.R.id.content), "更多").isEmpty());
        return activity;
    }

    /** The tab strip: child 0 of MainRecommendView's vertical layout. */
    static ViewGroup tabs(Activity activity) {
        ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Goes content, then its first child (the main view), then that view's first child, then
        // the tab strip at child 0 inside it; a change to that layout nesting breaks this path.
        return (ViewGroup) ((ViewGroup) main.getChildAt(0)).getChildAt(0);
    }

    /**
     * Pre-order and depth-first: a view comes before its descendants, so indexes follow layout
     * order. A view that is not a ViewGroup gives at most itself.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Matches the whole text exactly, so "更多" does not match a label that only contains it.
     */
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<TextView>();
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                found.add(view);
            }
        }
        return found;
    }

    /** Installs pkg with a launcher activity, as the installer would. */
    static void install(Context context, String pkg) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // The MAIN/LAUNCHER filter on pkg.Main lets a launcher-intent lookup for pkg find an
        // activity, not just the package.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
