/*
 * JSON counterpart of the string callback base: it receives parsed JsonObject bodies and has the
 * same default methods.
 */
package com.brinovik.app.android.network;

import android.util.Log;

import com.google.gson.JsonObject;

public abstract class HTTPResponseJson {

    private static boolean debug = true;

    public void onSuccess(JsonObject result){
    }

    public void onForbidden(JsonObject result){
        if(debug) Log.e("HTTPResponse", "FORBIDDEN");
    }

    public void onException(Exception e){
        if(debug) Log.e("HTTPResponse", e+"");
    }

    public void onError(JsonObject result){
        // The null check keeps toString from throwing when an error reply carries no parsed body.
        if(debug && result != null) Log.e("HTTPResponse", result.toString());
    }

}
