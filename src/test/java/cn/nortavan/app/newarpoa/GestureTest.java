/*
 * Drives the gesture screens through the main activity's JavaScript bridge and simulated touches.
 * setGesture asks the bridge for the setup screen, draws one pattern twice and expects the screen
 * to finish, after which the pattern can be read from SpUtils under LOGIN_GESTURE. A login saved
 * with saveAndEncrypt is injected into the login page only after the unlock screen returns
 * success, and a failed unlock or a cleared gesture injects nothing further. draw, message and
 * setGesture are shared by the tests here. The last test checks that AESUtils reports every bad
 * decode as AppException.
 */
package cn.nortavan.app.newarpoa;

import static cn.nortavan.app.newarpoa.AppLauncher.launch;
import static cn.nortavan.app.newarpoa.AppLauncher.webView;
import static cn.nortavan.app.newarpoa.WebShellTest.LOGIN_PAGE;
import static cn.nortavan.app.newarpoa.WebShellTest.bridge;
import static cn.nortavan.app.newarpoa.WebShellTest.pageFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.nortavan.app.newarpoa.exception.AppException;
import cn.nortavan.app.newarpoa.ui.GestureLockActivity;
import cn.nortavan.app.newarpoa.ui.GestureUnLockActivity;
import cn.nortavan.app.newarpoa.ui.LoginCSTCloudActivity;
import cn.nortavan.app.newarpoa.utils.AESUtils;
import cn.nortavan.app.newarpoa.utils.SpUtils;
import cn.nortavan.app.newarpoa.utils.Variate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShellTest.TitledWebView.class)
public class GestureTest {

    /** Draws through the pad's cells (0 to 8, row by row) with one finger. */
    static void draw(Activity activity, String cells) {
        // The pad's current size is read for every point, so the pad must already be laid out when
        // draw runs.
        View pad = activity.findViewById(R.id.gesturePad);
        // One timestamp serves as both down time and event time for every event of the stroke.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Callers here pass only digits, so each cell is 0 to 8 and stays inside the grid.
            int cell = cells.charAt(i) - '0';
            // Column is cell % 3 and row is cell / 3, and each point is the cell's centre. Cell 5
            // gives column 2 and row 1, so x = width * 2.5 / 3 and y = height * 1.5 / 3.
            float x = pad.getWidth() * (cell % 3 + 0.5f) / 3;
            float y = pad.getHeight() * (cell / 3 + 0.5f) / 3;
            // The first cell opens the stroke with ACTION_DOWN and every later cell continues it
            // with ACTION_MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            // The UP goes to the last cell's centre right after its MOVE, or after its DOWN for a
            // one-cell pattern, which ends the stroke there.
            if (i == cells.length() - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Reads the prompt the gesture screens show, which the tests compare with string resources to
     * tell which step a screen has reached.
     */
    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.gestureMessage)).getText().toString();
    }

    /**
     * The first draw must bring the draw-again prompt and the identical second draw must finish
     * the screen, so callers can count on the gesture being stored afterwards.
     */
    static void setGesture(LoginCSTCloudActivity main, String cells) throws Exception {
        bridge(main, "handleSecret");
        // handleSecret starts GestureLockActivity with a plain start, not one for a result, so the
        // screen is built from the next started intent.
        GestureLockActivity lock = AppLauncher.start(shadowOf(main).getNextStartedActivity());
        assertEquals("设置手势密码", lock.getTitle().toString());
        draw(lock, cells);
        assertEquals(lock.getString(R.string.gesture_draw_again), message(lock));
        draw(lock, cells);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void savedLoginIsFilledInAfterTheGestureUnlocks() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        // The password contains a double quote so that the final script check can show how it is
        // escaped.
        bridge(main, "saveAndEncrypt", "user@mail.example", "pa\"ss");
        // Saving a login creates the config directory on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), Variate.CONFIG_FILE_DIR).isDirectory());
        setGesture(main, "03678");

        // With a gesture stored, finishing the login page titled 登录 makes the main activity start
        // the unlock screen for a result.
        pageFinished(main, LOGIN_PAGE, "登录");
        ShadowActivity.IntentForResult unlockIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Variate.RESULT_UNLOCK_START, unlockIntent.requestCode);
        GestureUnLockActivity unlock = AppLauncher.start(unlockIntent.intent);
        // A three-cell prefix of the stored pattern is rejected with the wrong-gesture prompt and
        // the screen stays open, so a partial match does not unlock.
        draw(unlock, "036");
        assertEquals(unlock.getString(R.string.gesture_wrong), message(unlock));
        assertFalse(unlock.isFinishing());
        draw(unlock, "03678");
        assertTrue(unlock.isFinishing());
        assertEquals(Variate.RESULT_UNLOCK_SUCCESS, shadowOf(unlock).getResultCode());

        // Robolectric does not route the result back by itself. receiveResult hands the unlock
        // screen's code and intent to the main activity, and idle runs whatever it posts.
        shadowOf(main).receiveResult(unlockIntent.intent, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        AppLauncher.idle();
        // The saved login comes back unchanged, and the quote in the password is escaped with a
        // backslash inside the JavaScript string literal.
        assertEquals("javascript:unlockFormLogin(\"user@mail.example\", \"pa\\\"ss\")", webView(main).getLastLoadedUrl());
    }

    @Test
    public void leavingTheUnlockRunsNoLogin() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        bridge(main, "saveAndEncrypt", "user@mail.example", "secret");
        setGesture(main, "012");
        pageFinished(main, LOGIN_PAGE, "登录");
        // The script loaded when the page finishes is remembered, so the end of the test can show
        // that a failed unlock loads nothing after it.
        String loginScript = webView(main).getLastLoadedUrl();
        ShadowActivity.IntentForResult unlockIntent = shadowOf(main).getNextStartedActivityForResult();
        GestureUnLockActivity unlock = AppLauncher.start(unlockIntent.intent);

        // Back ends the unlock screen with RESULT_UNLOCK_FAILURE instead of success.
        unlock.onBackPressed();
        assertTrue(unlock.isFinishing());
        assertEquals(Variate.RESULT_UNLOCK_FAILURE, shadowOf(unlock).getResultCode());
        shadowOf(main).receiveResult(unlockIntent.intent, Variate.RESULT_UNLOCK_FAILURE, null);
        AppLauncher.idle();
        assertEquals(loginScript, webView(main).getLastLoadedUrl());
    }

    @Test
    public void differentPatternsStoreNothingAndStartOver() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        bridge(main, "handleSecret");
        GestureLockActivity lock = AppLauncher.start(shadowOf(main).getNextStartedActivity());
        // Two different patterns in a row bring the mismatch prompt, keep the screen open and
        // store nothing.
        draw(lock, "0124");
        draw(lock, "0125");
        assertEquals(lock.getString(R.string.gesture_mismatch), message(lock));
        assertFalse(lock.isFinishing());
        assertNull(SpUtils.getInstance().getString(Variate.LOGIN_GESTURE));

        // After a mismatch the screen starts over: this draw counts as a new first pattern, and
        // the following identical draw is the one that gets stored.
        draw(lock, "0125");
        assertFalse(lock.isFinishing());
        draw(lock, "0125");
        assertEquals("0125", SpUtils.getInstance().getString(Variate.LOGIN_GESTURE));
    }

    @Test
    public void clearGestureForgetsTheGestureAndTheLogin() throws Exception {
        LoginCSTCloudActivity main = launch().get();
        bridge(main, "saveAndEncrypt", "user@mail.example", "secret");
        setGesture(main, "246");

        // clearGesture removes the gesture and the saved user name and password together, so the
        // next login page starts no unlock screen.
        bridge(main, "clearGesture");
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertNull(SpUtils.getInstance().getString(Variate.LOGIN_GESTURE));
        assertNull(SpUtils.getInstance().getString(Variate.LOGIN_USERNAME));
        assertNull(SpUtils.getInstance().getString(Variate.LOGIN_PASSWORD));
        pageFinished(main, LOGIN_PAGE, "登录");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aesRefusesAWrongKeyBadTextAndNoKey() throws Exception {
        // Encoding and decoding round-trip under the same key. Each refusal below must surface as
        // AppException, not as another exception or a wrong string.
        AESUtils.setKey("user@mail.example");
        String encrypted = AESUtils.encode("secret");
        assertEquals("secret", AESUtils.decode(encrypted));

        AESUtils.setKey("other@mail.example");
        assertRefused(encrypted);
        AESUtils.setKey("user@mail.example");
        assertRefused("not base64 !");
        // Dropping four characters keeps the text valid Base64 but removes three bytes of the
        // encoded data, which decode must still refuse.
        assertRefused(encrypted.substring(4));
        // With a null key, decoding an otherwise good text is refused as well.
        AESUtils.setKey(null);
        assertRefused(encrypted);
    }

    /**
     * Passes only when decode throws AppException. A returned value fails the test, and any other
     * exception escapes and fails it too.
     */
    private static void assertRefused(String text) {
        try {
            AESUtils.decode(text);
            fail("decoded " + text);
        } catch (AppException expected) {
        }
    }
}
