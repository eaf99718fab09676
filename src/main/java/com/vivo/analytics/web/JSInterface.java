package com.vivo.analytics.web;

/** What a web page reaches as window.reportCommand. */
public interface JSInterface {
    /** Runs the command named funcName ("foo" runs FooCommand) with its JSON parameters. */
    void invokeLocal(String funcName, String parameters);

    /** The event data, compressed and/or encrypted as asked, in Base64; "" on failure. */
    String processEvent(String data, int eventType, boolean compress, boolean encrypt, String extras);
}
