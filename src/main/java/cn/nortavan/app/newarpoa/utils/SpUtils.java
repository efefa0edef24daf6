/*
 * Key-value settings kept as a Properties file on external storage, behind one shared instance.
 * Every read loads the file again. Every write loads it, changes one key and rewrites the whole
 * file.
 */
package cn.nortavan.app.newarpoa.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 配置存储：保存在外部存储隐藏目录 Variate.CONFIG_FILE_DIR 下的一个文件中，卸载应用后仍保留
 */
public class SpUtils {

    private static final String CONFIG_FILE_NAME = "config.properties";

    private static SpUtils instance;

    public static synchronized SpUtils getInstance() {
        if (instance == null) {
            instance = new SpUtils();
        }
        return instance;
    }

    /**
     * Resolved again on each call from the current external storage directory.
     */
    private static File getConfigFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), Variate.CONFIG_FILE_DIR);
        return new File(dir, CONFIG_FILE_NAME);
    }

    /**
     * 删除配置文件（手势密码和保存的登录信息）
     */
    public static synchronized void delConfigFromSDCard() {
        // Deleting a missing file does nothing; later reads then see no keys.
        getConfigFile().delete();
    }

    public synchronized String getString(String key) {
        return load().getProperty(key);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        // A missing key gives the default; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public synchronized void putString(String key, String value) {
        Properties properties = load();
        // Properties rejects a null value with a NullPointerException.
        properties.setProperty(key, value);
        File file = getConfigFile();
        // Creates the hidden directory on the first save.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("保存配置失败: " + file, e);
        }
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    private Properties load() {
        Properties properties = new Properties();
        File file = getConfigFile();
        // A missing file means empty settings, not an error.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("读取配置失败: " + file, e);
            }
        }
        return properties;
    }
}
