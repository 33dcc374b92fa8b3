package com.brinovik.app.android.modification.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One member in the message info lists. userImage is a Parse file name; the dates are ISO UTC.
 */
public class ReadData implements Serializable {

    @SerializedName("nickname")
    private String nickname;
    @SerializedName("user_image")
    private String userImage;
    @SerializedName(value = "read_date", alternate = {"readDate"})
    private String readDate;
    @SerializedName(value = "delivered_date", alternate = {"deliveredDate"})
    private String deliveredDate;

    public String getNickname() {
        return nickname;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getReadDate() {
        return readDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }
}
