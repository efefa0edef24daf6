/*
 * Callback for download progress: bytes read so far, total length, and whether reading has ended.
 */
package cn.nortavan.app.newarpoa.service;

/**
 * 下载进度监听
 */
public interface ProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
