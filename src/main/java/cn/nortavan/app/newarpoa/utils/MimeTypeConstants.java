/*
 * Maps a Content-Type header to a file extension through the table in MimeUtil.
 */
package cn.nortavan.app.newarpoa.utils;

import java.util.Locale;

public class MimeTypeConstants {

    /**
     * 响应头Content-Type对应的文件扩展名（不含点），未知类型为null
     */
    public static String getFileType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Parameters are dropped and case is ignored: "Text/HTML; charset=UTF-8" becomes
        // "text/html", and its first row gives "html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String[] match : MimeUtil.MATCH_ARRAY) {
            if (match[1].equals(type)) {
                return match[0].substring(1);
            }
        }
        return null;
    }
}
