/*
 * Stand-in for the Aliyun player SDK: the error codes the project names. The numbers the project's
 * own code gives are kept (0x30010002 STS source null, 0x30010008 encrypt file, 0x3001000D no
 * space); the others are chosen here, in sequence in the order ADownloader lists them.
 */
package com.aliyun.player.bean;

public enum ErrorCode {
    DOWNLOAD_ERROR_NO_DOWNLOAD_ITEM(0x30010001),
    DOWNLOAD_ERROR_STS_SOURCE_NULL(0x30010002),
    DOWNLOAD_ERROR_AUTH_SOURCE_NULL(0x30010003),
    DOWNLOAD_ERROR_AUTH_SOURCE_WRONG(0x30010004),
    DOWNLOAD_ERROR_INVALID_ITEM(0x30010005),
    DOWNLOAD_ERROR_NOT_SUPPORT_FORMAT(0x30010007),
    DOWNLOAD_ERROR_ENCRYPT_FILE_NOT_MATCH(0x30010008),
    DOWNLOAD_ERROR_NOT_SET_SAVE_DIR(0x30010009),
    DOWNLOAD_ERROR_NO_SPACE(0x3001000D);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
