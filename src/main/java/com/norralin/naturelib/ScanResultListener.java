package com.norralin.naturelib;

/**
 * Callback for listening radio signal result.
 *
 */
interface ScanResultListener {

    /**
     * A scan result is returned, you can do anything on the result data.
     *
     * @param macs         mac set data, maybe is a long stream or empty
     * @param macSetLength mac set data length, maybe equals macs.length
     * @param data         others data
     * @param dataSize     number of entries in data
     * @param type         wifi ibeacon blooutooth and so on
     */
    void onScanResult(byte[] macs, int macSetLength, byte[] data, int dataSize, int type);
}
