/*
 * Callback base for string HTTP replies. Every method has a default, so a subclass overrides only
 * the outcomes it handles, and the rest only log while debug is true.
 */
package com.brinovik.app.android.network;

import android.util.Log;

public abstract class HTTPResponse{

    private static boolean debug = true;

    public void onSuccess(String result){
    }

    public void onForbidden(String result){
        if(debug) Log.e("HTTPResponse", "FORBIDDEN");
    }

    public void onException(Exception e){
        if(debug) Log.e("HTTPResponse", e+"");
    }

    public void onError(String result){
        if(debug) Log.e("HTTPResponse", result);
    }

}
