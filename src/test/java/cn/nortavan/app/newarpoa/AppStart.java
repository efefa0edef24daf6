package cn.nortavan.app.newarpoa;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

/**
 * The README's start (not part of the test run): Robolectric does the host's part, launching the
 * app's launcher activity as Android would, and this prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        LoginCSTCloudActivity main = AppLauncher.launch().get();
        System.out.println("main screen: " + main.getClass().getName()
                + ", web view loading " + AppLauncher.webView(main).getLastLoadedUrl());
    }
}
