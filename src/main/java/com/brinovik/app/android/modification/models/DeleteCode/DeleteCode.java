package com.brinovik.app.android.modification.models.DeleteCode;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the deletecode event: the room's code after the delete.
 */
public class DeleteCode implements Serializable {

    @SerializedName("data")
    private DeleteCodeData data;

    public DeleteCodeData getData() {
        return data;
    }
}
