package com.brinovik.app.android.modification.models.GroupMemberList;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One member of a room. adminStatus 1 is admin; callingStatus "0" means the member cannot be
 * called; userImage is a Parse file name.
 */
public class GroupMember implements Serializable {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("user_image")
    private String userImage;
    @SerializedName("admin_status")
    private int adminStatus;
    @SerializedName("calling_status")
    private String callingStatus;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserImage() {
        return userImage;
    }

    public int getAdminStatus() {
        return adminStatus;
    }

    public String getCallingStatus() {
        return callingStatus;
    }
}
