/*
 * Configures and clears TBS web views, and classifies their URLs as the ARP home page or the login
 * page by substring matching.
 */
package cn.nortavan.app.newarpoa.utils;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import cn.nortavan.app.newarpoa.BuildConfig;

public class WebViewUtil {

    /**
     * 新一代ARP主页地址
     */
    private static final String[] HOME_PAGE_URLS = new String[]{
            BuildConfig.LOGIN_FORM_HOMEPAGE, "/mobile/#/home/index", "/index.html#/admin/login"};

    /**
     * 通行证登录页面地址
     */
    private static final String LOGIN_PAGE_URL = "https://passport.escience.cn/oauth2/authorize";

    public static void initWebSetting(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Scripts, DOM storage and file access are switched on for every page the view loads.
        settings.setAllowFileAccess(true);
    }

    public static void clearWebviewCache(WebView webView) {
        // Passing true also removes cached files on disk, not only those in memory.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    public static boolean isNewArpHomePage(String url) {
        // Matches when the URL contains any of the three entries, so any host serving those paths
        // counts.
        return url != null && StringUtils.isStrArrayIn(HOME_PAGE_URLS, url);
    }

    public static boolean isNewArpHomePage(WebView webView) {
        return isNewArpHomePage(webView.getUrl());
    }

    public static boolean isLoginPage(WebView webView) {
        String url = webView.getUrl();
        // Only the login URL prefix is checked, so any query parameters after it still match.
        return url != null && url.contains(LOGIN_PAGE_URL);
    }
}
