/*
 * Checks the QR scan path that starts from the bridge's scanImageCode. With the camera permission,
 * the main activity opens the capture screen for a result and hands the scanned text to the page
 * callback whose name was passed in. Without it, an explanation dialog comes first and leads to a
 * permission request, and a denial shows a second dialog. openedScan holds the checks on the
 * started intent that both tests share.
 */
package cn.nortavan.app.newarpoa;

import static cn.nortavan.app.newarpoa.AppLauncher.launch;
import static cn.nortavan.app.newarpoa.AppLauncher.webView;
import static cn.nortavan.app.newarpoa.WebShellTest.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.nortavan.app.newarpoa.ui.CaptureActivityAnyOrientation;
import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * The test asserts that the activity requests the camera under this code and sends the
     * permission answers back under the same code.
     */
    private static final int CAMERA_REQUEST = 0x1001;

    private static ShadowActivity.IntentForResult openedScan(LoginCSTCloudActivity main) {
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scan must be started with IntentIntegrator's request code and aimed at
        // CaptureActivityAnyOrientation, limited to the QR_CODE format.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
        return scan;
    }

    @Test
    public void scannedTextGoesToThePageCallback() throws Exception {
        // Granting the permission before launch lets scanImageCode open the scanner at once, with
        // no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginCSTCloudActivity main = launch().get();
        bridge(main, "scanImageCode", "cb");
        ShadowActivity.IntentForResult scan = openedScan(main);
        // Building the capture screen from the same intent shows it accepts the intent and stays
        // open.
        Activity capture = Robolectric.buildActivity(CaptureActivityAnyOrientation.class, scan.intent).setup().get();
        assertFalse(capture.isFinishing());

        String loaded = webView(main).getLastLoadedUrl();
        // A cancelled result leaves the last loaded URL as it was, so no callback runs.
        shadowOf(main).callOnActivityResult(scan.requestCode, Activity.RESULT_CANCELED, new Intent());
        assertEquals(loaded, webView(main).getLastLoadedUrl());

        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, "say \"hi\"\\")
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(main).callOnActivityResult(scan.requestCode, Activity.RESULT_OK, result);
        // Each double quote becomes backslash-quote and the trailing backslash is doubled before
        // the text is placed in cb("...").
        assertEquals("javascript:cb(\"say \\\"hi\\\"\\\\\");", webView(main).getLastLoadedUrl());
    }

    @Test
    public void scanAsksForTheCameraFirst() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        bridge(main, "scanImageCode", "cb");
        // Without the permission, the bridge call only shows an explanation dialog. Its positive
        // button leads to the actual permission request.
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(CAMERA_REQUEST, shadowOf(main).getLastRequestedPermission().requestCode);

        // A denial shows a new dialog, distinct from the explanation. A later grant under the same
        // code opens the scanner.
        main.onRequestPermissionsResult(CAMERA_REQUEST, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed != reason && failed.isShowing());

        main.onRequestPermissionsResult(CAMERA_REQUEST, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        openedScan(main);
    }
}
