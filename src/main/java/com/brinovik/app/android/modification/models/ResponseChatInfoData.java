/*
 * The Gson model of the three member lists. Each list starts empty, so a reply that leaves out
 * read, delivered or pending gives an empty list for it rather than null. The getters return these
 * same lists, not copies.
 */
package com.brinovik.app.android.modification.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The three member lists of ResponseChatInfo.
 */
public class ResponseChatInfoData implements Serializable {

    @SerializedName("read")
    private List<ReadData> read = new ArrayList<>();
    @SerializedName("delivered")
    private List<ReadData> delivered = new ArrayList<>();
    @SerializedName("pending")
    private List<ReadData> pending = new ArrayList<>();

    public List<ReadData> getRead() {
        return read;
    }

    public List<ReadData> getDelivered() {
        return delivered;
    }

    public List<ReadData> getPending() {
        return pending;
    }
}
