/*
 * Runs ZkyAuth and ZkyAuthTwo against a MockWebServer over HTTPS. Each test queues canned
 * responses in the order the method under test sends its requests, then reads the recorded
 * requests back to check paths, cookies and form bodies. The server's certificate is trusted by
 * installing it once per process as the JVM default trust store and clearing Conscrypt's cached
 * default trust. host is passed as the sign-on host and as the VPN host alike, so every request
 * lands in the same queue and responses must be enqueued in call order.
 */
package cn.nortavan.app.newarpoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import cn.nortavan.app.newarpoa.auth.ZkyAuth;
import cn.nortavan.app.newarpoa.auth.ZkyAuthTwo;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/** ZkyAuth and ZkyAuthTwo against a local HTTPS server standing in for the sign-on and VPN hosts. */
@RunWith(RobolectricTestRunner.class)
public class SignOnTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a fresh
     * port.
     */
    private final MockWebServer server = new MockWebServer();
    private String host;

    /** One certificate for all: the platform keeps the default trust that it reads first. */
    private static HeldCertificate certificate;

    @Before
    public void startHttpsServer() throws Exception {
        // Only the first test in the process writes the trust store and sets the properties; later
        // tests reuse the certificate.
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            // the platform's default trust, as ZkyAuth uses it, knows this server's certificate
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", certificate.certificate());
            File file = File.createTempFile("trust", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // all tests share one process here: forget the default trust that earlier TLS use cached
            Field cached = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
            cached.setAccessible(true);
            cached.set(null, null);
        }
        // The second argument is false, so the server speaks TLS directly instead of acting as a
        // tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        host = "localhost:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Waits at most five seconds and returns null on timeout, so a request that was never sent
     * fails the next assertion instead of hanging.
     */
    private RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /**
     * A real 4x2 PNG, so image decoding succeeds and the width of 4 can be checked.
     */
    private static Buffer png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return new Buffer().write(out.toByteArray());
    }

    /**
     * Sets two cookies, of which only CAS_LOGIN_SESSION is sent back later. The two hidden reqtime
     * fields must be copied into the login POST.
     */
    private MockResponse loginPage() {
        return new MockResponse()
                .addHeader("Set-Cookie", "lang=zh; Path=/")
                .addHeader("Set-Cookie", "CAS_LOGIN_SESSION=s3ss; Path=/; HttpOnly")
                .setBody("<form>\n<input type=\"hidden\" name=\"reqtime\" value=\"111\"/>\n"
                        + "<input type=\"hidden\" name=\"reqtime2\" value=\"222\"/>\n</form>\n");
    }

    @Test
    public void zkyAuthRoundGivesTwfidAndSettings() throws Exception {
        ZkyAuth auth = new ZkyAuth(host, host, "sso.example");
        // ZkyGetCookie makes two requests. The number in window.TIME on the first page comes back
        // as the time parameter of the second.
        server.enqueue(new MockResponse().setBody("<html>\n<script type=\"text/javascript\">window.TIME=1700000000;</script>\n"));
        server.enqueue(loginPage());
        assertTrue(auth.ZkyGetCookie());
        assertTrue(take().getPath().startsWith("/com/ssologin.php?gotourl=http://sso.example/sso"));
        assertTrue(take().getPath().endsWith("&time=1700000000"));

        server.enqueue(new MockResponse().setBody(png()));
        assertEquals(4, auth.ZkyGetCodeImg().getWidth());
        // Only the session cookie is sent; the lang cookie from the same page is left out.
        assertEquals("CAS_LOGIN_SESSION=s3ss", take().getHeader("Cookie"));
        server.enqueue(new MockResponse().setBody(png()));
        assertNotNull(auth.ZkyGetCodeImg2());
        // The second captcha call carries the session value in the query as ses instead of in a
        // cookie.
        assertTrue(take().getPath().startsWith("/code?ses=s3ss&d="));

        String ticketUrl = "https://" + host + "/por/login_zky.csp?ticket=t1";
        // The login answer is an array whose first element is 1 here (0 in the failure test) and
        // whose second is the ticket URL that is requested next.
        server.enqueue(new MockResponse().setBody("[1,\"" + ticketUrl + "\"]"));
        // addHeaderLenient is needed because the Location value holds non-ASCII characters, which
        // OkHttp's strict header check refuses.
        server.enqueue(new MockResponse().setResponseCode(302)
                .addHeader("Set-Cookie", "TWFID=tw1d; path=/")
                .addHeaderLenient("Location", "https://" + host + "/portal?account=zhang&name=张三&dn=d1&ou=o1"));
        auth.ZkyDoAuth("zhang", "p&w", "ab12");
        RecordedRequest post = take();
        assertEquals("POST", post.getMethod());
        // The & in the password is form-encoded as %26, and the reqtime values from the login page
        // follow the code.
        assertTrue(post.getBody().readUtf8().startsWith("username=zhang&password=p%26w&code=ab12&reqtime=111&reqtime2=222&"));
        assertEquals("/por/login_zky.csp?ticket=t1", take().getPath());
        // The TWFID comes from the redirect's cookie, while the settings and ticket info are
        // parsed from the Location query, including the non-ASCII name.
        assertEquals("tw1d", auth.ZkyGetTwfid());
        assertEquals("张三", auth.getZkySettings().get("name"));
        assertEquals("zhang", auth.getZkySettings().get("account"));
        assertEquals("o1", auth.getZkySettings().get("ou"));
        assertTrue(auth.getZkyTicketsInfo().contains("dn=d1&"));
    }

    @Test
    public void zkyAuthFailures() throws Exception {
        ZkyAuth auth = new ZkyAuth(host, host, "sso.example");
        // Seconds, read before the call, so they bound the fallback time from below.
        long now = System.currentTimeMillis() / 1000;
        server.enqueue(new MockResponse().setBody("<html>no time here</html>\n"));
        server.enqueue(new MockResponse().setBody("<form></form>\n"));
        // The first page has no window.TIME and the form has no fields or cookie, so the call
        // returns false, yet both requests are still sent.
        assertFalse(auth.ZkyGetCookie());
        take();
        long time = Long.parseLong(take().getPath().replaceFirst(".*&time=", ""));
        // With no window.TIME the time parameter falls back to the clock; five seconds are allowed
        // between reading the clock and the request.
        assertTrue(time >= now && time <= now + 5);

        server.enqueue(new MockResponse().setBody("<html>window.TIME=1700000000;</html>\n"));
        server.enqueue(loginPage());
        assertTrue(auth.ZkyGetCookie());
        server.enqueue(new MockResponse().setBody("[0,\"用户名或密码错误\"]"));
        auth.ZkyDoAuth("zhang", "wrong", "ab12");
        assertNull(auth.ZkyGetTwfid());
        // Five requests in all minus the first two leaves three: two for the second ZkyGetCookie
        // and one login POST. An answer starting with 0 requests no ticket.
        assertEquals(3, server.getRequestCount() - 2);
    }

    @Test
    public void zkyAuthTwoRoundGivesTwfid() throws Exception {
        // ZkyAuthTwo takes only the VPN host and a Context.
        ZkyAuthTwo auth = new ZkyAuthTwo(host, RuntimeEnvironment.getApplication());
        String authorize = "https://" + host + "/oauth2/authorize?client_id=c42&redirect_uri=https%3A%2F%2Fvpn%2Fcb&response_type=code";
        // The authorize URL sits after to= in the redirect's Location. getRedirectUriByUrl returns
        // it, and the client id, auth host and redirect parameter are then read from it.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/por/x?to=" + authorize));
        assertEquals(authorize, auth.getRedirectUriByUrl("http://portal.example/#/home"));
        // The portal URL, fragment included, is percent-encoded whole into the redirect parameter.
        assertEquals("/por/login_oauth2.csp?redirect=http%3A%2F%2Fportal.example%2F%23%2Fhome", take().getPath());
        assertEquals("c42", auth.getClientId());
        assertEquals(host, auth.getAuthUrl());
        assertEquals("redirect_uri=https%3A%2F%2Fvpn%2Fcb", auth.getRedirect());

        server.enqueue(new MockResponse().setBody(png()));
        ImageView captcha = new ImageView(RuntimeEnvironment.getApplication());
        // showImage requests the captcha with a timestamp parameter; only the request is checked
        // here.
        auth.showImage(captcha);
        assertTrue(take().getPath().startsWith("/validcode.jpg?timestamp="));

        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        // The status field of the JSON answer is returned as the string "true".
        assertEquals("true", auth.authTwo("zhang", "p&w", "ab12"));
        assertTrue(take().getBody().readUtf8().endsWith("&pageinfo=checkPassword&password=p%26w&userName=zhang&ValidCode=ab12"));

        String result = "https://" + host + "/por/login_oauth2.csp?code=k9";
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", result));
        // getCode returns the Location of the 302, which carries the code parameter.
        assertEquals(result, auth.getCode("zhang", "p&w", "ab12"));
        assertTrue(take().getPath().endsWith("&response_type=code&theme=arp&requireValid=true&pageinfo=userinfo&password=p%26w&userName=zhang&ValidCode=ab12"));

        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Set-Cookie", "TWFID=tw2; path=/"));
        // The TWFID cookie of the redirect is both returned and kept for getTwfid.
        assertEquals("tw2", auth.ZkyGetTwfidWithResultUrl(result));
        assertEquals("tw2", auth.getTwfid());
    }

    @Test
    public void zkyAuthTwoFailures() throws Exception {
        ZkyAuthTwo auth = new ZkyAuthTwo(host, RuntimeEnvironment.getApplication());
        // A fresh instance gives null from authTwo, and a 200 without a redirect gives null from
        // getRedirectUri.
        assertNull(auth.authTwo("zhang", "pw", "ab12"));
        server.enqueue(new MockResponse().setResponseCode(200));
        assertNull(auth.getRedirectUri());

        server.enqueue(new MockResponse().setResponseCode(302)
                .addHeader("Location", "https://" + host + "/oauth2/authorize?client_id=c42&redirect_uri=cb&response_type=code"));
        // Once a redirect has been found, a false status comes back as "false", not as null.
        assertNotNull(auth.getRedirectUri());
        server.enqueue(new MockResponse().setBody("{\"status\":false}"));
        assertEquals("false", auth.authTwo("zhang", "wrong", "ab12"));
        server.enqueue(new MockResponse().setResponseCode(200));
        assertNull(auth.getCode("zhang", "wrong", "ab12"));
        // A redirect that sets only some other cookie yields no TWFID.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Set-Cookie", "JSESSIONID=j1; path=/"));
        assertNull(auth.ZkyGetTwfidWithResultUrl("https://" + host + "/por/login_oauth2.csp?code=k9"));

        // a certificate for another name, or one that nothing trusts, is refused
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "https://" + host + "/oauth2/authorize?client_id=c42"));
        assertNull(new ZkyAuthTwo("127.0.0.1:" + server.getPort(), RuntimeEnvironment.getApplication()).getRedirectUri());
        // A second server with a fresh self-made certificate that the installed trust store does
        // not hold.
        MockWebServer untrusted = new MockWebServer();
        untrusted.useHttps(new HandshakeCertificates.Builder().heldCertificate(
                new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()).build().sslSocketFactory(), false);
        untrusted.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "https://" + host + "/oauth2/authorize?client_id=c42"));
        untrusted.enqueue(new MockResponse());
        assertNull(new ZkyAuthTwo("localhost:" + untrusted.getPort(), RuntimeEnvironment.getApplication()).getRedirectUri());
        try {
            // A plain URLConnection to it also fails, so the default trust itself refuses this
            // certificate.
            untrusted.url("/").url().openConnection().getInputStream();
            fail("the default SSL connection trusted an unknown certificate");
        } catch (SSLException expected) {
        }
        untrusted.shutdown();
    }
}
