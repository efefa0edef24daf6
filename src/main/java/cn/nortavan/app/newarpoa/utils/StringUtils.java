/*
 * Small string helpers for emptiness, file extensions and substring matching.
 */
package cn.nortavan.app.newarpoa.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 文件扩展名（不含点），没有扩展名时为空串
     */
    public static String getFileType(String path) {
        // Only the last path segment counts: "dir.v2/readme" gives "" and "a/archive.tar.gz" gives
        // "gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * str 是否包含 parts 中的某一个
     */
    public static boolean isStrArrayIn(String[] parts, String str) {
        for (String part : parts) {
            // Plain substring test; an empty parts array gives false.
            if (str.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
