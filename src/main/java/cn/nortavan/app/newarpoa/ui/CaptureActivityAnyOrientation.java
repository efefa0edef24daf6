package cn.nortavan.app.newarpoa.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 二维码扫描页，不锁定屏幕方向（清单中为 fullSensor）
 */
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
