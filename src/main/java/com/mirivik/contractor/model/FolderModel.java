/*
 * Describes one folder record for the xUtils database mapping: fields marked @Column are stored
 * under the quoted column names, while fields marked @Transient live only in memory.
 * MakeReadyModel holds a list of these folders, and each folder can hold a list of ImageModel
 * objects, so the three form a tree in memory. The int makeReadyId column has the same name and
 * type as MakeReadyModel's id field. Because the class is Serializable and the @Transient fields
 * are not Java transient, the attached images list travels with the object when it is serialized.
 */
package com.mirivik.contractor.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

public class FolderModel implements Serializable {
    /**
     * Primary key lives in the column named id, not folderId, so raw queries and selectors must
     * use id.
     */
    @Id(column = "id")
    private int folderId;
    @Column(column = "showName")
    private String showName;
    @Column(column = "locationName")
    private String locationName;
    @Column(column = "locationId")
    private String locationId;
    @Column(column = "roomName")
    private String roomName;
    @Column(column = "roomId")
    private String roomId;
    /**
     * The field temp maps to column is_temp; repeat, done, deleted and updated also carry the is_
     * prefix, so queries must use the prefixed names.
     */
    @Column(column = "is_temp")
    private boolean temp;
    @Column(column = "is_repeat")
    private boolean repeat;
    @Column(column = "repeat_id")
    private int repeatId;
    /**
     * Nothing in this class fills or checks this link, so it stays at the default 0 until
     * setMakeReadyId is called.
     */
    @Column(column = "makeReadyId")
    private int makeReadyId;
    @Column(column = "comment")
    private String comment;
    @Column(column = "is_done")
    private boolean done;
    @Column(column = "is_deleted")
    private boolean deleted;
    @Column(column = "is_updated")
    private boolean updated;
    /**
     * Owner email is stored per row, under the same user_email column name used by the other
     * persisted models.
     */
    @Column(column = "user_email")
    private String userEmail;
    @Transient
    private boolean selected;
    /**
     * Images are attached by callers, not loaded from this table, so the list is null on a new or
     * reloaded object until setImages runs.
     */
    @Transient
    private List<ImageModel> images;
    /**
     * Kept only in memory; as a long it reads 0 until setUpdateTime is called.
     */
    @Transient
    private long updateTime;

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public String getShowName() {
        return showName;
    }

    public void setMakeReadyId(int makeReadyId) {
        this.makeReadyId = makeReadyId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getMakeReadyId() {
        return makeReadyId;
    }

    public void setRepeatId(int repeatId) {
        this.repeatId = repeatId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<ImageModel> getImages() {
        return images;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Boolean accessors here use the get prefix rather than is, so code that looks them up by name
     * must ask for getRepeat and getSelected.
     */
    public boolean getRepeat() {
        return repeat;
    }

    public int getRepeatId() {
        return repeatId;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public String getComment() {
        return comment;
    }
}
