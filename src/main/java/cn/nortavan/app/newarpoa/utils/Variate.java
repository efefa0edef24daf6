/*
 * Holds app-wide request and result codes, key names for stored settings and login data, and
 * static fields that are not final, so any code in the process can reassign them, including a held
 * password and token.
 */
package cn.nortavan.app.newarpoa.utils;

public class Variate {

    /**
     * The four public request codes run from 0x110 to 0x113, so these requests each get a distinct
     * code when their results come back.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 0x110;
    /**
     * 打开文件管理器,获取文件路径选择 requestCode
     */
    public static final int REQUEST_FILE_PICKER = 0x111;
    public static final int REQUEST_CODE_PICK_PHOTO = 0x112;
    public static final int REQUEST_CODE_PREVIEW_PHOTO = 0x113;
    private static final int REQUEST_CODE_PERMISSION = 0x110;

    //密码暂存
    public static String PASSWORD = null;

    public static String CONFIG_FILE_DIR = ".newarpoa";
    public static String CONFIG_AESKEY = "NEWARPOA";
    public static String CONFIG_USERNAME = "U";
    public static String CONFIG_PASSWORD = "P";
    public static String CONFIG_GESTURE = "G";
    public static String
            SP_UID = "SP_UID",
            KEY_ID = "KEY_ID",
            KEY_PSWD = "KEY_PSWD",
            KEY_MW = "KEY_MW",
            KEY_UID = "KEY_UID",
            KEY_PWD = "_PWD",
            KEY_TOKEN = "_TOKEN";
    /**
     * Starts null and stays null until other code assigns a token, so readers must handle null.
     */
    public static String VAL_TOKEN = null;
    public static String ALOGRITHM = "AES";

    //手势密码相关
    public static String
            GESTURE_CODE="GESTURE_CODE",
            LOGIN_GESTURE="LOGIN_GESTURE",
            LOGIN_USERNAME="LOGIN_USERNAME",
            LOGIN_PASSWORD="LOGIN_PASSWORD",
            SAVED_USERNAME="SAVED_USERNAME",
            SAVED_PASSWORD="SAVED_PASSWORD";

    /**
     * Result codes run consecutively from 1000 to 1004; only this start value is not final.
     */
    public static int RESULT_UNLOCK_START=1000;
    public final static int RESULT_UNLOCK_SUCCESS = 1001;
    public final static int RESULT_UNLOCK_FAILURE = 1002;

    public static final int RESULT_FILECHOOSER_NORMAL =1003;
    public static final int RESULT_FILECHOOSER_ANDROID5 =1004;



}
