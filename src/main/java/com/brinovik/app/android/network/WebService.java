/*
 * Sends chat requests to the server with Ion and maps each reply to a callback. getChatInfo and
 * getChatDelivered send user_id and chat_id as multipart fields with a 30-second timeout, ask for
 * a JSON object together with its response headers, and hand the result to a FutureCallback built
 * by setFutureCallbackJson. That adapter sorts each outcome by status code into the
 * HTTPResponseJson methods, and setFutureCallback does the same for string replies.
 */
package com.brinovik.app.android.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.brinovik.app.android.utils.Constants;

import java.net.HttpURLConnection;

public class WebService {

    /**
     * The endpoint URLs are joined with Constants.SERVER_URL once, when the class loads. They and
     * the timeout are public and non-final, so a change applies only to requests made afterwards.
     */
    public static String GET_CHAT_DELIVERED = Constants.SERVER_URL + "chat-delivered";
    public static String GET_CHAT_INFO = Constants.SERVER_URL + "chat-information";
    private static final String TAG = "WEBSERVICE";
    public static int timeoutMilliseconds = 30000;

    /**
     * A transport exception goes to onException. Otherwise a 200 or 302 reply goes to onSuccess, a
     * 401 goes to onForbidden, and any other code goes to onError with the body. For example, both
     * a 404 and a 403 reach onError, not onForbidden.
     */
    private static FutureCallback<Response<String>> setFutureCallback(final HTTPResponse callback){
        return new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e == null) {
                    // result is read only when e is null, since a failed request may bring no
                    // response at all.
                    int code = result.getHeaders().code();
                    Log.e(TAG,code+" Header");
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_TEMP)
                    {
                        Log.e(TAG, code+"::" + result.getResult());
                        callback.onSuccess(result.getResult());
                    }else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(TAG, code +"::"+  result.getResult());
                        callback.onForbidden(result.getResult());
                    }
                    else {
                        Log.d(TAG, e + " ");
                        callback.onError(result.getResult());
                    }
                } else {
                    Log.d(TAG,e+"");
                    callback.onException(e);
                }
            }
        };
    }

    /**
     * Applies the same status-code dispatch as setFutureCallback, but passes the parsed JsonObject
     * body to the matching HTTPResponseJson method.
     */
    private static FutureCallback<Response<JsonObject>> setFutureCallbackJson(final HTTPResponseJson callback){
        return new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                if (e == null) {
                    int code = result.getHeaders().code();
                    Log.e(TAG,code+" Header");
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_TEMP)
                    {
                        Log.e(TAG, code+"::" + result.getResult());
                        callback.onSuccess(result.getResult());
                    }else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(TAG, code +"::"+  result.getResult());
                        callback.onForbidden(result.getResult());
                    }
                    else {
                        Log.d(TAG, e + " ");
                        callback.onError(result.getResult());
                    }
                } else {
                    Log.d(TAG,e+"");
                    callback.onException(e);
                }
            }
        };
    }

    //region CHAT FUNCTIONS

    public static void getChatInfo(Context context, String userId, String chatId, HTTPResponseJson httpResponseJson){
        // The request body holds user_id and chat_id as multipart fields, and Ion's own request
        // log goes to the "MyLogs" tag at debug level.
        Ion.with(context)
                .load(GET_CHAT_INFO)
                .setLogging("MyLogs", Log.DEBUG)
                .setTimeout(timeoutMilliseconds)
                .setMultipartParameter("user_id", userId)
                .setMultipartParameter("chat_id", chatId)
                .asJsonObject()
                .withResponse()
                .setCallback(setFutureCallbackJson(httpResponseJson));
    }

    /**
     * Builds the same request as getChatInfo, aimed at the chat-delivered endpoint instead.
     */
    public static void getChatDelivered(Context context, String userId, String chatId, HTTPResponseJson httpResponseJson){
        Ion.with(context)
                .load(GET_CHAT_DELIVERED)
                .setLogging("MyLogs", Log.DEBUG)
                .setTimeout(timeoutMilliseconds)
                .setMultipartParameter("user_id", userId)
                .setMultipartParameter("chat_id", chatId)
                .asJsonObject()
                .withResponse()
                .setCallback(setFutureCallbackJson(httpResponseJson));
    }

    //endregion
}
