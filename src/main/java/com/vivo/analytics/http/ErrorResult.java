/*
 * Wraps a request error code and maps the known codes to a fixed message.
 */
package com.vivo.analytics.http;

/** A failed request: 0 no network, Wi-Fi only or no answer; 3 encryption failed; -1 bad data. */
public class ErrorResult {
    private final int code;

    public ErrorResult(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        switch (code) {
            case 0:
                return "no network or no answer";
            case 3:
                return "encryption failed";
            case -1:
                return "the data could not be prepared";
            default:
                // Any other code is shown as its number, so 7 reads "error 7".
                return "error " + code;
        }
    }
}
