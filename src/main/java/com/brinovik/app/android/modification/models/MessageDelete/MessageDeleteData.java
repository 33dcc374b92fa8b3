/*
 * A read-only Gson model of one message, as the delete and last-message events send it back. The
 * id is filled from _id or chat_id, and messageType from message_type_id or message_type.
 * isDeleted and delUserId together tell who the delete applies to, as the class comment sets out.
 * Every field is a string with no setter, so a key missing from the reply leaves its getter
 * returning null.
 */
package com.brinovik.app.android.modification.models.MessageDelete;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The message object of MessageDelete. isDeleted is "1" for everyone, "2" for delUserId only.
 */
public class MessageDeleteData implements Serializable {

    /**
     * When _id is absent, chat_id fills this field, so both key styles give the same getter.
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
    @SerializedName(value = "message_type_id", alternate = {"message_type"})
    private String messageType;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("thumbnail_key")
    private String thumbnailKey;
    @SerializedName("mime_type")
    private String mimeType;
    /**
     * Kept as a string, so it is compared with "1" or "2" as text, not as a number.
     */
    @SerializedName("is_deleted")
    private String isDeleted;
    /**
     * Read from del_user_id or delUserId. It names the single user the delete applies to when
     * isDeleted is "2".
     */
    @SerializedName(value = "del_user_id", alternate = {"delUserId"})
    private String delUserId;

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

    public String getThumbnailKey() {
        return thumbnailKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public String getDelUserId() {
        return delUserId;
    }
}
