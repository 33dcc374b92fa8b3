/*
 * A read-only Gson model of a message returned after a send, a read-count change or a file save.
 * Several fields accept two key names: id, messageType, localPath and readCount. tempChatId sits
 * beside the server id, so a reply carries both. All fields are strings with no setters, so any
 * key missing from the reply leaves its getter returning null.
 */
package com.brinovik.app.android.modification.models.SendMessage;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The message object of SendMessage. id is the server's chat id.
 */
public class SendMessageData implements Serializable {

    /**
     * Filled from _id, or from chat_id when _id is absent. This is the server's id, apart from
     * tempChatId.
     */
    @SerializedName(value = "_id", alternate = {"chat_id"})
    private String id;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("sno")
    private String sno;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("message")
    private String message;
    /**
     * The primary key is message_type_id, with message_type as its alternate, the same order as
     * MessageChat.
     */
    @SerializedName(value = "message_type_id", alternate = {"message_type"})
    private String messageType;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("user_image")
    private String userImage;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("thumbnail_key")
    private String thumbnailKey;
    /**
     * Filled from check or local_path, as in MessageChat.
     */
    @SerializedName(value = "check", alternate = {"local_path"})
    private String localPath;
    /**
     * Kept as a string from either read_count or readCount; it is not parsed here.
     */
    @SerializedName(value = "read_count", alternate = {"readCount"})
    private String readCount;
    /**
     * Read only from the key tempChatId exactly, with no alternate name.
     */
    @SerializedName("tempChatId")
    private String tempChatId;
    @SerializedName("fcmToken")
    private String fcmToken;

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSno() {
        return sno;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getThumbnailKey() {
        return thumbnailKey;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getReadCount() {
        return readCount;
    }

    public String getTempChatId() {
        return tempChatId;
    }

    public String getFcmToken() {
        return fcmToken;
    }
}
