// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): answers "me" requests from the
// profile of the signed-in account (the one FacebookActivity keeps), with the fields asked for.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new AsyncTask<Void, Void, GraphResponse>() {
            @Override
            protected GraphResponse doInBackground(Void... voids) {
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current == null || accessToken == null || !current.token.equals(accessToken.token)) {
                    return new GraphResponse(null);
                }
                try {
                    // The answer comes from the profile saved in local preferences, not from the
                    // Graph API over the network.
                    JSONObject profile = new JSONObject(FacebookSdk.prefs().getString("profile", "{}"));
                    String fields = parameters.getString("fields", "id,name");
                    JSONObject object = new JSONObject();
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if (profile.has(field)) {
                            object.put(field, profile.get(field));
                        }
                    }
                    return new GraphResponse(object);
                } catch (JSONException e) {
                    return new GraphResponse(null);
                }
            }

            @Override
            protected void onPostExecute(GraphResponse response) {
                callback.onCompleted(response.object, response);
            }
        }.execute();
    }
}
