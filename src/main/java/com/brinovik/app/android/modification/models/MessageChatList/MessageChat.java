/*
 * A mutable bean for one chat message. It mixes fields that Gson reads from server keys, some of
 * which take two alternate names, with local-only flags set through setters. The server id chatId
 * and tempChatId are separate fields. sortId is a separate string the local code sets. fcmToken
 * and isDeleted have only getters, so only JSON fills them. Every count and flag from the server
 * is a string; only the local flags are primitives.
 */
package com.brinovik.app.android.modification.models.MessageChatList;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One chat message: from the server (room lists, /chat-list) and the local brinovik_chat row.
 * chatId is null for a local message the server has not given an id yet. id, upload, download,
 * unReadMessage (1 = unread), autoSaveAttachment and sortId are local only.
 */
public class MessageChat implements Serializable {

    /**
     * This field has no annotation, so Gson matches a JSON key named id if one is present. It has
     * only a setter.
     */
    private long id;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("sno")
    private String sno;
    /**
     * Filled from _id, or from chat_id when _id is absent. This is the value that stays null until
     * the server assigns an id.
     */
    @SerializedName(value = "_id", alternate = {"chat_id"})
    private String chatId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message")
    private String message;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("thumbnail_key")
    private String thumbnailKey;
    /**
     * The primary key here is message_type_id, with message_type as its alternate. GroupDetail
     * uses the reverse order.
     */
    @SerializedName(value = "message_type_id", alternate = {"message_type"})
    private String messageType;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("user_image")
    private String userImage;
    /**
     * Filled from either check or local_path, so a reply that uses the check key still lands in
     * localPath.
     */
    @SerializedName(value = "check", alternate = {"local_path"})
    private String localPath;
    @SerializedName("tempChatId")
    private String tempChatId;
    @SerializedName("fcmToken")
    private String fcmToken;
    /**
     * Getter only, so this is null for a message built through the setters rather than from JSON.
     */
    @SerializedName("is_deleted")
    private String isDeleted;
    /**
     * Kept as a string from either read_count or readCount; no number is parsed here.
     */
    @SerializedName(value = "read_count", alternate = {"readCount"})
    private String readCount;
    /**
     * Both upload and download default to false for a message fresh from JSON, since they have no
     * annotations or initializers.
     */
    private boolean upload;
    private boolean download;
    /**
     * Defaults to 0, so a message read from JSON counts as read until setUnReadMessage(1) is
     * called.
     */
    private int unReadMessage;
    private int autoSaveAttachment;
    /**
     * A string set locally; no ordering rule is applied here.
     */
    private String sortId;

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSno() {
        return sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getThumbnailKey() {
        return thumbnailKey;
    }

    public void setThumbnailKey(String thumbnailKey) {
        this.thumbnailKey = thumbnailKey;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTempChatId() {
        return tempChatId;
    }

    public void setTempChatId(String tempChatId) {
        this.tempChatId = tempChatId;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public String getReadCount() {
        return readCount;
    }

    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public int getUnReadMessage() {
        return unReadMessage;
    }

    public void setUnReadMessage(int unReadMessage) {
        this.unReadMessage = unReadMessage;
    }

    public int getAutoSaveAttachment() {
        return autoSaveAttachment;
    }

    public void setAutoSaveAttachment(int autoSaveAttachment) {
        this.autoSaveAttachment = autoSaveAttachment;
    }

    public String getSortId() {
        return sortId;
    }

    public void setSortId(String sortId) {
        this.sortId = sortId;
    }
}
