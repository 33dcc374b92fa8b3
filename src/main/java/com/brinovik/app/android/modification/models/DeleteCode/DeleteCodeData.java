/*
 * Gson fills code and creator from the reply. With no setters, a key missing from the JSON leaves
 * its getter returning null.
 */
package com.brinovik.app.android.modification.models.DeleteCode;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The code part of DeleteCode.
 */
public class DeleteCodeData implements Serializable {

    @SerializedName("code")
    private String code;
    @SerializedName("creator")
    private String creator;

    public String getCode() {
        return code;
    }

    public String getCreator() {
        return creator;
    }
}
