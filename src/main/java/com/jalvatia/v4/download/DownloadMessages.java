/*
 * Chooses one of two parallel message tables, Chinese or English, once when the class is first
 * loaded, and copies its entries into public static fields that download code reads directly. The
 * choice compares the default locale's display language with the display name of Locale.CHINESE,
 * and any other language falls back to English. Both arrays must keep the same length and order
 * because the fields are filled by fixed index.
 */
package com.jalvatia.v4.download;

import java.util.Locale;

public final class DownloadMessages {

    /**
     * Index order is the contract: each index feeds one field in initMessages, and chineseMessages
     * must use the same order.
     */
    static final String[] englishMessages = {
        "Preparing to download.",
        "Download in progress.",
        "Download complete.",
        "Error happens while downloading.",
        "Please wait, will download soon.",
        "Downloading the file now.",
        "Network unavailable, will auto resume after recovery.",
        "Android Market",
        "SDCard not available, operation canceled.",
        "SDCard is almost full, pls clean up SDCard at first.",
        "Download error, file not exist in server.",
        "File System IO error",
        "Begin download"
    };
    
    static final String[] chineseMessages = {
        "正在准备下载",
        "正在下载",
        "下载成功",
        "下载失败" ,
        "您的应用开始下载，稍后将提示您安装！",
        "您的应用正在下载，请稍等",
        "当前网络不可用， 网络恢复后会自动恢复下载",
        "安卓商店",
        "SD卡不存在， 请稍后再试.",
        "SD卡空间不足， 请释放些空间后再试.",
        "下载失败：该文件在服务器不存在.",
        "文件IO错误",
        "开始下载"
    };
    /**
     * Only the language check in initMessages uses this value.
     */
    private static String languageName;
    public static String preparingMessage;
    public static String downloadingMessage;
    public static String completeMessage;
    public static String failedMessage;
    public static String willDownloadMessage;
    public static String downloadingNowMessage;
    public static String networkUnavailableMessage;
    public static String marketNameMessage;
    public static String sdCardUnavailableMessage;
    public static String sdCardFullMessage;
    public static String fileNotFoundMessage;
    public static String ioErrorMessage;
    public static String beginDownloadMessage;

    static {
        // Runs once, on first use of the class, so a later change of the default locale does not
        // refresh these fields.
        initMessages();
    }

    private static void initMessages() {
        languageName = Locale.getDefault().getDisplayLanguage();

        // Both names are rendered in the same default locale, so a Chinese default locale matches
        // here. startsWith also accepts a longer display name that begins with it.
        if (languageName.startsWith(Locale.CHINESE.getDisplayName())) {
            preparingMessage = chineseMessages[0];
            downloadingMessage = chineseMessages[1];
            completeMessage = chineseMessages[2];
            failedMessage = chineseMessages[3];
            willDownloadMessage = chineseMessages[4];
            downloadingNowMessage = chineseMessages[5];
            networkUnavailableMessage = chineseMessages[6];
            marketNameMessage = chineseMessages[7];
            sdCardUnavailableMessage = chineseMessages[8];
            sdCardFullMessage = chineseMessages[9];
            fileNotFoundMessage = chineseMessages[10];
            ioErrorMessage = chineseMessages[11];
            beginDownloadMessage = chineseMessages[12];
        } else {
            // Every non-matching language, not just English, gets the English table.
            preparingMessage = englishMessages[0];
            downloadingMessage = englishMessages[1];
            completeMessage = englishMessages[2];
            failedMessage = englishMessages[3];
            willDownloadMessage = englishMessages[4];
            downloadingNowMessage = englishMessages[5];
            networkUnavailableMessage = englishMessages[6];
            marketNameMessage = englishMessages[7];
            sdCardUnavailableMessage = englishMessages[8];
            sdCardFullMessage = englishMessages[9];
            fileNotFoundMessage = englishMessages[10];
            ioErrorMessage = englishMessages[11];
            beginDownloadMessage = englishMessages[12];
        }
    }
}
