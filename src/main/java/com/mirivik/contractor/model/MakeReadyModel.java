/*
 * Describes a make-ready record for the xUtils database mapping that groups folders under a root
 * identified by rootId and rootName. Its propertySubmissionId is a String under the same name as
 * PropertyModel's key, and FolderModel carries an int makeReadyId of the same type as this
 * record's id. The folders list is @Transient, so it is never stored and must be attached by
 * callers after loading.
 */
package com.mirivik.contractor.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.List;

public class MakeReadyModel implements Serializable {
    /**
     * Int primary key stored in column id.
     */
    @Id(column = "id")
    private int makeReadyId;
    /**
     * rootId and rootName are set and read independently; nothing here checks that they belong
     * together.
     */
    @Column(column = "rootId")
    private String rootId;
    @Column(column = "rootName")
    private String rootName;
    @Column(column = "is_temp")
    private boolean temp;
    /**
     * The is_repeat and repeat_id columns have the same names and types as the pair on
     * FolderModel.
     */
    @Column(column = "is_repeat")
    private boolean repeat;
    @Column(column = "repeat_id")
    private int repeatId;
    @Column(column = "propertySubmissionId")
    private String propertySubmissionId;
    @Column(column = "user_email")
    private String userEmail;
    /**
     * In-memory list of child folders; not persisted, and null until setFolders is called.
     */
    @Transient
    private List<FolderModel> folders;

    public int getMakeReadyId() {
        return makeReadyId;
    }

    public void setMakeReadyId(int makeReadyId) {
        this.makeReadyId = makeReadyId;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public void setFolders(List<FolderModel> folders) {
        this.folders = folders;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRepeatId(int repeatId) {
        this.repeatId = repeatId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getRootId() {
        return rootId;
    }

    public void setPropertySubmissionId(String propertySubmissionId) {
        this.propertySubmissionId = propertySubmissionId;
    }

    public List<FolderModel> getFolders() {
        return folders;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getPropertySubmissionId() {
        return propertySubmissionId;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public int getRepeatId() {
        return repeatId;
    }
}
