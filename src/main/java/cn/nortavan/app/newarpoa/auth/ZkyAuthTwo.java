/*
 * Runs a multi-step OAuth2 login against a VPN gateway and its authorization server over
 * HttpURLConnection, keeping the results of each step in instance fields. getRedirectUri or
 * getRedirectUriByUrl reads the gateway's login redirect and, through the calls to getClientId,
 * getAuthUrl and getRedirect, fills the client id, authorization host and redirect_uri parameter
 * that later steps read. showImage loads a validation image from that host. authTwo posts the
 * credentials and returns the JSON status. getCode sends them as a GET and returns the redirect
 * Location. ZkyGetTwfidWithResultUrl fetches such a URL and pulls the TWFID cookie into mTwfid.
 * Each of the four GET helpers first installs a process-wide socket factory whose trust manager
 * defers to the system trust store.
 */
package cn.nortavan.app.newarpoa.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Fields are plain instance fields with no synchronization, so one instance carries one login
 * attempt's state from call to call.
 */
public class ZkyAuthTwo {
	private static final String TAG = "NEWARP_" + ZkyAuthTwo.class.getSimpleName();
	/**
	 * Set only from a Location header in getRedirectUri or getRedirectUriByUrl, and always starts
	 * at that header's first "https:"; getClientId, getAuthUrl and getRedirect all parse it.
	 */
	private String mRedirectUri="";          //getRedirectUri()获得的需要去访问的下一级的网址

	public String mUsername;
	public String mPasswrod;
	public String mvalidCode;
	/**
	 * Filled by getClientId; authTwo returns null while it is empty, and getCode puts it into the
	 * client_id query parameter.
	 */
	private String mCliendId ="";
	/**
	 * Holds only the host part, filled by getAuthUrl; getCode, showImage and authTwo build their
	 * https URLs from it and return early while it is empty.
	 */
	private String mAuthTwoUrl ="";     //登录二次认证用例地址
	/**
	 * Filled by getRedirect with the whole "redirect_uri=..." pair, key included, so getCode
	 * appends it directly after an ampersand.
	 */
	private String mRedirect ="";
	/**
	 * Gateway host used by getRedirectUri and getRedirectUriByUrl; only the two-argument
	 * constructor sets it.
	 */
	private String mVpnIP;
	/**
	 * Passed to Picasso in showImage; the no-argument constructor leaves it null.
	 */
	public Context mContext;
	public String mTwfid;
	
	/**
	 * Sent as the pageinfo value in getCode; CHECK_PAGE_INFO fills the same role in authTwo, which
	 * also sends CLIENT_NAME as clientName.
	 */
	public static final String USER_PAGE_INFO = "userinfo";
	public static final String CHECK_PAGE_INFO = "checkPassword";
	/**
	 * JSON key whose string value authTwo returns.
	 */
	public static final String STATUS_KEY = "status";
	public static final String CLIENT_NAME = "测试VPN";
	public static final String TRUE = "true";

    public String getTwfid(){
        return mTwfid;
    }

    public void setTwfId(String twfid){
        mTwfid = twfid;
    }

	public ZkyAuthTwo() {
		super();
	}

	public ZkyAuthTwo(String vpnIp, Context context) {
		super();
		mVpnIP = vpnIp;
		mContext = context;
	}
	
	/**
	 *
	 * Sends the credentials to the OAuth2 authorize page and returns the Location header of its redirect
	 *
	 */
	public String getCode(String userName,String Pwd, String validcode) {
		// Relies on getRedirectUri or getRedirectUriByUrl having run first, since mAuthTwoUrl,
		// mCliendId and mRedirect are filled only as side effects of those calls.
		String ip = "";
        //以系统的证书验证访问网页
		HttpURLConnection conn;

		try {
			if (TextUtils.isEmpty(mAuthTwoUrl)){
				Log.e(TAG,"mAuthTwoUrl is null or ''");
				return null;
			}
			ip = "https://" + mAuthTwoUrl + "/oauth2/authorize" + "?client_id="
					+ mCliendId + "&" + mRedirect+"&response_type=code&theme=arp";
			Log.d(TAG, "getCode ip is:" + ip);
			// Credentials travel in the query string of a GET; Uri.encode keeps characters such as
			// & or = in a password from splitting the parameters.
			String requstString ="requireValid=true&pageinfo="+USER_PAGE_INFO+"&password="+Uri.encode(Pwd)+"&userName="+Uri.encode(userName)+"&ValidCode="+Uri.encode(validcode);
			URL url = new URL(ip+"&"+requstString);
            Log.d(TAG, "getCode ip is:" + ip);
			String proto = url.getProtocol().toUpperCase();
			if (proto.equals("HTTPS")) {
				// Must run before openConnection, because an HttpsURLConnection takes the default
				// socket factory when it is created.
				useSystemTrust();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestProperty("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Host",mAuthTwoUrl);
			conn.setRequestProperty("Cookie","collection=%7B%7D; VisitTimes=0; g_LoginPage=logout");
			conn.setRequestMethod("GET");
			// Redirects are not followed, so the redirect's Location header stays readable on this
			// response instead of being consumed by an automatic follow-up request.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(6000);
            List<String> myvalues = null;
            // getHeaderFields sends the request implicitly, as there is no explicit connect call
            // here; with no Location header the method returns null.
            myvalues=conn.getHeaderFields().get("Location");
            conn.disconnect();
            StringBuilder sb = new StringBuilder();
            String location="";
            if (myvalues == null) {
                Log.e(TAG, "get headerFieldSettings is null");
                return null;
            }
            // All Location values are joined in order; with a single value this is just that
            // value.
            for (String  value: myvalues)
            {
                sb.append(value);
            }
            try {
                // Header text is held as ISO-8859-1 characters, one per byte, so re-encoding it
                // that way and decoding as UTF-8 restores non-ASCII text: bytes C3 A9 read as two
                // characters become the single character é. If this throws, location stays empty
                // and the method returns "" rather than null.
                location=new String(sb.toString().getBytes("ISO-8859-1"),"UTF-8");
                Log.d(TAG,"location = "+ location);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,"ISO-8859-1 stranslate to UTF-8 failed");
            }
			return location;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 *
	 * Requests the VPN OAuth2 login page and keeps the redirect URI from its Location header
	 *
	 */
	public String getRedirectUri() {
		// Uses a fixed redirect target placed in the query without encoding; getRedirectUriByUrl
		// does the same with a caller-chosen target that it URL-encodes.
		String ip = "";
		//以系统的证书验证访问网页
		HttpURLConnection conn;
		try {
			ip = "https://" + mVpnIP
					+ "/por/login_oauth2.csp?redirect=http://portal.example/portal/access/passport/login";
			URL url = new URL(ip);
			String proto = url.getProtocol().toUpperCase();
			if (proto.equals("HTTPS")) {
				useSystemTrust();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
            conn.setRequestProperty("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Host",mVpnIP);
            conn.setRequestProperty("Cookie","collection=%7B%7D; VisitTimes=0; g_LoginPage=logout");
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(6000);
            conn.connect();
            List<String> myvalues = null;
            myvalues=conn.getHeaderFields().get("Location");
            StringBuilder sb = new StringBuilder();
            String location="";
            if (myvalues == null) {
                Log.e(TAG, "get headerFieldSettings is null");
                return null;
            }
            for (String  value: myvalues)
            {
                sb.append(value);
            }
            try {
                location=new String(sb.toString().getBytes("ISO-8859-1"),"UTF-8");
                Log.d(TAG,"location = "+ location);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG,"ISO-8859-1 stranslate to UTF-8 failed");
            }
            // An empty location skips the update, so the method then returns whatever mRedirectUri
            // already held, initially an empty string.
            if (!TextUtils.isEmpty(location)) {
				int pos = location.indexOf("https:");
				if (pos == -1) {
					Log.d(TAG, "ger pos fail");
					return null;
				}
				//给mRedirectUri赋值
				mRedirectUri = location.substring(pos);
			}
			Log.d(TAG, "mRedirectUri is:" + mRedirectUri);
			// These log calls are more than diagnostics: getClientId, getAuthUrl and getRedirect
			// store their results in mCliendId, mAuthTwoUrl and mRedirect, which getCode,
			// showImage and authTwo read, so removing these lines leaves those fields empty.
			Log.d(TAG, "getClientId() is:" + getClientId());
			Log.d(TAG, "getAuthUrl() is:" + getAuthUrl());
			Log.d(TAG, "getRedirect() is:" + getRedirect());
            conn.disconnect();
			return mRedirectUri;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows the same flow as getRedirectUri, but the caller picks the redirect target, with null
	 * meaning the default portal login page, and the target is URL-encoded before it goes into the
	 * query.
	 */
	public String getRedirectUriByUrl(String url){
		String ip = "";
		String useUrl;
		//以系统的证书验证访问网页
		HttpURLConnection conn;
		try {
			if (null == url){
				useUrl = "http://portal.example/portal/access/passport/login";
			}else {
				useUrl = url;
			}
			ip = "https://" + mVpnIP
					+ "/por/login_oauth2.csp?redirect=" + URLEncoder.encode(useUrl,"UTF-8");
			URL iurl = new URL(ip);
			String proto = iurl.getProtocol().toUpperCase();
			if (proto.equals("HTTPS")) {
				useSystemTrust();
				HttpsURLConnection https = (HttpsURLConnection) iurl
						.openConnection();
				https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) iurl.openConnection();
			}
			conn.setRequestProperty("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Host",mVpnIP);
			conn.setRequestProperty("Cookie","collection=%7B%7D; VisitTimes=0; g_LoginPage=logout");
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(6000);
			conn.connect();
			List<String> myvalues = null;
			myvalues=conn.getHeaderFields().get("Location");
			StringBuilder sb = new StringBuilder();
			String location="";
			if (myvalues == null) {
				Log.e(TAG, "get headerFieldSettings is null");
				return null;
			}
			for (String  value: myvalues)
			{
				sb.append(value);
			}
			try {
				location=new String(sb.toString().getBytes("ISO-8859-1"),"UTF-8");
				Log.d(TAG,"location = "+ location);
			}catch (Exception e){
				e.printStackTrace();
				Log.e(TAG,"ISO-8859-1 stranslate to UTF-8 failed");
			}
			if (!TextUtils.isEmpty(location)) {
				int pos = location.indexOf("https:");
				if (pos == -1) {
					Log.d(TAG, "ger pos fail");
					return null;
				}
				//给mRedirectUri赋值
				mRedirectUri = location.substring(pos);
			}
			Log.d(TAG, "mRedirectUri is:" + mRedirectUri);
			// As in getRedirectUri, these calls fill the client id, authorization host and
			// redirect fields as a side effect.
			Log.d(TAG, "getClientId() is:" + getClientId());
			Log.d(TAG, "getAuthUrl() is:" + getAuthUrl());
			Log.d(TAG, "getRedirect() is:" + getRedirect());
			conn.disconnect();
			return mRedirectUri;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

/**
*load validate code image to  ImageView
*/
	public void showImage(ImageView iv) {
		String url = "";
		if (TextUtils.isEmpty(mAuthTwoUrl)){
			Log.e(TAG,"mAuthTwoUrl is null or ''");
			return;
		}
		// The millisecond timestamp makes each URL distinct, so each call asks for a new image
		// rather than reusing a cached one for the same URL.
		long timeStamp = System.currentTimeMillis();
		url = "https://" + mAuthTwoUrl + "/validcode.jpg?timestamp=" + timeStamp;
		// Picasso loads asynchronously, so this method returns before the image appears in iv.
		Picasso.with(mContext).load(url).into(iv);
	}

	public String getClientId() {
		if (TextUtils.isEmpty(mRedirectUri)){
			Log.e(TAG,"mRedirectUri is null or ''");
			return null;
		}
		int pos = mRedirectUri.indexOf("client_id=");
		if (pos == -1)
		{
			return  null;
		}
		String firstStr = mRedirectUri.substring(pos + "client_id=".length());
		if (TextUtils.isEmpty(firstStr))
		{
			return null;
		}
		int secondPos = firstStr.indexOf("&");
		// authTwo and getCode later read this stored value.
		mCliendId = secondPos == -1 ? firstStr : firstStr.substring(0, secondPos);
		return mCliendId;

	}

	public String getAuthUrl() {
		if (TextUtils.isEmpty(mRedirectUri)){
			Log.e(TAG,"mRedirectUri is null or ''");
			return null;
		}
		int pos = mRedirectUri.indexOf("https://");
		String firstStr = mRedirectUri.substring(pos + "https://".length());
		if (TextUtils.isEmpty(firstStr)){
			Log.e(TAG,"firstStr is null or ''");
			return null;
		}
		int secondPos = firstStr.indexOf("/");
		mAuthTwoUrl = firstStr.substring(0, secondPos);

		return mAuthTwoUrl;
	}

	public String getRedirect() {
		if (TextUtils.isEmpty(mRedirectUri)){
			Log.e(TAG,"mRedirectUri is null or ''");
			return null;
		}
		// Unlike getClientId, the key is kept: "...&redirect_uri=x&scope=y" yields
		// "redirect_uri=x", taken from the first occurrence of that text.
		int pos = mRedirectUri.indexOf("redirect_uri");
		if (pos == -1) {
			return  null;
		}
		String firstStr = mRedirectUri.substring(pos);
		int secondPos = firstStr.indexOf("&");
		mRedirect = secondPos == -1 ? firstStr : firstStr.substring(0, secondPos);
		if (TextUtils.isEmpty(mRedirect)){
			Log.e(TAG,"redirectUrl is null or ''");
			return null;
		}
		return mRedirect;
	}

	/**
	 *
	 * ZkyDoAuth
	 * Username and password fill in the results to do the authentication for the second time
	 *
	 */
	public String authTwo(String user,String psw,String vcode) {
		// Needs mCliendId and mAuthTwoUrl from an earlier redirect lookup; without them it returns
		// null before any network access.
		String requstString;
		byte[] requestBytes;
		if (TextUtils.isEmpty(mCliendId)){
			Log.e(TAG,"mCliendId is null or ''");
			return null;
        }

        // Sent as a form-urlencoded POST body; user, password and code pass through Uri.encode so
        // reserved characters stay inside their values.
        requstString = "clientId="+mCliendId+"&clientName="+CLIENT_NAME+"&pageinfo="+CHECK_PAGE_INFO+"&password="+Uri.encode(psw)+"&userName="+Uri.encode(user)+"&ValidCode="+Uri.encode(vcode);
        Log.d(TAG,"ZkyDoAuth clientId:"+mCliendId);
        try {
            requestBytes =requstString.getBytes("UTF-8");
			if (TextUtils.isEmpty(mAuthTwoUrl)){
				Log.e(TAG,"mAuthTwoUrl is null or ''");
				return null;
			}
            String authorizeUrl = "https://"+mAuthTwoUrl+"/oauth2/authorize";
            Log.d(TAG,"authorizeUrl is:"+authorizeUrl);
            URL url = new URL(authorizeUrl);
            // No useSystemTrust call or hostname verifier is set here, so the connection uses
            // whatever default socket factory the process holds, including one installed earlier
            // by useSystemTrust.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Unlike the GET helpers, redirects are followed, so the body read below is that of
            // the final response.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(6000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept","application/json, text/javascript, */*; q=0.01");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Proxy-Connection", "Keep-Alive");
            // The length is the UTF-8 byte count, not the character count, so non-ASCII input is
            // measured in bytes as sent.
            conn.setRequestProperty("Content-length", ""+ requestBytes.length);
            conn.setRequestProperty("Charset","utf-8");
            OutputStream outStream = conn.getOutputStream();
            outStream.write(requestBytes);
            outStream.close();

            StringBuffer sb = new StringBuffer();
            // Lines are rejoined with "\n", which the JSON parser treats as whitespace.
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String readLine;
            while ((readLine = responseReader.readLine()) != null)
            {
                sb.append(readLine);
                sb.append("\n");
            }
            Log.d(TAG, "ZkyDoAuth get respond body:" + sb.toString());
			responseReader.close();
            conn.disconnect();

			//读取JSON格式body数据中的status状态值
			String result=sb.toString();
			if (TextUtils.isEmpty(result)){
				Log.e(TAG,"result is null or ''");
				return null;
			}
            // Throws JSONException when the body is not a JSON object or lacks "status", and the
            // catch below turns that into null; an empty status also yields null, so any non-null
            // result is a non-empty string.
            String statusResult = new JSONObject(result).getString(STATUS_KEY);
			Log .d(TAG," status is true, so username and pwd is correct");

			if (TextUtils.isEmpty(statusResult)){
				Log.e(TAG,"statusResult is null or ''");
				return null;
			}
            return statusResult;
        }  catch (Exception e) {
			Log.e(TAG,"occour exception");
            e.printStackTrace();
        }
        return null;
	}


	/**
	 * Fetches urlStr without following redirects and takes the TWFID value from the response's
	 * Set-Cookie headers; on success it also stores it through setTwfId.
	 */
	public String ZkyGetTwfidWithResultUrl(String urlStr){
		HttpURLConnection conn;
		try {
			if (TextUtils.isEmpty(urlStr)){
				Log.e(TAG,"ZkyGetTwfidWithResultUrl  urlStr is null or ''");
				return null;
			}
			URL url = new URL(urlStr);
			Log.d(TAG, "getTWFID URL = " + urlStr);
			String proto = url.getProtocol().toUpperCase();
			if (proto.equals("HTTPS")) {
				useSystemTrust();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				https.setHostnameVerifier(SYSTEM_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
            conn.setRequestProperty("Accept","application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            conn.setRequestProperty("Accept-Language", "zh-CN");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cookie","collection=%7B%7D; VisitTimes=0; g_LoginPage=logout");
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(6000);
            conn.connect();

            List<String> headerFieldValue = null;
            // Set-Cookie values are joined without a separator and only the first "TWFID=" counts;
            // with no Set-Cookie header the list is null, the loop throws, and the outer catch
            // returns null.
            headerFieldValue = conn.getHeaderFields().get("Set-Cookie");
            StringBuilder slist = new StringBuilder();
            for (String sl:headerFieldValue){
                slist.append(sl);
            }
			
            Log.d(TAG,"ZkyGetTwfidWithResultUrl headerFieldValue received");
			String twfidList = slist.toString();
            int twfidStart = twfidList.indexOf("TWFID=");
            if (twfidStart == -1) {
                conn.disconnect();
                return null;
            }
            // For "TWFID=ab12; path=/" the value is "ab12", the text up to the first semicolon.
            String regionOfTwifd = twfidList.substring(twfidStart+"TWFID=".length());
            int endPos = regionOfTwifd.indexOf(";");
            String twfid = regionOfTwifd.substring(0,endPos);
            Log.d(TAG,"ZkyGetTwfidWithResultUrl twfid parsed");
            conn.disconnect();
			if (TextUtils.isEmpty(twfid)){
				return null;
			}
            // Kept in mTwfid so getTwfid can return it later.
            setTwfId(twfid);
            return twfid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	
	/**
	 * 服务器证书交给系统默认的证书验证
	 */
	private static final TrustManager[] systemTrustManagers = new TrustManager[] { new X509TrustManager() {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Reports no accepted issuers; only checkServerTrusted consults the system store.
			return new X509Certificate[0];
		}
		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			try {
				// Initialising the factory with a null KeyStore selects the platform's default
				// trust store, so server chains are judged as the system's default trust manager
				// would judge them.
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
			} catch (NoSuchAlgorithmException | KeyStoreException e) {
				// Factory setup failures surface as CertificateException, which fails the
				// handshake instead of letting it continue.
				throw new CertificateException(e);
			}
		}
	}};

	/**
	 * 使用系统默认的主机名验证
	 */
	private static final HostnameVerifier SYSTEM_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// The default verifier is looked up on every call, so a later change to
			// HttpsURLConnection's default verifier takes effect here.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * 以上述证书验证设置默认的SSL连接
	 */
	private static void useSystemTrust() {
		// Replaces the process-wide default SSLSocketFactory, so every HttpsURLConnection created
		// afterwards anywhere in the process uses this trust manager, not only this class's
		// connections. A new SSLContext is built on each call, and a failure is only printed,
		// which leaves the previous default in place.
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, systemTrustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
