/*
 * Holds the code, message and success flag filled from the reply, which callers read through
 * getters only.
 */
package io.vv.wallet.uni.model;

/**
 * The log upload server's JSON answer, as Gson reads it.
 */
public class BasicResponse {
    private int code;
    private String message;
    private boolean success;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
