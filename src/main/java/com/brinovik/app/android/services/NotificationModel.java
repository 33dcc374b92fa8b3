/*
 * Holds one chat push payload as Gson parses it in MyFirebaseMessagingService.handleDataMessage.
 * Each field name equals a JSON key, so renaming a field breaks parsing of that key. The class is
 * Serializable so it can travel as the "message" extra of the "getMessage" local broadcast and of
 * the GroupActivity intent. Every value is a String, numeric ones such as unread_msg, badge and
 * sno included, and the accessors only read and write the fields.
 */
package com.brinovik.app.android.services;

import java.io.Serializable;

/**
 * This class is used when we receive a message notification from the server.
 */

public class NotificationModel implements Serializable {
    /**
     * Copied into the stored message's local path by storeMessageChat.
     */
    public String check;
    public String __v;
    public String is_deleted;
    /**
     * Becomes the stored chat id and is the id reported as delivered.
     */
    public String _id;
    public String user_image;
    public String body;
    public String currentTime;
    public String is_uploaded;
    /**
     * The same key is read from the raw payload for the title and the tray-notification check.
     */
    public String unread_msg;
    public String is_disable;
    public String updated_at;
    /**
     * Token of the sending device; when it equals this device's token, storeMessageChat updates
     * the local copy instead of inserting.
     */
    public String fcmToken;
    /**
     * Copied into the stored message with the other payload fields.
     */
    public String tempChatId;
    /**
     * The same key, read from the raw payload, sets the launcher badge count on insertion.
     */
    public String badge;
    public String nickname;
    public String created_at;
    public String sno;
    public String user_id;
    /**
     * Selects the group whose messages and unread count storeMessageChat updates.
     */
    public String group_id;
    /**
     * Message text, or for media the file URL that DownloadingService downloads.
     */
    public String message;
    /**
     * A value other than "0" lets storeMessageChat start a download when auto-save is on.
     */
    public String message_type_id;
    public String thumbnail_key;
    /**
     * Drives the "[Image]" and "[ Document ]" tray text, and is also stored on the message.
     */
    public String mime_type;
    public  String sound;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getTempChatId() {
        return tempChatId;
    }

    public void setTempChatId(String tempChatId) {
        this.tempChatId = tempChatId;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }


    public String get__v() {
        return __v;
    }

    public void set__v(String __v) {
        this.__v = __v;
    }

    public String getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(String is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUser_image() {
        return user_image;
    }

    public void setUser_image(String user_image) {
        this.user_image = user_image;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getIs_uploaded() {
        return is_uploaded;
    }

    public void setIs_uploaded(String is_uploaded) {
        this.is_uploaded = is_uploaded;
    }

    public String getIs_disable() {
        return is_disable;
    }

    public void setIs_disable(String is_disable) {
        this.is_disable = is_disable;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getSno() {
        return sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage_type_id() {
        return message_type_id;
    }

    public void setMessage_type_id(String message_type_id) {
        this.message_type_id = message_type_id;
    }

    public String getUnread_msg() {
        return unread_msg;
    }

    public void setUnread_msg(String unread_msg) {
        this.unread_msg = unread_msg;
    }

    public String getThumbnail_key() {
        return thumbnail_key;
    }

    public void setThumbnail_key(String thumbnail_key) {
        this.thumbnail_key = thumbnail_key;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
