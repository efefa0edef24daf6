/*
 * Unlock screen that reuses the gesture pad of GestureLockActivity. Each drawing is compared with
 * the stored gesture, and only a match sets the success result and closes the screen.
 */
package cn.nortavan.app.newarpoa.ui;

import android.os.Bundle;

import cn.nortavan.app.newarpoa.R;
import cn.nortavan.app.newarpoa.utils.SpUtils;
import cn.nortavan.app.newarpoa.utils.Variate;

/**
 * 手势解锁：绘制正确返回 RESULT_UNLOCK_SUCCESS，未解锁离开返回 RESULT_UNLOCK_FAILURE
 */
public class GestureUnLockActivity extends GestureLockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so that leaving with back reports failure.
        setResult(Variate.RESULT_UNLOCK_FAILURE);
    }

    @Override
    public void onPattern(String pattern) {
        if (pattern.equals(SpUtils.getInstance().getString(Variate.LOGIN_GESTURE))) {
            setResult(Variate.RESULT_UNLOCK_SUCCESS);
            finish();
        } else {
            gestureMessage.setText(R.string.gesture_wrong);
        }
    }
}
