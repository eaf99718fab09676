/*
 * Declares the one call that sends a report body with its parameters to a URL for an app id.
 */
package com.vivo.analytics.http;

import java.util.Map;

/** Sends one report request; the map's "data" is the body, the other entries its parameters. */
public interface ReportTransport {
    void sendReport(String appId, String url, Map<String, String> data, int flags, boolean forceWifi);
}
