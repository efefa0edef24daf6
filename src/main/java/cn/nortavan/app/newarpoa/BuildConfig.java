package cn.nortavan.app.newarpoa;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LOGIN_FORM_HOMEPAGE = "http://203.0.113.10/#/home";
    public static final boolean CHECK_UPDATE = false;
    public static final boolean VPN_SKIP = true;
    public static final String VPN_IP = "203.0.113.20";
    public static final String VPN_PORT = "443";
    public static final String CHECK_APP_UPDATE = "https://portal.example/oa/andriod/updateVersion/";

    public static final String BUILD_TYPE = "debug";
    public static final String APK_NAME = "gkdxl.apk";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.8";
    public static final String APP_VERSION = "1.0";
    public static final String APPLICATION_ID = "cn.cnic.gkdxl.app";
}
