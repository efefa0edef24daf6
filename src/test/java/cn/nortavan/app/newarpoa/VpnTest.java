/*
 * Exercises the main activity's VPN start-up against the SangforAuth singleton. Granting both
 * runtime permissions initialises the VPN with fixed settings and loads the home page; refusing
 * one shows a toast and a dialog. vpnCallback results then set login parameters, start the next
 * authentication or reload the home page. The vpnCallback helper idles the looper after every call
 * so posted work has run before the assertions.
 */
package cn.nortavan.app.newarpoa;

import static cn.nortavan.app.newarpoa.AppLauncher.launch;
import static cn.nortavan.app.newarpoa.AppLauncher.view;
import static cn.nortavan.app.newarpoa.AppLauncher.webView;
import static cn.nortavan.app.newarpoa.WebShellTest.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.sangfor.ssl.SangforAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShellTest.TitledWebView.class)
public class VpnTest {

    /**
     * The activity's permission request code; the results are fed back to it under the same code.
     */
    private static final int PERMISSION_REQUEST = 0x1000;
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE};

    private static void vpnCallback(LoginCSTCloudActivity main, int vpnResult, int authType) {
        main.vpnCallback(vpnResult, authType);
        AppLauncher.idle();
    }

    @Test
    public void grantedPermissionsInitTheVpnThenLoadHome() {
        ActivityController<LoginCSTCloudActivity> controller = launch();
        LoginCSTCloudActivity main = controller.get();
        SangforAuth sfAuth = SangforAuth.getInstance();
        // A portal link is followed first, so the later home page load can be seen replacing it.
        webView(main).getWebViewClient().shouldOverrideUrlLoading(view(main), "http://portal.example/page");

        main.onRequestPermissionsResult(PERMISSION_REQUEST, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppLauncher.idle();
        // Module, connect timeout, address and port that the activity passes at initialisation are
        // read back from the singleton.
        assertEquals(1, sfAuth.getModuleUsed());
        assertEquals("30", sfAuth.getLoginParam("Auth.Connect.timeout"));
        assertEquals((203L << 24) + (113 << 8) + 20, sfAuth.getVpnIp());
        assertEquals(443, sfAuth.getVpnPort());
        assertEquals(BuildConfig.LOGIN_FORM_HOMEPAGE, webView(main).getLastLoadedUrl());

        // A result of 1 sets the device language. A result of 2 with auth type 17 reloads the home
        // page after another page was opened.
        vpnCallback(main, 1, 0);
        assertEquals("zh_CN", sfAuth.getLoginParam("Auth.Device.language"));
        webView(main).getWebViewClient().shouldOverrideUrlLoading(view(main), "http://portal.example/page");
        vpnCallback(main, 2, 17);
        assertEquals(BuildConfig.LOGIN_FORM_HOMEPAGE, webView(main).getLastLoadedUrl());

        // Destroying the activity logs the VPN out.
        controller.pause().stop().destroy();
        assertEquals(SangforAuth.STATUS_LOGOUT, sfAuth.vpnQueryStatus());
    }

    @Test
    public void refusedPermissionsShowTheFailure() {
        LoginCSTCloudActivity main = launch().get();
        // One denial among the two permissions is enough for the failure toast and dialog.
        main.onRequestPermissionsResult(PERMISSION_REQUEST, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("VPN相关权限申请失败", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nextAuthLogsInWithThePageTwfidOrThePassword() {
        LoginCSTCloudActivity main = launch().get();
        // Auth type 16 with no TWFID cookie from a finished page only toasts. After a VPN portal
        // page finishes with a TWFID cookie, the same callback passes that value on and the lang
        // cookie beside it is ignored.
        vpnCallback(main, 2, 16);
        assertEquals("no twfId, can not login", ShadowToast.getTextOfLatestToast());

        String page = "https://vpn.example/por/service.csp?relaystate=1";
        CookieManager.getInstance().setCookie(page, "lang=zh");
        CookieManager.getInstance().setCookie(page, "TWFID=7f3a9c");
        pageFinished(main, page, "ARP");
        vpnCallback(main, 2, 16);
        assertEquals("7f3a9c", SangforAuth.getInstance().getLoginParam("ZkyTwfidAuth.twfid"));
        assertEquals(16, SangforAuth.getInstance().getLastAuthType());
        // Auth type 1 switches to password login and records it as the last auth type.
        vpnCallback(main, 2, 1);
        assertEquals("vpnuser", SangforAuth.getInstance().getLoginParam("PasswordAuth.userName"));
        assertEquals(1, SangforAuth.getInstance().getLastAuthType());
    }

    @Test
    public void authFailureToastsTheReason() {
        LoginCSTCloudActivity main = launch().get();
        // A negative result toasts the auth failure with the reason appended.
        vpnCallback(main, -1, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("RESULT_VPN_AUTH_FAIL, 失败原因: "));
    }
}
