/*
 * Shared validation flags; volatile because KeyValidator writes them on its own thread.
 */
package com.norralin.naturelib;

import android.content.Context;

import com.norralin.http.HttpClient;

final class ValidationState extends AppSignature {
    protected HttpClient httpClient = new HttpClient();
    protected volatile boolean responded = false;
    protected volatile boolean valid = false;
    protected volatile boolean failed = false;

    public ValidationState(Context context) {
        super(context);
    }

    public final int getStatusCode() {
        // failed wins, even with valid set; otherwise unanswered gives 8, then valid 2 and invalid
        // 1.
        if (this.failed) {
            return 4;
        } else if (!this.responded) {
            return 8;
        } else
            return this.valid ? 2 : 1;
    }
}
