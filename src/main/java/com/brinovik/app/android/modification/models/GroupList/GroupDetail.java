/*
 * One room as a mutable bean. Gson fills it from the rooms-list replies, and the setters fill it
 * when a room is rebuilt from a local row. The fields are plain strings and ints with no checks,
 * so values such as memberCount, unreadMsg or valid stay exactly as given. isGroupDeleted and
 * isUserDeleted have only getters, so they can only come from JSON. The data list holds the room's
 * MessageChat items.
 */
package com.brinovik.app.android.modification.models.GroupList;

import com.brinovik.app.android.modification.models.MessageChatList.MessageChat;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One room of the rooms list (/grouplist, /latest-group-list, latestUpdateddata) and the local
 * brinovik_group row. id is the local row id; adminStatus and groupUserLimit are not stored
 * locally, so a room read from the database keeps their defaults (not admin, no limit).
 */
public class GroupDetail implements Serializable {

    /**
     * This field has no annotation, so Gson matches it to a JSON key named id if one appears. It
     * has a setter but no getter.
     */
    private long id;
    @SerializedName("member_count")
    private String memberCount;
    @SerializedName("unread_msg")
    private String unreadMsg;
    /**
     * This takes message_type or message_type_id. The order is the reverse of MessageChat, where
     * message_type_id is the primary key.
     */
    @SerializedName(value = "message_type", alternate = {"message_type_id"})
    private String messageType;
    @SerializedName("group_image")
    private String groupImage;
    /**
     * The underscore in the field name carries into its accessors, getUser_id and setUser_id.
     */
    @SerializedName("user_id")
    private String user_id;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("valid")
    private String valid;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("last_message")
    private String lastMessage;
    @SerializedName("room_description")
    private String roomDescription;
    @SerializedName("code_date")
    private String codeDate;
    @SerializedName("msg_date")
    private String msgDate;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("code")
    private String code;
    @SerializedName("code_type")
    private String codeType;
    @SerializedName("title")
    private String title;
    @SerializedName("creator")
    private String creator;
    /**
     * When admin_status is missing, this reads as 0, which the class comment treats as not admin.
     */
    @SerializedName("admin_status")
    private int adminStatus;
    /**
     * -1 means no limit given.
     */
    @SerializedName("group_user_limit")
    private int groupUserLimit = -1;
    /**
     * Kept as the raw string from the server. With no setter, a room rebuilt through the setters
     * leaves this null.
     */
    @SerializedName("is_group_deleted")
    private String isGroupDeleted;
    @SerializedName("is_user_deleted")
    private String isUserDeleted;
    /**
     * When the data key is absent, the list starts empty rather than null. getData returns this
     * same list, so changes made by a caller show up here.
     */
    @SerializedName("data")
    private List<MessageChat> data = new ArrayList<>();

    /**
     * Sets the local row id described in the class comment.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(String memberCount) {
        this.memberCount = memberCount;
    }

    public String getUnreadMsg() {
        return unreadMsg;
    }

    public void setUnreadMsg(String unreadMsg) {
        this.unreadMsg = unreadMsg;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getGroupImage() {
        return groupImage;
    }

    public void setGroupImage(String groupImage) {
        this.groupImage = groupImage;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getValid() {
        return valid;
    }

    public void setValid(String valid) {
        this.valid = valid;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    public void setRoomDescription(String roomDescription) {
        this.roomDescription = roomDescription;
    }

    public String getCodeDate() {
        return codeDate;
    }

    public void setCodeDate(String codeDate) {
        this.codeDate = codeDate;
    }

    public String getMsgDate() {
        return msgDate;
    }

    public void setMsgDate(String msgDate) {
        this.msgDate = msgDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(int adminStatus) {
        this.adminStatus = adminStatus;
    }

    public int getGroupUserLimit() {
        return groupUserLimit;
    }

    /**
     * Stores any value as given, including -1 for no limit; no range check is made.
     */
    public void setGroupUserLimit(int groupUserLimit) {
        this.groupUserLimit = groupUserLimit;
    }

    public String getIsGroupDeleted() {
        return isGroupDeleted;
    }

    public String getIsUserDeleted() {
        return isUserDeleted;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MessageChat> getData() {
        return data;
    }
}
