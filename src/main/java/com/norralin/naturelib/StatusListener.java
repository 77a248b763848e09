package com.norralin.naturelib;

/**
 * Callback for listening status.
 *
 */
interface StatusListener {

    /**
     * Called with a status code.
     *
     * @param type the status type
     */
    void onStatus(int type);
}
