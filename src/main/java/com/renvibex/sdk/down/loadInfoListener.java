/*
 * Callback interface for a load: a start signal, integer progress updates, and then either finish
 * with an MD5 file path and orientation or failure with a numeric reason and file path.
 */
package com.renvibex.sdk.down;

public interface loadInfoListener {

    /**
     * Distinct integer codes from 101 through 107, one for each named failure kind.
     */
    int CODE_FILENOTFOUND_EXCEPTION = 101;
    int CODE_SETLENGTH_EXCEPTION = 102;
    int CODE_FILE_LENGTH_EXCEPTION = 103;
    int CODE_URL_PARSED_EXCEPTION = 104;
    int CODE_FILEPATH_NULL_EXCEPTION = 105;
    int CODE_FILEPATH_ERROR_EXCEPTION = 106;
    int CODE_MD5_ERROR_EXCEPTION = 107;

    void onloadInfoStart();

    void onLoadInfoProgress(int progress);

    void onLoadInfoFinish(String md5Filepath, int orientation);

    void onLoadInfoFail(int reason, String filePath);
}
