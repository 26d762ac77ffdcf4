package com.tencent.ktsdk.common.log.utils.log;

import java.io.File;

/**
 * Sends one log file to a server address.
 */
public interface LogUploadEngine {
    /**
     * Returns true only when the server confirmed the upload; never throws.
     */
    boolean doUpload(File file, String serverAddress);
}
