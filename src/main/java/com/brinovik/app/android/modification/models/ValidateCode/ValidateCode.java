/*
 * Gson fills the one error field from the reply's "error" key, and getError returns it unchanged.
 * It is null when the key is absent.
 */
package com.brinovik.app.android.modification.models.ValidateCode;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply of the checkcode event.
 */
public class ValidateCode implements Serializable {

    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
