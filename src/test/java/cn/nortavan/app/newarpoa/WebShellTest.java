/*
 * Covers the main activity's WebViewClient, back key handling and JavaScript bridge, and supplies
 * the helpers that GestureTest and VpnTest import. TitledWebView makes WebView.getTitle return a
 * static value, because the activity's page-finished logic looks at the title as well as the URL.
 * pageFinished sets that title, calls onPageFinished directly and idles. bridge looks up a method
 * by name on the object registered as AndroidWebView and calls it the way page JavaScript would.
 */
package cn.nortavan.app.newarpoa;

import static cn.nortavan.app.newarpoa.AppLauncher.launch;
import static cn.nortavan.app.newarpoa.AppLauncher.view;
import static cn.nortavan.app.newarpoa.AppLauncher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.sangfor.ssl.SangforAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import cn.nortavan.app.newarpoa.ui.GestureLockActivity;
import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;
import cn.nortavan.app.newarpoa.ui.SplashActivity;
import cn.nortavan.app.newarpoa.utils.AssetsUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShellTest.TitledWebView.class)
public class WebShellTest {

    /**
     * Titled 登录, this URL makes the activity inject its login script; GestureTest uses it as well.
     */
    static final String LOGIN_PAGE = "https://passport.escience.cn/oauth2/authorize?client_id=arp";

    /** The page's title, as a loaded page would give it. */
    @Implements(android.webkit.WebView.class)
    public static class TitledWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every shadowed WebView until pageFinished sets it again.
         */
        static String title;

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    static Object bridge(LoginCSTCloudActivity main, String method, Object... args) throws Exception {
        // Matches by name only and calls the first public method found, so overloads are not told
        // apart and args must fit that method's parameters.
        Object bridge = webView(main).getJavascriptInterface("AndroidWebView");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Idles so that work the bridge method posts to the main looper has run when the
                // caller checks.
                AppLauncher.idle();
                return result;
            }
        }
        // Reached when no public method has that name.
        throw new NoSuchMethodException(method);
    }

    static void pageFinished(LoginCSTCloudActivity main, String url, String title) {
        TitledWebView.title = title;
        webView(main).getWebViewClient().onPageFinished(view(main), url);
        AppLauncher.idle();
    }

    @Test
    public void systemLinksGoToTheSystemAndOthersLoadInTheWebView() {
        LoginCSTCloudActivity main = launch().get();
        WebViewClient client = webView(main).getWebViewClient();
        // tel, sms and mailto links are handed to an ACTION_VIEW intent with the same URL and
        // reported as handled.
        for (String url : new String[]{"tel:10086", "sms:10086", "mailto:user@mail.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(view(main), url));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // Other URLs are also reported as handled, but they are loaded into the web view and start
        // no activity.
        assertTrue(client.shouldOverrideUrlLoading(view(main), "http://portal.example/page"));
        assertEquals("http://portal.example/page", webView(main).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
        // no app for it, as on a tablet
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view(main), "tel:10086"));
    }

    @Test
    public void vpnPortalPageIsHiddenUntilLoaded() {
        LoginCSTCloudActivity main = launch().get();
        String page = "https://vpn.example/por/login_psw.csp";
        // A VPN portal page is hidden from page start until it finishes, and finishing it also
        // dismisses the latest dialog.
        webView(main).getWebViewClient().onPageStarted(view(main), page, null);
        View web = main.findViewById(R.id.webView);
        assertEquals(View.INVISIBLE, web.getVisibility());
        pageFinished(main, page, "VPN");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void networkErrorsShowTheErrorPageOthersDoNot() {
        LoginCSTCloudActivity main = launch().get();
        WebViewClient client = webView(main).getWebViewClient();
        String errorPage = "file:///android_asset/page/error/error.html";
        // -2, -6 and -8 are WebViewClient's host lookup, connect and timeout errors, each of which
        // replaces the page with the bundled error page.
        for (int code : new int[]{-2, -6, -8}) {
            client.shouldOverrideUrlLoading(view(main), "http://portal.example/page");
            client.onReceivedError(view(main), code, "net error", "http://portal.example/page");
            assertEquals(errorPage, webView(main).getLastLoadedUrl());
        }
        // -1 (unknown) and -11 (SSL handshake failure) leave the requested page as the last load.
        for (int code : new int[]{-1, -11}) {
            client.shouldOverrideUrlLoading(view(main), "http://portal.example/page");
            client.onReceivedError(view(main), code, "other error", "http://portal.example/page");
            assertEquals("http://portal.example/page", webView(main).getLastLoadedUrl());
        }
        // The error page is read from assets and holds the network message.
        assertTrue(AssetsUtils.getFileText(main, "page/error/error.html").contains("网络"));
    }

    @Test
    public void homePageOpensTheGestureSettingOnlyTheFirstTime() {
        LoginCSTCloudActivity main = launch().get();
        // The first finish of the home route starts the gesture setup screen titled 设置手势密码.
        pageFinished(main, "http://portal.example/mobile/#/home/index", "首页");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GestureLockActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("设置手势密码", intent.getStringExtra("title"));

        // A second finish of the same page starts nothing, so the setup is offered only once.
        pageFinished(main, "http://portal.example/mobile/#/home/index", "首页");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginPageGetsTheLoginScript() {
        LoginCSTCloudActivity main = launch().get();
        // The injected script wires the form to saveAndEncrypt and defines unlockFormLogin; with
        // no gesture stored, no unlock screen starts.
        pageFinished(main, LOGIN_PAGE, "登录");
        String loaded = webView(main).getLastLoadedUrl();
        assertTrue(loaded.startsWith("javascript:"));
        assertTrue(loaded.contains("AndroidWebView.saveAndEncrypt("));
        assertTrue(loaded.contains("unlockFormLogin"));
        // no gesture set: no unlock screen
        assertNull(shadowOf(main).getNextStartedActivity());

        // The same URL with another title loads nothing new.
        pageFinished(main, LOGIN_PAGE, "授权");
        assertEquals(loaded, webView(main).getLastLoadedUrl());
    }

    @Test
    public void backTwiceWithinTwoSecondsOnHomePageLeaves() throws InterruptedException {
        LoginCSTCloudActivity main = launch().get();
        // The VPN is initialised so that the logout on leaving can be observed.
        SangforAuth.getInstance().vpnInit(0, 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // On the home page the first back only shows the exit toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // The gap exceeds two seconds on the real clock, so this press counts as a first press
        // again and shows a second toast.
        Thread.sleep(2100); // the app reads the wall clock
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A third press within two seconds of the second goes to the launcher's home screen and
        // logs the VPN out.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AppLauncher.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AppLauncher.HOME, started.getComponent());
        assertEquals(SangforAuth.STATUS_LOGOUT, SangforAuth.getInstance().vpnQueryStatus());
    }

    @Test
    public void backElsewhereGoesBackInHistoryOrHome() {
        LoginCSTCloudActivity main = launch().get();
        ShadowWebView web = webView(main);
        WebViewClient client = web.getWebViewClient();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        client.shouldOverrideUrlLoading(view(main), "http://portal.example/page");

        // Away from the home page with no history, back reloads the home page.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(BuildConfig.LOGIN_FORM_HOMEPAGE, web.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(view(main), "http://portal.example/page");
        // With two history entries, back calls goBack once and shows no exit toast.
        web.pushEntryToHistory("http://portal.example/list");
        web.pushEntryToHistory("http://portal.example/page");
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bridgeGivesAppInfoAndRefreshesTheApp() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        // getAppInfo returns the version as JSON.
        assertEquals("{\"appVersion\":\"1.0\"}", bridge(main, "getAppInfo"));

        // refreshApp restarts through the splash screen, which starts a new main activity that
        // loads the home page again.
        bridge(main, "refreshApp");
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        LoginCSTCloudActivity fresh = AppLauncher.start(shadowOf(AppLauncher.<SplashActivity>start(splash)).getNextStartedActivity());
        assertEquals(BuildConfig.LOGIN_FORM_HOMEPAGE, webView(fresh).getLastLoadedUrl());
    }

    @Test
    public void bridgeLogoutLogsTheVpnOut() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        SangforAuth.getInstance().vpnInit(0, 0);
        // The logout bridge call logs the VPN out.
        bridge(main, "logout");
        assertEquals(SangforAuth.STATUS_LOGOUT, SangforAuth.getInstance().vpnQueryStatus());
    }
}
