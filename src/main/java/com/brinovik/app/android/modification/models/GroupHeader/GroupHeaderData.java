/*
 * A read-only Gson model of one room. Every field comes from the reply, and there are no setters.
 * Most fields are kept as the strings the server sends, with no parsing or checks. The two int
 * fields differ when their key is missing: groupUserLimit keeps -1 and adminStatus reads as 0.
 */
package com.brinovik.app.android.modification.models.GroupHeader;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The room object of GroupHeader. For exitroom, userId is the user who left and memberCount the
 * new count.
 */
public class GroupHeaderData implements Serializable {

    /**
     * Kept as the string the server sends; no numeric check is made here.
     */
    @SerializedName("member_count")
    private String memberCount;
    /**
     * Gson builds the object through its default constructor, so this initializer runs first. A
     * reply without group_user_limit therefore leaves -1, not 0.
     */
    @SerializedName("group_user_limit")
    private int groupUserLimit = -1;
    /**
     * This is a primitive with no initializer, so a reply without admin_status reads as 0.
     */
    @SerializedName("admin_status")
    private int adminStatus;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("valid")
    private String valid;
    @SerializedName("code")
    private String code;
    @SerializedName("code_date")
    private String codeDate;
    @SerializedName("code_type")
    private String codeType;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("creator")
    private String creator;
    @SerializedName("group_image")
    private String groupImage;
    @SerializedName("last_message")
    private String lastMessage;
    /**
     * Either message_type or message_type_id fills this field. If a reply holds both, Gson keeps
     * the one it reads last.
     */
    @SerializedName(value = "message_type", alternate = {"message_type_id"})
    private String messageType;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("msg_date")
    private String msgDate;
    @SerializedName("room_description")
    private String roomDescription;
    @SerializedName("title")
    private String title;
    @SerializedName("updated_at")
    private String updatedAt;

    public String getMemberCount() {
        return memberCount;
    }

    public int getGroupUserLimit() {
        return groupUserLimit;
    }

    public int getAdminStatus() {
        return adminStatus;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValid() {
        return valid;
    }

    public String getCode() {
        return code;
    }

    public String getCodeDate() {
        return codeDate;
    }

    public String getCodeType() {
        return codeType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCreator() {
        return creator;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMsgDate() {
        return msgDate;
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
