/*
 * Describes one photo record for the xUtils database mapping, with every field except checked
 * stored in the column named by its annotation. A record carries its place in the data
 * (propertySubmissionId, folderId, location and room ids and names), where the file is (localPath
 * on the device and an imageUrl string), latitude and longitude, and state flags. The two
 * convenience constructors fill only the path and optionally the coordinates, leaving every other
 * field at its Java default for callers to set before saving.
 */
package com.mirivik.contractor.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

public class ImageModel implements Serializable {

    /**
     * There is no setImageId, so this id cannot be assigned through an accessor and stays 0 on a
     * newly built object.
     */
    @Id(column = "id")
    private int imageId;
    @Column(column = "image_name")
    private String imageName;
    @Column(column = "propertySubmissionId")
    private String propertySubmissionId;
    @Column(column = "locationName")
    private String locationName;
    @Column(column = "locationId")
    private String locationId;
    @Column(column = "roomName")
    private String roomName;
    @Column(column = "roomId")
    private String roomId;
    /**
     * Creation time is a String, so any ordering or comparison is textual and depends on the
     * format the caller writes.
     */
    @Column(column = "createTime")
    private String createTime;
    @Column(column = "documentId")
    private String documentId;
    @Column(column = "comment")
    private String comment;
    @Column(column = "is_done")
    private boolean done;
    @Column(column = "is_deleted")
    private boolean deleted;
    @Column(column = "is_updated")
    private boolean updated;
    @Column(column = "thumb")
    private int thumb;
    @Column(column = "image_url")
    private String imageUrl;
    @Column(column = "folderId")
    private int folderId;
    @Column(column = "is_temp")
    private boolean temp;
    @Column(column = "user_email")
    private String userEmail;
    /**
     * Device file path in column image_local_path; both path constructors set this field.
     */
    @Column(column = "image_local_path")
    private String localPath;
    /**
     * Latitude and longitude go to columns latValue and lngValue; as primitives they read 0.0 when
     * never set, which cannot be told apart from a real zero coordinate.
     */
    @Column(column = "latValue")
    private double latitude;
    @Column(column = "lngValue")
    private double longitude;
    /**
     * Stored in column image_size; it reads 0 until setImageSize is called.
     */
    @Column(column = "image_size")
    private long imageSize;
    @Transient
    private boolean checked;

    /**
     * Declaring the other constructors removes Java's implicit default one, so this no-argument
     * form keeps plain construction available.
     */
    public ImageModel() {
    }

    /**
     * Builds a record for a captured file and its position; for example new ImageModel(path, 51.5,
     * -0.12) sets localPath, latitude 51.5 and longitude -0.12, while every other field keeps its
     * default.
     */
    public ImageModel(String path, double lat, double lng) {
        this.localPath = path;
        this.latitude = lat;
        this.longitude = lng;
    }

    /**
     * Path-only form: latitude and longitude stay at 0.0.
     */
    public ImageModel(String path) {
        this.localPath = path;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setThumb(int thumb) {
        this.thumb = thumb;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Boolean accessors use the get prefix (getDone, getUpdated, getChecked), so name-based
     * lookups must use those names.
     */
    public boolean getDone() {
        return done;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public String getImageName() {
        return imageName;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getImageSize() {
        return imageSize;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getImageId() {
        return imageId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPropertySubmissionId(String propertySubmissionId) {
        this.propertySubmissionId = propertySubmissionId;
    }

    public String getComment() {
        return comment;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean getUpdated() {
        return updated;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getThumb() {
        return thumb;
    }

    public boolean getChecked() {
        return checked;
    }
}
