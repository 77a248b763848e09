/*
 * Holds an HTTP status and body for response callbacks; status starts at -1, so isOk is false
 * until setStatus(200) is called.
 */
package com.norralin.naturelib;

public class ApiResponse {
    private int status = -1;
    private String body;

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOk() {
        if (status == 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException carrying errorMessage when expression is false.
     */
    static final void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }
}
