package com.brinovik.app.android.modification.models.AddGroup;

import com.brinovik.app.android.modification.models.GroupHeader.GroupHeaderData;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A room just created (the addgroup reply), handed to the code screen as JSON.
 */
public class AddGroup implements Serializable {

    @SerializedName("data")
    private GroupHeaderData data;

    public GroupHeaderData getData() {
        return data;
    }
}
