package com.brinovik.app.android.modification.models.AddGroup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A room just created (the addgroup reply), handed to the code screen as JSON.
 */
public class AddGroup implements Serializable {

    @SerializedName("data")
    private AddGroupData data;

    public AddGroupData getData() {
        return data;
    }
}
