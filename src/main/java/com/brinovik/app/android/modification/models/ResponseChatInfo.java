package com.brinovik.app.android.modification.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of /chat-information: who read, received or has not yet received one message.
 */
public class ResponseChatInfo implements Serializable {

    @SerializedName("data")
    private ResponseChatInfoData data;

    public ResponseChatInfoData getData() {
        return data;
    }
}
