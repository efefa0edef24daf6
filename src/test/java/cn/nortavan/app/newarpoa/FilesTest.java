/*
 * Robolectric tests of file download and upload from the web page. Downloads are served by a
 * MockWebServer. The app must request them with the page's cookie, save them in the newarptemp
 * directory and open them through a content URI, or show a toast when the type cannot be
 * previewed. Other tests close the preview and answer the page's file chooser.
 */
package cn.nortavan.app.newarpoa;

import static cn.nortavan.app.newarpoa.AppLauncher.launch;
import static cn.nortavan.app.newarpoa.AppLauncher.view;
import static cn.nortavan.app.newarpoa.AppLauncher.webView;
import static cn.nortavan.app.newarpoa.WebShellTest.pageFinished;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;

import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;
import cn.nortavan.app.newarpoa.utils.Variate;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShellTest.TitledWebView.class)
public class FilesTest {

    /**
     * JUnit makes a new test instance for each test, so each test has its own server, which is
     * shut down afterwards.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Directory the saved downloads are expected in; assertOpened reads the file back from here.
     */
    private final File tempDir = new File(Environment.getExternalStorageDirectory(), "newarptemp");

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The page's download, after a page that set the Authorization cookie. */
    private RecordedRequest download(LoginCSTCloudActivity main, MockResponse response) throws Exception {
        // The response is queued before the download starts, because MockWebServer answers
        // requests with queued responses in order.
        server.enqueue(response);
        String page = server.url("/home").toString();
        // The cookie belongs to the page's host, so a download from the same host should carry it.
        CookieManager.getInstance().setCookie(page, "Authorization=Bearer-t1");
        pageFinished(main, page, "ARP");
        // The query part is expected to be left out of the request, as the first test checks on
        // the path.
        webView(main).getDownloadListener().onDownloadStart(server.url("/files/42?onetime=x1").toString(),
                "ua", null, null, 0);
        AppLauncher.idle();
        // takeRequest blocks until the app's request reaches the server.
        return server.takeRequest();
    }

    private static Intent awaitViewer(Activity activity, String toast) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds in all, because the download
        // finishes on another thread and its result is posted to the main looper.
        for (int i = 0; i < 200; i++) {
            AppLauncher.idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // With no expected toast, only a started activity ends the wait, so a returned null
            // means the toast appeared.
            if (intent != null || (toast != null && toast.equals(ShadowToast.getTextOfLatestToast()))) {
                return intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("nothing opened the download");
    }

    private void assertOpened(Intent viewer, String extension, String mimeType, byte[] bytes) throws Exception {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(mimeType, viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = viewer.getData();
        assertEquals("content", uri.getScheme());
        // Authority of the app's FileProvider, so the viewer reads the file through a granted
        // content URI.
        assertEquals("cn.cnic.gkdxl.app.fileProvider", uri.getAuthority());
        // The saved name is temp_ plus ten random letters and the extension; the segment also
        // serves as the failure message.
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("temp_[A-Za-z]{10}\\." + extension));
        assertArrayEquals(bytes, Files.readAllBytes(new File(tempDir, uri.getLastPathSegment()).toPath()));
    }

    @Test
    public void downloadNamedByContentDispositionOpensWithAnApp() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        RecordedRequest request = download(main, new MockResponse()
                .setHeader("Content-Type", "application/octet-stream")
                .setHeader("Content-Disposition", "attachment; filename=\"report.2024.pdf\"")
                .setBody(new Buffer().write(pdf)));
        assertEquals("/files/42", request.getPath());
        assertEquals("Authorization=Bearer-t1", request.getHeader("Cookie"));

        assertOpened(awaitViewer(main, null), "pdf", "application/pdf", pdf);
        // The progress dialog shown during the download must be closed once the file opens.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadNamedByContentTypeOpensWithAnApp() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        // The name has no extension, so the Content-Type decides; its charset parameter is ignored
        // and the type maps to docx.
        download(main, new MockResponse()
                .setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.wordprocessingml.document; charset=UTF-8")
                .setHeader("Content-Disposition", "attachment; filename=\"report\"")
                .setBody("PK word"));
        assertOpened(awaitViewer(main, null), "docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "PK word".getBytes("UTF-8"));
    }

    @Test
    public void downloadOfAnUnknownTypeSaysItCannotPreview() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        String cannot = "移动端不支持此类型文件的预览，请在PC端浏览。";
        // An unrecognised extension with no Content-Type must produce the cannot-preview toast and
        // no viewer.
        download(main, new MockResponse()
                .setHeader("Content-Disposition", "attachment; filename=\"data.xyz\"")
                .setBody("data"));
        assertNull(awaitViewer(main, cannot));
        assertEquals(cannot, ShadowToast.getTextOfLatestToast());

        // no Content-Disposition: the toast comes from the main thread, not OkHttp's;
        // from another host: none of the page's cookies
        ShadowToast.reset();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setBody("%PDF-1.4"));
        webView(main).getDownloadListener().onDownloadStart("http://127.0.0.1:" + server.getPort() + "/f", "ua", null, null, 0);
        AppLauncher.idle();
        // The request still has a Cookie header, but it must be empty.
        assertEquals("", server.takeRequest().getHeader("Cookie"));
        assertNull(awaitViewer(main, cannot));
    }

    @Test
    public void closeHidesThePreviewAndEmptiesTheTempDir() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        // a preview as the X5 core would show it
        Field readerView = LoginCSTCloudActivity.class.getDeclaredField("readerView");
        readerView.setAccessible(true);
        readerView.set(main, new TbsReaderView(main, (actionType, args, result) -> { }));
        View preview = main.findViewById(R.id.filePreview);
        preview.setVisibility(View.VISIBLE);
        // mkdirs returns true only when it creates the directory, so the directory must be absent
        // at the start.
        assertTrue(tempDir.mkdirs());
        Files.write(new File(tempDir, "temp_abcdefghij.pdf").toPath(), new byte[]{1});

        main.findViewById(R.id.filePreviewButton).performClick();
        assertEquals(View.INVISIBLE, preview.getVisibility());
        // The click must empty the temp directory but leave the directory itself in place.
        assertEquals(0, tempDir.list().length);
    }

    @Test
    public void uploadHandsThePickedFileOrNothingToThePage() {
        LoginCSTCloudActivity main = launch().get();
        // One-element arrays let the lambda record what the page callback received.
        Uri[][] received = new Uri[1][];
        boolean[] called = new boolean[1];
        webView(main).getWebChromeClient().onShowFileChooser(view(main), value -> {
            called[0] = true;
            received[0] = value;
        }, null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Variate.RESULT_FILECHOOSER_ANDROID5, picker.requestCode);
        // Intent.createChooser wraps the GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri file = Uri.parse("content://media/external/file/7");
        // A result under an unrelated request code must not reach the page's callback.
        shadowOf(main).callOnActivityResult(Variate.RESULT_UNLOCK_START, Activity.RESULT_OK, new Intent().setData(file));
        assertFalse(called[0]);
        shadowOf(main).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        called[0] = false;
        webView(main).getWebChromeClient().onShowFileChooser(view(main), value -> {
            called[0] = true;
            received[0] = value;
        }, null);
        // A canceled pick with no data must still call the callback, with null.
        shadowOf(main).callOnActivityResult(Variate.RESULT_FILECHOOSER_ANDROID5, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(received[0]);
    }
}
