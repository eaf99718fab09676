/*
 * Holds a request's answer text and the sent body size; the one-argument constructor records a
 * size of zero.
 */
package com.vivo.analytics.http;

/** The server's answer and the size of the body sent, when it went over a metered network. */
public class SuccessResult {
    private final String response;
    /**
     * An int here, widened to long when HttpClient passes it to onDataLoadSucceeded.
     */
    private final int bytes;

    public SuccessResult(String response) {
        this(response, 0);
    }

    public SuccessResult(String response, int bytes) {
        this.response = response;
        this.bytes = bytes;
    }

    public String getResponse() {
        return response;
    }

    /** 0 on Wi-Fi. */
    public int getBytes() {
        return bytes;
    }
}
