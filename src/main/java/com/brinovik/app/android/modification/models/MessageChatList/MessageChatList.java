/*
 * The Gson model of one /chat-list page. data starts as an empty list, so a reply without that key
 * gives an empty page rather than null.
 */
package com.brinovik.app.android.modification.models.MessageChatList;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of /chat-list: one page of older messages, the server time and the room's total count.
 */
public class MessageChatList implements Serializable {

    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private List<MessageChat> data = new ArrayList<>();
    @SerializedName("currentTime")
    private String currentTime;
    /**
     * Read from chatListSize or chat_list_size. It is a primitive, so a reply with neither key
     * gives 0.
     */
    @SerializedName(value = "chatListSize", alternate = {"chat_list_size"})
    private int chatListSize;

    public String getError() {
        return error;
    }

    public List<MessageChat> getData() {
        return data;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public int getChatListSize() {
        return chatListSize;
    }
}
