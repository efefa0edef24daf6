/*
 * Logs a user into a VPN through a CAS-style login server and extracts the TWFID session cookie
 * the VPN issues. The calls must run in order: ZkyGetCookie gets the time value, the login session
 * cookie and the two form times, and builds mLoginIP. ZkyGetCodeImg or ZkyGetCodeImg2 then fetches
 * a code image for that session, and ZkyDoAuth posts the user's credentials and typed code. On
 * success ZkyDoAuth follows the returned URL to read TWFID and the account details in its
 * redirect. Results stay in instance fields and are read with ZkyGetTwfid, getZkySettings and
 * getZkyTicketsInfo, so one instance carries one login attempt.
 */
package cn.nortavan.app.newarpoa.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Define member functions to get twfid with HTTP/HTTPS request and response
 *
 * Zky: fetch twfid by UserName and Password
 *
 */

public class ZkyAuth {
    private static final String TAG = "NEWARP_" + ZkyAuth.class.getSimpleName();

    /**
     * Set only by ZkyDoAuth from the redirect's Set-Cookie header; null until a login succeeds.
     */
    private String mTwfid;
    private String mVpnIP;
    private String mAuthIP;
    private String mSsoIp;
    /**
     * Built by ZkyGetCookie and reused by ZkyDoAuth as the POST target, so ZkyDoAuth returns early
     * while it is still null.
     */
    private String mLoginIP;
    private String mCookie;
    /**
     * Holds two different values in turn: first the seconds timestamp from ZkyGetWindowTime, then
     * the reqtime field parsed from the login form.
     */
    private String mReqtime;
    private String mReqtime2;
    /**
     * Location header of the TWFID redirect, re-decoded as UTF-8; null until setZkyTikects
     * receives a header.
     */
    private String zkySettingInfo = null;

    // zky settings
    private HashMap<String, String> zkySettings;


    //configuration
    public ZkyAuth(String authIp, String vpnIp, String ssoIp) {
        this.mAuthIP = authIp;
        this.mVpnIP = vpnIp;
        this.mSsoIp = ssoIp;
        // The settings map is created once here and only filled afterwards, so keys from an
        // earlier login stay in it.
        zkySettings = new HashMap<String, String>();
        zkySettingInfo = null;
    }

    /**
     * Fetches the VPN's SSO page and reads the server's window.TIME value into mReqtime. It
     * returns false on any exception, including a line too short for the 10-character cut.
     */
    private boolean ZkyGetWindowTime() {
        try{
            // get TIME
            long time = System.currentTimeMillis()/1000;
            // Fallback value: if no line contains window.TIME=, the device clock in seconds is
            // kept.
            mReqtime = time + "";
            final String ip = "https://"+mVpnIP+"/com/ssologin.php?gotourl=http://"+mSsoIp+"/sso";
            Log.e(TAG, "ZkyGetWindowTime ip is:" + ip);
            URL url = new URL(ip);
            HttpURLConnection conn;
            // The socket factory is set before openConnection, because the connection picks up the
            // default factory when it is created.
            if(url.getProtocol().toUpperCase().equals("HTTPS"))
            {
                useSystemTrust();
                HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
                conn =  https;
            }else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Host", mVpnIP);
            conn.setRequestMethod("GET");
            // Redirects are followed, so the page scanned is the one at the end of any redirect
            // chain.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(6000);
            conn.connect();
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            // Every line is scanned without a break, so if window.TIME= appears more than once,
            // the last one wins.
            while((readLine = responseReader.readLine()) != null) {
                if (readLine.indexOf("window.TIME=") != -1) {
                    int pos = readLine.indexOf("=", readLine.indexOf("window.TIME="));
                    // This takes the 10 characters after window.TIME's '='. They match a seconds
                    // timestamp like the fallback, e.g. "window.TIME=1700000000;" gives "1700000000".
                    mReqtime = readLine.substring(pos+1,pos+11);
                }
            }
            responseReader.close();
            conn.disconnect();
            if (mReqtime == null || mReqtime == ""){
                Log.e(TAG, "ZkyGetWindowTime get window.TIME is null!");
                return false;
            }
            else {
                Log.e(TAG, "ZkyGetWindowTime mReqtime is:" + mReqtime);
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 中科院 获取mCookie、mReqtime、mReqtime2
     *
     */
    public boolean ZkyGetCookie() {
        //get mReqtime
        if (!ZkyGetWindowTime()){
            Log.e(TAG, "ZkyGetWindowTime result is false");
            return false;
        }
        try{
            // mReqtime at this point is the window time, passed as the time parameter of the login
            // URL.
            mLoginIP = "https://" +this.mAuthIP + "/login?app=vpn.cas&relaystate=http://" + this.mSsoIp +"/sso&continue=https://"+this.mVpnIP+"/por/login_zky.csp&time="+ mReqtime;
            Log.d(TAG, "ZkyGetCookie get url:" + mLoginIP);
            URL url = new URL(mLoginIP);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            // getHeaderFields opens the connection itself. If no Set-Cookie header comes back, the
            // list is null, the loop throws, and the method returns false through the catch.
            List<String> headerFieldValue = conn.getHeaderFields().get("Set-Cookie");
            StringBuilder sb = new StringBuilder();
            for (String value : headerFieldValue) {
                sb.append(value);
            }
            String setCookie = new String(sb);
            Log.d(TAG, "setCookie is:" + setCookie);
            // The cookie value runs from after CAS_LOGIN_SESSION= to the next ';'. For example,
            // "CAS_LOGIN_SESSION=ab12; Path=/" gives "ab12".
            int indexHead = setCookie.indexOf("CAS_LOGIN_SESSION=");
            int indexTail = setCookie.indexOf(";", indexHead);
            mCookie = setCookie.substring(indexHead+ "CAS_LOGIN_SESSION=".length(), indexTail);
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            while((readLine = responseReader.readLine()) != null) {
                // The +7 skips the text value=" (seven characters). For example,
                // value="1700000123"> first gives 1700000123"> and is then cut at the quote,
                // giving 1700000123.
                if (readLine.indexOf("name=\"reqtime\"") != -1) {
                    indexHead = readLine.indexOf("value=");
                    mReqtime = readLine.substring(indexHead+7);
                    indexTail = mReqtime.indexOf("\"");
                    mReqtime = mReqtime.substring(0,indexTail);
                    continue;
                }
                // The loop stops at reqtime2, so reqtime must appear before it in the page.
                // Otherwise mReqtime keeps the window time.
                if (readLine.indexOf("name=\"reqtime2\"") != -1) {
                    indexHead = readLine.indexOf("value=");
                    mReqtime2 = readLine.substring(indexHead+7);
                    indexTail = mReqtime2.indexOf("\"");
                    mReqtime2 = mReqtime2.substring(0,indexTail);
                    break;
                }
            }
            responseReader.close();
            conn.disconnect();
            // mReqtime is never null here, because ZkyGetWindowTime set it. This check mainly
            // catches a missing reqtime2 on the first call.
            if (mCookie == null || mReqtime == null || mReqtime2 == null){
                Log.e(TAG, "ZkyGetCookie get mCookie or mReqtime or mReqtime2 is null!");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.e(TAG, "ZkyGetCookie get mCookie:" + mCookie + "mReqtime:" + mReqtime + "mReqtime2:" + mReqtime2);
        return true;
    }

    /**
     * Gets the code image by passing the session as the ses query parameter, not as a cookie, with
     * a timestamp in seconds. It needs mCookie from ZkyGetCookie and returns null on any failure.
     */
    public Bitmap ZkyGetCodeImg2() {
        Bitmap img;
        try {
            long time = System.currentTimeMillis()/1000;
            String codeURL = "https://" + mAuthIP + "/code?ses="+ mCookie + "&d=" + time;
            URL url = new URL(codeURL);
            Log.d(TAG, "ZkyGetCodeImg get code url:" + codeURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Reads the whole body in 4096-byte chunks into memory before decoding, since
            // decodeByteArray needs the complete image.
            byte[] data = new byte[4096];
            int count = -1;
            while((count = is.read(data,0,4096)) != -1)
                outStream.write(data, 0, count);
            is.close();
            conn.disconnect();

            byte[] imgBtye = outStream.toByteArray();
            if (imgBtye == null) {
                Log.d(TAG, "ZkyGetCodeImg get code is null!");
                return null;
            }
            // BitmapFactory returns null when the bytes are not a decodable image, so callers get
            // null for an error page as well as for an exception.
            img = BitmapFactory.decodeByteArray(imgBtye, 0, imgBtye.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Log.d(TAG, "ZkyGetCodeImg get code ok!");
        return img;
    }

    /**
     * Same download as ZkyGetCodeImg2, but the timestamp is in milliseconds and the session goes
     * in a CAS_LOGIN_SESSION Cookie header, with browser-like headers added.
     */
    public Bitmap ZkyGetCodeImg() {
        Bitmap img;
        try {
            long time = System.currentTimeMillis();
            String codeURL = "https://" + mAuthIP + "/code?d=" + time;
            Log.d(TAG, "codeURL is:" + codeURL);
            URL url = new URL(codeURL);
            Log.d(TAG, "ZkyGetCodeImg get code url:" + codeURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("User-Agent", "Mozilla/4.0");
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            conn.setRequestProperty("Host", mAuthIP);
            conn.setRequestProperty("Cookie", "CAS_LOGIN_SESSION=" + mCookie);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count = -1;
            while((count = is.read(data,0,4096)) != -1)
                outStream.write(data, 0, count);
            is.close();
            conn.disconnect();

            byte[] imgBtye = outStream.toByteArray();
            if (imgBtye == null) {
                Log.d(TAG, "ZkyGetCodeImg get code is null!");
                return null;
            }
            img = BitmapFactory.decodeByteArray(imgBtye, 0, imgBtye.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Log.d(TAG, "ZkyGetCodeImg get code ok!");
        return img;
    }

    /**
     * Posts the login form and, when the server answers with code 1, stores the TWFID in mTwfid.
     * It returns nothing, and failures are only logged, so callers learn the outcome from
     * ZkyGetTwfid.
     */
    public void ZkyDoAuth(String username, String password, String code) {
        // User-entered fields are URL-encoded. The two time values are appended as parsed, and the
        // certificate fields are sent empty.
        String requestString = "username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password)
                + "&code=" + Uri.encode(code)
                + "&reqtime=" + mReqtime
                + "&reqtime2=" + mReqtime2
                + "&UserSignedData="
                + "&Random="
                + "&UserCert="
                + "&UniqueId="
                + "&ajax=ajax";
        // the password is masked before logging
        Log.e(TAG, "ZkyDoAuth requireString:" + requestString.replace("&password=" + Uri.encode(password) + "&", "&password=***&"));
        byte[] requestStringBytes;
        try{
            requestStringBytes = requestString.getBytes("UTF-8");
            Log.e(TAG, "mLoginIP is:" + mLoginIP);
            // mLoginIP is null when ZkyGetCookie was never called or failed before it built the
            // URL.
            if (mLoginIP == null) {
                Log.e(TAG, "mLoginIP is null, program will return");
                return;
            }

            URL url = new URL(mLoginIP);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(6000);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Referer", "http://" + mAuthIP + "/login");
            conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
            // The length counts the UTF-8 bytes actually written, not the characters, so non-ASCII
            // credentials still match the body.
            conn.setRequestProperty("Content-length", ""+requestStringBytes.length);
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Cookie", "CAS_LOGIN_SESSION=" + mCookie);

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(requestStringBytes);
            outputStream.close();
            String readLine;
            StringBuffer sb = new StringBuffer();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            while((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
                sb.append("\n");
            }
            responseReader.close();
            conn.disconnect();

            String resStr = new String(sb);

            int indexHead = resStr.indexOf('[');
            int indexTail = resStr.indexOf(',');
            String resCode = resStr.substring(indexHead+1,indexTail);
            if (resCode.equals("1")) {
                indexHead = resStr.indexOf('"');
                indexTail = resStr.indexOf(']');
                String twfidUrl = resStr.substring(indexHead+1, indexTail-1);
                twfidUrl = twfidUrl.trim();
                mTwfid = ZkyGetTwfidWithResultUrl(twfidUrl);
                if (mTwfid == "" || mTwfid == null)
                    Log.e(TAG, "ZkyDoAuth get twfid is null!");
                else
                    Log.d(TAG, "ZkyDoAuth get twfid is:" + mTwfid);
            }
            else
                Log.d(TAG, "resCode is not 1");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns the TWFID cookie value from the redirect response. As a side effect it fills
     * zkySettings from the Location header. Returns null when no cookie is TWFID, and on any
     * exception, such as a missing Set-Cookie header.
     */
    private String ZkyGetTwfidWithResultUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            Log.e(TAG, "getTWFID URL = " + urlStr);
            HttpURLConnection conn;
            if(url.getProtocol().toUpperCase().equals("HTTPS"))
            {
                useSystemTrust();
                HttpsURLConnection https = (HttpsURLConnection)url.openConnection();
                https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
                conn =  https;
            }else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestProperty("Accept", "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Host", mVpnIP);
            conn.setRequestProperty("Cookie", "collection=%7B%7D; VisitTimes=0; g_LoginPage=logout");
            conn.setRequestMethod("GET");
            // Redirects are not followed, so the Set-Cookie and Location headers read below belong
            // to this response itself.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(6000);
            conn.connect();
            Map<String,List<String>> headerFields = conn.getHeaderFields();
            List<String> headerFieldValue = headerFields.get("Set-Cookie");
            List<String> headerFieldSettings = headerFields.get("Location");
            // The settings are filled before the TWFID search, so they are updated even when no
            // TWFID cookie comes back.
            setZkyTikects(headerFieldSettings);
            StringBuilder sb = new StringBuilder();
            for (String value : headerFieldValue) {
                sb.append(value);
            }
            Log.e(TAG, "ZkyGetTwfidWithResultUrl headerFieldValue is:" + sb);
            String setCookie = new String(sb);
            int pos = setCookie.indexOf("TWFID=");
            if (pos == -1) {
                conn.disconnect();
                return null;
            }
            String afterTwfid = setCookie.substring(pos+"TWFID=".length());
            // If TWFID is the last cookie text with no ';' after it, endPos is -1. substring then
            // throws and the method returns null.
            int endPos = afterTwfid.indexOf(";");
            String twfid = afterTwfid.substring(0, endPos);
            Log.e(TAG, "ZkyGetTwfidWithResultUrl twfid is:" + twfid);
            conn.disconnect();
            return twfid;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null, not an empty string, when no TWFID was stored, so callers can test only for
     * null.
     */
    public String ZkyGetTwfid() {
        if (mTwfid == null || mTwfid == "") {
            Log.e(TAG, "ZkyGetTwfid twfid is null!");
            return null;
        }
        return mTwfid;
    }

    /**
     * Looks up the platform default verifier at each verify call, so hosts are checked by the
     * default rules in force at connection time.
     */
    private static final HostnameVerifier SYSTEM_HOSTNAME_VERIFIER = new HostnameVerifier()
    {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Sets the process-wide default factory for all later HttpsURLConnections, not just the ones
     * opened here. Errors are only printed, and the previous factory stays in place.
     */
    private static void useSystemTrust() {

        try {

            SSLContext sc = SSLContext.getInstance("TLS");

            // Null key and trust managers make the context use the installed providers' defaults.
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * A null Location leaves zkySettings and zkySettingInfo unchanged. Each key's value runs up to
     * the next '&' or the end, e.g. "account=abc&name=..." stores "abc" for account. A key that is
     * not there is skipped.
     */
    public void setZkyTikects(List<String> Settings){

        if(Settings == null){
            Log.e(TAG,"get Location is Empty!");
            return;
        }
        // Only these four keys are extracted from the Location text, and their values are stored
        // raw without URL-decoding.
        String[] keyString = {"account","name","dn","ou"};
        StringBuilder sb = new StringBuilder();
        for (String value : Settings) {
            sb.append(value);
        }
        try {
            String location = sb.toString();
            // The platform reads header bytes one per character as Latin-1. Encoding back to those
            // bytes and decoding as UTF-8 recovers multi-byte text such as Chinese names.
            this.zkySettingInfo = new String(location.getBytes("ISO-8859-1"),"UTF-8");
            Log.e(TAG, "zkySettingInfo1 = " + zkySettingInfo);
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "ISO-8859-1 stranslate to UTF-8 failed");
        }
        String string;
        int pos;
        // indexOf finds the first occurrence of key=, and later occurrences of the same key are
        // ignored. A key found again on a later call replaces the earlier value.
        for (String key : keyString) {
            pos = zkySettingInfo.indexOf(key+"=");
            if (pos == -1) {
                continue;
            }
            string = zkySettingInfo.substring(pos+key.length()+1);
            pos = string.indexOf("&");
            if (pos == -1) {
                pos = string.length();
            }
            Log.e(TAG, "key = " + key + "  value = " + string.substring(0,pos));
            zkySettings.put(key, string.substring(0,pos));
        }
    }

    /**
     * Returns the instance's own map, not a copy, so later setZkyTikects calls change what the
     * caller holds.
     */
    public HashMap<String,String> getZkySettings(){
        return zkySettings;
    }

    /**
     * The full re-decoded Location text, or null if no redirect carried a Location header.
     */
    public String getZkyTicketsInfo(){
        return zkySettingInfo;
    }
}
