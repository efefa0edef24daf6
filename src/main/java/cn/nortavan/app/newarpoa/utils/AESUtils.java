/*
 * Encrypts and decrypts text with one shared AES key. setKey derives the key. encode and decode
 * convert between UTF-8 text and Base64, and both run through doFinal, which rejects a missing key
 * or missing text.
 */
package cn.nortavan.app.newarpoa.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.nortavan.app.newarpoa.exception.AppException;

/**
 * AES加解密，密钥由setKey的文本生成，密文为Base64文本
 */
public class AESUtils {

    /**
     * Shared by all callers; it stays null until setKey succeeds.
     */
    private static SecretKeySpec key;

    /**
     * 设置密钥文本，不抛出异常；null表示没有密钥
     */
    public static void setKey(String keyText) {
        if (keyText == null) {
            key = null;
            return;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            // The key is the first 16 of the 32 SHA-256 bytes, which makes an AES-128 key; the
            // same text always gives the same key.
            key = new SecretKeySpec(digest, 0, 16, ArpConstant.ALOGRITHEM_AES);
        } catch (Exception e) {
            key = null;
        }
    }

    public static String encode(String text) throws AppException {
        // A null text becomes null bytes, so doFinal reports it as an AppException.
        byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decode(String text) throws AppException {
        try {
            byte[] decrypted = doFinal(Cipher.DECRYPT_MODE, text == null ? null : Base64.decode(text, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new AppException("密文格式错误", e);
        }
    }

    private static byte[] doFinal(int mode, byte[] data) throws AppException {
        if (key == null) {
            throw new AppException("没有设置密钥");
        }
        if (data == null) {
            throw new AppException("没有要处理的文本");
        }
        try {
            // A new Cipher is made on each call, so calls share no cipher state.
            Cipher cipher = Cipher.getInstance(ArpConstant.ALOGRITHEM_AES);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AppException("AES处理失败", e);
        }
    }
}
