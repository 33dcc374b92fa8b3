package com.brinovik.app.android.modification.models.MessageDelete;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the deletechatV2 and setMyLastMsgV2 events: one message.
 */
public class MessageDelete implements Serializable {

    @SerializedName("data")
    private MessageDeleteData data;

    public MessageDeleteData getData() {
        return data;
    }
}
