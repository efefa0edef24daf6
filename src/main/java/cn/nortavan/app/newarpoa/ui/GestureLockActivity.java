/*
 * Screen for setting the gesture password. The pad reports each drawing to onPattern, and the
 * first drawing is held in firstPattern. A second, identical drawing is saved through SpUtils
 * under Variate.LOGIN_GESTURE, and then the screen closes.
 */
package cn.nortavan.app.newarpoa.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import cn.nortavan.app.newarpoa.R;
import cn.nortavan.app.newarpoa.utils.SpUtils;
import cn.nortavan.app.newarpoa.utils.Variate;

/**
 * 设置手势密码：两次绘制一致后保存
 */
public class GestureLockActivity extends AppCompatActivity implements GesturePadView.OnPatternListener {

    /**
     * Protected so that GestureUnLockActivity can show its own messages.
     */
    protected TextView gestureMessage;
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        // The caller may pass a title; without one, the default title stays.
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        gestureMessage = findViewById(R.id.gestureMessage);
        ((GesturePadView) findViewById(R.id.gesturePad)).setOnPatternListener(this);
    }

    @Override
    public void onPattern(String pattern) {
        if (firstPattern == null) {
            firstPattern = pattern;
            gestureMessage.setText(R.string.gesture_draw_again);
        } else if (firstPattern.equals(pattern)) {
            SpUtils.getInstance().putString(Variate.LOGIN_GESTURE, pattern);
            finish();
        } else {
            // A mismatch discards the first drawing, so the next drawing starts a new pair.
            firstPattern = null;
            gestureMessage.setText(R.string.gesture_mismatch);
        }
    }
}
