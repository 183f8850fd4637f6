/*
 * Describes one property submission for the xUtils database mapping, together with view state kept
 * only in memory. The key is the String propertySubmissionId, and the same name appears as a
 * column on MakeReadyModel and ImageModel. Persisted fields cover the address, deadline and
 * completion dates, an image URL, the owner email, a sync time, a notification flag and a long
 * event id. The @Transient fields hold raw DbModel rows for folders and images plus a status text
 * and load, refresh, failure and expansion flags; none of them are written, so a reloaded object
 * starts with nulls and false.
 */
package com.mirivik.contractor.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.table.DbModel;

import java.io.Serializable;
import java.util.List;

public class PropertyModel implements Serializable {

    /**
     * The primary key is a String, so two saves with the same value address the same row.
     */
    @Id(column = "propertySubmissionId")
    private String propertySubmissionId;
    @Column(column = "propertyAddress")
    private String propertyAddress;

    /**
     * Deadline and completion date are raw Strings, so sorting or comparing them is textual and
     * depends on the stored format.
     */
    @Column(column = "inspectionDeadline")
    private String inspectionDeadline;

    @Column(column = "completionDate")
    private String completionDate;

    @Column(column = "imageUrl")
    private String imageUrl;

    @Column(column = "user_email")
    private String userEmail;

    /**
     * Sync time is also kept as a String and read back exactly as written.
     */
    @Column(column = "syncedTime")
    private String syncedTime;

    /**
     * The is_notify flag and the event_id column are stored side by side; eventId stays 0 until
     * setEventId is called.
     */
    @Column(column = "is_notify")
    private boolean notify;

    @Column(column = "event_id")
    private long eventId;

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Folder and image rows are kept as generic DbModel results rather than FolderModel or
     * ImageModel objects, so readers fetch values by column name; both lists are null until their
     * setters run.
     */
    @Transient
    private List<DbModel> folderRows;

    @Transient
    private List<DbModel> imageRows;

    /**
     * Status text and the flags below are view state only: each reloaded object starts with a null
     * status and every flag false.
     */
    @Transient
    private String status;

    @Transient
    private boolean loaded;

    @Transient
    private boolean refreshing;

    @Transient
    private boolean failed;

    @Transient
    private boolean expanded;

    public String getPropertyAddress() {
        return propertyAddress;
    }

    public void setPropertyAddress(String propertyAddress) {
        this.propertyAddress = propertyAddress;
    }

    public void setFolderRows(List<DbModel> folderRows) {
        this.folderRows = folderRows;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getInspectionDeadline() {
        return inspectionDeadline;
    }

    public void setInspectionDeadline(String inspectionDeadline) {
        this.inspectionDeadline = inspectionDeadline;
    }

    public void setImageRows(List<DbModel> imageRows) {
        this.imageRows = imageRows;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public String getPropertySubmissionId() {
        return propertySubmissionId;
    }

    public void setPropertySubmissionId(String propertySubmissionId) {
        this.propertySubmissionId = propertySubmissionId;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<DbModel> getFolderRows() {
        return folderRows;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public List<DbModel> getImageRows() {
        return imageRows;
    }

    public void setSyncedTime(String syncedTime) {
        this.syncedTime = syncedTime;
    }

    public String getSyncedTime() {
        return syncedTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public boolean getLoaded() {
        return loaded;
    }

    public boolean getRefreshing() {
        return refreshing;
    }

    public boolean getFailed() {
        return failed;
    }

    public boolean getNotify() {
        return notify;
    }

    public long getEventId() {
        return eventId;
    }

    public boolean getExpanded() {
        return expanded;
    }
}
