package com.brinovik.app.android.modification.models.GroupHeader;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the groupdetails, newmember and exitroom events: one room.
 */
public class GroupHeader implements Serializable {

    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private GroupHeaderData data;

    public String getError() {
        return error;
    }

    public GroupHeaderData getData() {
        return data;
    }
}
