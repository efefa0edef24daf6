/*
 * Runs the app's login and main web interface: a WebView whose pages are reached after an SSL VPN
 * session is set up through SangforAuth. When BuildConfig.VPN_SKIP is set, onCreate loads HOMEPAGE
 * at once. Otherwise it either asks for missing permissions, whose grant calls initVpnModule, or
 * runs OAuth2GetRedirect, which resolves a redirect home page and then calls initVpnModule.
 * InitSslVpnTask then calls vpnInit and posts MSG_LOAD. Cookies read in onPageFinished fill TWFID
 * and the Authorization cookie for later VPN logins and downloads. Work from background threads,
 * SDK callbacks and page JavaScript is posted as Message codes to WebViewHandler, which runs it on
 * the main thread.
 */
package cn.nortavan.app.newarpoa.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.nortavan.app.newarpoa.BuildConfig;
import cn.nortavan.app.newarpoa.R;
import cn.nortavan.app.newarpoa.auth.ZkyAuth;
import cn.nortavan.app.newarpoa.auth.ZkyAuthTwo;
import cn.nortavan.app.newarpoa.exception.AppException;
import cn.nortavan.app.newarpoa.service.ProgressListener;
import cn.nortavan.app.newarpoa.service.ProgressResponseBody;
import cn.nortavan.app.newarpoa.utils.AESUtils;
import cn.nortavan.app.newarpoa.utils.AssetsUtils;
import cn.nortavan.app.newarpoa.utils.MimeTypeConstants;
import cn.nortavan.app.newarpoa.utils.MimeUtil;
import cn.nortavan.app.newarpoa.utils.RandomUtils;
import cn.nortavan.app.newarpoa.utils.SpUtils;
import cn.nortavan.app.newarpoa.utils.StringUtils;
import cn.nortavan.app.newarpoa.utils.Variate;
import cn.nortavan.app.newarpoa.utils.WebViewUtil;
import cn.nortavan.app.newarpoa.webview.FileChooserWebChromeClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;
import com.sangfor.ssl.service.setting.SystemConfiguration;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * The activity is both the click listener for the preview close button and the SangforAuth
 * delegate, so VPN results arrive here in vpnCallback, reloginCallback and vpnRndCodeCallback.
 */
public class LoginCSTCloudActivity extends AppCompatActivity implements View.OnClickListener, IVpnDelegate {

    private static final String TAG = "NEWARP_" + LoginCSTCloudActivity.class.getSimpleName();

    /**
     * Account values that the case 20 and case 21 branches of doVpnLogin pass to ZkyAuth and
     * ZkyAuthTwo.
     */
    private static final String USER = "vpn.user@mail.example";
    private static final String PASSWD = "PASSWORD_PLACEHOLDER";
    private static final String CODE = "";

    // home url
    private static String HOMEPAGE = BuildConfig.LOGIN_FORM_HOMEPAGE;

    // WebView
    private WebView webView = null;
    // TbsReaderView
    TbsReaderView readerView;
    private FileChooserWebChromeClient fileChooserWebChromeClient = null;
    /**
     * Created on the first showProgress call and reused afterwards; page loads and file downloads
     * share this one dialog.
     */
    private ProgressDialog progressDialog;
    private FrameLayout filePreview;
    private ProgressBar progressBar = null;

    //扫码图片
    private String scanImageCodeCallback = "scanImageCodeCallback";

    //中科院sso
    private ZkyAuth mZkyAuth;
    /**
     * Built in onCreate from VPN_IP. OAuth2GetRedirect uses it for the redirect home page, and the
     * case 21 login uses it.
     */
    private ZkyAuthTwo mZkyAuthTwo;

    //连续两次退出应用
    private long mkeyTime;

    /**
     * Message codes for WebViewHandler. The activity, its SDK and WebView callbacks and the
     * JavaScript bridge post them, and dispatchMessage acts on them.
     */
    public static final int MSG_LOAD = 240;
    public static final int MSG_LOGOUT_CSTNET = 241;
    public static final int MSG_DOWNLOAD = 242;
    public static final int MSG_REFRESH_APP = 243;
    public static final int MSG_GESTURE_SETTING = 244;
    public static final int MSG_GESTURE_UNLOCK = 245;
    public static final int MSG_GESTURE_UNLOCK_SUCCESS = 246;
    public static final int MSG_APP_DOWNLOAD_FILE = 247;
    public static final int MSG_APP_OPEN_FILE = 248;
    public static final int MSG_DOWNLOAD_LISTENER = 224;
    public static final int MSG_REFRESH_APP_CHECK = 249;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and every posted message is handled there.
     */
    private final WebViewHandler handler = new WebViewHandler(this);

    /**
     * Compared with the string that ZkyAuthTwo.authTwo returns in the case 21 login; any other
     * result ends that login.
     */
    public static final String TRUE = "true";

    // vpn登录Info
    private String VPN_IP = BuildConfig.VPN_IP;
    /**
     * VPN_IP and VPN_PORT are handed to InitSslVpnTask, which strips any scheme from the host,
     * resolves it and parses the port.
     */
    private static String VPN_PORT = BuildConfig.VPN_PORT;
    /**
     * Used by the password branch of doVpnLogin. The fields are static, so a value assigned once
     * stays for later calls and later instances in the same process.
     */
    private static String USER_NAME = "vpnuser";
    private static String USER_PASSWD = "USER_PASSWORD_PLACEHOLDER";

    /**
     * Certificate path and password read by the case 0 login; an empty path stops that login
     * before the SDK is called.
     */
    private static String CERT_PATH = "";
    private static String CERT_PASSWD = "";

    /**
     * SMS_CODE feeds the case 2 login. RADIUS_CODE feeds both the case 6 challenge and the case 7
     * token login, and vpnCallback reads it when the SDK asks for a type 7 step.
     */
    private static String SMS_CODE = "";
    private static String RADIUS_CODE = "";

    // 密码防护开关
    private boolean have_password_safe_policy = false;
    // 登录是否需要输入随机验证码
    private boolean have_rand_code = false;

    private EditText edt_rnd_code = null;
    private ImageButton imgbtn_rnd_code = null;
    /**
     * Module id passed to SangforAuth.init in initVpnModule.
     */
    private static int AUTH_MODULE = 1;
    /**
     * Request codes that let onRequestPermissionsResult tell the VPN permission request from the
     * camera one.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x1000;
    private static final String[] CAMERA_PERMISSIONS_WE_NEED = new String[] {
            Manifest.permission.CAMERA
    };
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 0x1001;
    /**
     * Checked one by one in shouldRequestPermissions; each permission not yet granted is collected
     * into mPermissionsNotGranted.
     */
    private static final String[] ALL_PERMISSIONS_WE_NEED = new String[] {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH
    };
    /**
     * Filled by shouldRequestPermissions and shouldRequestPermissionsCamera, then read by the
     * matching start method. The check must therefore run before the request, or the list is still
     * null.
     */
    private List<String> mPermissionsNotGranted;
    private List<String> mPermissionsNotGrantedCamera;
    /**
     * TWFID parsed from page cookies in onPageFinished. It stays null until a page sets a TWFID
     * cookie, and the case 16 login reads it.
     */
    private String TWFID = null;
    /**
     * Holds the literal "Authorization" until onPageFinished sees a cookie string containing that
     * word. From then on it holds that whole cookie string, and COOKIE_AUTHORIZATION_HOST holds
     * the page's host. dowloadFileByApp sends the string as the Cookie header only to that host.
     */
    private String COOKIE_AUTHORIZATION = "Authorization";
    private String COOKIE_AUTHORIZATION_HOST = null;

    private final int TEST_URL_TIMEOUT_MILLIS = 8 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity. Only a log entry records
        // this, and start-up continues as usual.
        if (savedInstanceState != null){
            Log.e(TAG, "app被系统回收过，程序状态可能异常，需要重新启动app");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_cst_cloud);
        // 实现webview的透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // initWebView must run before any MSG_LOAD is handled, because the handler loads HOMEPAGE
        // into webView.
        initWebView();
        mZkyAuthTwo = new ZkyAuthTwo(VPN_IP, this);

        // Resets the static HOMEPAGE, which OAuth2GetRedirect or onPageFinished may have changed
        // in an earlier instance.
        HOMEPAGE = BuildConfig.LOGIN_FORM_HOMEPAGE;
        // Three start paths. VPN_SKIP loads the page with no VPN. Missing permissions show a
        // dialog whose grant leads straight to initVpnModule. Otherwise OAuth2GetRedirect first
        // fetches the redirect home page and then calls initVpnModule.
        if (BuildConfig.VPN_SKIP) {
            handler.sendEmptyMessage(MSG_LOAD);
        } else if (shouldRequestPermissions()) {
            showRequestPermissionsReasonDialog();
        } else {
            new OAuth2GetRedirect().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SangforAuth sfAuth = SangforAuth.getInstance();
        // Re-registers this instance as the SDK delegate when a module is in use, so callbacks
        // reach the activity that is in the foreground.
        if (sfAuth.getModuleUsed() != 0)
        {
            sfAuth.setDelegate(this);
            Log.i(TAG, "set IVpnDelegate");
        }

        handler.sendEmptyMessage(MSG_REFRESH_APP_CHECK);
    }

    /**
     * 按钮点击时间回调
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filePreviewButton:
                // Stops the reader and drops it, so the next preview builds a fresh TbsReaderView,
                // then hides the overlay.
                readerView.onStop();
                readerView = null;
                filePreview.setVisibility(View.INVISIBLE);
                //清除IM文件预览临时目录
                AssetsUtils.clearNewarpTempDir();
                break;
            default:
                Log.w(TAG, "onClick no process");
                break;
        }
    }

    private void initVpnModule() {
        // use vpn module
        SangforAuth sfAuth = SangforAuth.getInstance();
        try {
            // init registers this activity as the delegate and runs before InitSslVpnTask, whose
            // onPostExecute calls vpnInit.
            sfAuth.init(getApplication(), this, this, AUTH_MODULE);

            String keyParam = "Auth.Connect.timeout";
            // Sets 30 as the value of the Auth.Connect.timeout login parameter.
            sfAuth.setLoginParam(keyParam, String.valueOf(30));

            // The host lookup runs on the task's background thread. An SFException from init skips
            // the task, so no MSG_LOAD follows on this path.
            InitSslVpnTask initSslVpnTask = new InitSslVpnTask();
            String[] params = {VPN_IP, VPN_PORT};
            initSslVpnTask.execute(params);
        } catch (SFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the login parameters for the given auth type and calls vpnLogin. The SDK reports the
     * outcome later through vpnCallback; ret is only logged. vpnCallback also calls this method
     * when one auth step succeeds and the SDK asks for another type. A missing required input
     * stops with a toast and no SDK call.
     */
    private void doVpnLogin(int authType) {
        Log.d(TAG, "doVpnLogin authType " + authType);
        // do login
        boolean ret = false;
        SangforAuth sfAuth = SangforAuth.getInstance();
        switch (authType) {
            case 1: // 用户名密码认证
            {
                if (StringUtils.isEmpty(USER_NAME)) {
                    displayToast("请输入VPN用户名及密码");
                    return;
                }
                sfAuth.setLoginParam("PasswordAuth.userName", USER_NAME);
                sfAuth.setLoginParam("PasswordAuth.password", USER_PASSWD);
                ret = sfAuth.vpnLogin(authType);
            }
            break;
            case 0: // 证书认证
            {
                if (StringUtils.isEmpty(CERT_PATH)) {
                    displayToast("请输入VPN证书路径");
                    return;
                }

                // A null or empty subject from vpnGetCertSubject is taken to mean a wrong path or
                // password, and the login stops.
                String certSubject = sfAuth.vpnGetCertSubject(CERT_PATH, CERT_PASSWD);
                if (null == certSubject || StringUtils.isEmpty(certSubject)) {
                    displayToast("证书路径或密码不正确");
                    return;
                }

                // The parameters sent below use the values assigned on these two lines. Because
                // the fields are static, the next call's checks see these values too.
                CERT_PASSWD = "CERT_PASSWORD_PLACEHOLDER";
                CERT_PATH = "/sdcard/cert.pfx";

                displayToast("-----------------current vpn status is----------" + sfAuth.vpnQueryStatus());
                sfAuth.setLoginParam("CertAuth.Certs.PassWord", CERT_PASSWD);
                sfAuth.setLoginParam("CertAuth.Certs.P12File", CERT_PATH);
                ret = sfAuth.vpnLogin(0);
            }
            break;
            case 2: // 短信认证
            {
                if (StringUtils.isEmpty(SMS_CODE)) {
                    displayToast("vpn短信验证码不能为空");
                    return;
                }
                sfAuth.setLoginParam("Message.Auth.Code", SMS_CODE);
                ret = sfAuth.vpnLogin(authType);
            }
            break;
            case 3: // 硬件特征码认证
            {
                ret = sfAuth.vpnLogin(authType);
            }
            break;
            case 6: // radius挑战认证
            {
                if (StringUtils.isEmpty(RADIUS_CODE)) {
                    displayToast("请输入挑战验证码");
                    return;
                }

                sfAuth.setLoginParam("Challenge.Auth.Reply",
                        RADIUS_CODE);
                ret = sfAuth.vpnLogin(authType);
            }
            break;
            case 7: // 动态口令认证
            {
                if (StringUtils.isEmpty(RADIUS_CODE)) {
                    displayToast("请输入动态口令");
                    return;
                }

                sfAuth.setLoginParam("Token.Auth.Code",
                        RADIUS_CODE);
                ret = sfAuth.vpnLogin(authType);
            }
            break;
            case 16: // TWFID认证
            {
                // Uses the TWFID parsed from cookies in onPageFinished. With none captured yet,
                // only a log line and a toast result, and vpnLogin is not called.
                String twfId = TWFID;
                if (null == twfId || twfId.equals("")) {
                    Log.i(TAG, "no twfId, can not login");
                    displayToast("no twfId, can not login");
                } else {
                    Log.i(TAG, "do TWFID Auth");
                    sfAuth.setLoginParam("ZkyTwfidAuth.twfid", twfId);
                    ret = sfAuth.vpnLogin(authType);
                }
            }
            break;
            case 20: // 中科院sso认证
            {
                if (mZkyAuth == null) {
                    Log.d(TAG, "mZkyAuth is null");
                    return;
                }

                // The ZkyAuth call runs on a new thread and join makes this method wait for it.
                // The network work thus stays off the main thread, while the TWFID check below
                // still sees its result.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String code = edt_rnd_code.getText().toString(); // 图片验证码
                            Log.e(TAG, "code is:" + code);
                            mZkyAuth.ZkyDoAuth(USER, PASSWD, code);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A TWFID obtained by ZkyAuth is used for a type 16 login with the same parameter
                // name as the TWFID branch above.
                if (mZkyAuth.ZkyGetTwfid() != null) {
                    Log.e(TAG, "mZkyAuth.ZkyGetTwfid() != null and start IVpnDelegate.AUTH_TYPE_TWF auth");
                    Log.d(TAG, "mZkyAuth.ZkyGetTwfid() obtained");
                    sfAuth.setLoginParam("ZkyTwfidAuth.twfid", mZkyAuth.ZkyGetTwfid());
                    ret = sfAuth.vpnLogin(16);
                }
            }
            break;
            case 21: // 中科院sso web认证
            {
                if (mZkyAuthTwo == null)
                {
                    Log.e(TAG, "mZkyAuthTwo is null");
                    return;
                }

                // Same start-and-join pattern. authTwo must return "true", getCode must give a
                // non-empty URL, and that URL is passed to ZkyGetTwfidWithResultUrl. Any failed
                // step returns from the thread early.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String code = CODE;
                            Log.e(TAG, "code is:" + code);
                            String result = mZkyAuthTwo.authTwo(USER, PASSWD, code);
                            if (!TRUE.equals(result))//if result is not true, then it ERROR ...
                            {
                                Log.e(TAG, "用户名或者密码错误");
                                Log.e(TAG, "error message is:" + result);
                                return;
                            }

                            // 登陆成功后，获取返回地址，重定向之后，在解析出twfid
                            String getTwfIdURl = mZkyAuthTwo.getCode(USER, PASSWD, code);
                            if (TextUtils.isEmpty(getTwfIdURl)) {
                                Log.e(TAG, "getTwFIdURL is null or ''");
                                return;
                            }

                            // 获取twfid
                            String twfid = mZkyAuthTwo.ZkyGetTwfidWithResultUrl(getTwfIdURl);
                            if (TextUtils.isEmpty(twfid)) {
                                Log.e(TAG, "get twfid is null or ''");
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the thread ends, the type 16 login is started only when
                // mZkyAuthTwo.getTwfid() is non-empty.
                if (!TextUtils.isEmpty(mZkyAuthTwo.getTwfid())) {
                    Log.e(TAG, "mZkyAuthTwo.ZkyGetTwfid() != null and start IVpnDelegate.AUTH_TYPE_TWF auth");
                    sfAuth.setLoginParam("ZkyTwfidAuth.twfid", mZkyAuthTwo.getTwfid());
                    ret = sfAuth.vpnLogin(16);
                }
                Log.d(TAG, "TextUtils.isEmpty(mZkyAuthTwo.getTwfid() is null");
            }
            break;
            default:
                Log.w(TAG, "do not support authType " + authType);
                break;
        }

        Log.i(TAG, "call login method " + (ret?"success":"failed"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each check below runs for every result, so one result can reach the SDK, the gesture
        // handling, the scanner parser and the file chooser in turn.
        if(requestCode == 1) {
            SangforAuth.getInstance().onActivityResult(requestCode, resultCode);
        }
        //手势解锁回调
        if(requestCode == Variate.RESULT_UNLOCK_START && resultCode == Variate.RESULT_UNLOCK_SUCCESS) {
            handler.sendEmptyMessage(MSG_GESTURE_UNLOCK_SUCCESS);
        }

        // The scanner integrator returns null for request codes that are not its own, which skips
        // the page callback.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Example: the scanned text ab"c becomes the literal "ab\"c", giving
        // javascript:scanImageCodeCallback("ab\"c"); with the default callback name.
        if (scanResult != null && ! StringUtils.isEmpty(scanResult.getContents())) {
            // 扫码内容作为JS字符串字面量传入
            webView.loadUrl(String.format("javascript:%s(%s);", this.scanImageCodeCallback, JSON.toJSONString(scanResult.getContents())));
        }
        // Every result is also passed to the WebChromeClient that serves page file inputs.
        fileChooserWebChromeClient.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void vpnCallback(int vpnResult, int authType) {
        SangforAuth sfAuth = SangforAuth.getInstance();
        switch (vpnResult) {
            case -2:
            {
                Log.i(TAG, "RESULT_VPN_INIT_FAIL, error is: " + sfAuth.vpnGeterr());
                String errString = "初始化VPN失败，原因: " + sfAuth.vpnGeterr();
                displayToast(errString);
                break;
            }
            case -1:
            {
                String errString = sfAuth.vpnGeterr();
                Log.i(TAG, errString);
                String notifyErr = "RESULT_VPN_AUTH_FAIL, 失败原因: " + errString;
                displayToast(notifyErr);
                break;
            }
            case 1:
            {
                Log.i(TAG, "vpnResult============" + vpnResult + "\nauthType ============" + authType);
                displayToast("初始化VPN成功！");

                //设置语言（en，zh_CN）
                sfAuth.setLoginParam("Auth.Device.language", "zh_CN");
            }
            break;
            case 2:
            {
                // Auth types 17 and 100 finish authentication and lead to doResourceRequest, which
                // loads the page. Any other type means the SDK wants a further step.
                if (authType == 17) {
                    if (mZkyAuth != null)
                    {
                        String zkyTickets = mZkyAuth.getZkyTicketsInfo();//成功登陆后获取信息，TGC
                        Log.d(TAG + "Tickets = ", "get Location = " + (zkyTickets == null ? "null" : "[hidden]"));
                        HashMap<String, String> zkyTicketsHashMap = mZkyAuth.getZkySettings();//成功登陆后可获取信息
                        Log.d(TAG, "name = " + zkyTicketsHashMap.get("name"));
                        Log.d(TAG, "account = " + zkyTicketsHashMap.get("account"));
                        Log.d(TAG, "dn = " + zkyTicketsHashMap.get("dn"));
                        Log.d(TAG, "ou = " + zkyTicketsHashMap.get("ou"));
                    }

                    //必须放在获取Tickets之后
                    if (SangforAuth.getInstance().getModuleUsed() == 1) {
                        doResourceRequest();
                    }
                } else if (authType == 100) {
                    Log.i(TAG, "L3VPN tunnel OK!");
                    doResourceRequest();
                } else {
                    Log.i(TAG, "auth success, and need next auth, next auth type is "
                            + authType);
                    String toastMsg = "auth success, and need next auth, next auth type is "
                            + authType;
                    displayToast(toastMsg);

                    // Type 2 only shows where the SMS code went and type 6 only a toast. Type 7
                    // sets the token when RADIUS_CODE is filled. Any other type calls doVpnLogin
                    // with it; a next type of 1, for example, sends USER_NAME and USER_PASSWD.
                    if (authType == 2) {
                        String phoneNumString = SangforAuth.getInstance().getSmsPhoneNum();
                        String reGetCodeCountDown = SangforAuth.getInstance().getSmsCountDown();

                        String toastStrsg = "sms code send to [" + phoneNumString
                                + "]\nreget code count down [" + reGetCodeCountDown + "]\n";
                        Toast.makeText(this, toastStrsg, Toast.LENGTH_SHORT).show();
                    } else if (authType == 6) {
                        Toast.makeText(this, "start radius challenge auth", Toast.LENGTH_SHORT).show();
                    } else if (authType == 7) {
                        String tokenCode = RADIUS_CODE;
                        if (TextUtils.isEmpty(tokenCode)) {
                            displayToast("need input tokencode");
                        } else {
                            sfAuth.setLoginParam("Token.Auth.Code", tokenCode);
                        }
                    } else {
                        //do next auth
                        doVpnLogin(authType);
                    }
                }
            }
            break;
            case 3:
            {
                Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
                // A logout result ends the process through exitApp.
                exitApp();
            }
            break;
            case 4:
            {
                Log.i(TAG, "RESULT_VPN_AUTH_CANCEL");
            }
            break;
            case 5:
            {
                Log.i(TAG, "RESULT_VPN_L3VPN_SUCCESS ===== " +
                        (SystemConfiguration.getInstance().getSessionId() == null ? "null" : "[hidden]"));
            }
            break;
            case -3:
            {
                Log.i(TAG, "RESULT_VPN_L3VPN_FAIL, 失败原因: " + sfAuth.vpnGeterr());
                String notifyErr = "RESULT_VPN_L3VPN_FAIL, 失败原因: " + sfAuth.vpnGeterr();
                displayToast(notifyErr);
            }
            break;
            case -5:
            {
                Log.i(TAG, "relogin now");
                // the last notice, current session is disconnect, login later
                displayToast("relogin now");
            }
            break;
            default:
                Log.i(TAG, "default result, vpn result is " + vpnResult);
                break;
        }
    }

    private void doResourceRequest() {
        Log.d(TAG,"sslvpn 认证结束，可访问资源。welcome to sangfor sslvpn!");
        // The handler clears the WebView cache and loads HOMEPAGE, which is the last step of a
        // successful VPN start.
        handler.sendEmptyMessage(MSG_LOAD);
    }

    @Override
    public void vpnRndCodeCallback(byte[] data) {
        // Logs true when the SDK sent no image data.
        Log.d(TAG, "vpnRndCodeCallback data: " + Boolean.toString(data == null));

        if (null != data) {
            Drawable rndCode = Drawable.createFromStream(new ByteArrayInputStream(data), "rand_code");
            // NOTE：UI update need in UI Thread
        }
    }

    @Override
    public void reloginCallback(int stage, int result) {
        // Stage 0 marks the start and stage 1 the end of an SDK relogin; only log lines are
        // written.
        switch (stage) {
            case 0:
                Log.e(TAG, "relogin callback start relogin start ...");
                break;
            case 1:
                Log.e(TAG, "relogin callback end relogin ...");
                if (result == -1) {
                    //relogin success
                    Log.e(TAG, "relogin callback, relogin success!");
                } else {
                    Log.e(TAG, "relogin callback, relogin failed");
                }
                break;
            default:
                break;
        }
    }

    private void displayToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("NewApi")
    private boolean shouldRequestPermissions() {
        // Runtime permissions apply only from API 23 with a target SDK of 23 or more. Below
        // either, every permission counts as granted at install and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        ApplicationInfo ai = getApplicationInfo();
        if (ai.targetSdkVersion < Build.VERSION_CODES.M)
            return false;

        if (mPermissionsNotGranted == null) {
            mPermissionsNotGranted = new ArrayList<String>();
        }
        // The list is rebuilt on each call, so a permission granted since the last check is not
        // requested again.
        mPermissionsNotGranted.clear();

        for (int i = 0; i < ALL_PERMISSIONS_WE_NEED.length; i++)
            if (checkSelfPermission(ALL_PERMISSIONS_WE_NEED[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionsNotGranted.add(ALL_PERMISSIONS_WE_NEED[i]);
            }

        // Example: if READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are denied, the list holds those
        // two and true is returned.
        return !mPermissionsNotGranted.isEmpty();
    }

    /**
     * Same check for the camera permission alone; startRequestPermissionsCamera uses its list.
     */
    private boolean shouldRequestPermissionsCamera() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        ApplicationInfo ai = getApplicationInfo();
        if (ai.targetSdkVersion < Build.VERSION_CODES.M)
            return false;

        if (mPermissionsNotGrantedCamera == null) {
            mPermissionsNotGrantedCamera = new ArrayList<String>();
        }
        mPermissionsNotGrantedCamera.clear();

        for (int i = 0; i < CAMERA_PERMISSIONS_WE_NEED.length; i++)
            if (checkSelfPermission(CAMERA_PERMISSIONS_WE_NEED[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissionsNotGrantedCamera.add(CAMERA_PERMISSIONS_WE_NEED[i]);
            }

        return !mPermissionsNotGrantedCamera.isEmpty();
    }

    private void showRequestPermissionsReasonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新一代ARP权限管理");
        builder.setMessage("VPN需要相关权限，请在授权页面进行授权");
        builder.setPositiveButton("点击此处申请权限", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startRequestPermissions();
            }
        });
        // The dialog cannot be dismissed, so the user can go on only through the request button.
        builder.setCancelable(false);
        builder.show();
    }

    private void showRequestPermissionsReasonDialogCamera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新一代ARP权限管理");
        builder.setMessage("扫描二维码需要相关权限，请在授权页面进行授权");
        builder.setPositiveButton("点击此处申请权限", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startRequestPermissionsCamera();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @SuppressLint("NewApi")
    private void startRequestPermissions() {
        // Requests exactly the permissions that shouldRequestPermissions left in the list.
        String[] permissions = new String[mPermissionsNotGranted.size()];
        mPermissionsNotGranted.toArray(permissions);
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    @SuppressLint("NewApi")
    private void startRequestPermissionsCamera() {
        String[] permissions = new String[mPermissionsNotGrantedCamera.size()];
        mPermissionsNotGrantedCamera.toArray(permissions);
        requestPermissions(permissions, PERMISSION_REQUEST_CODE_CAMERA);
    }

    /**
     * Both buttons end with exitApp. The first one opens the app's system settings page before the
     * process exits.
     */
    private void showRequestPermissionFailedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("新一代ARP权限管理")
                .setMessage("申请权限失败，请前往系统设置的“权限”页面进行授权")
                .setPositiveButton("前往权限页面", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoAppPermissionManageActivity();
                        dialog.dismiss();
                        exitApp();
                    }
                })
                .setNegativeButton("退出app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitApp();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void gotoAppPermissionManageActivity() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        // Settings opens in its own task in another app, so it stays open after exitApp ends this
        // process.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void exitApp() {
        // finish closes this activity, and System.exit(0) then ends the whole process.
        finish();
        System.exit(0);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // A single denial fails the whole set. An empty grantResults array leaves the flag
                // true, so the success branch runs.
                boolean allPermissionsGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                if (!allPermissionsGranted) {
                    Toast.makeText(this, "VPN相关权限申请失败", Toast.LENGTH_SHORT).show();
                    showRequestPermissionFailedDialog();
                } else {
                    // This path calls initVpnModule without OAuth2GetRedirect, so HOMEPAGE stays
                    // the build's login form page.
                    initVpnModule();
                }
                break;
            case PERMISSION_REQUEST_CODE_CAMERA:
                allPermissionsGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
                // A camera denial shows the same failure dialog, and both of its buttons exit the
                // app.
                if (!allPermissionsGranted) {
                    Toast.makeText(this, "拍照扫描权限申请失败", Toast.LENGTH_SHORT).show();
                    showRequestPermissionFailedDialog();
                } else {
                    showScanImageCode();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 使用TbsReaderView预览已下载的文件，无法预览时交给系统应用打开
     *
     * @param msg
     */
    private void openFileByApp(Message msg) {
        // Reads the path saved by dowloadFileByApp; without a path nothing is shown.
        Bundle bundle = msg.getData();
        String downloadFilePath = bundle.getString("downloadFilePath");
        String contentType = bundle.getString("contentType");

        if (downloadFilePath == null)
            return;
        Bundle readerParams = new Bundle();
        readerParams.putString("filePath", downloadFilePath);
        // TbsReaderView gets the file path and a temp directory under external storage.
        readerParams.putString("tempPath", Environment.getExternalStorageDirectory() + File.separator + "temp");
        readerView = new TbsReaderView(this, new TbsReaderView.ReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object result) {
            }
        });
        // Old reader views are removed first, so the preview frame holds only the new one.
        FrameLayout filePreviewView = filePreview.findViewById(R.id.filePreviewView);
        filePreviewView.removeAllViews();
        filePreviewView.addView(readerView);
        String fileType = StringUtils.getFileType(downloadFilePath);
        // preOpen decides from the extension that StringUtils.getFileType returns. On false, the
        // file goes to a system app through dowloadWebViewFile and the reader is discarded.
        boolean canPreview = readerView.preOpen(fileType, false);
        if (canPreview) {
            readerView.openFile(readerParams);
            filePreview.setVisibility(View.VISIBLE);
            filePreview.bringToFront();
        } else {
            dowloadWebViewFile(msg);
            if (readerView != null) {
                readerView.onStop();
                readerView = null;
                filePreview.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 使用OkHttp3下载
     *
     * @param msg
     */
    private void dowloadFileByApp(Message msg) {
        // Runs on the main thread from MSG_APP_DOWNLOAD_FILE. The call is queued on OkHttp's
        // threads, so every UI change from its callbacks goes back through handler messages.
        Bundle data = msg.getData();
        String url = data.getString("downloadUrl");
        if (url == null) {
            return;
        }
        // 清除url onetime 避免多次下载
        String downloadUrl = url.replaceAll("\\?onetime=.*", "");
        long startTime = System.currentTimeMillis();
        Log.i(TAG, "开始下载, startTime=" + startTime);
        showHideProgressByHandler("正在加载", true);
        // 页面的Cookie只发给该页面所在的主机
        Request request = new Request.Builder()
                .url(downloadUrl)
                .header("Cookie", TextUtils.equals(Uri.parse(downloadUrl).getHost(), COOKIE_AUTHORIZATION_HOST) ? COOKIE_AUTHORIZATION : "")
                .build();
        // A network interceptor wraps each response body in ProgressResponseBody. Example: 512 of
        // 2048 bytes gives 100*512/2048 = 25, shown as 正在加载 25%. A length of 0 or less shows the
        // text without a percent. Multiplying first keeps whole percents in long arithmetic.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().addNetworkInterceptor(new Interceptor() {
            @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                Response.Builder builder = originalResponse.newBuilder();
                builder.body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    @Override public void update(long bytesRead, long contentLength, boolean done) {
                        showHideProgressByHandler(contentLength > 0 ? "正在加载 " + 100 * bytesRead / contentLength + "%" : "正在加载", true);
                    }
                }));
                return builder.build();
            }
        }).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "download failed, " + e.getMessage());
                // A failed request only hides the progress dialog; nothing is written.
                showHideProgressByHandler("正在加载", false);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink bufferedSinkTemp = null;
                Bundle dfpData = new Bundle();
                // 下载信息
                try {
                    // Files go to newarptemp under external storage; mkdirs creates the directory
                    // and any missing parents.
                    String mSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/newarptemp/";
                    File fileDir = new File(mSDCardPath);
                    if(!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    Headers responseHeaders = response.headers();
                    // The bundle keeps the original url, including any onetime part, together with
                    // the response headers.
                    dfpData.putString("downloadUrl", url);
                    dfpData.putString("contentType", responseHeaders.get("Content-Type"));
                    dfpData.putString("contentDisposition", responseHeaders.get("Content-Disposition"));
                    dfpData.putString("contentLength", responseHeaders.get("Content-Length"));
                    // The local name is always random: temp_ plus ten random letters plus an
                    // extension, when one can be found.
                    String filename = RandomUtils.getRandomLetters(10);
                    String contentDisposition = dfpData.getString("contentDisposition");
                    if(!StringUtils.isEmpty(contentDisposition)) {
                        // 只取原文件名的扩展名，文件名使用随机字母
                        String realFilename = contentDisposition.replaceFirst(".*filename=\"([^\"]+)\".*", "$1");
                        // With no dot, the Content-Type is mapped by MimeTypeConstants. When that
                        // finds nothing, MSG_DOWNLOAD is posted and the file is still written
                        // without an extension.
                        if(realFilename.indexOf(".") < 0) {
                            String mimeType = MimeTypeConstants.getFileType(dfpData.getString("contentType"));
                            if (mimeType != null) {
                                filename = filename + "." + mimeType;
                            } else {
                                handler.sendEmptyMessage(MSG_DOWNLOAD);
                            }
                        } else {
                            String mimeType = realFilename.substring(realFilename.lastIndexOf(".") + 1, realFilename.length());
                            filename = filename + "." + mimeType;
                        }
                    } else {
                        // Without a Content-Disposition header, MSG_DOWNLOAD is posted and the
                        // name gets no extension.
                        handler.sendEmptyMessage(MSG_DOWNLOAD);
                    }
                    filename = "temp_" + filename;
                    File file = new File(mSDCardPath, filename);
                    Sink sink = Okio.sink(file);
                    bufferedSinkTemp = Okio.buffer(sink);
                    // writeAll drains the body through ProgressResponseBody, and that read is what
                    // drives the percent updates.
                    bufferedSinkTemp.writeAll(response.body().source());
                    bufferedSinkTemp.close();
                    Log.d(TAG,String.format("下载类型: %s, 描述: %s, 长度: %s, 本地路径: %s", dfpData.getString("contentType")
                            , dfpData.getString("contentDisposition"), dfpData.getString("contentLength"), file.getAbsolutePath()));
                    Log.d(TAG,String.format("下载完成, 用时  %d 秒", (System.currentTimeMillis() - startTime) / 1000));
                    dfpData.putString("downloadFilePath", file.getAbsolutePath());
                    Message dfpMsg = new Message();
                    dfpMsg.setData(dfpData);
                    dfpMsg.what = MSG_APP_OPEN_FILE;
                    // MSG_APP_OPEN_FILE hands the path and headers back to the main thread for
                    // openFileByApp.
                    handler.sendMessage(dfpMsg);
                } catch (Exception e) {
                    Log.d(TAG, "下载异常~" + e.getMessage());
                    handler.sendEmptyMessage(MSG_DOWNLOAD);
                }finally {
                    if (bufferedSinkTemp != null) {
                        bufferedSinkTemp.close();
                    }
                    response.close();
                    showHideProgressByHandler("正在加载", false);
                }

            }
        });
    }

    /**
     * 通过系统应用打开已下载的文件
     * @param msg
     */
    public void dowloadWebViewFile(Message msg) {
        Bundle data = msg.getData();
        try {
            // A null path makes toLowerCase throw, and the catch below turns that into the same
            // unsupported-type toast.
            String downloadFilePath = data.getString("downloadFilePath");

            String mimeType = null;
            // The first MATCH_ARRAY row whose suffix ends the lower-cased path gives the MIME
            // type, so a path ending in .PDF would match a .pdf row.
            for (int i = 0; i < MimeUtil.MATCH_ARRAY.length; i++) {
                if (downloadFilePath.toLowerCase().endsWith(MimeUtil.MATCH_ARRAY[i][0])) {
                    mimeType = MimeUtil.MATCH_ARRAY[i][1];
                    break;
                }
            }
            if(mimeType == null) {
                Toast.makeText(this, "移动端不支持此类型文件的预览，请在PC端浏览。", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri;
            File file = new File(downloadFilePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileProvider", file);//通过FileProvider创建一个content类型的Uri
            } else {
                uri = Uri.fromFile(file);
            }
            // 跳转到系统自带APP
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, mimeType);
            // With no app to open the type, startActivity throws, and the catch shows the same
            // toast.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "移动端不支持此类型文件的预览，请在PC端浏览。", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "移动端不支持此类型文件打开", e);
        }

    }

    public void initWebView() {
        // Page scripts reach JsInterface under the name AndroidWebView, registered below; most of
        // its methods only post messages to handler.
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(85621);
        progressBar = findViewById(R.id.progressBar);
        filePreview = findViewById(R.id.filePreview);

        //清除webview的cache
        WebViewUtil.clearWebviewCache(webView);

        // jsinterface
        webView.addJavascriptInterface(new JsInterface(), "AndroidWebView");

        // Cookies are enabled and all existing ones removed, so each start begins without a
        // session. TWFID and the Authorization cookie are read back only from pages loaded
        // afterwards.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();//清除cookie

        WebViewUtil.initWebSetting(webView);

        fileChooserWebChromeClient = new FileChooserWebChromeClient(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "开始加载页面:" + url);
                //显示加载进度
                if (url != null && url.indexOf("/por/") > 0 && url.indexOf(".csp") > 0) {
                    // Pages whose URL holds /por/ and .csp after the first character load hidden
                    // behind the progress dialog. onPageFinished sees the view not visible and
                    // restores it.
                    LoginCSTCloudActivity.this.showProgress("正在加载...");
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d(TAG, "开始加载页面shouldInterceptRequest:" + url);
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps each navigation in this WebView. tel, sms and mailto go to
                // an external app, silently ignored if none is installed; every other URL is
                // loaded here.
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
                    // 电话、短信、邮件
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else { // 其它前缀
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // -2: 域名解析失败, -6: 连接失败, -8: 连接超时
                if (errorCode == -2 || errorCode == -6 || errorCode == -8) {
                    // The error asset replaces the default page only for these three codes; other
                    // errors keep the default handling.
                    webView.loadUrl("about:blank");//避免出现默认的错误界面
                    webView.loadUrl("file:///android_asset/page/error/error.html");
                }
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                Log.d(TAG, "HTTP请求地址: [" + webResourceRequest.getMethod() + "]" + webResourceRequest.getUrl());
                Log.d(TAG, "HTTP响应代码: " + webResourceResponse.getStatusCode() + ", " + webResourceResponse.getReasonPhrase());
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.d(TAG, "完成加载页面:" + url);
                // 加载完成，恢复开始加载时隐藏的页面
                if (webView.getVisibility() != View.VISIBLE) {
                    LoginCSTCloudActivity.this.removeProgress();
                    webView.setVisibility(View.VISIBLE);
                }
                String cookieInfo = CookieManager.getInstance() == null ? null : CookieManager.getInstance().getCookie(url);
                Log.d(TAG, "页面Cookie:" + (cookieInfo == null ? "null" : "[hidden]"));

                if (cookieInfo != null) {
                    if(cookieInfo.contains("TWFID")) {
                        // Example: "a=1; TWFID=xyz; b=2" starts after "TWFID=" and ends at the
                        // next ";", giving xyz. When TWFID is the last cookie, no ";" follows and
                        // the string's end is used.
                        int twfidStart = cookieInfo.indexOf("TWFID=");
                        // 取TWFID之后的第一个分号作为结束位置
                        int twfidEnd = cookieInfo.indexOf(";", twfidStart) < 0 ? cookieInfo.length() : cookieInfo.indexOf(";", twfidStart);
                        TWFID = twfidStart >= 0 ? cookieInfo.substring(twfidStart + "TWFID=".length(), twfidEnd) : null;
                    }
                    if(cookieInfo.contains("Authorization")) {
                        // Any later page whose cookies contain Authorization replaces both the
                        // stored cookie string and its host.
                        COOKIE_AUTHORIZATION = cookieInfo;
                        COOKIE_AUTHORIZATION_HOST = Uri.parse(url).getHost();
                    }
                }

                // 判断是否为新一代ARP登录后，然后跳转到admin系统
                if(TWFID != null && url != null && url.indexOf("service.csp?relaystate") > 0) {
                    HOMEPAGE = BuildConfig.LOGIN_FORM_HOMEPAGE;
                } else {
                    String[] homePageUrl = new String[]{"/mobile/#/home/index", "/index.html#/admin/login"};
                    if (url != null && StringUtils.isStrArrayIn(homePageUrl, url)) {
                        showGestureSettingActivity();
                    }
                }
                // 配置记住密码，并跳转后继续执行登录方法
                if(url != null && (url.indexOf("https://passport.escience.cn/oauth2/authorize") > -1) && "登录".equals(webView.getTitle())) {
                    String loginjs = AssetsUtils.getFileText(LoginCSTCloudActivity.this, "page/login/login.js");
                    webView.loadUrl("javascript:" + loginjs);
                    // 如果开启了手势解锁按钮，则发送解锁msg
                    if(!StringUtils.isEmpty(SpUtils.getInstance().getString(Variate.LOGIN_GESTURE))) {
                        handler.sendEmptyMessage(MSG_GESTURE_UNLOCK);
                    }
                }
            }
        });
        webView.setWebChromeClient(fileChooserWebChromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The WebView does not download itself: url and headers travel by
                // MSG_APP_DOWNLOAD_FILE to dowloadFileByApp.
                Bundle data = new Bundle();
                data.putString("downloadUrl", url);
                data.putString("contentDisposition",contentDisposition);
                data.putString("mimetype", mimetype);
                data.putLong("contentLength", contentLength);
                Message msgDownload = new Message();
                msgDownload.setData(data);
                msgDownload.what = MSG_APP_DOWNLOAD_FILE;
                handler.sendMessage(msgDownload);
            }
        });
    }

    /**
     * 如果没有设置过手势密码，则跳转到设置密码页面（第一次跳转新一代主页时）
     */
    private void showGestureSettingActivity() {
        String gesturePassword = SpUtils.getInstance().getString(Variate.LOGIN_GESTURE);
        // The _FIRST counter limits the prompt to one showing. A stored 0 passes 0 < 1, the
        // variable becomes 1 and 1 is stored. The next call reads 1, fails 1 < 1 and posts
        // nothing. A saved gesture skips the check entirely.
        int gesturePasswordFirst = SpUtils.getInstance().getInt(Variate.LOGIN_GESTURE + "_FIRST", 0);
        if(StringUtils.isEmpty(gesturePassword)) {
            if(gesturePasswordFirst++ < 1) {
                SpUtils.getInstance().putInt(Variate.LOGIN_GESTURE + "_FIRST", gesturePasswordFirst++);
                Message msgGestureSetting = new Message();
                Bundle data = new Bundle();
                data.putString("title", "设置手势密码");
                msgGestureSetting.setData(data);
                msgGestureSetting.what = MSG_GESTURE_SETTING;
                handler.sendMessage(msgGestureSetting);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Cached pages and the WebView databases are removed before the VPN session is logged out.
        WebViewUtil.clearWebviewCache(webView);
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");

        SangforAuth.getInstance().vpnLogout();
        super.onDestroy();
    }

    /**
     *
     * 扫描二维码
     */
    private void showScanImageCode() {
        // Starts a QR-only scan in CaptureActivityAnyOrientation with camera id 0. The result
        // comes back in onActivityResult, which calls the page function held in
        // scanImageCodeCallback.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setDesiredBarcodeFormats("QR_CODE");
        integrator.setPrompt("请扫描二维码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(false);
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * 设置返回键返回上一页面
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, String.format("keyCode: %d, Kback: %s, goback: %s, title: %s, URL: %s -> %s"
                , keyCode, KeyEvent.KEYCODE_BACK, webView.canGoBack(), webView.getTitle(), webView.getUrl(), webView.getOriginalUrl()));
        // 如果网页能够返回键，则进行返回操作；否则回退到主页
        String url = webView.getUrl();
        String oriUrl = webView.getOriginalUrl();
        System.out.println(url);
        System.out.println(oriUrl);
        // On the home or login page, back needs two presses to log out. Elsewhere it goes back in
        // history and reloads when the page reached is a home page, or loads HOMEPAGE when there
        // is no history. Each back press is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(WebViewUtil.isNewArpHomePage(webView) || WebViewUtil.isLoginPage(webView)) {
                clickTwoTimesReturnToExitApp();
                return true;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                    String urlAfterBack = webView.getUrl();
                    String oriUrlAfterBack = webView.getOriginalUrl();
                    System.out.println(urlAfterBack);
                    System.out.println(oriUrlAfterBack);
                    if(WebViewUtil.isNewArpHomePage(oriUrlAfterBack)) {
                        webView.loadUrl(oriUrlAfterBack);
                    }
                } else {
                    webView.loadUrl(HOMEPAGE);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 两次快速点击退出app
     */
    @SuppressWarnings("deprecation")
    private void clickTwoTimesReturnToExitApp() {
        // mkeyTime starts at 0, so the first press is always more than 2000 ms away; it stores the
        // time and shows the hint. A second press within 2000 ms posts MSG_LOGOUT_CSTNET.
        if ((System.currentTimeMillis() - mkeyTime) > 2000) {
            mkeyTime = System.currentTimeMillis();
            Toast.makeText(this, getResources().getString(R.string.exit),
                    Toast.LENGTH_SHORT).show();
        } else {
            handler.sendEmptyMessage(MSG_LOGOUT_CSTNET);
        }
    }

    /**
     *
     *  注销系统
     */
    private void logoutMainActivity() {
        // Asks PackageManager for the default home-screen activity and starts it, which sends the
        // user to the launcher. appLogoutAfterVpnLogout calls this from its background thread.
        PackageManager pm = getPackageManager();
        ResolveInfo homeInfo =
                pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        ActivityInfo ai = homeInfo.activityInfo;
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
        //在非Activity中启动Activity需要增加该FLAG
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(startIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void showProgress(String msg) {
        // Created lazily and not cancelable. When already showing, only the text changes, so
        // download percent updates reuse one dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setCancelable(false);
        }
        if (progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        } else {
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void removeProgress() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (progressDialog == null) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Callable from any thread. It posts MSG_DOWNLOAD_LISTENER, so the dialog is changed only on
     * the main thread.
     */
    public void showHideProgressByHandler(String msg, boolean isShow) {
        Bundle data = new Bundle();
        Message msgShowProgress = new Message();
        msgShowProgress.what = MSG_DOWNLOAD_LISTENER;
        data.putString("content", msg);
        data.putBoolean("isShow", isShow);
        msgShowProgress.setData(data);
        handler.sendMessage(msgShowProgress);
    }

    // 定义一个JavaScript使用的方法体类
    private class JsInterface {
        /**
         * 获取App信息
         * @return
         */
        @JavascriptInterface
        public String getAppInfo() {
            JSONObject json = new JSONObject();
            // Returns a JSON object that holds BuildConfig.APP_VERSION under appVersion.
            json.put("appVersion", BuildConfig.APP_VERSION);
            return json.toJSONString();
        }

        /**
         * 注销并退出Vpn
         */
        @JavascriptInterface
        public void logout() {
            // Takes the same logout path as a double back press.
            handler.sendEmptyMessage(MSG_LOGOUT_CSTNET);
        }

        /**
         * 重新打开启动页
         */
        @JavascriptInterface
        public void refreshApp() {
            handler.sendEmptyMessage(MSG_REFRESH_APP);
        }

        /**
         * 跳转到手势密码设置页面
         */
        @JavascriptInterface
        public void handleSecret() {
            Message msgGestureSetting = new Message();
            Bundle data = new Bundle();
            data.putString("title", "设置手势密码");
            msgGestureSetting.setData(data);
            msgGestureSetting.what = MSG_GESTURE_SETTING;
            handler.sendMessage(msgGestureSetting);
        }

        /**
         * 保存用户名和加密后的密码
         */
        @JavascriptInterface
        public void saveAndEncrypt(String userName, String password) {
            // The user name is stored as given and also passed to AESUtils.setKey before the
            // password is encrypted. MSG_GESTURE_UNLOCK_SUCCESS repeats setKey with the stored
            // name before decoding. If encryption throws, the name is kept but no password is
            // stored.
            SpUtils.getInstance().putString(Variate.LOGIN_USERNAME, userName);
            try {
                AESUtils.setKey(userName);
                String encryptPswd = AESUtils.encode(password);
                SpUtils.getInstance().putString(Variate.LOGIN_PASSWORD, encryptPswd);
            } catch (AppException e) {
                Log.d(TAG, "密码加密异常~" + e.getMessage());
            }
        }

        @JavascriptInterface
        public void scanImageCode(String callbackFunction) {
            // The function name is kept for onActivityResult, which calls it with the scan text.
            // When the camera permission is missing, the scan starts only after the grant in
            // onRequestPermissionsResult.
            scanImageCodeCallback = callbackFunction;
            if (shouldRequestPermissionsCamera()) {
                showRequestPermissionsReasonDialogCamera();
            } else {
                showScanImageCode();
            }
        }

        /**
         * 清除平板手势密码缓存
         */
        @JavascriptInterface
        public void clearGesture() {
            SpUtils.delConfigFromSDCard();
            Toast.makeText(LoginCSTCloudActivity.this,"缓存已清除",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 消息类处理者Handler，以弱引用持有Activity
     */
    class WebViewHandler extends Handler {
        /**
         * Weak reference to the activity used by the MSG_LOAD and unlock cases; as an inner class
         * the handler also reaches the activity's members directly, as the other cases do.
         */
        private final WeakReference<LoginCSTCloudActivity> ui;
        WebViewHandler(LoginCSTCloudActivity ui) {
            this.ui = new WeakReference<LoginCSTCloudActivity>(ui);
        }
        @Override
        public void dispatchMessage(Message msg) {
            Bundle msgData = msg.getData();
            // The bundle is read first; super.dispatchMessage then runs the default path, since
            // handleMessage is not overridden, and the switch acts on msg.what.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_DOWNLOAD:
                    dowloadWebViewFile(msg);
                    break;
                case MSG_LOAD:
                {
                    LoginCSTCloudActivity activity = ui.get();
                    // The cache is cleared so HOMEPAGE is fetched anew rather than served from an
                    // earlier load.
                    activity.webView.clearCache(true);
                    activity.webView.loadUrl(HOMEPAGE);
                    break;
                }
                case MSG_LOGOUT_CSTNET:
                {
                    // The task starts the home screen on a background thread and then calls
                    // vpnLogout on the main thread.
                    new appLogoutAfterVpnLogout().execute();
                    break;
                }
                case MSG_REFRESH_APP: {
                    // SplashActivity starts on top; no flags are set, so this activity stays in
                    // the back stack.
                    Intent intent = new Intent(LoginCSTCloudActivity.this, SplashActivity.class);
                    LoginCSTCloudActivity.this.startActivity(intent);
                    break;
                }
                case MSG_GESTURE_SETTING: {
                    Intent intent = new Intent(LoginCSTCloudActivity.this, GestureLockActivity.class);
                    intent.putExtras(msgData);
                    LoginCSTCloudActivity.this.startActivity(intent);
                    break;
                }
                case MSG_GESTURE_UNLOCK: {
                    Intent intent = new Intent(LoginCSTCloudActivity.this, GestureUnLockActivity.class);
                    intent.putExtras(msgData);
                    // The unlock screen's result returns to onActivityResult, which posts
                    // MSG_GESTURE_UNLOCK_SUCCESS on success.
                    LoginCSTCloudActivity.this.startActivityForResult(intent, Variate.RESULT_UNLOCK_START);
                    break;
                }
                case MSG_GESTURE_UNLOCK_SUCCESS: {
                    LoginCSTCloudActivity activity = ui.get();
                    String saved_user_name = SpUtils.getInstance().getString(Variate.LOGIN_USERNAME);
                    String saved_password = SpUtils.getInstance().getString(Variate.LOGIN_PASSWORD);
                    AESUtils.setKey(saved_user_name);
                    try {
                        // Example: a stored name a"b is passed as the literal "a\"b", so quotes in
                        // the name or password cannot end the JavaScript string early.
                        String decryptPswd = AESUtils.decode(saved_password);
                        // 用户名和密码作为JS字符串字面量传入
                        activity.webView.loadUrl("javascript:unlockFormLogin(" + JSON.toJSONString(saved_user_name) + ", " + JSON.toJSONString(decryptPswd) + ")");
                    } catch (AppException e) {
                        Log.d(TAG, "手势解锁异常~" + e.getMessage());
                    }
                    break;
                }
                case MSG_APP_DOWNLOAD_FILE: {
                    dowloadFileByApp(msg);
                    break;
                }
                case MSG_APP_OPEN_FILE: {
                    // Any exception during the preview falls back to a system app and tears down
                    // the reader, as the not-previewable branch of openFileByApp does.
                    try {
                        openFileByApp(msg);
                        break;
                    } catch (Exception e) {
                        dowloadWebViewFile(msg);
                        if(readerView != null) {
                            readerView.onStop();
                            readerView = null;
                            filePreview.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                }
                case MSG_DOWNLOAD_LISTENER: {
                    // 展示加载进度
                    String content = msgData.getString("content");
                    // A message without isShow counts as a request to show the dialog.
                    boolean isShow = msgData.getBoolean("isShow", true);
                    if(isShow) {
                        showProgress(content);
                    } else {
                        removeProgress();
                    }
                    break;
                }
                case MSG_REFRESH_APP_CHECK: {
                    break;
                }
            }
        }
    }

    class InitSslVpnTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled by doInBackground on the worker thread and read by onPostExecute on the main
         * thread.
         */
        InetAddress m_iAddr = null;
        String m_vpnIP = "";
        int m_vpnPort = 0;

        @Override
        protected void onPostExecute(Boolean result) {
            SangforAuth sfAuth = SangforAuth.getInstance();
            long ipLong = 0;

            String strHost = "";
            if (null != m_iAddr) {
                strHost = m_iAddr.getHostAddress();
                if (TextUtils.isEmpty(strHost)) {
                    Log.i(TAG, "解析VPN服务器域名失败");
                    Toast.makeText(LoginCSTCloudActivity.this, "解析VPN服务器域名失败",
                            Toast.LENGTH_SHORT).show();
                    strHost = "0.0.0.0";
                }
            }

            Log.i(TAG, "vpn server ip is: " + strHost);
            // ipToLong turns the dotted address into the long that vpnInit takes. A failed init is
            // logged and stops here, so no page is loaded.
            ipLong = VpnCommon.ipToLong(strHost);
            if (!sfAuth.vpnInit(ipLong, m_vpnPort)) {
                Log.d(TAG, "vpn init fail, errno is " + sfAuth.vpnGeterr());
                return;
            }

            handler.sendEmptyMessage(MSG_LOAD);
        }

        /*
         * parameter : 1:vpnIP 2:vpnPort
         *
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                if (params != null && params.length == 2) {
                    m_vpnIP = params[0];
                    m_vpnIP = m_vpnIP.replaceAll("(?i)https://", "").replaceAll("(?i)http://", "");
                    m_iAddr = InetAddress.getByName(m_vpnIP);
                    // A failed lookup or a port that is not a number returns false, leaving the
                    // fields at their defaults.
                    m_vpnPort = Integer.valueOf(params[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * 利用异步任务，获取redirect页面
     */
    class OAuth2GetRedirect extends AsyncTask<Void, Void, String> {

        public OAuth2GetRedirect() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // The redirect lookup runs off the main thread. HOMEPAGE takes the result even when it
            // is null, and onPostExecute decides the next step.
            if (mZkyAuthTwo == null) {
                Log.e(TAG, "mZkyAuthTwo is null");
                return null;
            }
            String redirect = null;
            try {
                redirect = mZkyAuthTwo.getRedirectUriByUrl(BuildConfig.LOGIN_FORM_HOMEPAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            HOMEPAGE = redirect;
            Log.d(TAG, "redicrect is:" + redirect);
            return redirect;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, also produced by any exception above, loads the error asset page and
            // skips VPN set-up.
            if (result == null) {
                Toast.makeText(LoginCSTCloudActivity.this, "未连接网络", Toast.LENGTH_SHORT).show();
                HOMEPAGE = "file:///android_asset/page/error/error.html";
                handler.sendEmptyMessage(MSG_LOAD);
                return;
            }
            // A redirect starts VPN set-up, which ends with MSG_LOAD loading the new HOMEPAGE.
            initVpnModule();
        }
    }

    /**
     * 两次点击退出app，注销app后操作
     */
    @SuppressLint("StaticFieldLeak")
    class appLogoutAfterVpnLogout extends AsyncTask<Void, Void, String> {

        public appLogoutAfterVpnLogout() {}

        @Override
        protected String doInBackground(Void... params) {
            // Starting the home screen happens on the task's background thread, before the VPN
            // logout.
            logoutMainActivity();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the home screen has been started. exitApp is called
            // only from vpnCallback when a logout result (3) arrives.
            SangforAuth.getInstance().vpnLogout();
        }
    }

}
