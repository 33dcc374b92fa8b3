// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): the answer to a graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }
}
