/*
 * A trace event fixes its time when it is created and builds its JSON from id, category, time and
 * params when it carries no stored text. The no-argument constructor, used by TraceFactory, leaves
 * the fields unset.
 */
package com.vivo.analytics.trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A trace event (type 2): its id, category and params, timed when it is created. */
public class TraceEvent extends TraceData {
    public static final int TYPE = 2;
    private String eventId;
    private int categoryId;
    private Map<String, String> params;

    /** A row read back from the trace table. */
    TraceEvent() {
    }

    public TraceEvent(String eventId, int categoryId, Map<String, String> params) {
        this.eventId = eventId;
        this.categoryId = categoryId;
        // Copied so trimmed params never touch the caller's map; a null map becomes an empty one.
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        setTime(System.currentTimeMillis());
    }

    @Override
    public int getType() {
        return TYPE;
    }

    public String getEventId() {
        return eventId;
    }

    /** The event's own copy, which the report rules may trim. */
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected String buildData(String model) {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", eventId);
            json.put("categoryId", categoryId);
            // Time goes out as a string of ms, so an event created at ms 1000 carries
            // "time":"1000".
            json.put("time", String.valueOf(getTime()));
            json.put("params", new JSONObject(params));
        } catch (JSONException e) {
            // the values are plain strings
        }
        return json.toString();
    }
}
