/*
 * Holds one event's id, time, duration and params as strings and turns them into one JSON object;
 * toString gives that JSON as text, which VivoDataReport stores as the row's task.
 */
package com.vivo.analytics.single;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One single event: its id ("<event>|<appId>", such as "00185|068"), its time in ms, its duration
 * and its params, sent as one JSON object.
 */
public class SingleEvent {
    private final String eventId;
    private final String time;
    private final String duration;
    private final Map<String, String> params;

    public SingleEvent(String eventId, String time, String duration, Map<String, String> params) {
        this.eventId = eventId;
        this.time = time;
        this.duration = duration;
        // Copied so trimming forbidden params never changes the caller's map; a null map becomes
        // an empty one.
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    public String getEventId() {
        return eventId;
    }

    /** The event's own copy, which the report rules may trim. */
    public Map<String, String> getParams() {
        return params;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", eventId);
            json.put("time", time);
            json.put("duration", duration);
            // Params go out as a nested object, so an event with no params gives "params":{}.
            json.put("params", new JSONObject(params));
        } catch (JSONException e) {
            // the values are plain strings
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
