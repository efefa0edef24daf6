/*
 * Lets web pages upload files. Either file-chooser callback from the web view stores the page's
 * callback and opens a system chooser under its own request code. The owning activity must pass
 * its onActivityResult here so that the stored callback receives the picked URI.
 */
package cn.nortavan.app.newarpoa.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import cn.nortavan.app.newarpoa.utils.Variate;

/**
 * 网页文件上传：打开文件选择器，并把选中的文件交回网页
 */
public class FileChooserWebChromeClient extends WebChromeClient {

    private final Activity activity;
    /**
     * Callback of the older chooser API, which takes a single URI.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback of the chooser API that takes an array of URIs.
     */
    private ValueCallback<Uri[]> uploadMessages;

    public FileChooserWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMessage = uploadMsg;
        startPicker(Variate.RESULT_FILECHOOSER_NORMAL);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        uploadMessages = filePathCallback;
        startPicker(Variate.RESULT_FILECHOOSER_ANDROID5);
        // Returning true tells the web view that the callback will be answered.
        return true;
    }

    private void startPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type may be picked.
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), requestCode);
    }

    /**
     * 把选择的文件交给等待的网页回调，取消时为null；其它请求码不处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled pick or missing data yields null, which still answers the page.
        Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
        if (requestCode == Variate.RESULT_FILECHOOSER_NORMAL && uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            // Cleared so that each callback is answered at most once.
            uploadMessage = null;
        } else if (requestCode == Variate.RESULT_FILECHOOSER_ANDROID5 && uploadMessages != null) {
            uploadMessages.onReceiveValue(result == null ? null : new Uri[]{result});
            uploadMessages = null;
        }
    }
}
