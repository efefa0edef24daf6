package cn.nortavan.app.newarpoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

/**
 * Starts the app as Android does: the launcher activity of the manifest, then the activity it opens.
 */
public class AppLauncher {

    public static ActivityController<LoginCSTCloudActivity> launch() {
        Activity splash = start(launcherIntent());
        Intent main = shadowOf(splash).getNextStartedActivity();
        ActivityController<LoginCSTCloudActivity> controller =
                Robolectric.buildActivity(LoginCSTCloudActivity.class, main).setup();
        idle();
        return controller;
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
    public static ShadowWebView webView(Activity activity) {
        com.tencent.smtt.sdk.WebView webView = activity.findViewById(R.id.webView);
        return shadowOf((android.webkit.WebView) webView.getView());
    }
}
