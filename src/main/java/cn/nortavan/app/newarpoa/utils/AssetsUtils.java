/*
 * Helpers for bundled asset text and for the download preview temp directory on external storage.
 */
package cn.nortavan.app.newarpoa.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    /**
     * 读取assets中的文本文件
     */
    public static String getFileText(Context context, String assetPath) {
        // Reads the whole asset into memory in 4 KB chunks and decodes it as UTF-8; read failures
        // become an unchecked IllegalStateException.
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("读取assets文件失败: " + assetPath, e);
        }
    }

    /**
     * 清除下载预览的临时目录 newarptemp
     */
    public static void clearNewarpTempDir() {
        // listFiles gives null when the directory is missing. Only the direct entries are deleted,
        // and failures are ignored.
        File[] files = new File(Environment.getExternalStorageDirectory(), "newarptemp").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
