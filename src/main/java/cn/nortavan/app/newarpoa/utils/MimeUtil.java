/*
 * Table of pairs, each an extension with its leading dot and a MIME type; MimeTypeConstants
 * searches it by type and takes the first matching row.
 */
package cn.nortavan.app.newarpoa.utils;

/**
 * 文件扩展名与MIME类型对照表，同一类型的第一行为其常用扩展名
 */
public class MimeUtil {

    /**
     * Row order matters. text/plain, text/html and image/jpeg each have two rows, and lookup by
     * type returns the first, so txt, html and jpg win over log, htm and jpeg. Extensions keep
     * their dot, which MimeTypeConstants removes with substring(1).
     */
    public static final String[][] MATCH_ARRAY = {
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".pdf", "application/pdf"},
            {".wps", "application/vnd.ms-works"},
            {".rtf", "application/rtf"},
            {".txt", "text/plain"},
            {".log", "text/plain"},
            {".csv", "text/csv"},
            {".html", "text/html"},
            {".htm", "text/html"},
            {".xml", "text/xml"},
            {".jpg", "image/jpeg"},
            {".jpeg", "image/jpeg"},
            {".png", "image/png"},
            {".gif", "image/gif"},
            {".bmp", "image/bmp"},
            {".mp3", "audio/mpeg"},
            {".wav", "audio/x-wav"},
            {".amr", "audio/amr"},
            {".mp4", "video/mp4"},
            {".3gp", "video/3gpp"},
            {".avi", "video/x-msvideo"},
            {".zip", "application/zip"},
            {".rar", "application/x-rar-compressed"},
            {".7z", "application/x-7z-compressed"},
            {".gz", "application/gzip"},
            {".tar", "application/x-tar"},
    };
}
