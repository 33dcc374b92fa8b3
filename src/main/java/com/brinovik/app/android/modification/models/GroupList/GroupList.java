package com.brinovik.app.android.modification.models.GroupList;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of /grouplist, /latest-group-list and the latestUpdateddata event. currentTime is the
 * server time that becomes each room's sync date.
 */
public class GroupList implements Serializable {

    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private List<GroupDetail> data = new ArrayList<>();
    @SerializedName("currentTime")
    private String currentTime;

    public String getError() {
        return error;
    }

    public List<GroupDetail> getData() {
        return data;
    }

    public String getCurrentTime() {
        return currentTime;
    }
}
