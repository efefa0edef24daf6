/*
 * Stand-in for the Sangfor SSL VPN client SDK (not served by any registry): only the members that
 * this app calls. It opens no tunnel, calls no server and makes no delegate callbacks; it keeps
 * what it is given so that the app's own code runs.
 */
package com.sangfor.ssl;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SangforAuth {

    /** vpnQueryStatus values of this stand-in */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INIT = 1;
    public static final int STATUS_LOGIN = 2;
    public static final int STATUS_LOGOUT = 3;

    private static SangforAuth instance;

    private final Map<String, String> loginParams = new HashMap<String, String>();
    private IVpnDelegate delegate;
    private int moduleUsed;
    private int status = STATUS_NONE;
    private long vpnIp;
    private int vpnPort;
    private int lastAuthType = -1;

    public static synchronized SangforAuth getInstance() {
        if (instance == null) {
            instance = new SangforAuth();
        }
        return instance;
    }

    public void init(Application application, Context context, IVpnDelegate delegate, int authModule)
            throws SFException {
        this.delegate = delegate;
        this.moduleUsed = authModule;
    }

    public int getModuleUsed() {
        return moduleUsed;
    }

    public void setDelegate(IVpnDelegate delegate) {
        this.delegate = delegate;
    }

    public void setLoginParam(String key, String value) {
        loginParams.put(key, value);
    }

    public String getLoginParam(String key) {
        return loginParams.get(key);
    }

    /** The stand-in reads no certificate: there is no subject. */
    public String vpnGetCertSubject(String certPath, String certPassword) {
        return null;
    }

    public int vpnQueryStatus() {
        return status;
    }

    public boolean vpnInit(long ip, int port) {
        vpnIp = ip;
        vpnPort = port;
        status = STATUS_INIT;
        return true;
    }

    public long getVpnIp() {
        return vpnIp;
    }

    public int getVpnPort() {
        return vpnPort;
    }

    /** Records the request; the result comes, as with the SDK, through the delegate. */
    public boolean vpnLogin(int authType) {
        lastAuthType = authType;
        status = STATUS_LOGIN;
        return true;
    }

    public int getLastAuthType() {
        return lastAuthType;
    }

    public String vpnGeterr() {
        return "";
    }

    public String getSmsPhoneNum() {
        return "";
    }

    public String getSmsCountDown() {
        return "";
    }

    public void onActivityResult(int requestCode, int resultCode) {
    }

    public void vpnLogout() {
        status = STATUS_LOGOUT;
    }
}
