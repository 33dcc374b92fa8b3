// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): the answer to a graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    final JSONObject object;
    final FacebookException error;

    GraphResponse(JSONObject object, FacebookException error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + (error != null ? "error: " + error.getMessage() : object) + "}";
    }
}
