package com.brinovik.app.android.modification.models.DeleteGroup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The payload of DeleteGroup. id is the deleted room's id (groupdelete); type is "addAdmin" or
 * "removeAdmin" (setIsAdmin).
 */
public class DeleteGroupData implements Serializable {

    @SerializedName(value = "_id", alternate = {"id"})
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("type")
    private String type;
    @SerializedName("group_id")
    private String groupId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }
}
