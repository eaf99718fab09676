/*
 * Carries one stored row of the single event table: UploadManager sends getTask as the batch entry
 * and uses getId in idList and to delete the row after a successful send. Time, size and origin
 * have setters but are read only by toString.
 */
package com.vivo.analytics.single;

/** One stored row of the single event table. */
public class SingleTask {
    private int id;
    private String task;
    private String time;
    private int dataSize;
    private int originType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The event as JSON text. */
    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setOriginType(int originType) {
        this.originType = originType;
    }

    @Override
    public String toString() {
        return "SingleTask{id=" + id + ", time=" + time + ", size=" + dataSize + ", origin=" + originType + "}";
    }
}
