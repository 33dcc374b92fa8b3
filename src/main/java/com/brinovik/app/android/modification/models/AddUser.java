/*
 * A read-only Gson model of one user: the five string fields are filled from the JSON keys in
 * their annotations. There are no setters, so values come only from deserialization, and an absent
 * key leaves its getter returning null.
 */
package com.brinovik.app.android.modification.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user row for DatabaseHelper.createUser.
 */
public class AddUser implements Serializable {

    /**
     * The field is named uid, but it is read from the user_id key.
     */
    @SerializedName("user_id")
    private String uid;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("phone_number")
    private String phoneNumber;

    public String getUid() {
        return uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
