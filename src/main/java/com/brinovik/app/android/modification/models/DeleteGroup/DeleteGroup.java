/*
 * Gson fills both fields straight from the reply. When the data key is absent, getData returns
 * null, so readers should check it, or the error, first.
 */
package com.brinovik.app.android.modification.models.DeleteGroup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the groupdelete, exitroom, setIsAdmin and removemember events.
 */
public class DeleteGroup implements Serializable {

    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private DeleteGroupData data;

    public String getError() {
        return error;
    }

    public DeleteGroupData getData() {
        return data;
    }
}
