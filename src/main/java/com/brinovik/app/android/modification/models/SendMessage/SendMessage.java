package com.brinovik.app.android.modification.models.SendMessage;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A message as the server sends it back (chatsend_v2, setchangeReadCountV2, /save_file).
 * The error key is read with org.json by the callers.
 */
public class SendMessage implements Serializable {

    @SerializedName("data")
    private SendMessageData data;

    public SendMessageData getData() {
        return data;
    }
}
