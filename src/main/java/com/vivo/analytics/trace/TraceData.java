/*
 * Keeps a trace node's row fields and its JSON; getData returns the text given to setData when
 * there is one and otherwise builds it from the subclass's fields, so a node that carries stored
 * text is sent exactly as stored.
 */
package com.vivo.analytics.trace;

import java.util.List;

/**
 * A node of a trace tree as the trace table stores it: its JSON data, creation time, parent row
 * and type. A node read back from the table carries its stored data.
 */
public abstract class TraceData {
    private int id;
    /**
     * -1 means no parent, matching the column's default for a root node.
     */
    private int parentId = -1;
    private long time = -1;
    private int originType;
    private String data;

    /** 1 for a root (session) node, 2 for an event. */
    public abstract int getType();

    /** The node's JSON when nothing was read from the table; model is the app id. */
    protected abstract String buildData(String model);

    public final String getData(String model) {
        return data != null ? data : buildData(model);
    }

    public final void setData(String data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getParentId() {
        return parentId;
    }

    public final void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /** -1 until set. */
    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final int getOriginType() {
        return originType;
    }

    public final void setOriginType(int originType) {
        this.originType = originType;
    }

    /** The child nodes, or null for a leaf. */
    public List<TraceData> getChildTrace() {
        return null;
    }
}
