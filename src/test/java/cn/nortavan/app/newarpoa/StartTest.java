/*
 * Launching the app opens the main activity, which loads BuildConfig.LOGIN_FORM_HOMEPAGE into its
 * web view and has no action bar.
 */
package cn.nortavan.app.newarpoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenLoadingHomePage() {
        LoginCSTCloudActivity main = AppLauncher.launch().get();
        assertEquals(BuildConfig.LOGIN_FORM_HOMEPAGE, AppLauncher.webView(main).getLastLoadedUrl());
        assertNull(main.getSupportActionBar());
    }
}
