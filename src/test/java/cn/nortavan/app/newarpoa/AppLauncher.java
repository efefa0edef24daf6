package cn.nortavan.app.newarpoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

/**
 * Starts the app as Android does: the launcher activity of the manifest, then the activity it opens.
 */
public class AppLauncher {

    /** The device's home screen, which the app's logout returns to. */
    public static final ComponentName HOME = new ComponentName("com.example.launcher", "com.example.launcher.Home");

    public static ActivityController<LoginCSTCloudActivity> launch() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME.getPackageName();
        home.activityInfo.name = HOME.getClassName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // background tasks run in order, their results posted to the main looper as usual
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        freshProcess();
        Activity splash = start(launcherIntent());
        Intent main = shadowOf(splash).getNextStartedActivity();
        ActivityController<LoginCSTCloudActivity> controller =
                Robolectric.buildActivity(LoginCSTCloudActivity.class, main).setup();
        idle();
        return controller;
    }

    /**
     * Each app start is a new process, but Robolectric keeps static state between tests: forget
     * FileProvider's paths, which hold the previous test's external storage directory.
     */
    private static void freshProcess() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system web view that the TBS web view falls back to without an X5 core. */
    public static android.webkit.WebView view(Activity activity) {
        com.tencent.smtt.sdk.WebView webView = activity.findViewById(R.id.webView);
        return (android.webkit.WebView) webView.getView();
    }

    public static ShadowWebView webView(Activity activity) {
        return shadowOf(view(activity));
    }
}
