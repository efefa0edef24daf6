/*
 * Holds shared constants: a timeout value, a retry count, the AES algorithm name and a login form
 * key name.
 */
package cn.nortavan.app.newarpoa.utils;

public class ArpConstant {

    /**
     * 超时时间
     */
    public static final int TIMEOUT = 60000;

    /**
     * 错误重新请求次数
     */
    public static final int RETRY_TIMES = 3;

    public static final String ALOGRITHEM_AES = "AES";


    public static final String LOGIN_FORM_USERNAME = "LOGIN_FORM_USERNAME";
}
