/*
 * Typed accessors for the Parse user object. Each getter or setter reads or writes one field
 * through the key constants below, so renaming a constant changes which server field is used.
 */
package com.brinovik.app.android.models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseUser;

/**
 * Binds this subclass to the Parse class named "_User".
 */
@ParseClassName("_User")
public class PUser extends ParseUser{

    public static final String key_firstName = "firstName";
    public static final String key_lastName = "lastName";
    public static final String key_username = "username";
    public static final String key_nickname = "nickname";
    public static final String key_phoneNumber = "phoneNumber";
    public static final String key_imageFile = "imageFile";
    public static final String key_firebaseUID = "FirebaseUID";
    public static final String key_notificationEnbled = "enabledNotification";
    public static final String key_autoSavePhotos = "autoSavePhotos";


    //Getters

    public String getFirstName(){
        return getString(key_firstName);
    }

    public String getLastName(){
        return getString(key_lastName);
    }

    /**
     * Overrides the base accessor to read the "username" field directly by its key constant.
     */
    @Override
    public String getUsername() {
        return getString(key_username);
    }

    public String getNickname(){
        return getString(key_nickname);
    }

    public String getPhoneNumber(){
        return getString(key_phoneNumber);
    }

    public ParseFile getImageFile(){
        return getParseFile(key_imageFile);
    }

    public String getFirebaseUID(){
        return getString(key_firebaseUID);
    }

    /**
     * getBoolean gives false when the field is absent, so a user who never set these flags reads
     * as disabled.
     */
    public boolean getNotificationEnbled(){
        return getBoolean(key_notificationEnbled);
    }

    public boolean getAutoSavePhotos(){
        return getBoolean(key_autoSavePhotos);
    }


    //Setters

    public void setFirstName(String firstName){
        // put changes only the local object; the values reach the server when the user is saved.
        put(key_firstName, firstName);
    }

    public void setLastName(String lastName){
        put(key_lastName, lastName);
    }

    @Override
    public void setUsername(String username) {
        put(key_username, username);
    }

    public void setNickname(String nickname){
         put(key_nickname, nickname);
    }

    public void setPhoneNumber(String phoneNumber){
        put(key_phoneNumber, phoneNumber);
    }

    public void setImageFile(ParseFile imageFile){
        put(key_imageFile, imageFile);
    }

    public void setFirebaseUID(String firebaseUID){
        put(key_firebaseUID, firebaseUID);
    }

    /**
     * Writes the same "enabledNotification" field that getNotificationEnbled reads.
     */
    public void setNotificationEnabled(boolean notificationEnabled){
        put(key_notificationEnbled, notificationEnabled);
    }

    public void setAutoSavePhotos(boolean autoSavePhotos){
        put(key_autoSavePhotos, autoSavePhotos);
    }
}
